/*
 * When sound is switched on with the left soft key, sound 0 plays at the main menu, and OK on the
 * state-6 screen stops it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest
{
	@Test
	public void theMenuMusicPlaysWithSoundOnAndStopsWhenSoundIsSwitchedOff() throws Exception
	{
		Handset handset = new Handset("").toMainMenu(Handset.LEFT_SOFT);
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
