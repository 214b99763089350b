import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of the suite drawn at its node (plus an own offset) by an anchor. cropToBox() draws only the part
 * of the image that bbox.bin names. With an owner, a tap on the image (or on the tap area given) tells
 * the owner with action 105.
 */
public class Sprite extends Component
{
	short image;
	int anchor;
	private int offsetX;
	private int offsetY;
	private short box[];
	private NodeListener owner;
	private int tapArea[];

	Sprite(short image)
	{
		// Anchor 3 is HCENTER | VCENTER, which centres the image on the node.
		this(image, 0, 3);
	}

	// frame: the frame of an animated image; the suite's images have one
	Sprite(short image, int frame, int anchor)
	{
		super(13);
		this.image = image;
		this.anchor = anchor;
	}

	Sprite(short image, int anchor, int x, int y)
	{
		this(image, 0, anchor);
		offsetX = x;
		offsetY = y;
	}

	final void setImage(short image)
	{
		this.image = image;
		// A cropped sprite takes the new image's box. If that image has no box, it draws whole and
		// stays uncropped.
		if(box != null)
			cropToBox();
	}

	final void cropToBox()
	{
		box = Resources.getBox(image);
	}

	final Sprite setOwner(NodeListener owner)
	{
		this.owner = owner;
		return this;
	}

	final Sprite setTapArea(int x, int y, int width, int height)
	{
		tapArea = new int[] {
			x, y, width, height
		};
		return this;
	}

	void update(Node node, GameEngine engine)
	{
		// Only tap state 2 counts, and only on a node that took input on this update.
		if(owner == null || !node.reachable || TouchInput.state != 2)
			return;
		int area[] = tapArea;
		if(area == null)
		{
			// The default tap area is the drawn part placed by anchor and offset; for example, a
			// centred 60×40 image gives -30, -20, 60, 40.
			int width = box != null ? box[2] : Resources.getImageWidth(image);
			int height = box != null ? box[3] : Resources.getImageHeight(image);
			area = new int[] {
				offsetX - anchorX(anchor, width), offsetY - anchorY(anchor, height), width, height
			};
		}
		if(TouchInput.isTappedIn(node.screenX + area[0], node.screenY + area[1], area[2], area[3]))
		{
			// The tap is reset before the owner is told.
			TouchInput.getInstance().reset();
			owner.onCommand(node, 105);
		}
	}

	void paint(Graphics graphics, Node node, int x, int y)
	{
		Image picture = Resources.getImage(image);
		if(picture == null)
			return;
		if(box == null)
			graphics.drawImage(picture, x + offsetX, y + offsetY, anchor);
		else
			graphics.drawRegion(picture, box[0], box[1], box[2], box[3], javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + offsetX, y + offsetY, anchor);
	}
}
