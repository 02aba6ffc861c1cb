import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
	/** Without the distributor's splash file the splash's own check ends the MIDlet. */
	@Test
	public void theStartEndsAtTheSplash() throws Exception {
		Emulator.run("GameMIDlet");
		// Four seconds for the splash to run its check and end the MIDlet.
		Thread.sleep(4000);
		assertNull("no game screen was built", GameScreen.engine);
		assertEquals(-1, GameScreen.state);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}
