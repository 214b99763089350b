/**
 * A clothing item on its card: its type (1 shirt, 2 pants, 3 shoes) and item id. On the rack the card
 * shows its preview (child 28); put on a model (setPlace 2, or 3 while still held there) it shows
 * the item itself (child 29). A held item passes the keys up, down and OK to the listener.
 */
public class ItemData extends Component
{
	byte type;
	short itemId;
	NodeListener listener;
	private int place;

	ItemData(int type, short itemId)
	{
		super(12);
		this.type = (byte) type;
		this.itemId = itemId;
	}

	final byte getType()
	{
		return type;
	}

	final void setPlace(Node card, int place)
	{
		this.place = place;
		// Without an engine this only switches between preview and item and passes no keys.
		update(card, null);
	}

	void update(Node node, GameEngine engine)
	{
		Node preview = node.findChild((byte) 28);
		Node item = node.findChild((byte) 29);
		if(preview != null)
			preview.setActive(place < 2);
		if(item != null)
			item.setActive(place >= 2);
		// Only up, down and OK (3 to 5) are passed, and only to a card that was also reachable on
		// its update before.
		if(engine != null && place == 3 && listener != null && node.keyReach && engine.menuAction >= 3 && engine.menuAction <= 5)
			listener.onCommand(node, engine.menuAction);
	}
}
