/**
 * The component of a holder on the clothing rack: OK on the focused holder hands it to the screen.
 */
public class SlotController extends Component
{
	TowerGameScreen screen;

	SlotController()
	{
		super(17);
	}

	void update(Node node, GameEngine engine)
	{
		if(node.keyFocus && engine.menuAction == 5)
			screen.onCommand(node, 5);
	}
}
