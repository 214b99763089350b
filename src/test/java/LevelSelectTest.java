/*
 * Checks which shows the selection screen (state 13) lists as open or locked, read from its nodes.
 * The first test sets three stars on the first show and expects the second to open. The second
 * test enters a digit code on the state-8 screen and expects every show to be open. It then walks
 * two entries and expects the engine instance to be gone after the right soft key on state 21.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class LevelSelectTest
{
	/**
	 * Depth first, each node of kind 40 is listed before its own children, so the list follows the
	 * order of the tree.
	 */
	private static Vector levels(Node node, Vector found)
	{
		for(Node child = node.firstChild; child != null; child = child.nextNode)
		{
			if(child.kind == 40)
				found.addElement(child.hasFlag(Node.ENABLED) ? "open" : "locked");
			levels(child, found);
		}

		return found;
	}

	@Test
	public void aShowOpensOnceTheShowBeforeItIsWonWithThreeStars() throws Exception
	{
		Handset handset = new Handset("").toMainMenu();
		// The rank is written straight into the engine before the selection screen is built, so
		// that screen reads it.
		handset.engine.levelRanks[0][0] = 3;
		handset.press(Handset.FIRE);
		handset.until(13);
		assertEquals("[open, open, locked, locked, locked, locked]", levels(handset.engine.getScreen(), new Vector()).toString());
		handset.press(Handset.UP);
		handset.press(Handset.FIRE);
		handset.until(16);
	}

	@Test
	public void theTrialPlaysTheFirstTwoShowsOnly() throws Exception
	{
		Handset handset = new Handset("").toMainMenu();
		handset.press(Handset.DOWN);
		handset.press(Handset.DOWN);
		handset.press(Handset.DOWN);
		handset.press(Handset.FIRE);
		handset.until(8);
		// Each digit is sent as the key code KEY_NUM0 plus the digit.
		int code[] = {
			3, 3, 8, 1, 7, 4
		};
		for(int index = 0; index < code.length; index++)
			handset.press(GameCanvas.KEY_NUM0 + code[index]);

		handset.press(Handset.RIGHT_SOFT);
		handset.until(5);
		handset.press(Handset.UP);
		handset.press(Handset.UP);
		handset.press(Handset.UP);
		handset.press(Handset.FIRE);
		handset.until(13);
		// After the code, all six show nodes are enabled.
		assertEquals("[open, open, open, open, open, open]", levels(handset.engine.getScreen(), new Vector()).toString());
		handset.press(Handset.LEFT);
		handset.press(Handset.DOWN);
		handset.press(Handset.FIRE);
		handset.until(17);
		// The right soft key on state 17 leads back to the selection screen, state 13.
		handset.press(Handset.RIGHT_SOFT);
		handset.until(13);
		handset.press(Handset.DOWN);
		handset.press(Handset.FIRE);
		handset.until(21);
		handset.press(Handset.RIGHT_SOFT);
		// After the right soft key on state 21, GameEngine.getInstance() returns null.
		assertEquals(null, GameEngine.getInstance());
	}
}
