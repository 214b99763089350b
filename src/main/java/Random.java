/**
 * Random whole numbers.
 */
public class Random
{
	private static final java.util.Random generator = new java.util.Random();

	// low <= result < high
	static int range(int low, int high)
	{
		return high > low ? low + generator.nextInt(high - low) : low;
	}
}
