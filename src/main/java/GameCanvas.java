import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: runs the engine's frames, draws it and turns keys into its actions
 * (1 left, 2 right, 3 up, 4 down, 5 OK or left soft key, 6 right soft key) and the pointer into
 * TouchInput. Its statics give the screen's size; softKeyY is the top of the soft-key band.
 */
public class GameCanvas extends Canvas
implements Runnable
{
	static int width;
	static int height;
	static int centerX;
	static int centerY;
	static int softKeyY;
	// the last six digits typed
	int cheatCode;
	GameMidlet midlet;
	GameEngine engine;
	// the frame thread, none while paused: one that is still asleep when the game is resumed ends instead of running beside the new one
	private volatile Thread thread;
	private boolean ended;

	GameCanvas(GameMidlet midlet)
	{
		setFullScreenMode(true);
		this.midlet = midlet;
		measure(getWidth(), getHeight());
		Device.setTouch("touch".equals(midlet.getAppProperty("Handset")));
		engine = new GameEngine(this);
		engine.init();
	}

	private static void measure(int screenWidth, int screenHeight)
	{
		width = screenWidth;
		height = screenHeight;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		// The soft-key band is the bottom 76 pixels. For example, on a 320-pixel-high screen it
		// starts at 244.
		softKeyY = screenHeight - 76;
	}

	protected void sizeChanged(int screenWidth, int screenHeight)
	{
		measure(screenWidth, screenHeight);
	}

	final void start()
	{
		if(thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	final void stop()
	{
		thread = null;
	}

	public void run()
	{
		// stop() clears thread, so this loop ends after its current frame, and a later start()
		// makes a new thread.
		while(thread == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			frame();
			// Frames are paced at 40 ms. A frame that takes longer still sleeps 5 ms; for example,
			// a 38 ms frame sleeps 5, not 2.
			long rest = 40L - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 5L ? rest : 5L);
			}
			catch(InterruptedException exception) { }
		}
	}

	// one frame: the key pressed since the last one is the engine's action
	final void frame()
	{
		synchronized(this)
		{
			// keyPressed runs on another thread, so the hand-over is locked. Each key reaches
			// exactly one frame, and a later key before that frame replaces an earlier one.
			engine.menuAction = engine.pendingAction;
			engine.pendingAction = 0;
		}
		engine.update();
		// once the game has ended there is no display to draw on
		if(!ended)
		{
			repaint();
			serviceRepaints();
		}
	}

	protected void paint(Graphics graphics)
	{
		engine.paint(graphics);
	}

	protected void keyPressed(int keyCode)
	{
		int action = 0;
		// -6 and -7 are taken as the left and right soft keys. q (a on AZERTY) and p act as the
		// same soft keys.
		if(keyCode == -6 || keyCode == (Device.azerty ? 'a' : 'q'))
		{
			action = 5;
			engine.leftButtonPressed = true;
		} else
		if(keyCode == -7 || keyCode == 'p')
		{
			action = 6;
			engine.rightButtonPressed = true;
		} else
		if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			// Only the last six digits are kept; for example, 123456 followed by 7 gives 234567.
			cheatCode = (cheatCode * 10 + keyCode - KEY_NUM0) % 1000000;
			// The digits 4, 6, 2, 8 and 5 give actions 1 to 5 by their index plus one.
			int digits[] = {
				KEY_NUM4, KEY_NUM6, KEY_NUM2, KEY_NUM8, KEY_NUM5
			};
			for(int index = 0; index < digits.length; index++)
				if(keyCode == digits[index])
					action = index + 1;

		} else
		{
			int gameAction = 0;
			try
			{
				// A code that is not a key code throws here and gives no action.
				gameAction = getGameAction(keyCode);
			}
			catch(IllegalArgumentException exception) { }
			int actions[] = {
				LEFT, RIGHT, UP, DOWN, FIRE
			};
			for(int index = 0; index < actions.length; index++)
				if(gameAction == actions[index])
					action = index + 1;

		}
		if(action != 0)
			synchronized(this)
			{
				engine.pendingAction = action;
			}
	}

	protected void pointerPressed(int x, int y)
	{
		TouchInput.getInstance().pointerPressed(x, y);
	}

	protected void pointerDragged(int x, int y)
	{
		TouchInput.getInstance().pointerDragged(x, y);
	}

	protected void pointerReleased(int x, int y)
	{
		TouchInput.getInstance().pointerReleased(x, y);
	}

	protected void hideNotify()
	{
		// When the canvas is hidden, for example by a call, the pause menu opens.
		engine.showPauseMenu();
	}

	final void exit()
	{
		stop();
		// ended is set before the engine is released, so a frame still running skips drawing.
		ended = true;
		engine.release();
		if(midlet.launchUrl != null)
			try
			{
				midlet.platformRequest(midlet.launchUrl);
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		midlet.notifyDestroyed();
	}
}
