import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the carrier's SMS billing service, which is not part of the game and is not
 * rebuilt here. It sends no SMS: after a short "sending" time every purchase answers unpaid, and
 * no carrier is known, so the title has no buy entry. Only a test's own call may set `paid` or
 * `carrier`.
 */
public class GameSession
{
	/** The answer to every purchase. */
	public static boolean paid = false;
	/** The carrier code; null when none is known. */
	public static String carrier = null;

	private GameCallback callback;

	public GameSession(MIDlet midlet, GameCallback callback) {
		this.callback = callback;
	}

	public void start(GameCallback callback, int width, int height) {
		this.callback = callback;
	}

	public String getCarrierCode() {
		return carrier;
	}

	/** Sends the purchase for the action (1 unlock, 2 continue) and answers once it is sent. */
	public void startPurchase(int action) {
		final boolean answer = paid;
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
				callback.onDialogResult(answer);
			}
		}).start();
	}

	/** The title's buy entry: sends nothing and leaves the title as it is. */
	public void buy() {
	}

	public void shutdown() {
	}
}
