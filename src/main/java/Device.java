import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The profile of the handset the suite runs on, and its sound. The keypad handset has arrow, number,
 * select and soft keys; the touch handset (JAD property Handset: touch) has none of them.
 */
public class Device
{
	static boolean hasArrowKeys = true;
	static boolean hasNumberKeys = true;
	static boolean hasKeypad = true;
	static boolean hasSelectKey = true;
	static boolean hasFireKey = false;
	// key letters in the soft-key labels, for handsets with a full keyboard
	static boolean showKeyHints = false;
	static boolean azerty;
	static boolean limitFrameDelta = true;
	static long maxFrameDelta = 200L;
	static boolean skipGc = false;
	static boolean cacheStrings = false;
	// one track for all music; music restarted by the track lengths instead of the players' state
	static boolean singleMusic = false;
	static boolean timedMusic = false;
	static boolean musicEnabled = true;
	static boolean sfxEnabled = true;
	private static String soundFiles[];
	private static Player players[] = new Player[0];

	static void setTouch(boolean touch)
	{
		hasArrowKeys = !touch;
		hasNumberKeys = !touch;
		hasKeypad = !touch;
		hasSelectKey = !touch;
	}

	static void setAzerty(boolean value)
	{
		azerty = value;
	}

	// makes a player of each file given; effects are made ready at once, music when first played
	static void loadSounds(String files[], boolean effects[])
	{
		soundFiles = files;
		players = new Player[files.length];
		for(int index = 0; index < files.length; index++)
		{
			players[index] = createPlayer(index);
			try
			{
				// Only effects are prefetched, so effects must be at least as long as files.
				if(players[index] != null && effects[index])
					players[index].prefetch();
			}
			catch(Throwable exception)
			{
				// A sound that cannot be prefetched is dropped, and playSound skips it from then
				// on.
				players[index] = null;
			}
		}

	}

	// a player of the sound, or null where the handset cannot make one
	private static Player createPlayer(int id)
	{
		if(soundFiles[id] == null)
			return null;
		try
		{
			// Every sound is opened as MIDI.
			Player player = Manager.createPlayer(Device.class.getResourceAsStream(soundFiles[id]), "audio/midi");
			player.realize();
			return player;
		}
		catch(Throwable exception)
		{
			System.out.println("no sound " + soundFiles[id] + ": " + exception);
			return null;
		}
	}

	static void playSound(int id, int loopCount)
	{
		if(id < 0 || id >= players.length || players[id] == null)
			return;
		try
		{
			// some handsets close a player at the end of its sound
			if(players[id].getState() == Player.CLOSED)
				players[id] = createPlayer(id);
			// Stopping and rewinding first makes a sound that is already playing start over from
			// its beginning.
			players[id].stop();
			players[id].setMediaTime(0L);
			players[id].setLoopCount(loopCount);
			players[id].start();
			System.out.println("playing " + soundFiles[id]);
		}
		catch(Throwable exception)
		{
			// a sound the handset cannot play is left out
			players[id] = null;
			System.out.println("sound " + id + " left out: " + exception);
		}
	}

	static boolean isPlaying(int id)
	{
		return id >= 0 && id < players.length && players[id] != null && players[id].getState() == Player.STARTED;
	}

	static void stopAllSounds()
	{
		for(int index = 0; index < players.length; index++)
		{
			try
			{
				// Only started players are stopped. A player that fails to stop is dropped.
				if(isPlaying(index))
					players[index].stop();
			}
			catch(Throwable exception)
			{
				players[index] = null;
			}
		}

	}
}
