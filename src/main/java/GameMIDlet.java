import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It starts with the distributor's splash, which hands on to prepare() and
 * begin() once its time is up.
 */
public class GameMIDlet extends MIDlet
{
	/**
	 * Null until prepare() runs; startApp tests it to tell a first start from a resume.
	 */
	private GameScreen screen;

	protected void startApp() {
		// Coming back from a pause keeps the game that is already running.
		if (screen == null) {
			new ShooterCanvas(this, 0).start();
		}
	}

	/** Builds the game screen. */
	public void prepare() {
		screen = new GameScreen(this);
	}

	/** Shows the game screen and runs its loop. */
	public void begin() {
		Display.getDisplay(this).setCurrent(screen);
		// Runs the loop on its own thread so begin() returns at once.
		new Thread(screen).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
