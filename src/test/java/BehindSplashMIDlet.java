/**
 * The game's MIDlet as the splash leaves it when its time is up: the test's own call sets the
 * splash's timer, then prepare() and begin() run as ShooterCanvas.startGame() runs them.
 */
public class BehindSplashMIDlet extends GameMIDlet
{
	protected void startApp() {
		// This must come before prepare() so the screen is built with the splash state in place.
		Emulator.splashTimeUp();
		prepare();
		begin();
	}
}
