import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest
{
	@Test
	public void theMenuMusicPlaysWithSoundOnAndStopsWhenSoundIsSwitchedOff() throws Exception
	{
		Handset handset = new Handset("");
		handset.until(1);
		handset.press(Handset.FIRE);
		handset.until(2);
		handset.press(Handset.FIRE);
		handset.until(3);
		handset.press(Handset.LEFT_SOFT);
		handset.until(4);
		handset.press(Handset.FIRE);
		handset.until(5);
		handset.frames(2);
		assertTrue(Device.isPlaying(0));
		handset.press(Handset.DOWN);
		handset.press(Handset.FIRE);
		handset.until(6);
		handset.frames(2);
		handset.press(Handset.FIRE);
		handset.frames(2);
		assertFalse(Device.isPlaying(0));
	}
}
