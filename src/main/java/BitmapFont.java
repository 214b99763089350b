import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a glyph sheet: folder/font.png holds the glyphs in one row, folder/font.bin their
 * metrics (byte line height, short glyph count, then per glyph: char, short x in the sheet, byte width).
 */
public class BitmapFont
{
	private String folder;
	private Image sheet;
	private int height;
	private char codes[];
	private short positions[];
	private byte widths[];

	BitmapFont(String folder)
	{
		this.folder = folder;
	}

	// reads the metrics of the first count glyphs (all of them for -1) and the sheet
	final void load(int count)
	{
		try
		{
			DataInputStream input = Resources.openResource(folder + "/font.bin");
			height = input.readByte();
			int total = input.readShort();
			// A negative count or one past the file's glyph count reads every glyph; for example,
			// load(-1) on a font of 96 glyphs reads all 96.
			if(count < 0 || count > total)
				count = total;
			codes = new char[count];
			positions = new short[count];
			widths = new byte[count];
			for(int index = 0; index < count; index++)
			{
				codes[index] = input.readChar();
				positions[index] = input.readShort();
				widths[index] = input.readByte();
			}

			input.close();
			sheet = Image.createImage(folder + "/font.png");
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	final int getHeight()
	{
		return height;
	}

	private int glyph(char code)
	{
		for(int index = 0; index < codes.length; index++)
			if(codes[index] == code)
				return index;

		// An unknown character falls back to '?'. When the font has no '?' either, it gets -1 and
		// is skipped with no width, and this check stops the fallback from recursing.
		return code == '?' ? -1 : glyph('?');
	}

	final int stringWidth(String text)
	{
		int width = 0;
		for(int index = 0; index < text.length(); index++)
		{
			int glyph = glyph(text.charAt(index));
			if(glyph >= 0)
				width += widths[glyph];
		}

		return width;
	}

	// the lines of a text broken at its line feeds and, past the width (when above 0), at spaces or anywhere
	final String[] wrap(String text, int width, boolean anywhere)
	{
		Vector lines = new Vector();
		int start = 0;
		// The <= gives a text that ends in a line feed an empty last line, and gives an empty text
		// one empty line.
		while(start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			String line = text.substring(start, end);
			// a single character wider than the width keeps a line of its own
			while(width > 0 && line.length() > 1 && stringWidth(line) > width)
			{
				int cut = line.length() - 1;
				// This backs off to the longest prefix that fits, but keeps at least one character
				// so each pass shortens the line.
				while(cut > 1 && stringWidth(line.substring(0, cut)) > width)
					cut--;
				int space = line.lastIndexOf(' ', cut);
				// A space at index 0 is not used as a break, since that would add an empty line.
				if(!anywhere && space > 0)
					cut = space;
				lines.addElement(line.substring(0, cut));
				// The trim drops the space at the break and any leading spaces of the rest.
				line = line.substring(cut).trim();
			}
			lines.addElement(line);
			start = end + 1;
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	final int textHeight(String text, int width)
	{
		// This measures the wrap at spaces, not wrap(text, width, true).
		return wrap(text, width, false).length * height;
	}

	final void drawString(Graphics graphics, String text, int x, int y, int anchor)
	{
		if(text == null || sheet == null)
			return;
		x -= Component.anchorX(anchor, stringWidth(text));
		y -= Component.anchorY(anchor, height);
		for(int index = 0; index < text.length(); index++)
		{
			int glyph = glyph(text.charAt(index));
			if(glyph < 0)
				continue;
			// A space only advances the pen and draws nothing.
			if(text.charAt(index) != ' ')
				graphics.drawRegion(sheet, positions[glyph], 0, widths[glyph], height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			x += widths[glyph];
		}

	}
}
