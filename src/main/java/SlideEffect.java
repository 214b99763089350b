/**
 * Moves its node to an offset in some steps, one a frame, and stays there.
 */
public class SlideEffect extends Component
{
	private int targetX;
	private int targetY;
	private int steps;

	SlideEffect(int x, int y, int steps)
	{
		super(44);
		targetX = x;
		targetY = y;
		this.steps = steps;
	}

	void update(Node node, GameEngine engine)
	{
		if(steps <= 0)
			return;
		node.setOffset(node.x + (targetX - node.x) / steps, node.y + (targetY - node.y) / steps);
		steps--;
	}
}
