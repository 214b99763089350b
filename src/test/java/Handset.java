import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The suite's MIDlet started in MicroEmulator on a 480x800 handset with no window. Its own frame
 * thread is stopped (as when the MIDlet is paused): the test runs the frames, presses keys and taps.
 */
class Handset
{
	/**
	 * Key codes as the canvas receives them: negative for the soft keys, OK and the arrows.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	final GameMidlet midlet;
	final GameCanvas canvas;
	final GameEngine engine;

	// properties: JAD lines beside the MIDlet's version
	Handset(String properties) throws Exception
	{
		File jad = File.createTempFile("handset", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		// Each extra property line must end in a newline.
		writer.write("MIDlet-Version: 1.0.0\n" + properties);
		writer.close();
		Headless.main(new String[] {
			"--usesystemclassloader", "--resizableDevice", "480", "800", "--propertiesjad", jad.getPath(), "GameMidlet"
		});
		midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
		// Stops the MIDlet's own frame thread so that only the test runs frames.
		midlet.pauseApp();
		// Gives that thread time to stop before the test drives the canvas.
		Thread.sleep(200L);
		canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
		engine = canvas.engine;
	}

	void frames(int count)
	{
		for(int index = 0; index < count; index++)
			canvas.frame();

	}

	void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		frames(1);
	}

	void tap(int x, int y)
	{
		canvas.pointerPressed(x, y);
		// Press and release at one point before the frame reads as a lift with no movement, so
		// TouchInput sees a tap.
		canvas.pointerReleased(x, y);
		frames(1);
	}

	// a tap on a node where the last frame placed it, moved by some pixels
	void tapOn(Node node, int dx, int dy)
	{
		tap(node.screenX + dx, node.screenY + dy);
		frames(2);
	}

	void tapLeftSoftKey()
	{
		// The lower left of the 480x800 screen.
		tap(75, 760);
		frames(2);
	}

	Object get(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	int state() throws Exception
	{
		return ((Integer)get(engine, "screenState")).intValue();
	}

	// runs frames until the engine shows the state, at most a few hundred
	void until(int state) throws Exception
	{
		// Also waits out a missing screen and a transition; the 400-frame cap makes a stuck run
		// fail instead of hang.
		for(int frame = 0; frame < 400 && (state() != state || engine.getScreen() == null || isLoading()); frame++)
			frames(1);

		if(state() != state || isLoading())
			throw new AssertionError("state " + state() + " instead of " + state);
	}

	// from the logos through the language menu (English) and the sound question (off) to the main menu
	Handset toMainMenu() throws Exception
	{
		return toMainMenu(RIGHT_SOFT);
	}

	Handset toMainMenu(int soundAnswer) throws Exception
	{
		until(1);
		press(FIRE);
		until(2);
		press(FIRE);
		until(3);
		press(soundAnswer);
		until(4);
		press(FIRE);
		until(5);
		frames(2);
		return this;
	}

	// the first node of the kind in the tree, depth first
	static Node find(Node node, int kind)
	{
		for(Node child = node.firstChild; child != null; child = child.nextNode)
		{
			// The node passed in is never tested, only its descendants; null when none match.
			Node found = child.kind == kind ? child : find(child, kind);
			if(found != null)
				return found;
		}

		return null;
	}

	// from the main menu into the first show, past its world panel, story, style pages and tutorial
	TowerGameScreen toFirstShow() throws Exception
	{
		press(FIRE);
		until(13);
		press(FIRE);
		until(16);
		press(FIRE);
		until(17);
		// The number of pages before play is not fixed, so OK is pressed until gameplay mode 1
		// shows with no transition.
		while(state() != 12 || isLoading() || screen().mode != 1)
		{
			press(FIRE);
			frames(12);
		}
		return screen();
	}

	TowerGameScreen screen() throws Exception
	{
		return (TowerGameScreen)get(engine, "gameplayView");
	}

	boolean isLoading() throws Exception
	{
		return ((Boolean)get(engine, "transitioning")).booleanValue();
	}
}
