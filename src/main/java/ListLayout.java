/**
 * Keeps one child of its node selected and moves the selection with the key actions: a row placed by
 * its children (orientation 0, left/right), a horizontal list (1, left/right, centred, pages through
 * disabled children too), a grid of some columns (2, left/right and up/down) and a vertical list
 * (3, up/down, laid out from the top of its view). Lists show what their view holds and scroll to the
 * selection, with arrows for what lies beyond; in touch mode nothing is shown selected and up/down
 * scroll the view.
 */
public class ListLayout extends Component
{
	byte orientation;
	Node selected;
	boolean touchMode;
	private int columns = 1;
	private int viewSize;
	private int spacing;
	private int capacity;
	private int first;
	private int lastIndex;
	private Node backArrow;
	private Node nextArrow;
	private boolean hideArrows = true;

	ListLayout(byte orientation)
	{
		super(11);
		this.orientation = orientation;
	}

	ListLayout(byte orientation, int columns)
	{
		this(orientation);
		this.columns = columns;
	}

	// a horizontal list: view width, height and spacing; a vertical list: view height, item width and height
	ListLayout(byte orientation, int view, int breadth, int spacing)
	{
		this(orientation);
		viewSize = view;
		this.spacing = spacing;
	}

	static ListLayout of(Node node)
	{
		return (ListLayout)node.getComponent((byte) 11);
	}

	// works out how many children the view holds
	final void measure()
	{
		// For example, a view of 200 with spacing 48 holds 4 children. The view always holds at
		// least 1 when there is spacing, and 0 without it.
		capacity = spacing > 0 ? Math.max(1, viewSize / spacing) : 0;
	}

	final void select(Node child)
	{
		selected = child;
	}

	final int getSelectedIndex(Node list)
	{
		Node children[] = list.children();
		for(int index = 0; index < children.length; index++)
			if(children[index] == selected)
				return index;

		return -1;
	}

	final void setArrows(Node back, Node next, boolean hide)
	{
		backArrow = back;
		nextArrow = next;
		hideArrows = hide;
	}

	// starts the view over from the first child
	final void scrollToStart()
	{
		first = 0;
	}

	private boolean selectable(Node child)
	{
		// A horizontal list (1) may also select disabled children.
		return !child.isEnded() && child.hasFlag(Node.ACTIVE) && child.hasFlag(Node.VISIBLE) && (orientation == 1 || child.hasFlag(Node.ENABLED));
	}

	private int step(Node children[], int index, int direction)
	{
		for(int next = index + direction; next >= 0 && next < children.length; next += direction)
			if(selectable(children[next]))
				return next;

		// At either end the selection stays where it is; it does not wrap.
		return index;
	}

	void update(Node node, GameEngine engine)
	{
		if(capacity == 0 && spacing > 0)
			measure();
		Node children[] = node.children();
		int index = getSelectedIndex(node);
		if(node.keyFocus && index >= 0)
		{
			// A vertical list moves with up/down (3/4); the others move with left/right (1/2).
			int back = orientation == 3 ? 3 : 1;
			int direction = engine.menuAction == back ? -1 : engine.menuAction == back + 1 ? 1 : 0;
			if(orientation == 2 && (engine.menuAction == 3 || engine.menuAction == 4))
				direction = engine.menuAction == 3 ? -columns : columns;
			if(direction != 0 && touchMode)
				first += direction;
			else
			if(direction != 0)
				index = step(children, index, direction);
		}
		if(index >= 0)
			selected = children[index];
		refreshFrom(node);
	}

	// checks the selection and lays the list's children out now
	final void refreshFrom(Node list)
	{
		Node children[] = list.children();
		int index = getSelectedIndex(list);
		if(index < 0 || !selectable(children[index]))
		{
			// the nearest selectable child from where the selection was
			int start = index < 0 ? lastIndex : index;
			index = -1;
			for(int child = start; child < children.length && index < 0; child++)
				if(selectable(children[child]))
					index = child;

			// The min covers a list that shrank below lastIndex.
			for(int child = Math.min(start, children.length) - 1; child >= 0 && index < 0; child--)
				if(selectable(children[child]))
					index = child;

			selected = index >= 0 ? children[index] : null;
		}
		// Kept at 0 or above, so the next search starts inside the list.
		lastIndex = Math.max(index, 0);
		for(int child = 0; child < children.length; child++)
			children[child].setSelected(!touchMode && child == index);

		if(orientation != 1 && orientation != 3)
			return;
		int shown = Math.min(capacity, children.length);
		if(!touchMode && index >= 0)
		{
			// The view scrolls as little as it can. For example, with 4 shown and first 0,
			// selecting index 5 makes first 2.
			if(index < first)
				first = index;
			if(index >= first + shown)
				first = index - shown + 1;
		}
		// With 6 children and 4 shown, first stays within 0 to 2.
		first = Math.max(0, Math.min(first, children.length - shown));
		for(int child = 0; child < children.length; child++)
		{
			int place = child - first;
			children[child].outside = place < 0 || place >= shown;
			if(orientation == 1)
				children[child].x = place * spacing - (shown - 1) * spacing / 2;
			else
				children[child].y = place * spacing - viewSize / 2 + spacing / 2;
		}

		Node parent = list.parent;
		// A vertical list without set arrows uses its parent's children of kind 41 and 42.
		Node back = backArrow != null || parent == null || orientation != 3 ? backArrow : parent.findChild((byte) 41);
		Node next = nextArrow != null || parent == null || orientation != 3 ? nextArrow : parent.findChild((byte) 42);
		// With hideArrows false, both arrows are always shown.
		showArrow(back, first > 0 || !hideArrows);
		showArrow(next, first + shown < children.length || !hideArrows);
	}

	static void showArrow(Node arrow, boolean show)
	{
		if(arrow != null)
			arrow.setVisible(show);
	}
}
