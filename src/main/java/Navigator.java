public class Navigator
{
	
	public static SoundPlayer currentMenu;
	
	public static boolean enabled;
	
	public static int currentIndex;
	
	static {
		Navigator.enabled = true;
		Navigator.currentIndex = -1;
	}
	
	/**
	 * When disabled nothing plays and currentIndex becomes -1; when enabled currentMenu must be
	 * non-null.
	 */
	public static void select(final int index, final int mode, final boolean flag) {
		if (!Navigator.enabled) {
			Navigator.currentIndex = -1;
			return;
		}
		Navigator.currentMenu.playSound(index, mode);
		Navigator.currentIndex = index;
	}
	
	public static boolean hasSelection() {
		// True when either track 0 or track 1 reports state 1.
		return Navigator.currentMenu != null && (Navigator.currentMenu.getTrackState(0) == 1 || Navigator.currentMenu.getTrackState(1) == 1);
	}
}
