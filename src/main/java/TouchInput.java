/**
 * The pointer, fed by the canvas' pointer events and read once a frame: state is 1 while a finger is
 * down and 2 on the frame after it is lifted, when the touch is a tap (isTappedIn) or a swipe
 * (isSwiped 1 up, 2 down, 3 left, 4 right).
 */
public class TouchInput
{
	static int state;
	private static TouchInput instance;
	// how far a finger moves before a touch is a swipe
	private static final int SWIPE = 30;
	// the touch as the frame reads it, copied from the pointer's events when it is polled
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private int pressX;
	private int pressY;
	private int pointerX;
	private int pointerY;
	private boolean down;
	private boolean lifted;

	static TouchInput getInstance()
	{
		if(instance == null)
			instance = new TouchInput();
		return instance;
	}

	final synchronized void pointerPressed(int x, int y)
	{
		// Setting the pointer along with the press point makes a touch with no drag measure zero,
		// so it reads as a tap.
		pressX = pointerX = x;
		pressY = pointerY = y;
		down = true;
	}

	final synchronized void pointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
	}

	final synchronized void pointerReleased(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		down = false;
		lifted = true;
	}

	final synchronized void poll()
	{
		// A lift outranks a finger still down, so a press and release between two polls still
		// reads as state 2, for exactly one poll, since lifted is cleared here.
		state = lifted ? 2 : down ? 1 : 0;
		lifted = false;
		startX = pressX;
		startY = pressY;
		endX = pointerX;
		endY = pointerY;
	}

	final synchronized void reset()
	{
		// down is kept, so a finger still held reads as state 1 again at the next poll.
		state = 0;
		lifted = false;
	}

	private static boolean isTap()
	{
		TouchInput input = getInstance();
		// Both axes must stay under SWIPE: 29 right and 10 down is a tap, 30 right is a swipe.
		return Math.abs(input.endX - input.startX) < SWIPE && Math.abs(input.endY - input.startY) < SWIPE;
	}

	static boolean isTappedIn(int x, int y, int width, int height)
	{
		TouchInput input = getInstance();
		return state == 2 && isTap() && input.endX >= x && input.endX < x + width && input.endY >= y && input.endY < y + height;
	}

	static boolean isSwiped(int direction)
	{
		TouchInput input = getInstance();
		if(state != 2 || isTap())
			return false;
		int dx = input.endX - input.startX;
		int dy = input.endY - input.startY;
		// A tie goes vertical: 40 across and 40 down counts as down.
		boolean vertical = Math.abs(dy) >= Math.abs(dx);
		switch(direction)
		{
		case 1:
			return vertical && dy < 0;
		case 2:
			return vertical && dy > 0;
		case 3:
			return !vertical && dx < 0;
		// Any direction other than 1, 2 or 3 is tested as right.
		default:
			return !vertical && dx > 0;
		}
	}
}
