import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest
{
	@Test
	public void aShowPlayedByKeysEndsOnItsResultScreenWithItsScoreSaved() throws Exception
	{
		Handset handset = new Handset("").toMainMenu();
		TowerGameScreen view = handset.toFirstShow();
		int served = 0;
		// The cap makes a show that never ends fail instead of looping forever.
		for(int press = 0; press < 2000 && handset.state() == 12; press++)
		{
			if(view.mode == 1 && view.slotButtons.hasFlag(Node.ENABLED))
			{
				// a model is dressed: up to the runway buttons, send her (all of them when asked)
				handset.press(Handset.UP);
				handset.press(Handset.FIRE);
				handset.frames(2);
				served++;
			} else
			if(view.mode == 1)
			{
				// take the rack's item to the first model missing its type (or swap it), then on to the next item
				handset.press(Handset.FIRE);
				handset.frames(2);
				handset.press(Handset.FIRE);
				ListLayout rack = ListLayout.of(view.rack);
				// Steps right once, or from the last item goes left across the whole rack back to
				// the start.
				int move = rack.getSelectedIndex(view.rack) < view.rack.getCount() - 1 ? Handset.RIGHT : Handset.LEFT;
				for(int step = 0; step < (move == Handset.RIGHT ? 1 : view.rack.getCount()); step++)
					handset.press(move);

			} else
				handset.press(Handset.FIRE);
			handset.frames(2);
		}
		// Three or more stars end on state 14, fewer on 15.
		handset.until(view.rank >= 3 ? 14 : 15);
		assertTrue(served > 0);
		// The saved score is the show score over ten, so 1000 is stored as 100.
		assertEquals(view.score / 10, handset.engine.levelScores[0][0]);
		assertEquals(view.rank, handset.engine.levelRanks[0][0]);
		GameEngine restarted = new GameEngine(handset.canvas);
		restarted.init();
		handset.canvas.engine = restarted;
		handset.frames(12);
		assertEquals(view.score / 10, restarted.levelScores[0][0]);
	}
}
