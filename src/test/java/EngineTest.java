/*
 * Runs the suite in the headless handset to check two things: the main menu follows up, down and
 * OK, and the scores and ranks one engine saves are read back by a new engine started on the same
 * canvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EngineTest
{
	@Test
	public void theMainMenuMovesWithUpAndDownAndChoosesWithOk() throws Exception
	{
		Handset handset = new Handset("").toMainMenu();
		handset.press(Handset.DOWN);
		handset.press(Handset.DOWN);
		handset.press(Handset.DOWN);
		handset.press(Handset.UP);
		handset.press(Handset.FIRE);
		// After three downs and one up, OK must lead to engine state 7 within Handset.until's
		// frame limit.
		handset.until(7);
	}

	@Test
	public void savedProgressComesBackWhenTheGameStartsAgain() throws Exception
	{
		Handset handset = new Handset("").toMainMenu();
		handset.engine.levelScores[0][1] = 123;
		handset.engine.levelRanks[0][1] = 4;
		handset.engine.saveProgress();
		// A second engine is built on the same canvas and given to it, so the next frames run the
		// restarted engine.
		GameEngine restarted = new GameEngine(handset.canvas);
		restarted.init();
		handset.canvas.engine = restarted;
		handset.frames(12);
		assertEquals(123, restarted.levelScores[0][1]);
		assertEquals(4, restarted.levelRanks[0][1]);
		// The entry that was never set stays 0.
		assertEquals(0, restarted.levelScores[0][0]);
	}
}
