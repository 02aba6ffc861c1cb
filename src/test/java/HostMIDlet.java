import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing, so that the host's display, images, sound and RMS are up. */
public class HostMIDlet extends MIDlet
{
	/**
	 * All three lifecycle calls are empty; the host needs only an instance.
	 */
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
