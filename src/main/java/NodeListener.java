/**
 * Told of what happens to a node: action 5 when a button is chosen, 105 when an image is tapped,
 * and the key actions a held item passes on.
 */
public interface NodeListener
{
	void onCommand(Node source, int action);
}
