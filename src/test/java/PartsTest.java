/*
 * Exercises the game's building blocks one at a time against a hosted emulator: resource packs,
 * sound tracks, sprite playback, the scrolling grid, text paging, the string table and the text
 * reveal. The class setup brings the host up once. Each test then calls its class directly and
 * reads private state through Emulator.get to check what no public method reports. The classes
 * keep static state (GridScroller's scroll and items, SpriteAnimator's tables, TextRenderer's
 * reveal), so a test sets the values it relies on before asserting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the parts the jobs rest on, each through its own class. */
public class PartsTest
{
	/**
	 * Runs once for the whole class, before any test creates images, players or readers.
	 */
	@BeforeClass
	public static void host() {
		Emulator.host();
	}

	@Test
	public void resourceReaderReadsEntriesInsideTheFileOrInFilesBesideIt() {
		// A bare name opens a pack whose entries sit inside the file itself; entry 31 is the tile
		// strip, 97 tiles of 16 px side by side, so 1552 px wide.
		ResourceReader inside = new ResourceReader("img.plf");
		assertEquals(34, inside.getCount());
		assertEquals(2, inside.getType(31));
		assertEquals("", inside.getMimeType(31));
		Image tiles = inside.getImage(31);
		assertEquals(97 * 16, tiles.getWidth());
		// Raw reads return the stored bytes undecoded: entry 0 begins with the PNG signature bytes
		// 0x89 and 'P'.
		byte[] png = inside.readResource(0);
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);

		// A path opens a pack whose entries are files beside it; only entry 1 carries a MIME type,
		// and getImage answers null rather than throwing for data that is no image.
		ResourceReader beside = new ResourceReader("/plf/wide.plf");
		assertEquals(2, beside.getCount());
		assertArrayEquals("abc".getBytes(), beside.readResource(0));
		assertArrayEquals(new byte[] {0, 1, 2, 3}, beside.readResource(1));
		assertEquals("", beside.getMimeType(0));
		assertEquals("audio/amr", beside.getMimeType(1));
		assertNull("not an image", beside.getImage(0));
	}

	@Test
	public void resourceReaderRefusesBadNamesMissingAndCutFiles() {
		// Each bad input has its own exception: an empty name and a file cut inside its header
		// give IllegalArgumentException, a missing file gives NullPointerException.
		try {
			new ResourceReader("");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			new ResourceReader("/plf/none.plf");
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			new ResourceReader("/plf/cut.plf");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// A file whose entry is shorter than its header states still opens; only reading that
		// entry yields null.
		assertNull("an entry that its file cuts short", new ResourceReader("/plf/short.plf").readResource(0));
		// before the splash's time is up the protection opens nothing
		Emulator.set(ShooterCanvas.class, null, "startCount", new Integer(0));
		try {
			new ResourceReader("img.plf");
			fail();
		} catch (NullPointerException expected) {
		} finally {
			// Runs even when the assertion fails, so later readers in this class still find the
			// counter past the splash.
			Emulator.splashTimeUp();
		}
	}

	@Test
	public void soundPlayerChecksTracksAndSounds() {
		// The pack holds 13 sounds, so valid sound indices run from 0 to 12.
		SoundPlayer player = new SoundPlayer("snd.plf");
		assertEquals(13, player.getSoundCount());
		// setSoundTrack checks its track against a table that stays empty until setTrackCount
		// sizes it.
		try {
			player.setSoundTrack(0, 0);
			fail("no tracks before setTrackCount");
		} catch (IndexOutOfBoundsException expected) {
		}
		// The loop tries 0 and then 5 tracks; both are refused.
		for (int tracks = 0; tracks <= 5; tracks += 5) {
			try {
				player.setTrackCount(tracks);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		player.setTrackCount(2);
		// The highest legal sound and track; one past either end throws IndexOutOfBoundsException,
		// while getTrackState reports a bad track as IllegalArgumentException.
		player.setSoundTrack(12, 1);
		try {
			player.setSoundTrack(13, 0);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		try {
			player.setSoundTrack(0, 2);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		try {
			player.getTrackState(2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("nothing played yet", 0, player.getTrackState(1));
		// An unknown sound index does not throw here, unlike in setSoundTrack.
		player.playSound(99, 1);
		player.stopAll();
	}

	@Test
	public void soundPlayerClosesThePlayerItReplacesAndReportsPlayerEvents() throws Exception {
		// Synchronized because player events may arrive on a thread other than the test's.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		SoundPlayer player = new SoundPlayer("snd.plf") {
			public void onPlayerEvent(int track, String event, Object eventData) {
				events.add(track + " " + event);
			}
		};
		player.setTrackCount(2);
		// Both sounds are bound to track 1, so each one played replaces the Player held in
		// players[1].
		player.setSoundTrack(10, 1);
		player.setSoundTrack(5, 1);
		player.playSound(10, 0);
		Player music = ((Player[]) Emulator.get(SoundPlayer.class, player, "players"))[1];
		assertNotNull(music);
		// Starting sound 5 on track 1 replaces the music's Player; its Clip, read from the
		// emulator player's private field, must be closed.
		player.playSound(5, 1);
		assertFalse("the looping music's line is released", ((Clip) Emulator.get(music.getClass(), music, "clip")).isOpen());
		// The second of waiting lets sound 5 reach its end so the listener sees END_OF_MEDIA on
		// track 1.
		Thread.sleep(1000);
		assertTrue(events.toString(), events.contains("1 " + PlayerListener.END_OF_MEDIA));
	}

	@Test
	public void spriteAnimatorLoadsSpritesAndPlaysInEachMode() throws Exception {
		SpriteAnimator.init(TextRenderer.spriteFiles);
		SpriteAnimator.loadSprites(4);
		// The last argument picks the mode; playbacks[slot][4] is the step count, 4, and [3] the
		// current step. After six advances: looping gives 6 mod 4 = 2, holding stops at the last
		// step 3, running goes on to 6.
		int loop = SpriteAnimator.startPlayback(4, 0, 0);
		int hold = SpriteAnimator.startPlayback(4, 0, 1);
		int run = SpriteAnimator.startPlayback(4, 0, 2);
		for (int i = 0; i < 6; ++i) {
			SpriteAnimator.advancePlayback(loop);
			SpriteAnimator.advancePlayback(hold);
			SpriteAnimator.advancePlayback(run);
		}
		int[][] playbacks = (int[][]) Emulator.get(SpriteAnimator.class, null, "playbacks");
		assertEquals("four steps", 4, playbacks[loop][4]);
		assertEquals("loops", 2, playbacks[loop][3]);
		assertEquals("holds the last step", 3, playbacks[hold][3]);
		assertEquals("runs on", 6, playbacks[run][3]);

		// Stopping one slot twice must count once: three started, one stopped, two remain.
		SpriteAnimator.stopPlayback(run);
		SpriteAnimator.stopPlayback(run);
		assertEquals("a slot stops once", 2, Emulator.get(SpriteAnimator.class, null, "activeCount"));
		// Two active plus 126 new playbacks make 128; the table has to grow to take them and is
		// expected at 256 slots.
		for (int i = 0; i < 126; ++i) {
			SpriteAnimator.startPlayback(4, 0, 0);
		}
		assertEquals("a full table grows", 256, ((int[][]) Emulator.get(SpriteAnimator.class, null, "playbacks")).length);

		// A name with no file behind it makes loadSprites throw; any Exception type passes.
		SpriteAnimator.init(new String[] {"none"});
		try {
			SpriteAnimator.loadSprites(0);
			fail("missing sprite file");
		} catch (Exception expected) {
		}
	}

	@Test
	public void gridScrollerClampsItsScrollAndLooksUpCellsOnScreen() throws Exception {
		// The scroll is static, so it is reset before building the view.
		GridScroller.scrollX = 0;
		GridScroller.scrollY = 0;
		// A 176x220 view of 16x16 cells; the loaded map is 11 columns by 144 rows, and row 144,
		// one past the last, gives -1.
		GridScroller grid = new GridScroller(0, 0, 176, 220, 16, 16, "/43", "/77", 97);
		TileMap map = (TileMap) GridScroller.items.elementAt(0);
		assertEquals(11, map.getWidth());
		assertEquals(144, map.getHeight());
		assertEquals(97, map.tileImages.length);
		assertEquals(16, map.tileImages[0].getWidth());
		assertEquals(-1, map.getTile(144, 0));

		// The deepest scroll is 144 * 16 - 220 = 2084, so 2080 fits, 100 more clamps to 2084 and
		// -5000 clamps to 0.
		grid.scroll(0, 2080);
		assertEquals(2080, grid.getScrollY());
		grid.scroll(0, 100);
		assertEquals("the view stops at the map's end", 144 * 16 - 220, grid.getScrollY());
		grid.scroll(40, -5000);
		assertEquals(0, grid.getScrollY());
		// 11 columns of 16 px make 176 px, the view's width, so a sideways scroll of 40 leaves
		// scrollX at 0.
		assertEquals("the map is as wide as the view", 0, GridScroller.scrollX);

		grid.scroll(0, 35);
		// screen point (70, 20) lies in column 4, map row (35 + 20) / 16 = 3
		assertEquals(map.getTile(3, 4), grid.cellAtView(1, 70, 20));
		// With 2 as the first argument, or a point right of the 176 px view, the lookup finds no
		// cell.
		assertEquals(-1, grid.cellAtView(2, 70, 20));
		assertEquals(-1, grid.cellAtView(1, 400, 20));

		// A map that fails to load is no error: slot 0 becomes null, and paint and cellAtView must
		// cope with it.
		GridScroller empty = new GridScroller(0, 0, 176, 220, 16, 16, "/none", "/77", 97);
		assertNull("a map that fails to load leaves its slot empty", GridScroller.items.elementAt(0));
		empty.paint(new GameScreen(null).renderer);
		assertEquals(-1, empty.cellAtView(1, 70, 20));
	}

	@Test
	public void textPagerBreaksAWordWiderThanTheViewAfterAFullRow() {
		GameScreen host = new GameScreen(null);
		host.renderer.useImageFont = true;
		// A fixed 6 px character width makes the row widths exact to count.
		host.renderer.charWidth = 6;
		// rows of 60 px: ten characters
		TextPager pager = new TextPager(host, null, "aaaaaaaaaa bbbbbbbbbbbbbbbbbbbb", 64, 100, 2);
		// The 20-character word fits no row, so it starts a new row and is cut every ten
		// characters, giving 3 rows; the first row is trimmed as it may keep its trailing space.
		String[] rows = (String[]) Emulator.get(TextPager.class, pager, "wrappedLines");
		assertEquals(3, rows.length);
		assertEquals("aaaaaaaaaa", rows[0].trim());
		assertEquals("bbbbbbbbbb", rows[1]);
		assertEquals("bbbbbbbbbb", rows[2]);
	}

	@Test
	public void stringTableHoldsOneStringPerLine() {
		// Entry 0 is an empty line, 41 and 44 are checked exactly, and entry 12 is story text.
		StringTable.load();
		assertEquals("", StringTable.get(0));
		assertEquals("\u8fd4\u56de", StringTable.get(41));
		assertEquals("\u786e\u5b9a", StringTable.get(44));
		assertTrue("the story breaks its lines with #", StringTable.get(12).indexOf('#') > 0);
	}

	@Test
	public void textRendererRevealsAParagraphUntilDoneAndStartsAfresh() {
		GameScreen screen = new GameScreen(null);
		TextRenderer g = screen.renderer;
		// Gives the renderer a real 176x220 off-screen surface to draw into.
		TextRenderer.setGraphics(Image.createImage(176, 220).getGraphics());
		TextRenderer.scheduleText(500, false);
		// Measuring the text asks TextRenderer.getFont(), whose guard throws without the splash
		// file: the drawing stops there, the reveal goes on after it.
		try {
			TextRenderer.drawParagraph(g, "abc", 0, 0, 0, 100, 40, true, 0);
			fail("getFont's guard");
		} catch (NullPointerException expected) {
		}
		// The reveal was registered before drawing failed: three flushes leave it unfinished and
		// the fourth completes it.
		for (int i = 0; i < 3; ++i) {
			TextRenderer.flushText(g);
			assertFalse(TextRenderer.textDone);
		}
		TextRenderer.flushText(g);
		assertTrue(TextRenderer.textDone);
		// Scheduling again clears textDone so the next paragraph reveals from the start.
		TextRenderer.scheduleText(500, false);
		assertFalse(TextRenderer.textDone);
	}
}
