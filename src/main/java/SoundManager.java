/**
 * Sends sound requests to one shared SoundPlayer, gated by the enabled flag, and keeps in
 * currentSound the last sound started, or -1. isPlaying reads player tracks 0 and 1 and returns
 * false while no player is set.
 */
public class SoundManager
{
	
	public static SoundPlayer player;
	
	public static boolean enabled;
	
	public static int currentSound;
	
	static {
		SoundManager.enabled = true;
		SoundManager.currentSound = -1;
	}
	
	/**
	 * When disabled nothing plays and currentSound becomes -1; when enabled player must be
	 * non-null.
	 */
	public static void play(final int sound, final int loopCount, final boolean flag) {
		if (!SoundManager.enabled) {
			SoundManager.currentSound = -1;
			return;
		}
		SoundManager.player.playSound(sound, loopCount);
		SoundManager.currentSound = sound;
	}
	
	public static boolean isPlaying() {
		return SoundManager.player != null && (SoundManager.player.getTrackState(0) == 1 || SoundManager.player.getTrackState(1) == 1);
	}
}
