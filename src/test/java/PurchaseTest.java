import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PurchaseTest
{
	/**
	 * With a carrier known the title gets its buy entry. Two paid SMS unlock the title and the
	 * unlock is saved; the unlocked title's first frame then runs into the splash protection's
	 * guard, which ends the game loop.
	 */
	@Test
	public void twoPaidPurchasesUnlockTheTitleWhichThenStopsAtTheGuard() throws Exception {
		// A known carrier adds the buy entry (12) to the menu and one more image.
		GameSession.carrier = "46000";
		GameScreen screen = Emulator.startGame();
		assertArrayEquals(new byte[] {2, 3, 4, 5, 12, 6}, GameScreen.menuSequence);
		assertEquals(GameData.imageIds.length + 2, screen.images.length);
		assertNotNull("buy entry", screen.images[12]);
		GameSession.paid = true;
		// Each round sends one SMS; only the second unlocks the title.
		for (int sent = 1; sent <= 2; ++sent) {
			Emulator.tap(screen, -6);
			Emulator.waitForState(19, 1000);
			assertEquals(19, GameScreen.state);
			Emulator.waitForState(1, 3000);
			assertEquals(sent, Emulator.get(GameScreen.class, null, "sendCount"));
			assertEquals(sent == 2, ((Boolean) Emulator.get(GameScreen.class, null, "unlocked")).booleanValue());
		}
		RecordStore store = RecordStore.openRecordStore("EOTP", false);
		// All five records carry the unlock flag and the send count.
		for (int id = 1; id <= 5; ++id) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
			// Skips the index, name and score to reach the flag.
			in.readInt();
			in.readUTF();
			in.readUTF();
			assertTrue("unlock saved", in.readBoolean());
			assertEquals(2, in.readInt());
		}
		store.closeRecordStore();

		// initEnemies' guard throws before the title's enemies exist; the menu no longer moves.
		Thread.sleep(300);
		assertNull(screen.enemyX);
		Emulator.tap(screen, -2);
		Thread.sleep(300);
		assertEquals(0, GameScreen.menuIndex);
		// Down's bit never reached keysPressed because no loop is running to report it.
		assertEquals(0, screen.keysPressed & 2);
	}
}
