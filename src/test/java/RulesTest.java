import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The first show's orders: stage 0 Casual, stage 1 Party (its reward: the shirts power-up), stage 2
// Casual, then Party, Casual, Party. Casual: comfy 3, denim 2, colourful 1, light 1. Party: sparkly 3,
// elegant 2, bold 2, colourful 1.
public class RulesTest
{
	private Handset handset;
	private TowerGameScreen view;

	private void start() throws Exception
	{
		handset = new Handset("").toMainMenu();
		view = handset.toFirstShow();
	}

	// puts these items (0 for none) on the model of a stage
	private void dress(int stage, int shirt, int pants, int shoes)
	{
		// The stage's order holds one slot per item type, kinds 18 to 20 for types 1 to 3.
		Node order = view.slotsNode.children()[stage].findChild((byte) 11);
		int items[] = {
			shirt, pants, shoes
		};
		for(int type = 1; type <= 3; type++)
		{
			Node slot = order.findChild((byte)(17 + type));
			// Clearing first means a stage dressed again holds only the new items.
			slot.clear();
			if(items[type - 1] > 0)
			{
				Node card = new Node((byte) 12);
				ItemData data = new ItemData(type, (short) items[type - 1]);
				card.addComponent(data);
				slot.add(card);
				data.setPlace(card, 2);
			}
		}

		view.fillSlots(false);
	}

	// sends the model of a stage by its runway button and steps the results with OK back to the play
	private void send(int stage) throws Exception
	{
		// Command 5 on a stage's runway button sends its model.
		view.onCommand(view.slotButtons.children()[stage], 5);
		for(int press = 0; press < 20 && view.mode != 1; press++)
		{
			handset.press(Handset.FIRE);
			handset.frames(2);
		}
		assertEquals(1, view.mode);
	}

	@Test
	public void piecesEarnFiftyTimesTheWeightOfEachStyleAttributeTheFirstMatchingSetItsBonusAndThreeStarsAPowerUp() throws Exception
	{
		start();
		dress(1, 26, 38, 42);
		view.onCommand(view.slotButtons.children()[1], 5);
		assertEquals(2, view.mode);
		// Each OK press adds the next piece: 300, 300, 250, then 150, for 1000.
		assertEquals(300, view.score);
		handset.press(Handset.FIRE);
		assertEquals(600, view.score);
		handset.press(Handset.FIRE);
		assertEquals(850, view.score);
		handset.press(Handset.FIRE);
		assertEquals(1000, view.score);
		assertEquals(2, view.rank);
		// three stars for the model: its order's reward power-up
		assertEquals(1, view.powerUpBar.getCount());
		assertTrue(view.powerUpButton.hasFlag(Node.ENABLED));
		handset.press(Handset.FIRE);
		// bold pieces for Party, and leather + dark + bold, the first set of the list
		dress(1, 30, 34, 43);
		send(1);
		// 300 for the bold pieces and 200 for the set.
		assertEquals(1000 + 300 + 200, view.score);
		// the power-up: up to its button, OK opens the popup, OK uses it (new shirts on the rack)
		handset.press(Handset.UP);
		handset.press(Handset.FIRE);
		handset.frames(2);
		assertTrue(view.powerUpBar.hasFlag(Node.ENABLED));
		handset.press(Handset.FIRE);
		handset.frames(2);
		assertEquals(0, view.powerUpBar.getCount());
		assertFalse(view.powerUpBar.hasFlag(Node.ENABLED));
		assertFalse(view.powerUpButton.hasFlag(Node.ENABLED));
	}

	@Test
	public void wrongAndMissingPiecesEarnNothing() throws Exception
	{
		start();
		dress(1, 25, 38, 42);
		send(1);
		// the shirt is wrong for Party, the other pieces and the set sparkly + elegant still count
		assertEquals(300 + 250 + 150, view.score);
		dress(0, 25, 0, 0);
		view.slotCursor = 0;
		// With one millisecond left, the order runs out in the next frames and the results open.
		view.timeLeft = 1;
		handset.frames(2);
		assertEquals(2, view.mode);
		send(0);
		// A lone wrong shirt adds nothing to the 700.
		assertEquals(700, view.score);
	}

	@Test
	public void theThirdModelOfAStyleInARowEarnsTheStreakBonusAndTimedOrdersDoubleThePoints() throws Exception
	{
		start();
		dress(0, 25, 33, 46);
		send(0);
		assertEquals(900, view.score);
		dress(2, 25, 33, 46);
		send(2);
		assertEquals(1800, view.score);
		dress(2, 25, 33, 46);
		view.doublePointsTimer = 5000;
		send(2);
		// The 1800 so far, 900 for the pieces, 900 more from the doubling, and 100 for the third
		// in a row.
		assertEquals(2700 + 900 + 100, view.score);
		assertEquals(5, view.rank);
	}

	@Test
	public void sendingTwoModelsAtOnceEarnsTheGroupBonus() throws Exception
	{
		start();
		dress(0, 25, 33, 46);
		dress(2, 25, 33, 46);
		view.onCommand(view.slotButtons.children()[0], 5);
		handset.frames(3);
		handset.press(Handset.FIRE);
		handset.frames(2);
		assertEquals(2, view.mode);
		for(int press = 0; press < 20 && view.mode != 1; press++)
			handset.press(Handset.FIRE);

		// 900 for each model plus a 250 group bonus.
		assertEquals(900 + 900 + 250, view.score);
	}
}
