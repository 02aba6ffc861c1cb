import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play engine as far as it runs here: GameScreen reaches it only through the unlocked title,
 * whose guard stops the loop, so the test holds the loop (the app is hidden) and steps the engine
 * itself, pressing keys as the loop's input would report them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/**
	 * The key bits the loop reports for the soft keys in keysPressed.
	 */
	static final int SOFT_LEFT = 65536;
	static final int SOFT_RIGHT = 131072;

	static GameScreen screen;
	static ShooterCanvas engine;

	@BeforeClass
	public static void start() throws Exception {
		screen = Emulator.startGame();
		// Hiding the app holds the game loop, so only the test's gameLogic calls move the engine.
		screen.hideNotify();
		engine = GameScreen.engine;
	}

	@Test
	public void t1_stagesLoadOneAfterAnotherUpToTheGuardInTheirLoading() throws Exception {
		// Stage and level pairs in play order, matched by index to each stage's sprite list.
		int[][] stages = {{1, 1}, {1, 2}, {2, 1}, {2, 2}, {3, 1}, {3, 2}};
		int[][] lists = {TextRenderer.spawnFile11, TextRenderer.spawnFile12, TextRenderer.spawnFile21, TextRenderer.spawnFile22, TextRenderer.spawnFile31, TextRenderer.spawnFile32};
		// Starts from a fresh state in the loading scene, with nothing loaded.
		engine.resetState();
		engine.loadProgress = 0;
		engine.scene = 0;
		for (int i = 0; i < stages.length; ++i) {
			// Loading rises by one each frame and waits at 30 for the frame that loads the stage.
			for (int frame = 0; frame < 30; ++frame) {
				engine.gameLogic();
			}
			assertEquals(30, engine.loadProgress);
			// this frame loads the stage; its blast frames call randomBelow, whose guard stops the rest
			engine.gameLogic();
			assertEquals(100, engine.loadProgress);
			assertEquals(stages[i][0], Emulator.get(ShooterCanvas.class, engine, "stage"));
			assertEquals(stages[i][1], Emulator.get(ShooterCanvas.class, engine, "level"));
			assertNotNull("map", GridScroller.items.elementAt(0));
			assertTrue(GridScroller.scrollY >= 2080);
			assertEquals(SpawnTables.rows(stages[i][0], stages[i][1]).length, Emulator.get(ShooterCanvas.class, engine, "spawnCount"));
			Object[] sprites = (Object[]) Emulator.get(SpriteAnimator.class, null, "sequenceTable");
			// Exactly the sprites the stage lists are loaded; ids count from 1 in the table.
			for (int id = 1; id <= sprites.length; ++id) {
				assertEquals("sprite " + id, SpawnTables.contains(lists[i], id), sprites[id - 1] != null);
			}
			assertNull("the guard stopped the stage before its spawn groups", Emulator.get(ShooterCanvas.class, engine, "groupTable"));

			engine.gameLogic();
			// The frame after loading picks the scene, and only stage 1-1 opens with its intro.
			if (i == 0) {
				assertEquals("the first stage opens with its intro", 1, engine.scene);
			} else {
				assertEquals(2, engine.scene);
				// Stage music is sound 6 + stage: 7, 8 and 9.
				assertEquals("stage music", 6 + stages[i][0], SoundManager.currentSound);
			}

			// the stage's result screen: left soft goes on
			engine.scene = 4;
			screen.keysPressed = SOFT_LEFT;
			// The last stage is left for the high-score step after the loop.
			if (i < stages.length - 1) {
				engine.gameLogic();
				assertEquals(0, engine.scene);
				assertEquals(0, engine.loadProgress);
			}
		}
		// after 3-2 the score goes to the high scores, whose name entry starts behind a guard
		try {
			engine.gameLogic();
			fail("insertScore's guard");
		} catch (NullPointerException expected) {
		}
		assertEquals(10, GameScreen.state);
	}

	@Test
	public void t2_unpaidContinueFailsAndGoesToThePauseMenuWhoseGuardStopsTheLoop() throws Exception {
		// An unpaid answer fails: state 19 sends, 20 reports the failure, and 7 waits as the
		// pending state.
		GameSession.paid = false;
		engine.scene = 7;
		screen.keysPressed = SOFT_LEFT;
		engine.gameLogic();
		assertEquals(19, GameScreen.state);
		assertEquals(7, GameScreen.pendingState);
		Emulator.waitForState(20, 3000);
		assertEquals(20, GameScreen.state);
		// coming back to the app resumes the loop, which goes on to the pending state
		screen.showNotify();
		Emulator.waitForState(7, 1000);
		assertEquals(7, GameScreen.state);
		// The pending state is used up once the loop moves to it.
		assertEquals(-5, GameScreen.pendingState);
		// updateHelp's guard ended the loop: down no longer moves the pause menu
		GameScreen.menuIndex = 0;
		// -2 is down (bit 2); the stopped loop never reports it.
		Emulator.tap(screen, -2);
		Thread.sleep(300);
		assertEquals(0, GameScreen.menuIndex);
	}

	@Test
	public void t3_paidContinueRespawnsWithOneLife() throws Exception {
		// A paid continue brings the player back with one life, in the play scene, with text
		// revealing.
		GameSession.paid = true;
		engine.scene = 7;
		engine.lives = 0;
		screen.keysPressed = SOFT_LEFT;
		engine.gameLogic();
		assertEquals(19, GameScreen.state);
		Emulator.waitForState(6, 3000);
		assertEquals(1, engine.lives);
		assertEquals(engine.stateRespawn, engine.playerState);
		assertEquals(2, engine.scene);
		assertFalse(TextRenderer.textDone);
	}

	@Test
	public void t4_cancelledContinueIsGameOverThenHighScores() {
		engine.scene = 7;
		// Right soft declines the continue.
		screen.keysPressed = SOFT_RIGHT;
		engine.gameLogic();
		assertEquals(5, engine.scene);
		assertEquals("game over music", 12, SoundManager.currentSound);
		screen.keysPressed = SOFT_LEFT;
		try {
			engine.gameLogic();
			fail("insertScore's guard");
		} catch (NullPointerException expected) {
		}
		assertEquals(10, GameScreen.state);
	}
}
