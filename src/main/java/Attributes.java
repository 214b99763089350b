/*
 * Keeps named integers on a node in a component of kind 19, created on the first set; a get
 * returns the fallback when the node has no such component or name.
 */
import java.util.Hashtable;

/**
 * Named whole numbers kept on a node.
 */
public class Attributes extends Component
{
	private Hashtable values = new Hashtable();

	Attributes()
	{
		super(19);
	}

	static void setAttr(Node node, String name, int value)
	{
		Attributes attributes = (Attributes)node.getComponent((byte) 19);
		if(attributes == null)
			node.addComponent(attributes = new Attributes());
		// Setting a name again replaces its earlier value.
		attributes.values.put(name, new Integer(value));
	}

	static int getAttr(Node node, String name, int fallback)
	{
		Attributes attributes = (Attributes)node.getComponent((byte) 19);
		Integer value = attributes == null ? null : (Integer)attributes.values.get(name);
		return value == null ? fallback : value.intValue();
	}
}
