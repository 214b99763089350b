import javax.microedition.lcdui.Graphics;

/**
 * The component of a stage of the screen: what the stage draws (its model and her clothes) stays
 * inside its column.
 */
public class StageComponent extends Component
{
	StageComponent(TowerGameScreen screen)
	{
		super(18);
	}

	void paint(Graphics graphics, Node node, int x, int y)
	{
		graphics.clipRect(x, 0, Resources.getImageWidth((short) 24), GameCanvas.height);
	}
}
