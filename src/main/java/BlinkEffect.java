/**
 * Makes its node blink: always, or only while the node is focused.
 */
public class BlinkEffect extends Component
{
	private boolean always;
	private boolean dark;

	BlinkEffect()
	{
		this(false);
	}

	BlinkEffect(boolean always)
	{
		super(15);
		this.always = always;
	}

	static BlinkEffect of(Node node)
	{
		return (BlinkEffect)node.getComponent((byte) 15);
	}

	final boolean isDark()
	{
		return dark && !isEnded();
	}

	void update(Node node, GameEngine engine)
	{
		dark = (always || node.focused) && System.currentTimeMillis() / 250L % 2L == 1L;
	}
}
