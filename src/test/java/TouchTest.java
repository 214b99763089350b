/*
 * Plays the path from the logos into the first show with taps only, on a handset whose JAD
 * declares touch. It taps the third holder on the rack, which selects it. It then taps the first
 * stage's order, and the holder's card moves into the order slot of its type (kind 17 plus the
 * type). After that the rack holds 9 holders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TouchTest
{
	@Test
	public void aTapChoosesARackItemAndASecondTapDressesAModelWithIt() throws Exception
	{
		Handset handset = new Handset("Handset: touch\n");
		handset.until(1);
		// The tap at the screen's centre moves the logos on to state 2.
		handset.tap(240, 400);
		handset.until(2);
		handset.tapOn(Handset.find(handset.engine.getScreen(), 27).firstChild, 0, 0);
		handset.until(3);
		handset.tapLeftSoftKey();
		handset.until(4);
		handset.tap(240, 400);
		handset.until(5);
		handset.tapOn(Handset.find(handset.engine.getScreen(), 27).firstChild, 0, 0);
		handset.until(13);
		handset.tapOn(Handset.find(handset.engine.getScreen(), 40), 0, 0);
		handset.until(16);
		// The left soft key is tapped until the show is ready, with play state 12, nothing loading
		// and mode 1.
		while(handset.state() != 12 || handset.isLoading() || handset.screen().mode != 1)
		{
			handset.tapLeftSoftKey();
			handset.frames(12);
		}
		TowerGameScreen view = handset.screen();
		Node holder = view.rack.children()[2];
		Node card = holder.findChild((byte) 12);
		// The tap falls hudPad pixels below the holder's node position.
		handset.tapOn(holder, 0, TowerGameScreen.hudPad);
		assertSame(holder, ListLayout.of(view.rack).selected);
		Node order = view.slotsNode.children()[0].findChild((byte) 11);
		handset.tapOn(order, 60, 90);
		ItemData item = (ItemData)card.getComponent((byte) 12);
		// The card is now in the order's slot for its type, so the tap moved it there.
		assertSame(card, order.findChild((byte)(17 + item.getType())).findChild((byte) 12));
		assertEquals(9, view.rack.getCount());
	}
}
