/*
 * Keeps loaded images in a table keyed by id until releaseImages empties it, and the boxes read by
 * loadBoxes in a second table. Failed loads print a message and give null, or 0 for a size,
 * instead of throwing. Each named record store holds its data as one record, written by saveRecord
 * and read back by loadRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The suite's resources: images by id (/img/<id>.png, loaded once and kept until released), the
 * boxes of bbox.bin (short count, then per image: short id, x, y, width, height of its visible part),
 * data files, and records kept in the record store.
 */
public class Resources
{
	private static Hashtable images = new Hashtable();
	private static Hashtable boxes = new Hashtable();

	static Image getImage(short id)
	{
		Short key = new Short(id);
		Image image = (Image)images.get(key);
		// A failed load stores nothing, so each later call tries the file again.
		if(image == null)
		{
			try
			{
				image = Image.createImage("/img/" + id + ".png");
				images.put(key, image);
			}
			catch(Exception exception)
			{
				System.out.println("no image " + id);
			}
		}
		return image;
	}

	static int getImageWidth(short id)
	{
		Image image = getImage(id);
		return image == null ? 0 : image.getWidth();
	}

	static int getImageHeight(short id)
	{
		Image image = getImage(id);
		return image == null ? 0 : image.getHeight();
	}

	static boolean isLoaded(short id)
	{
		return images.containsKey(new Short(id));
	}

	static void loadImages(short ids[])
	{
		for(int index = 0; index < ids.length; index++)
			getImage(ids[index]);

	}

	static void releaseImages()
	{
		images.clear();
	}

	static void loadBoxes(String path)
	{
		try
		{
			DataInputStream input = openResource(path);
			int count = input.readShort();
			for(int index = 0; index < count; index++)
			{
				Short id = new Short(input.readShort());
				// A repeated id replaces the earlier box.
				boxes.put(id, new short[] {
					input.readShort(), input.readShort(), input.readShort(), input.readShort()
				});
			}

			input.close();
		}
		catch(Exception exception)
		{
			// A missing or short file ends up here; boxes read before the failure stay in the
			// table.
			exception.printStackTrace();
		}
	}

	// x, y, width and height of the visible part of an image, or null
	static short[] getBox(short id)
	{
		return (short[])boxes.get(new Short(id));
	}

	static DataInputStream openResource(String path)
	{
		// A leading slash is added when absent, so both forms of a path name the same resource.
		InputStream input = Resources.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		return input == null ? null : new DataInputStream(input);
	}

	static void saveRecord(String name, ByteArrayOutputStream data)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			byte bytes[] = data.toByteArray();
			// The first save adds the record; later saves overwrite record 1.
			if(store.getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0, bytes.length);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		close(store);
	}

	static DataInputStream loadRecord(String name)
	{
		RecordStore store = null;
		try
		{
			// Opened without creating it, so a store never saved throws and null is returned.
			store = RecordStore.openRecordStore(name, false);
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		}
		catch(Exception exception)
		{
			return null;
		}
		finally
		{
			// Closes the store after either return.
			close(store);
		}
	}

	private static void close(RecordStore store)
	{
		try
		{
			if(store != null)
				store.closeRecordStore();
		}
		catch(Exception exception) { }
	}
}
