import javax.microedition.lcdui.Graphics;

/**
 * A part of a node (an image, a text, an effect, a controller...): updated and drawn with its node.
 * setState(2) ends it, and its node drops it on its next update.
 */
public class Component
{
	byte componentId;
	int state;
	boolean shown = true;

	Component(int id)
	{
		componentId = (byte) id;
	}

	void setState(int value)
	{
		state = value;
	}

	final boolean isEnded()
	{
		return state == 2;
	}

	// whether the component is drawn
	void setShown(boolean value)
	{
		shown = value;
	}

	void update(Node node, GameEngine engine)
	{
	}

	void paint(Graphics graphics, Node node, int x, int y)
	{
	}

	// how far left of its anchor point a box of this width starts
	static int anchorX(int anchor, int width)
	{
		// HCENTER wins over RIGHT. For example, a box 50 wide and centred starts 25 left of the
		// anchor point.
		if((anchor & Graphics.HCENTER) != 0)
			return width / 2;
		return (anchor & Graphics.RIGHT) != 0 ? width : 0;
	}

	static int anchorY(int anchor, int height)
	{
		if((anchor & Graphics.VCENTER) != 0)
			return height / 2;
		return (anchor & Graphics.BOTTOM) != 0 ? height : 0;
	}
}
