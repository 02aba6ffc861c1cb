import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
	This class plays sound files like WAV and MIDI using the Manager class of MMAPI,
	and uses {@link ResourceReader ResourceReader} to load an array of sound files.
	Tone sequences are played through a ToneControl. Each sound is assigned to a
	track, and each track owns one Player.

	@see	ResourceReader
	@see	Player
	@see	ToneControl
*/

public
class SoundPlayer implements PlayerListener {

	/** Max number of music tracks. */
	private int maxTracks = 4;

	/** The ResourceReader class which loads resource. */
	private ResourceReader reader;

	/** Ready flag, cleared by the constructor. */
	private boolean ready;

	/** Set while the players are released, so that stopped players get closed. */
	private boolean closing;

	/** Number of sounds in the array. */
	private int soundCount;

	/** Number of music tracks currently in use. */
	private int trackCount;

	/** Per-sound loaded flags. */
	private boolean loaded[];

	/** Players for wave/midi/whatever. */
	private Player[] players;

	/** Array to store the actual sound data */
	private byte[][] soundData;

	/** array with the index of the track for each sound */
	private int soundTracks[];

	/** array with the index of sound assigned to each track */
	private int trackSounds[];

	/** Track most recently started. */
	private int currentTrack;

	/** Creates a sound player with no external file. */
	public SoundPlayer() {
		this(null);
	}

	/** Constructor. Create a ResourceReader from the given file. */
	public SoundPlayer(String path)
	{
		// Load resource
		reader = new ResourceReader(path);

		// Create internal lists
		soundCount = reader.getCount();

		// read all resources
		if (soundData == null) {
			// All sound data is read at construction, so players are later built from memory and
			// not from the JAR.
			soundData = new byte[soundCount][];
			for (int i = soundCount - 1; i >= 0; i--) // we start from the bottom.
			{
				soundData[i] = reader.readResource(i);
			}
		}

		soundTracks = new int[soundCount];
		loaded = new boolean[soundCount];
		ready = false;
	}

	/** returns the sound count into the ResourceReader container of this SoundPlayer. */
	public int getSoundCount() {
		return soundCount;
	}

	/** returns the max number of tracks that you can use. */
	public int getMaxTracks() {
		return maxTracks;
	}

	/**
	 * Set the tracks number for the musics to be used.<br>
	 * Changing the number releases all players.
	 */
	public void setTrackCount(int tracks) {
		if (tracks < 1 || tracks > maxTracks) {
			throw new IllegalArgumentException("tracks argument invalid!");
		}

		// if the track count is changed, release the player
		if (tracks != trackCount) {
			releasePlayers();
			trackCount = tracks;
			players = new Player[trackCount];
			trackSounds = new int[trackCount];
		}
	}

	/**
	 * Set the track number for the specified sound.<br>
	 * @param sound the index of the wav sound (or a constant)
	 * @param track the track number you want to assign to this sound effect.
	 */
	public void setSoundTrack(int sound, int track)
	{
		if (sound < 0 || sound >= soundCount) {
			throw new IndexOutOfBoundsException("sound index is invalid!");
		}
		// Until setTrackCount() is called trackCount is 0 and every track index is rejected.
		if (track < 0 || track >= trackCount) {
			throw new IndexOutOfBoundsException("track index is invalid!");
		}

		soundTracks[sound] = track;
	}

	/**
	Stops and closes all players, drops them and
	gives the garbage collector a chance to run.
	*/
	private void releasePlayers() {
		if (players != null) {
			try {
				// The closing flag makes stopPlayer() also close realized and prefetched players.
				closing = true;
				stopAllPlayers();
				closing = false;

				for (int i = players.length - 1; i >= 0; i--) {
					players[i] = null;
				}

				players = null;
				// The pauses around gc() give the platform time to free the released players.
				Thread.sleep(100L);
				System.gc();
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
	}

	private void stopAllPlayers() {
		if (players != null) {
			for (int i = players.length - 1; i >= 0; i--) {
				// Passes the track index for both arguments.
				stopPlayer(i, i);
			}
		}
	}

	/**
	Stops the player of the given track; while releasing,
	a realized or prefetched player is also closed.
	*/
	private void stopPlayer(int track, int sound)
	{
		try {
			if (players[track] != null) {
                 if ((players[track].getState() == Player.STARTED))
                     players[track].stop();
				if ((players[track] != null) && players[track].getState() == Player.PREFETCHED) {
				}

				if (players[track] != null
						&& (players[track].getState() == Player.REALIZED
							|| players[track].getState() == Player.PREFETCHED)
						&& closing)
					players[track].close();
			}
		} catch (Exception ex) {
		}

	}

	private void loadPlayer(int sound, int track)
	{
		try {
			// The player that the track held for another sound is released and dropped first.
			if (players[track] != null)
				players[track].close();
			players[track] = null;
			// tone sequence
			if (reader.getType(sound) == 6) {
				// Tone sequences need the tone device player, which must be realized before its
				// ToneControl can be obtained.
				players[track] = Manager.createPlayer("device://tone");
				players[track].realize();
				ToneControl control = (ToneControl) ((Controllable) players[track]).getControl("ToneControl");
				if (control != null) {
						control.setSequence(soundData[sound]);
				}
			} else {
				ByteArrayInputStream is = new ByteArrayInputStream(soundData[sound]);
				players[track] = Manager.createPlayer(is, reader.getMimeType(sound));
			}
			// its events reach playerUpdate
			players[track].addPlayerListener(this);

			// load the number of this sound
			trackSounds[track] = sound;
		} catch (Exception ex) {
		}
	}

	/**
	 * Plays a sound on its assigned track, stopping all tracks first.<br>
	 * @param sound
	 * @param loopCount `n' in order to repeat the sound n times, 0 or -1 to play the sound forever
	 * (it is usually not a good idea).
	 */
	public void playSound(int sound, int loopCount)
	{
		// Any error, such as a sound index out of range or tracks not yet set, is swallowed and
		// nothing plays.
		try {
			int track = soundTracks[sound];

			// Only one sound plays at a time: every track is stopped first.
			stopAllPlayers();

			// create a new player if there is none usable for this sound
			if (players[track] == null || players[track].getState() == Player.CLOSED || trackSounds[track] != sound) {
				loadPlayer(sound, track);
			}

			if (players[track] != null && players[track].getState() != Player.REALIZED
					&& players[track].getState() == Player.PREFETCHED) {
			}

			if (players[track] != null) {
				// MMAPI rejects a loop count of 0, so 0 is turned into -1, which loops forever.
				if (loopCount == 0)
					loopCount = -1; // infinite loop
				players[track].setLoopCount(loopCount);
				players[track].start();
				currentTrack = track;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops all tracks playing.
	 */
	public void stopAll() {
		stopAllPlayers();
	}


	/**
	 * Get the state of the given track: 1 while playing, 2 when realized,
	 * prefetched or closed, 0 otherwise.
	 */
	public int getTrackState(int t) {
		if (t < 0 || t >= trackCount) {
			throw new IllegalArgumentException("tracks argument invalid!");
		}

		int state = 0;
		Player p = players[t];
		if (p == null) {
			return state;
		}

		// Closed players report 2, the same as realized and prefetched ones.
		switch (p.getState()) {
		case Player.CLOSED:
		case Player.REALIZED:
		case Player.PREFETCHED:
			state = 2;
			break;
		case Player.UNREALIZED:
			state = 0;
			break;
		case Player.STARTED:
			state = 1;
			break;
		}

		return state;
	}

	/**
	 * Inherited from PlayerListener<br>
	 *
	 * Forwards every event except CLOSED to onPlayerEvent(), with the index of the track.
	 */
	public void playerUpdate(Player player, String event, Object eventData)
	{
		// get the index of the player which raised the event
		int index = 0;
		// If the player is not found, the event is reported for track 0.
		for (int i = 0; i < players.length; i++) {
			if (player.equals(players[i])) {
				index = i; // player found
				break;
			}
		}

		// Compared by reference with the PlayerListener constant.
		if (event == PlayerListener.CLOSED)
			return;

		onPlayerEvent(index, event, eventData);
	}

	/** Called for each player event except CLOSED; override to react. */
	public void onPlayerEvent(int trackNumber, String event, Object eventData) {
	}
}
