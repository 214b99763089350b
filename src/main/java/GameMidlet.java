import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of the suite: shows the game's canvas and runs its frames while the game is not paused.
 */
public class GameMidlet extends MIDlet
{
	// a page the platform is asked to open when the game ends
	String launchUrl;
	private GameCanvas canvas;

	protected void startApp()
	{
		if(canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp()
	{
		canvas.stop();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.stop();
	}
}
