import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A node of the scene graph: children in a list (firstChild, nextNode), components, and an offset
 * relative to its parent. An inactive node is neither updated nor drawn; a hidden one is not drawn and
 * takes no input; a disabled one takes no input; the key actions reach the components of the nodes
 * that are selected all the way down from the root.
 */
public class Node extends Component
{
	static final int ACTIVE = 1;
	static final int VISIBLE = 2;
	static final int ENABLED = 4;
	static final int SELECTED = 8;

	byte kind;
	Node parent;
	Node firstChild;
	Node nextNode;
	int x;
	int y;
	/**
	 * A new node is active, visible and enabled.
	 */
	private int flags = ACTIVE | VISIBLE | ENABLED;
	private Vector components = new Vector();
	// set by the list that holds the node when it lies outside the list's view
	boolean outside;
	// worked out on each update: position on the screen, whether the node takes taps and is focused;
	// keys reach a node that was reachable or focused on its update before as well
	int screenX;
	int screenY;
	boolean reachable;
	boolean focused;
	boolean keyReach;
	boolean keyFocus;

	Node()
	{
		this((byte) 0);
	}

	Node(byte kind)
	{
		super(0);
		this.kind = kind;
	}

	final Node addComponent(Component component)
	{
		components.addElement(component);
		return this;
	}

	final Component getComponent(byte id)
	{
		for(int index = 0; index < components.size(); index++)
		{
			Component component = (Component)components.elementAt(index);
			if(component.componentId == id && !component.isEnded())
				return component;
		}

		return null;
	}

	final Node[] children()
	{
		Node list[] = new Node[getCount()];
		int index = 0;
		for(Node child = firstChild; child != null; child = child.nextNode)
			list[index++] = child;

		return list;
	}

	final int getCount()
	{
		int count = 0;
		for(Node child = firstChild; child != null; child = child.nextNode)
			count++;

		return count;
	}

	final Node findChild(byte kind)
	{
		for(Node child = firstChild; child != null; child = child.nextNode)
			if(child.kind == kind)
				return child;

		return null;
	}

	final Node previous(Node node)
	{
		Node before = null;
		for(Node child = firstChild; child != null && child != node; child = child.nextNode)
			before = child;

		return before;
	}

	// moves the node here, before the given child (at the end when null, at the front when asked)
	final void addChild(Node node, boolean front, Node before)
	{
		// The node is detached first, so it never sits in two lists.
		if(node.parent != null)
			node.parent.removeChild(node);
		if(front)
			before = firstChild;
		node.parent = this;
		// Inserting into an empty list or before the first child. A before that is not a child
		// appends the node at the end.
		if(firstChild == null || firstChild == before)
		{
			node.nextNode = firstChild;
			firstChild = node;
			return;
		}
		Node child = firstChild;
		while(child.nextNode != null && child.nextNode != before)
			child = child.nextNode;
		node.nextNode = child.nextNode;
		child.nextNode = node;
	}

	final void add(Node node)
	{
		addChild(node, false, null);
	}

	final void removeChild(Node node)
	{
		// A node that belongs to another parent is left alone.
		if(node == null || node.parent != this)
			return;
		if(firstChild == node)
			firstChild = node.nextNode;
		else
			previous(node).nextNode = node.nextNode;
		node.parent = null;
		node.nextNode = null;
	}

	final void remove()
	{
		if(parent != null)
			parent.removeChild(this);
	}

	final void clear()
	{
		while(firstChild != null)
			removeChild(firstChild);
	}

	final void release()
	{
		// The children are copied first, since releasing them relinks the list.
		Node list[] = children();
		for(int index = 0; index < list.length; index++)
			list[index].release();

		clear();
		components.removeAllElements();
	}

	final Node setX(int x)
	{
		this.x = x;
		return this;
	}

	final Node setY(int y)
	{
		this.y = y;
		return this;
	}

	final Node setOffset(int x, int y)
	{
		this.x = x;
		this.y = y;
		return this;
	}

	// an inactive node has none of its flags
	final boolean hasFlag(int flag)
	{
		return (flags & flag) != 0 && (flags & ACTIVE) != 0;
	}

	private void setFlags(int flag, boolean on)
	{
		if(on)
			flags |= flag;
		else
			flags &= ~flag;
	}

	// a hidden node takes no input; showing a node makes it active and take input again
	final Component setVisible(boolean visible)
	{
		// Hiding clears VISIBLE and ENABLED but keeps ACTIVE; showing sets all three.
		setFlags(VISIBLE | ENABLED | (visible ? ACTIVE : 0), visible);
		return this;
	}

	final Component setActive(boolean active)
	{
		setFlags(ACTIVE, active);
		return this;
	}

	final void setEnabled(boolean enabled)
	{
		setFlags(ENABLED, enabled);
	}

	final Node setSelected(boolean selected)
	{
		setFlags(SELECTED, selected);
		return this;
	}

	final boolean isSelected()
	{
		return hasFlag(SELECTED);
	}

	final void update(GameEngine engine)
	{
		boolean selected = true;
		boolean enabled = true;
		int left = 0;
		int top = 0;
		// From any node, focus and reach come from every ancestor, and the screen offset is the
		// sum of their x and y.
		for(Node node = parent; node != null; node = node.parent)
		{
			selected &= node.hasFlag(SELECTED);
			enabled &= node.hasFlag(ENABLED);
			left += node.x;
			top += node.y;
		}

		update(engine, selected && enabled, enabled, left, top);
	}

	private void update(GameEngine engine, boolean parentFocused, boolean parentReachable, int left, int top)
	{
		boolean wasReachable = reachable;
		boolean wasFocused = focused;
		// These are cleared before the early return, so a node coming back from inactive or
		// outside gets no keys on its first update.
		reachable = false;
		focused = false;
		if(!hasFlag(ACTIVE) || outside)
			return;
		screenX = left + x;
		screenY = top + y;
		reachable = parentReachable && hasFlag(ENABLED);
		focused = parentFocused && reachable && hasFlag(SELECTED);
		// Keys take effect only on the second focused update in a row, so the key that moved focus
		// here is not handled again by this node.
		keyReach = reachable && wasReachable;
		keyFocus = focused && wasFocused;
		// The components are copied so that an update may add or end components. Ended components
		// are dropped, not updated.
		Component list[] = new Component[components.size()];
		components.copyInto(list);
		for(int index = 0; index < list.length; index++)
			if(list[index].isEnded())
				components.removeElement(list[index]);
			else
				list[index].update(this, engine);

		Node nodes[] = children();
		for(int index = 0; index < nodes.length; index++)
			if(nodes[index].isEnded())
				removeChild(nodes[index]);
			else
			if(nodes[index].parent == this)
				nodes[index].update(engine, focused, reachable, screenX, screenY);

	}

	static void paint(Node node, Graphics graphics)
	{
		paint(node, graphics, 0, 0);
	}

	private static void paint(Node node, Graphics graphics, int left, int top)
	{
		// An ended node is not drawn even before its parent drops it.
		if(!node.hasFlag(ACTIVE) || !node.hasFlag(VISIBLE) || node.outside || node.isEnded())
			return;
		int x = left + node.x;
		int y = top + node.y;
		for(int index = 0; index < node.components.size(); index++)
		{
			Component component = (Component)node.components.elementAt(index);
			// A BlinkEffect in its dark phase hides the node and all its children. The return
			// comes before the clip is read, so there is nothing to restore.
			if(component instanceof BlinkEffect && ((BlinkEffect)component).isDark())
				return;
		}

		// a component may narrow the clip for the node's children: it is given back afterwards
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		for(int index = 0; index < node.components.size(); index++)
		{
			Component component = (Component)node.components.elementAt(index);
			if(component.shown && !component.isEnded())
				component.paint(graphics, node, x, y);
		}

		// Children are drawn after the components, in list order, so later children lie on top.
		for(Node child = node.firstChild; child != null; child = child.nextNode)
			paint(child, graphics, x, y);

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
