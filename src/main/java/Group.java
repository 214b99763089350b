/*
 * setRect stores the size and one colour and sets the style to fill only or border only, so both
 * together come only from the constructor or the style field. paint turns the node's point into a
 * top-left corner through the anchor, for example centre anchoring of width 40 at x 100 gives left
 * 80, then fills before outlining.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rectangle drawn at its node by an anchor: filled (style 1), bordered (style 2) or both (style 3).
 */
public class Group extends Component
{
	static class Size
	{
		int width;
		int height;
	}

	int style;
	int anchor;
	final Size size = new Size();
	int fillColor;
	int borderColor;

	Group()
	{
		this(0, Graphics.HCENTER | Graphics.VCENTER);
	}

	Group(int style, int anchor)
	{
		super(10);
		this.style = style;
		this.anchor = anchor;
	}

	final Group setRect(int width, int height, int color, boolean fill)
	{
		size.width = width;
		size.height = height;
		if(fill)
		{
			fillColor = color;
			style = 1;
		} else
		{
			borderColor = color;
			style = 2;
		}
		return this;
	}

	void paint(Graphics graphics, Node node, int x, int y)
	{
		int left = x - anchorX(anchor, size.width);
		int top = y - anchorY(anchor, size.height);
		if((style & 1) != 0)
		{
			graphics.setColor(fillColor);
			graphics.fillRect(left, top, size.width, size.height);
		}
		if((style & 2) != 0)
		{
			graphics.setColor(borderColor);
			// Less one, since drawRect covers one pixel more than the width and height it is
			// given, so the outline matches the filled area.
			graphics.drawRect(left, top, size.width - 1, size.height - 1);
		}
	}
}
