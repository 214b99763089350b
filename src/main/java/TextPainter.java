import javax.microedition.lcdui.Graphics;

/**
 * A text in one of the engine's bitmap fonts. With a width its lines are wrapped to it; with a width and
 * a height it fills a box centred on its node, aligned in it, and scrolls with up/down while focused,
 * showing the scroll arrows beside it (kinds 41 and 42). Without a box the anchor places it.
 */
public class TextPainter extends Component
{
	String text;
	boolean dirty = true;
	private byte font;
	private int spacing;
	private int align;
	private int width = -1;
	private int height = -1;
	private boolean wrap;
	private String lines[];
	private int scroll;

	TextPainter(String text)
	{
		this(text, (byte) 0);
	}

	TextPainter(String text, byte font)
	{
		this(text, font, 0);
	}

	TextPainter(String text, byte font, int spacing)
	{
		this(text, font, spacing, Graphics.HCENTER | Graphics.VCENTER);
	}

	TextPainter(String text, byte font, int spacing, int align)
	{
		super(14);
		this.text = text;
		this.font = font;
		this.spacing = spacing;
		this.align = align;
	}

	static TextPainter of(Node node)
	{
		return (TextPainter)node.getComponent((byte) 14);
	}

	final TextPainter setWidth(int width)
	{
		this.width = width;
		dirty = true;
		return this;
	}

	final TextPainter setHeight(int height)
	{
		this.height = height;
		dirty = true;
		return this;
	}

	// breaks lines anywhere instead of at spaces
	final TextPainter setWrap(boolean wrap)
	{
		this.wrap = wrap;
		dirty = true;
		return this;
	}

	final TextPainter layout()
	{
		lines = GameEngine.fonts[font].wrap(text == null ? "" : text, width, wrap);
		scroll = 0;
		dirty = false;
		return this;
	}

	private int lineHeight()
	{
		return GameEngine.fonts[font].getHeight() + spacing;
	}

	private int rows()
	{
		return height > 0 ? Math.max(1, height / lineHeight()) : lines.length;
	}

	void update(Node node, GameEngine engine)
	{
		if(dirty)
			layout();
		if(height <= 0 || node.parent == null)
			return;
		int last = Math.max(0, lines.length - rows());
		if(node.keyFocus && engine.menuAction == 3 && scroll > 0)
			scroll--;
		if(node.keyFocus && engine.menuAction == 4 && scroll < last)
			scroll++;
		ListLayout.showArrow(node.parent.findChild((byte) 41), scroll > 0);
		ListLayout.showArrow(node.parent.findChild((byte) 42), scroll < last);
	}

	void paint(Graphics graphics, Node node, int x, int y)
	{
		if(dirty)
			layout();
		BitmapFont bitmapFont = GameEngine.fonts[font];
		int count = Math.min(rows(), lines.length - scroll);
		int blockHeight = count * lineHeight();
		int top;
		int left;
		if(width > 0 && height > 0)
		{
			left = x - width / 2 + anchorX(align, width);
			top = y - height / 2 + anchorY(align, height) - anchorY(align, blockHeight);
		} else
		{
			left = x;
			top = y - anchorY(align, blockHeight);
		}
		int lineAnchor = Graphics.TOP | (align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
		if((lineAnchor & ~Graphics.TOP) == 0)
			lineAnchor |= Graphics.LEFT;
		for(int index = 0; index < count; index++)
			bitmapFont.drawString(graphics, lines[scroll + index], left, top + index * lineHeight(), lineAnchor);

	}
}
