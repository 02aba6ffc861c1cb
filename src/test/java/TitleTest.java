/*
 * Runs one game session in name order, each test building on the state the one before left. The
 * class setup records every state change, starts the game and keeps the running MIDlet. The tests
 * check the states loading passed through, the key bits, the record layout and its round trip, a
 * buy that fails while the app is hidden, and the exit by the right soft key. Results are polled
 * from GameScreen's static state and the EOTP record store, since the game loop runs on its own
 * thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start behind the splash, the locked title and the exit, in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
	/**
	 * Every state GameScreen takes, in order, as watchStates records them.
	 */
	static List<Integer> states;
	static MIDlet midlet;
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		// Watching begins before startGame so that the first state, -1, is caught.
		states = Emulator.watchStates();
		screen = Emulator.startGame();
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void t1_loadingStepsToTheTitleWithItsMusic() {
		// Loading reaches the title (1) through 15, 0 and 16 only; the title needs one image
		// beyond GameData.imageIds and none may be missing.
		assertEquals(Arrays.asList(-1, 15, 0, 16, 1), states);
		assertEquals(GameData.imageIds.length + 1, screen.images.length);
		for (int i = 0; i < screen.images.length; ++i) {
			assertNotNull("images[" + i + "]", screen.images[i]);
		}
		// With no saved rows the five defaults apply, scores falling from 500 by 50.
		String[][] defaults = {{"SCJ", "500"}, {"PQG", "450"}, {"ZLI", "400"}, {"QDN", "350"}, {"LZR", "300"}};
		for (int i = 0; i < 5; ++i) {
			assertArrayEquals(defaults[i], screen.highScores[i]);
		}
		assertEquals("\u786e\u5b9a", StringTable.get(44));
		assertEquals(13, SoundManager.player.getSoundCount());
		assertEquals(10, SoundManager.currentSound);
	}

	@Test
	public void t2_keysMapToBitsAndATapWithinOneFrameCounts() throws Exception {
		// Each pair is a key code and its bit: the codes -1 to -5 share bits with the digits 2, 8,
		// 4, 6 and 5.
		int[][] keys = {{-1, 1}, {'2', 1}, {-2, 2}, {'8', 2}, {-3, 4}, {'4', 4}, {-4, 8}, {'6', 8}, {-5, 1048576}, {'5', 1048576}};
		for (int i = 0; i < keys.length; ++i) {
			// A tap presses and releases within one frame, yet the bit must still show as both
			// pressed and released.
			Emulator.tap(screen, keys[i][0]);
			assertTrue("tap of " + keys[i][0], waitForBits(keys[i][1]));
		}
		// A held key is pressed for one frame only, then held until it is released.
		screen.keyPressed(-1);
		assertTrue(waitForBits(0) && waitForPressed(1));
		// Some frames later the press bit has cleared while keyBitsPrevious still shows the key
		// down.
		Thread.sleep(250);
		assertEquals(0, screen.keysPressed & 1);
		assertEquals(1, screen.keyBitsPrevious & 1);
		screen.keyReleased(-1);
		// Waits up to 500 ms for a frame to report the release.
		long end = System.currentTimeMillis() + 500;
		while ((screen.keysReleased & 1) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(1);
		}
		assertEquals(1, screen.keysReleased & 1);
		assertEquals(0, screen.keysPressed & 1);
	}

	// Waits until one frame reports the bits both pressed and released.
	private static boolean waitForBits(int bits) throws InterruptedException {
		// Polls each millisecond for up to 500 ms; false if no frame showed the bits both pressed
		// and released.
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			if ((screen.keysPressed & bits) == bits && (screen.keysReleased & bits) == bits) {
				return true;
			}
			Thread.sleep(1);
		}
		return false;
	}

	/**
	 * Polls up to 500 ms for any of the bits to show pressed, then returns a final check.
	 */
	private static boolean waitForPressed(int bits) throws InterruptedException {
		long end = System.currentTimeMillis() + 500;
		while ((screen.keysPressed & bits) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(1);
		}
		return (screen.keysPressed & bits) != 0;
	}

	@Test
	public void t3_recordsKeepTheirLayoutAndComeBackAsSaved() throws Exception {
		// Five records, one per high-score row, each read as index, name, score, unlocked flag and
		// SMS count, in that order.
		RecordStore store = RecordStore.openRecordStore("EOTP", false);
		assertEquals(5, store.getNumRecords());
		for (int i = 0; i < 5; ++i) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
			assertEquals(i, in.readInt());
			assertEquals(screen.highScores[i][0], in.readUTF());
			assertEquals(screen.highScores[i][1], in.readUTF());
			assertFalse("unlocked", in.readBoolean());
			assertEquals("SMS sent", 0, in.readInt());
		}
		store.closeRecordStore();
		// Round trip: the saved row 2 is overwritten in memory, and loadRecords must bring the
		// saved value back.
		screen.highScores[2] = new String[] {"ABC", "420"};
		screen.saveRecords();
		screen.highScores[2] = new String[] {"XYZ", "0"};
		screen.loadRecords();
		assertArrayEquals(new String[] {"ABC", "420"}, screen.highScores[2]);
	}

	@Test
	public void t4_lockedTitleBuySendsFailsAndComesBack() throws Exception {
		// On the locked title -6 starts a purchase, which holds state 19 while it sends.
		Emulator.tap(screen, -6);
		Emulator.waitForState(19, 1000);
		assertEquals("sending", 19, GameScreen.state);
		// the phone's SMS prompt covers the game while it sends
		screen.hideNotify();
		Emulator.waitForState(20, 3000);
		assertEquals("failed", 20, GameScreen.state);
		// Showing the app resumes the loop: it returns to the title and resets pendingState to -5;
		// the failed send leaves the title locked and sendCount at 0.
		screen.showNotify();
		Emulator.waitForState(1, 1000);
		assertEquals(1, GameScreen.state);
		assertEquals(-5, GameScreen.pendingState);
		assertEquals(Boolean.FALSE, Emulator.get(GameScreen.class, null, "unlocked"));
		assertEquals(0, Emulator.get(GameScreen.class, null, "sendCount"));
	}

	@Test
	public void t5_rightSoftSavesAndEndsTheMIDlet() throws Exception {
		// Changed only in memory, so the saved record shows whether leaving writes the scores.
		screen.highScores[4] = new String[] {"END", "310"};
		// The right soft key leads to state 14; the 500 ms sleep lets the MIDlet finish ending,
		// after which it has no context and sound is off.
		Emulator.tap(screen, -7);
		Emulator.waitForState(14, 1000);
		Thread.sleep(500);
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertFalse(SoundManager.enabled);
		RecordStore store = RecordStore.openRecordStore("EOTP", false);
		// Record 5 holds row 4, so it carries the changed name.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
		assertEquals(4, in.readInt());
		assertEquals("END", in.readUTF());
		store.closeRecordStore();
	}
}
