/*
 * Runs under MicroEmulator's headless host and checks that the shipped images, sounds, maps and
 * sprite animations fit the tables in GameData, TextRenderer and SpawnTables. host() runs once
 * before every test and loads every sprite sheet. The tests that read SpriteAnimator's private
 * frameTable, images and playbacks through Emulator.get depend on that load. Each assertion
 * message names the image, sprite, stage or row that failed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped resources and tables against what the code opens and starts. */
public class DataTest
{
	@BeforeClass
	public static void host() throws Exception {
		Emulator.host();
		// Sprite sheets are loaded by index 0 to 16; file ids used elsewhere are these indexes
		// plus one.
		SpriteAnimator.init(TextRenderer.spriteFiles);
		for (int i = 0; i < TextRenderer.spriteFiles.length; ++i) {
			SpriteAnimator.loadSprites(i);
		}
	}

	@Test
	public void everyImageLoadsLargeEnoughForItsUse() {
		// Image ids 0 to 33 must all load; the calls after this also check size or contents.
		for (int id = 0; id < 34; ++id) {
			assertNotNull("image " + id, GameScreen.loadImage(id));
		}
		// These sizes must match exactly: image 31 must be 97*16 = 1552 by 16 pixels.
		assertSize(29, 176, 15);
		assertSize(31, 97 * 16, 16);
		assertContains(4, new int[] {36, 0, 20, 17});
		assertContains(16, GameData.layout[0]);
		// The region starts one frame width in, so it tests the second 40-pixel frame: image 32
		// must be at least 80 by 40.
		assertContains(32, new int[] {GameData.layout[39][2], 0, GameData.layout[39][2], GameData.layout[39][3]});
		assertContains(32, GameData.layout[41]);
		// each sprite frame lies inside its sheet
		short[][][] frames = (short[][][]) Emulator.get(SpriteAnimator.class, null, "frameTable");
		Image[][] sheets = (Image[][]) Emulator.get(SpriteAnimator.class, null, "images");
		for (int s = 0; s < frames.length; ++s) {
			for (int f = 0; f < frames[s].length; ++f) {
				// Fields 1 to 4 are x, y, width and height within sheet frame[0]; each frame must
				// end inside that sheet.
				short[] frame = frames[s][f];
				Image sheet = sheets[s][frame[0]];
				assertTrue("sprite " + s + " frame " + f, frame[1] + frame[3] <= sheet.getWidth() && frame[2] + frame[4] <= sheet.getHeight());
			}
		}
	}

	private static void assertSize(int id, int width, int height) {
		Image image = GameScreen.loadImage(id);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	private static void assertContains(int id, int[] region) {
		Image image = GameScreen.loadImage(id);
		assertTrue("image " + id, region[0] + region[2] <= image.getWidth() && region[1] + region[3] <= image.getHeight());
	}

	@Test
	public void everySoundIsAWave() {
		// The sound pack must hold 13 entries, each typed as WAV and starting with the 'R' of a
		// RIFF header.
		ResourceReader sounds = new ResourceReader("snd.plf");
		assertEquals(13, sounds.getCount());
		for (int i = 0; i < 13; ++i) {
			assertEquals("audio/x-wav", sounds.getMimeType(i));
			assertEquals('R', sounds.readResource(i)[0]);
		}
	}

	@Test
	public void eachStageHasItsMapAndAFallingSpawnTableEndingWithItsBoss() throws Exception {
		int[][] lists = {TextRenderer.spawnFile11, TextRenderer.spawnFile12, TextRenderer.spawnFile21, TextRenderer.spawnFile22, TextRenderer.spawnFile31, TextRenderer.spawnFile32};
		for (int stage = 1; stage <= 3; ++stage) {
			for (int level = 1; level <= 2; ++level) {
				String name = "stage " + stage + "-" + level;
				// Map names come from 2*stage + level + 40, so stage 1-1 reads "/43" and stage 3-2
				// reads "/48".
				new GridScroller(0, 0, 176, 220, 16, 16, "/" + (2 * stage + level + 40), "/77", 97);
				TileMap map = (TileMap) GridScroller.items.elementAt(0);
				assertTrue(name, map.getWidth() >= 11 && map.getHeight() >= 144);
				int[][] rows = SpawnTables.rows(stage, level);
				Set<Integer> needed = new HashSet<Integer>();
				int[] always = {5, 10, 14, 16, 17};
				for (int i = 0; i < always.length; ++i) {
					needed.add(always[i]);
				}
				for (int type = 12; type <= 29; ++type) {
					needed.add(GameData.spriteStats[type][6] + 1);
				}
				// Trigger values may not rise from one row to the next, starting at 2080, and must
				// not go below 0.
				int trigger = 2080;
				for (int i = 0; i < rows.length; ++i) {
					int[] row = rows[i];
					assertTrue(name + " row " + i, row[4] <= trigger && row[4] >= 0);
					trigger = row[4];
					// Each row's kind must match the grouping in kindOf; for example, type 6 must
					// have kind 2.
					assertEquals(name + " row " + i, kindOf(row[1]), row[0]);
					needed.add(GameData.spriteStats[row[1]][6] + 1);
					// A walker at x = 40 needs tile 3 in column 2 of the map's bottom row.
					if (row[1] == 5) {
						// the walker starts on the tiles it may walk on
						assertEquals(name, 3, map.getTile(map.getHeight() - 1, row[3] / 16));
					}
				}
				// The last row must be a kind-3 boss of type 8 + stage, so types 9, 10 and 11 for
				// stages 1 to 3.
				int[] boss = rows[rows.length - 1];
				assertEquals(name, 3, boss[0]);
				assertEquals(name, 8 + stage, boss[1]);
				if (boss[1] != 9) {
					// the parts of bosses 10 and 11 are types 30 and 31
					needed.add(GameData.spriteStats[boss[1] + 20][6] + 1);
				}
				for (Integer id : needed) {
					assertTrue(name + " loads sprite " + id, SpawnTables.contains(lists[(stage - 1) * 2 + level - 1], id.intValue()));
				}
			}
		}
	}

	private static int kindOf(int type) {
		if (type == 1 || type == 5 || type == 7 || type == 8) {
			return 1;
		}
		if (type == 2 || type == 3 || type == 4 || type == 6) {
			return 2;
		}
		return type <= 11 ? 3 : 7;
	}

	@Test
	public void everyAnimationTheCodeStartsHasSteps() {
		// In each row, the first number is a sprite and the rest are animations of that sprite the
		// code starts.
		int[][] started = {
			{13, 0, 1, 2, 3, 4, 5, 6, 7, 8}, {15, 0, 1, 2, 3, 4, 5}, {9, 0, 1}, {4, 0},
			{16, 9, 10, 11, 13, 14, 16, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37}};
		for (int i = 0; i < started.length; ++i) {
			for (int j = 1; j < started[i].length; ++j) {
				assertSteps(started[i][0], started[i][j]);
			}
		}
		for (int type = 0; type < GameData.spriteStats.length; ++type) {
			assertSteps(GameData.spriteStats[type][6], GameData.spriteStats[type][7]);
		}
		// frame sets each enemy and boss type switches between, bosses' own playbacks included
		int[][] sets = {{1, 3}, {2, 1}, {3, 1}, {4, 7}, {5, 5}, {6, 3}, {7, 3}, {8, 5}, {9, 4}, {10, 4}, {11, 5}};
		for (int i = 0; i < sets.length; ++i) {
			for (int animation = 0; animation <= sets[i][1]; ++animation) {
				assertSteps(GameData.spriteStats[sets[i][0]][6], animation);
			}
		}
		for (int power = 0; power < 5; ++power) {
			assertEquals(GameData.shotCounts[power], GameData.shotFrame[power].length);
			for (int i = 0; i < GameData.shotCounts[power]; ++i) {
				assertSteps(GameData.spriteStats[19][6], GameData.shotFrame[power][i]);
			}
		}
	}

	/**
	 * Field 4 of the playback slot is read as its step count, and the slot is freed before
	 * returning.
	 */
	private static void assertSteps(int sprite, int animation) {
		int slot = SpriteAnimator.startPlayback(sprite, animation, 0);
		int[][] playbacks = (int[][]) Emulator.get(SpriteAnimator.class, null, "playbacks");
		assertTrue("sprite " + sprite + " animation " + animation, playbacks[slot][4] >= 1);
		SpriteAnimator.stopPlayback(slot);
	}

	@Test
	public void isqrtRoundsDown() {
		// Results round down; for example, MAX_VALUE gives 46340, because 46340 squared is
		// 2147395600 and 46341 squared is above the int range.
		int[][] cases = {{0, 0}, {-5, 0}, {1, 1}, {2, 1}, {99, 9}, {100, 10}, {10000, 100}, {Integer.MAX_VALUE, 46340}};
		for (int i = 0; i < cases.length; ++i) {
			assertEquals("isqrt(" + cases[i][0] + ")", cases[i][1], GameData.isqrt(cases[i][0]));
		}
	}
}
