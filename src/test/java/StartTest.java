/*
 * Follows the start-up screens by keys and checks the language chosen there. In the language menu,
 * DOWN and then OK gives French strings, for the sound question and for the first main menu entry.
 * A JAD language list with one entry goes straight from the logos to the sound question.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void keysLeadFromTheLogosToTheMainMenu() throws Exception
	{
		Handset handset = new Handset("");
		handset.until(1);
		handset.press(Handset.FIRE);
		handset.until(2);
		handset.press(Handset.DOWN);
		handset.press(Handset.FIRE);
		handset.until(3);
		// String 11 is the sound question's text, read here in the chosen language.
		assertEquals("Activer le son ?", GameEngine.getString(11));
		handset.press(Handset.LEFT_SOFT);
		handset.until(4);
		handset.press(Handset.FIRE);
		handset.until(5);
		Node menu = Handset.find(handset.engine.getScreen(), 27);
		assertEquals("Jouer", TextPainter.of(menu.firstChild.findChild((byte) 5)).text);
	}

	@Test
	public void aSingleLanguageSkipsTheLanguageMenu() throws Exception
	{
		// With only en-GB listed, OK on state 1 goes straight to state 3.
		Handset handset = new Handset("C2M-LangList: en-GB\n");
		handset.until(1);
		handset.press(Handset.FIRE);
		handset.until(3);
		assertEquals("Enable sound?", GameEngine.getString(11));
	}

	@Test(timeout = 20000)
	public void aLetterWiderThanItsBoxStandsOnALineOfItsOwn() throws Exception
	{
		new Handset("").until(1);
		// Font 2's line height is the unit for the expected height: seven one-letter lines, plus
		// one line of margin.
		int line = GameEngine.fonts[2].getHeight();
		// seven lines of text and one of margin, no buttons
		assertEquals(8 * line, TowerGameScreen.fitHeight("WWWWWWW", (byte) 2, 3, 1, 800));
	}
}
