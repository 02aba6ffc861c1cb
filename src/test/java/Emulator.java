import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator's headless host, in this class loader, and reaches into the
 * game's state for the tests.
 */
public class Emulator
{
	/** Starts the host with the given MIDlet class. */
	public static void run(String midlet) {
		// The system class loader runs the game in the test's own class loader, so get() and set()
		// reach the same statics the game runs on.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", midlet});
	}

	/** The host alone, with the state the splash leaves when its time is up and the image bank. */
	public static void host() {
		run("HostMIDlet");
		splashTimeUp();
		// loadImage reads this bank, so tests that call it need host() first.
		GameScreen.imageBank = new ResourceReader("img.plf");
	}

	/** The game from behind the splash, once it shows its title; returns its screen. */
	public static GameScreen startGame() throws Exception {
		run("BehindSplashMIDlet");
		waitForState(1, 20000);
		// the frame that shows the title goes on to start its music
		Thread.sleep(300);
		return (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/**
	 * The test's own call that puts the splash where it is when its time is up: started once,
	 * 2048 ms shown.
	 */
	public static void splashTimeUp() {
		set(ShooterCanvas.class, null, "startCount", new Integer(1));
		set(ShooterCanvas.class, null, "splashElapsed", new Long(2048L));
	}

	/** Records each state the game passes through from now on, the current one first. */
	public static List<Integer> watchStates() {
		final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
		Thread watcher = new Thread() {
			public void run() {
				// Starting from MIN_VALUE makes the first state read always get recorded.
				int last = Integer.MIN_VALUE;
				while (true) {
					int state = GameScreen.state;
					if (state != last) {
						seen.add(state);
						last = state;
					}
					try {
						// The state is polled once per millisecond, so a state that lasts less
						// than that can be missed.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// Daemon, so the endless watcher does not keep the JVM alive.
		watcher.setDaemon(true);
		watcher.start();
		// Returns only once the current state is recorded, so the list starts with it.
		while (seen.isEmpty()) {
			Thread.yield();
		}
		return seen;
	}

	/**
	 * Returns quietly on timeout; callers that need the state must check it themselves.
	 */
	public static void waitForState(int state, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (GameScreen.state != state && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
	}

	/** Presses and releases a key within one frame. */
	public static void tap(GameScreen screen, int key) {
		screen.keyPressed(key);
		screen.keyReleased(key);
	}

	public static Object get(Class owner, Object target, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			// A null target reads a static field.
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Class owner, Object target, String name, Object value) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
