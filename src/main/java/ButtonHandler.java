/**
 * Makes its node a button: OK while it is focused, or a tap on its image, tells the listener with
 * action 5. It shows the child of kind 4 normally, 2 while focused and 3 just after being pressed.
 */
public class ButtonHandler extends Component
implements NodeListener
{
	NodeListener listener;
	private int pressed;

	ButtonHandler()
	{
		super(16);
	}

	private void press(Node button)
	{
		pressed = 3;
		if(listener != null)
			listener.onCommand(button, 5);
	}

	public void onCommand(Node source, int action)
	{
		if(action == 105 && source.parent != null && source.parent.reachable)
			press(source.parent);
	}

	void update(Node node, GameEngine engine)
	{
		if(pressed > 0)
			pressed--;
		if(node.keyFocus && engine.menuAction == 5)
			press(node);
		byte shown = pressed > 0 ? (byte) 3 : node.focused ? (byte) 2 : (byte) 4;
		for(Node child = node.firstChild; child != null; child = child.nextNode)
			if(child.kind == 2 || child.kind == 3 || child.kind == 4)
				child.setActive(child.kind == shown);

	}
}
