/**
 * One clothing item: its image id, the layer it is drawn in, its attributes and the styles it is wrong
 * for. items[0][type] holds the loaded items of each type (1 shirts, 2 pants, 3 shoes).
 */
public class StageInfo
{
	static StageInfo items[][][];
	short id;
	byte layer;
	short attributes[];
	short wrongStyles[];

	static StageInfo get(short id)
	{
		int type = typeOf(id);
		// An id of no loaded item gives null.
		if(type == 0)
			return null;
		for(int index = 0; index < items[0][type].length; index++)
			if(items[0][type][index].id == id)
				return items[0][type][index];

		return null;
	}

	static int typeOf(short id)
	{
		// Type 0 is never searched, so 0 means not found. Types that have not loaded and a missing
		// table are passed over.
		for(int type = 1; items != null && type < items[0].length; type++)
			for(int index = 0; items[0][type] != null && index < items[0][type].length; index++)
				if(items[0][type][index].id == id)
					return type;

		return 0;
	}

	final boolean hasAttribute(short attribute)
	{
		for(int index = 0; index < attributes.length; index++)
			if(attributes[index] == attribute)
				return true;

		return false;
	}
}
