/*
 * Runs a vertical shoot-'em-up on a MIDP canvas, and through its second constructor also runs the
 * splash screen that starts the game. Every actor lives in one row of the 120-row int table
 * spSheet, and the player is always row 0. gameLogic moves between scenes. During play it frees
 * dead rows, spawns table rows as the map scrolls, resolves collisions and then runs one update
 * per actor kind, so hits flagged in one pass are handled by the updates of the same tick.
 * initStage, driven from the loading scene, builds each stage from resources named by stage and
 * level, and paint(TextRenderer) draws the matching scene. The splash path decrypts a bundled
 * resource with RC4 keyed by a SHA-1 digest, checks its SHA-1 tag, shows the image for a fixed
 * number of frames, then raises startCount (which getTime, openResource and getActiveDisplayable
 * wait on) and hands control to the MIDlet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ShooterCanvas extends Canvas implements Runnable {
   /**
    * Output of checkHit. [0] is the distance, or -1 when there is no hit. [1] and [2] are the
    * contact point, [3] and [4] the push offset along the line between the centres, and [5] the
    * ratio of the second radius to the distance, divided by 100. resolveCollisions resets [0] to
    * -1 before each test.
    */
   private int[] hit;
   private int spawnCount;
   /**
    * One row per table entry, seven shorts each, read by spawnWaves: [0] kind, [1] type, [3] x,
    * [4] the scroll value at which the row fires, [5] direction code and [6] how many sprites it
    * makes.
    */
   private int[][] spawnRows;
   /**
    * Next row of spawnRows to consider; every row before it has already been handled.
    */
   private int spawnIndex;
   /**
    * Divisor for the kill percentage on the result screen. It starts at the row count and
    * spawnWaves corrects it for group sizes and scenery rows.
    */
   private int enemyTotal;
   private Image loadingBar;
   /**
    * Maps an Integer group id to an Integer. spawnWaves stores 2 for each new group, and
    * isGroupGone treats a missing id or a value of 0 as a finished group.
    */
   private Hashtable groupTable;
   // Sprite slots: 0 kind, 1 type, 2 state, 3/4 position, 5/6 direction, 21 animation handle, 22 animation frame set
   private int[][] spSheet;
   /**
    * Alias of spSheet[0], so a write through either name changes the same row; allocSprite never
    * hands out row 0.
    */
   private int[] player;
   /**
    * Playback of the player's shadow, drawn 15 px right of and below the player.
    */
   private int shadow;
   /**
    * -2 means no power-up is being timed. Otherwise handleFire counts it down once per firing tick
    * and drops powerLevel to 0 when it reaches 0.
    */
   private int powerTimer;
   /**
    * Index into the GameData shot tables; the pickup rules in resolveCollisions keep it in 0..4.
    */
   private int powerLevel;
   private int bombs;
   private int pScore;
   private int killCount;
   protected int lives;
   /**
    * Ticks left in player state 4; set to 16 when the entry climb ends.
    */
   private int invulnTimer;
   /**
    * Drives updatePlayer: 0 climbs in from below, 1 climbs off the top to end the stage, 2 is
    * normal control with a health drain, 3 is the dying countdown, 4 is control while still out of
    * collisions, 5 resets to the start position and keeps lives.
    */
   protected int playerState;
   /**
    * stateEnter through stateRespawn hold the same numbers that updatePlayer compares against as
    * literals.
    */
   protected int stateEnter;
   private int stateExit;
   private int stateNormal;
   private int stateDead;
   private int stateBlink;
   protected int stateRespawn;
   /**
    * Flips on each drawPlayer call while player[36] is 1, so the player is drawn on every other
    * paint.
    */
   private boolean blinkOn;
   /**
    * Set during one player update when the frame set changes, so the playback restarts once, at
    * the end of that update.
    */
   private boolean animChanged;
   /**
    * False from the moment a bomb is thrown until updateBomb finishes it.
    */
   private boolean bombReady;
   /**
    * Counts player updates in state 2; every 16th one costs a health point.
    */
   private long frameCount;
   private GridScroller tileMap;
   private GameScreen gameScreen;
   private long stageTime;
   private int shadow0;
   private int shadow1;
   private int shadow2;
   private int shadow3;
   private int shadow4;
   private int shadow5;
   /**
    * Overlay playback for boss type 9, drawn 7 px right of the body.
    */
   private int boss9Sprite;
   /**
    * Counts boss-9 decisions made within 20 px of the player's x; the second one starts the charge
    * phase.
    */
   private int hoverCount;
   /**
    * boss10X and boss10Y anchor the head drawn with boss10Sprite. boss10Parts holds the rows of
    * its six segments, with -1 where a spawn failed.
    */
   private int boss10Sprite;
   private int[] boss10Parts;
   private int boss10X;
   private int boss10Y;
   /**
    * Boss 11 keeps the same layout with five segments; moveBoss11 shifts the anchor, the segments
    * and the head together.
    */
   private int boss11Sprite;
   private int boss11X;
   private int boss11Y;
   private int[] boss11Parts;
   /**
    * getTime() value when the player entered the y band 101..161 under boss 11, or -1 while the
    * player is outside it.
    */
   private long boss11FireTime;
   /**
    * x positions where a type-18 strike can fall; enemyFire picks one from the player's x.
    */
   private int[] strikeColumns;
   /**
    * False while a boss is still sliding in. A boss neither fires nor moves on its own until this
    * turns true.
    */
   private boolean bossArrived;
   /**
    * Set when a boss's health runs out. updateBoss then counts explodeTimer up to 50 before
    * marking the boss killed.
    */
   private boolean bossExploding;
   private int explodeTimer;
   /**
    * HUD playbacks from sheet 16, started in initStage and only drawn by drawHud and drawGameOver.
    */
   private int bombIcon;
   private int lifeIcon;
   private int powerIcon;
   private int bottomLabel;
   private int healthLabel;
   private int healthWarning;
   private boolean warningBlink;
   private Image hudBar;
   /**
    * True from the bomb's detonation until it finishes. Meanwhile paint shakes the view and
    * drawFlash flashes the screen.
    */
   private boolean bombActive;
   /**
    * Paint counter while a bomb is active; its value mod 3 picks the flash frames and the shake
    * direction.
    */
   private int flashCounter;
   /**
    * Nine detonation playbacks and their fixed screen positions for the bomb flash.
    */
   private int[] bombSprites;
   private int[] bombX;
   private int[] bombY;
   /**
    * Nine explosion playbacks for a dying boss; their positions are set when the explosion starts.
    */
   private int[] explosionSprites;
   private int[] explosionX;
   private int[] explosionY;
   /**
    * stage runs 1..3 and level 1..2. Together they pick the resources, the intro line and the
    * music, and updateStageResult steps through them in order.
    */
   private int stage;
   private int level;
   /**
    * -1 while scrolling. checkStageDone scrolls the map by it each tick, and ground objects add
    * its negation to y so they stay fixed on the map. It becomes 0 at the end of the map.
    */
   private int scrollSpeed;
   private boolean playerActive;
   private long pauseTime;
   private long inputLock;
   private Random random;
   /**
    * Set by updatePlayer once the departing player is above y -30; checkStageCleared then leaves
    * the play scene.
    */
   private boolean stageCleared;
   /**
    * Current index and direction of the back-and-forth sweep used by bossFire pattern 1.
    */
   private int spreadIndex;
   private int spreadStep;
   /**
    * Index into rainOffsetX for bossFire pattern 3.
    */
   private int rainIndex;
   private int rainStep;
   private int[] shadeRow;
   /**
    * When false, spawnWaves does nothing; initStage sets it to true.
    */
   private boolean spawning;
   /**
    * 0..100, drawn as the loading bar. updateLoading advances it to 30, and initStage takes it
    * from there to 100.
    */
   public int loadProgress;
   /**
    * Flips the intro portrait between its two frames on each paint.
    */
   private int introFrame;
   private int introWidth;
   private int introHeight;
   private String[] introTexts;
   private StringBuffer textLine;
   private StringBuffer textWord;
   private StringBuffer textOut;
   private int textIndex;
   private int introTicks;
   public long frameTime;
   public long logicTime;
   /**
    * collisionChecks counts the pair tests of the last resolveCollisions. spriteDrawTime and
    * mapDrawTime hold the getTime() span of the last sprite and map draw.
    */
   public long collisionChecks;
   public long spriteDrawTime;
   public long mapDrawTime;
   /**
    * Selects the work done in gameLogic and paint: 0 loading, 1 intro, 2 play, 4 stage result, 5
    * game over, 7 continue offer.
    */
   public int scene;
   private int resultIcon;
   /**
    * One playback per digit 0..9, used by drawNumber.
    */
   private int[] digits;
   private int iconFrame34;
   private int iconFrame35;
   private int iconFrame36;
   private int stageSeparator;
   public SoundManager soundManager;
   /**
    * When true, health reaching 0 refills the player to 100 instead of killing it.
    */
   private static boolean invincible;
   private int startHealth;
   private int fireDelay;
   private int burstDelay;
   private int burstCount;
   private boolean clearedCheck;
   /**
    * Twenty strings built by loadSplash from the first 80 unpacked bytes and rewritten by
    * decodeString, one per splash paint. The check*Failed methods hash them.
    */
   private static String[] checkStrings;
   /**
    * Packed splash resource. The static block reads it, loadSplash replaces it with the unpacked
    * form, and it is dropped once the image is built.
    */
   private static byte[] data;
   /**
    * Next checkStrings entry for paint(Graphics) to decode.
    */
   private int decodeIndex = 0;
   /**
    * Target frame length of the splash loop in milliseconds.
    */
   private int frameDelay;
   private long splashDuration;
   /**
    * Splash time counted in whole frames of frameDelay rather than measured clock time; it also
    * enters the check*Failed comparisons.
    */
   private static long splashElapsed;
   private static MIDlet midlet;
   private Image splashImage;
   /**
    * unpack rejects any data whose first byte differs from this.
    */
   private byte formatVersion = 2;
   /**
    * RC4 permutation and its two indices; these persist between rc4Crypt calls.
    */
   private final byte[] rc4State = new byte[256];
   private int rc4I;
   private int rc4J;
   /**
    * SHA-1 chaining values, count of processed bits and partial block. They are valid between
    * shaReset and shaFinish.
    */
   private int shaH0;
   private int shaH1;
   private int shaH2;
   private int shaH3;
   private int shaH4;
   private long shaBitCount;
   private int shaBufferLength;
   private byte[] shaBuffer;
   private int[] shaWords;
   /**
    * 0 during the splash. run() raises it when the splash ends, and until then getTime,
    * openResource and getActiveDisplayable return 0 or null.
    */
   private static int startCount;
   /**
    * Constants that the check*Failed methods compare against string hashes.
    */
   private static int checkValue0 = 19526;
   private static long checkValue1 = -126577053;
   private static int checkValue2 = -1867857405;
   private static long checkValue3 = -106482985;
   private static int checkValue4 = -664336614;
   private static long checkValue5 = 1181748058;
   private static int checkValue6 = -1340881207;
   private static long checkValue7 = -1938690742;
   private static int checkValue8 = 19526;
   private static long checkValue9 = -956485776;
   private static int checkValue10 = 19526;
   private static long checkValue11 = -1867857405;
   private static int checkValue12 = 299178279;
   private static long checkValue13 = 1402502940;
   private static int checkValue14 = 19526;
   private static long checkValue15 = -1312988850;
   private static int checkValue16 = -1484669029;
   private static long checkValue17 = 466154551;
   private static int checkValue18 = -126577053;
   private static long checkValue19 = -500986963;

   static {
      // Reads the packed resource into a 1083-byte buffer with one read call. A missing resource
      // or a failed read is swallowed; unpack later rejects a buffer whose first byte is not
      // formatVersion.
      checkStrings = new String[20];
      data = new byte[1083];
      startCount = 0;
      invincible = false;

      try {
         InputStream stream = "".getClass().getResourceAsStream("/_bb");
         stream.read(data);
         stream.close();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Builds the game canvas for a GameScreen. Stage data is not loaded here; initStage loads it
    * from the loading scene.
    */
   public ShooterCanvas(GameScreen screen) {
      this.hit = new int[6];
      this.spSheet = new int[120][37];
      this.stateEnter = 0;
      this.stateExit = 1;
      this.stateNormal = 2;
      this.stateDead = 3;
      this.stateBlink = 4;
      this.stateRespawn = 5;
      // enemyFire compares the player's x with entries 0 and 2 to choose among these three
      // columns.
      this.strikeColumns = new int[]{48, 88, 128};
      this.random = new Random();
      this.loadProgress = 0;
      this.digits = new int[10];
      // startHealth, fireDelay, burstDelay and burstCount are set here, but no method reads
      // them.
      this.startHealth = 7;
      this.fireDelay = 12;
      this.burstDelay = 8;
      this.burstCount = 3;
      this.gameScreen = screen;
      this.soundManager = screen.soundManager;

      // If either image fails to load it stays null; drawHud and drawLoading load it again when
      // they find null.
      try {
         this.hudBar = GameScreen.loadImage(29);
         this.loadingBar = GameScreen.loadImage(30);
      } catch (Exception e) {
         ;
      }

      if(this.shadeRow == null) {
         this.shadeRow = new int[64];

         for(int i = 0; i < this.shadeRow.length; ++i) {
            this.shadeRow[i] = 1711276032;
         }
      }

      // Size of one frame of the intro portrait strip images[11]. drawIntro clips to this size and
      // shifts the image by introWidth to switch frames.
      this.introWidth = GameData.layout[39][2];
      this.introHeight = GameData.layout[39][3];
      this.introFrame = 0;
      // One line per stage; drawIntro picks it with stage - 1.
      if(this.introTexts == null) {
         this.introTexts = new String[3];
         this.introTexts[0] = "\u5929\u54ea,\u6211\u4eec\u5728\u54ea\u91cc?\u6211\u600e\u4e48\u611f\u89c9\u50cf\u5230\u4e861\u4ebf\u5e74\u524d!";
         this.introTexts[1] = "\u5929\u54ea,\u6211\u4eec\u5728\u54ea\u91cc?\u6211\u600e\u4e48\u611f\u89c9\u50cf\u5230\u4e861\u4ebf\u5e74\u524d!";
         this.introTexts[2] = "\u5e72\u7684\u6f02\u4eae,\u4f19\u8ba1\u4eec.\u73b0\u5728\u8ba9\u6211\u4eec\u79bb\u5f00\u8fd9\u4e2a\u9b3c\u5730\u65b9!";
      }

   }

   /**
    * Values for a new game. initStage resets none of score, lives, bombs or power, so these carry
    * from one stage to the next.
    */
   public void resetState() {
      this.stage = 1;
      this.level = 1;
      this.stageCleared = false;
      this.powerTimer = -2;
      this.powerLevel = 0;
      this.killCount = 0;
      this.bombs = 2;
      this.pScore = 0;
      this.lives = 1;
   }

   /**
    * The view is screen-sized with 16x16 cells. The map starts scrolled to 2080; checkStageDone
    * scrolls it by scrollSpeed each tick until getScrollY() reads 0.
    */
   private void loadMap(String path) {
      this.tileMap = new GridScroller(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 16, 16, path, "/77", 97);
      this.tileMap.scroll(0, 2080);
   }

   /**
    * Format: a short row count, one short that is not kept, then that many rows of seven shorts.
    * openResource gives a stream only once startCount is at least 1. An IOException leaves the
    * rows read so far and the count as read.
    */
   private void loadSpawnTable(String path) {
      DataInputStream stream = new DataInputStream(openResource("".getClass(), path));

      try {
         this.spawnCount = stream.readShort();
         this.enemyTotal = this.spawnCount;
         stream.readShort();
         this.spawnRows = new int[this.spawnCount][7];

         for(int i = 0; i < this.spawnCount; ++i) {
            for(int j = 0; j < 7; ++j) {
               this.spawnRows[i][j] = stream.readShort();
            }
         }

         this.spawnIndex = 0;
         stream.close();
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Ids are 1-based, hence the -1. A set that fails to load is reported and skipped, so the
    * remaining sets still load.
    */
   private void loadSprites(int[] ids) {
      SpriteAnimator.init(TextRenderer.spriteFiles);

      for(int i = 0; i < ids.length; ++i) {
         try {
            SpriteAnimator.loadSprites(ids[i] - 1);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("s[i] = ").append(ids[i]).toString());
            System.out.println("loadSprite");
            e.printStackTrace();
         }
      }

   }

   /**
    * Blocking stage build, called from updateLoading once loadProgress reaches 30. It adds 10 here
    * and 60 while clearing rows, which reaches 100. It repaints after each step so the bar moves
    * during the load.
    */
   private void initStage() {
      SpriteAnimator.clear();

      for(int i = 0; i < 10; ++i) {
         ++this.loadProgress;
         this.gameScreen.repaint();
         this.gameScreen.serviceRepaints();
      }

      // Resource names are numbers: the map is 2*stage+level+40 and the spawn table
      // 2*stage+level+34. Stage 1 level 1 uses /43 and /37; stage 3 level 2 uses /48 and /42.
      this.loadMap(new StringBuffer().append("/").append(2 * this.stage + this.level + 40).toString());
      this.loadSpawnTable(new StringBuffer().append("/").append(2 * this.stage + this.level + 34).toString());
      switch(this.stage) {
      case 1:
         switch(this.level) {
         case 1:
            this.loadSprites(TextRenderer.spawnFile11);
            break;
         case 2:
            this.loadSprites(TextRenderer.spawnFile12);
         }
         break;
      case 2:
         switch(this.level) {
         case 1:
            this.loadSprites(TextRenderer.spawnFile21);
            break;
         case 2:
            this.loadSprites(TextRenderer.spawnFile22);
         }
         break;
      case 3:
         switch(this.level) {
         case 1:
            this.loadSprites(TextRenderer.spawnFile31);
            break;
         case 2:
            this.loadSprites(TextRenderer.spawnFile32);
         }
      }

      // Every slot of every row becomes -1, then every row is marked free with state 0. The 60
      // progress steps come from raising loadProgress on each even row.
      for(int i = 0; i < 120; ++i) {
         for(int j = 0; j < 37; ++j) {
            this.spSheet[i][j] = -1;
         }

         if(i % 2 == 0) {
            ++this.loadProgress;
            this.gameScreen.repaint();
            this.gameScreen.serviceRepaints();
         }
      }

      for(int i = 0; i < 120; ++i) {
         this.spSheet[i][2] = 0;
      }

      // Row 0 becomes the player: kind 0, side 0, animation sheet 13 frame set 5, layer 5. It
      // starts 15 px below the screen so state 0 can fly it in. Damage, speed, health and radius
      // come from spriteStats[0].
      this.player = this.spSheet[0];
      this.player[2] = 1;
      this.player[0] = 0;
      this.player[14] = 0;
      this.player[1] = 0;
      this.player[20] = 13;
      this.player[22] = 5;
      this.stopAnimation(this.player);
      this.player[21] = SpriteAnimator.startPlayback(13, 5, 1);
      this.player[24] = 5;
      this.player[3] = GameScreen.screenWidth >> 1;
      this.player[4] = GameScreen.screenHeight + 15;
      this.player[5] = 0;
      this.player[6] = 0;
      this.player[10] = GameData.spriteStats[0][0];
      this.player[11] = GameData.spriteStats[0][1];
      this.player[8] = GameData.spriteStats[0][2];
      this.player[7] = GameData.spriteStats[0][4];
      this.player[35] = 0;
      // With hardMode off, rateScale 2 doubles every fire interval that is scaled by it, which
      // halves enemy fire rates.
      if(!this.gameScreen.isHardMode()) {
         GameData.rateScale = 2;
      } else {
         GameData.rateScale = 1;
      }

      // Keeps the player out of collisions, and blinking, until updatePlayer's state 4 clears it.
      this.player[36] = 1;
      // One unit of upward scroll per tick.
      this.scrollSpeed = -1;
      this.stageTime = 0L;
      this.playerActive = true;
      // Shadow playbacks from sheet 15. drawSprites draws them under enemy types 2, 3, 4 and 6,
      // chosen by type and frame set.
      this.shadow = SpriteAnimator.startPlayback(13, 6, 1);
      this.shadow0 = SpriteAnimator.startPlayback(15, 0, 1);
      this.shadow1 = SpriteAnimator.startPlayback(15, 1, 1);
      this.shadow2 = SpriteAnimator.startPlayback(15, 2, 1);
      this.shadow3 = SpriteAnimator.startPlayback(15, 3, 1);
      this.shadow4 = SpriteAnimator.startPlayback(15, 4, 1);
      this.shadow5 = SpriteAnimator.startPlayback(15, 5, 1);
      this.bossArrived = false;
      this.bossExploding = false;
      this.explodeTimer = 0;
      // The segment rows stay -1 until spawnWaves fires the boss row.
      this.boss10Parts = new int[]{-1, -1, -1, -1, -1, -1};
      this.boss11Parts = new int[]{-1, -1, -1, -1, -1};
      this.boss11FireTime = -1L;
      // HUD playbacks, one per frame set of sheet 16.
      this.bombIcon = SpriteAnimator.startPlayback(16, 9, 1);
      this.lifeIcon = SpriteAnimator.startPlayback(16, 14, 1);
      this.powerIcon = SpriteAnimator.startPlayback(16, 10, 1);
      this.bottomLabel = SpriteAnimator.startPlayback(16, 11, 1);
      this.healthLabel = SpriteAnimator.startPlayback(16, 13, 1);
      this.healthWarning = SpriteAnimator.startPlayback(16, 16, 1);
      this.resultIcon = SpriteAnimator.startPlayback(16, 23, 1);

      for(int i = 0; i < this.digits.length; ++i) {
         this.digits[i] = SpriteAnimator.startPlayback(16, 24 + i, 1);
      }

      this.iconFrame34 = SpriteAnimator.startPlayback(16, 34, 1);
      this.iconFrame35 = SpriteAnimator.startPlayback(16, 35, 1);
      this.iconFrame36 = SpriteAnimator.startPlayback(16, 36, 1);
      this.stageSeparator = SpriteAnimator.startPlayback(16, 37, 1);
      this.spawning = true;
      this.bombSprites = new int[9];

      // Each detonation sprite starts 0 to 3 frames in, so the nine do not animate in step.
      for(int i = 0; i < this.bombSprites.length; ++i) {
         this.bombSprites[i] = SpriteAnimator.startPlayback(9, 1, 0);
         int skip = this.gameScreen.randomBelow(4);

         for(int j = 0; j < skip; ++j) {
            SpriteAnimator.advancePlayback(this.bombSprites[i]);
         }
      }

      // Created once and kept across stages. x values pass through TextRenderer.scale; y values
      // are used as given.
      if(this.bombX == null) {
         this.bombX = new int[]{TextRenderer.scale(24), TextRenderer.scale(64), TextRenderer.scale(88), TextRenderer.scale(70), TextRenderer.scale(100), TextRenderer.scale(120), TextRenderer.scale(40), TextRenderer.scale(105), TextRenderer.scale(130)};
      }

      if(this.bombY == null) {
         this.bombY = new int[]{100, 70, 40, 110, 100, 60, 130, 145, 110};
      }

      this.explosionSprites = new int[9];

      // Each boss explosion sprite likewise starts 0 to 5 frames in.
      for(int i = 0; i < this.explosionSprites.length; ++i) {
         this.explosionSprites[i] = SpriteAnimator.startPlayback(4, 0, 0);
         int skip = this.gameScreen.randomBelow(6);

         for(int j = 0; j < skip; ++j) {
            SpriteAnimator.advancePlayback(this.explosionSprites[i]);
         }
      }

      // Per-stage reset of the counters, the input locks and the positions of both boss fire
      // sweeps.
      this.killCount = 0;
      this.bombReady = true;
      this.frameCount = 0L;
      this.invulnTimer = 0;
      this.playerState = 0;
      this.groupTable = new Hashtable();
      // -1 means "not set" for both pauseTime and inputLock. readDirectionKeys and handleFire
      // ignore input while inputLock is anything else.
      this.pauseTime = -1L;
      this.inputLock = -1L;
      this.spreadIndex = 0;
      this.spreadStep = 1;
      this.rainIndex = 0;
      this.rainStep = 1;
      // Marks loading as done. updateLoading leaves the loading scene once it sees 100.
      this.loadProgress = 100;
      this.stageCleared = false;
      this.textLine = new StringBuffer(0);
      this.textWord = new StringBuffer(0);
      this.textOut = new StringBuffer(0);
      this.textIndex = 0;
      this.introTicks = 0;
      System.gc();
   }

   /**
    * Returns the first free row from 1 upward, or -1 when all 119 rows are in use. The row is
    * cleared to -1 but left in state 0, so it counts as taken only after the caller sets state 1;
    * spawnSprite does so before it returns.
    */
   private int allocSprite() {
      int slot = -1;

      for(int i = 1; i < 120; ++i) {
         if(this.spSheet[i][2] == 0) {
            slot = i;
            break;
         }
      }

      if(slot != -1) {
         for(int j = 0; j < 37; ++j) {
            this.spSheet[slot][j] = -1;
         }

         this.spSheet[slot][2] = 0;
      }

      return slot;
   }

   /**
    * Releases the playback in [21] and marks the slot -1, so a second call does nothing. Each
    * animation restart calls this first, so the old playback is stopped before [21] is
    * overwritten.
    */
   private void stopAnimation(int[] sprite) {
      if(sprite[21] != -1) {
         SpriteAnimator.stopPlayback(sprite[21]);
         sprite[21] = -1;
      }

   }

   /**
    * Fills a fresh row for an actor of the given kind and type at (x, y), moving in direction code
    * dir. Returns the row, or -1 when the table is full. Callers then set whatever differs, such
    * as group delays or owners.
    */
   private int spawnSprite(int kind, int type, int side, int x, int y, int dir) {
      int slot = this.allocSprite();
      if(slot == -1) {
         return slot;
      }

      int[] sprite = this.spSheet[slot];
      sprite[0] = kind;
      sprite[1] = type;
      sprite[14] = side;
      // Air enemies and types 10, 11 and 36 pass x through TextRenderer.scale; type 8 does so only
      // when it enters with dir 4. Type 8, and air type 4, moving down with dir 3 start no lower
      // than y 0.
      if(kind != 2 && type != 36 && type != 10 && type != 11) {
         if(type == 8) {
            if(dir == 4) {
               x = TextRenderer.scale(x);
            } else if(dir == 3 && y > 0) {
               y = 0;
            }
         }
      } else {
         x = TextRenderer.scale(x);
         if(type == 4 && dir == 3 && y > 0) {
            y = 0;
         }
      }

      sprite[3] = x;
      sprite[4] = y;
      // Enemy and boss types 1..11 and segment types 30 and 31 take damage, health, speed, score,
      // animation, radius and fire reload from spriteStats. The fire counter [28] starts at the
      // reload value, and the start frame is advanced 0..4 steps at random.
      if(type >= 1 && type <= 11 || type == 30 || type == 31) {
         sprite[10] = GameData.spriteStats[type][0];
         sprite[8] = GameData.spriteStats[type][2];
         sprite[11] = GameData.spriteStats[type][1];
         sprite[12] = GameData.spriteStats[type][3];
         sprite[20] = GameData.spriteStats[type][6];
         sprite[22] = GameData.spriteStats[type][7];
         this.stopAnimation(sprite);
         sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 0);
         int skip = Math.abs(this.random.nextInt() % 5);

         for(int i = 0; i < skip; ++i) {
            SpriteAnimator.advancePlayback(sprite[21]);
         }

         sprite[7] = GameData.spriteStats[type][4];
         sprite[29] = GameData.spriteStats[type][5];
         sprite[28] = sprite[29];
      } else if(type >= 12 && type <= 29) {
         sprite[11] = GameData.spriteStats[type][1];
         sprite[20] = GameData.spriteStats[type][6];
         sprite[22] = GameData.spriteStats[type][7];
         this.stopAnimation(sprite);
         sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 0);
         sprite[7] = GameData.spriteStats[type][4];
      } else if(type >= 32 && type <= 37) {
         sprite[11] = GameData.spriteStats[type][1];
         sprite[20] = GameData.spriteStats[type][6];
         sprite[22] = GameData.spriteStats[type][7];
         this.stopAnimation(sprite);
         sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 0);
         int skip = Math.abs(this.random.nextInt() % 2);

         for(int i = 0; i < skip; ++i) {
            SpriteAnimator.advancePlayback(sprite[21]);
         }
      }

      sprite[2] = 1;
      sprite[35] = 0;
      // Direction codes give a velocity in hundredths of the speed: 1 up, 2 right, 3 down, 4 left,
      // 0 still. An upward spawn measures y from the bottom, so y 30 becomes screenHeight - 30.
      // Type 20, the bomb, is exempt because fireWeapon already passes a screen y.
      switch(dir) {
      case 0:
         sprite[5] = 0;
         sprite[6] = 0;
         break;
      case 1:
         sprite[5] = 0;
         sprite[6] = -100;
         if(type != 20) {
            sprite[4] = GameScreen.screenHeight - sprite[4];
         }
         break;
      case 2:
         sprite[5] = 100;
         sprite[6] = 0;
         break;
      case 3:
         sprite[5] = 0;
         sprite[6] = 100;
         break;
      case 4:
         sprite[5] = -100;
         sprite[6] = 0;
      }

      sprite[18] = 0;
      sprite[17] = 0;
      // Draw layer by kind. drawSprites paints layers 0 to 5 in order: scenery (1) under ground
      // enemies (2), then scenery types 35 and 36 (3), then air enemies and bosses (4), then
      // shots, bombs and pickups (5).
      switch(kind) {
      case 0:
         sprite[24] = 6;
         break;
      case 1:
         sprite[24] = 2;
         break;
      case 2:
      case 3:
         sprite[24] = 4;
         break;
      case 4:
      case 5:
      case 6:
         sprite[24] = 5;
         break;
      case 7:
         sprite[24] = 1;
      }

      if(kind == 7 && (type == 35 || type == 36)) {
         sprite[24] = 3;
      }

      sprite[26] = 0;
      sprite[27] = 0;
      // Types without stats still hold -1 in [28]; this makes their counter start at 0.
      if(sprite[28] == -1) {
         sprite[28] = 0;
      }

      sprite[25] = 0;
      sprite[30] = -1;
      sprite[16] = -1;
      sprite[36] = 0;
      return slot;
   }

   /**
    * Spawns every row the map has reached. The map scrolls from 2080 toward 0, so a row fires once
    * getScrollY() is at or below its [4]. The loop stops at the first row not yet reached, so the
    * table must be sorted by descending [4]. The new sprite's y is how far the map has passed that
    * value, normally 0.
    */
   private void spawnWaves() {
      if(!this.spawning) {
         return;
      }

      int scroll = this.tileMap.getScrollY();

      while(this.spawnIndex < this.spawnCount) {
         int[] row = this.spawnRows[this.spawnIndex];
         if(row[4] < scroll) {
            return;
         }

         // A single enemy. [34] 0 lets it fire.
         if(row[6] == 1 && row[0] != 7) {
            int slot = this.spawnSprite(row[0], row[1], 2, row[3], Math.abs(row[4] - scroll), row[5]);
            if(slot != -1) {
               int[] sprite = this.spSheet[slot];
               sprite[34] = 0;
               switch(sprite[1]) {
               case 3:
                  // Type 3 is aimed at the player once, at spawn: velocity is the unit vector
                  // times 100. An offset of (30, 40) gives distance 50 and velocity (60, 80).
                  int dx = this.player[3] - this.spSheet[slot][3];
                  int dy = this.player[4] - this.spSheet[slot][4];
                  int dist = GameData.isqrt(dx * dx + dy * dy);
                  // At the player's own position it keeps the velocity of its table direction.
                  if(dist == 0) {
                     break;
                  }

                  this.spSheet[slot][5] = dx * 100 / dist;
                  this.spSheet[slot][6] = dy * 100 / dist;
                  break;
               case 6:
                  // A type 6 spawned flying up switches to frame set 1.
                  switch(sprite[6]) {
                  case -100:
                     this.stopAnimation(sprite);
                     sprite[22] = 1;
                     sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 0);
                  }
                  break;
               // [36] 1 keeps the boss out of collisions until updateBoss ends its entry.
               case 9:
                  this.spSheet[slot][36] = 1;
                  this.boss9Sprite = SpriteAnimator.startPlayback(sprite[20], 4, 0);
                  break;
               // Six type-30 segments stack 8 px apart below the spawn point, and the head sprite
               // moves below the last one, to y + 53. All of them stay out of collisions until the
               // boss arrives.
               case 10:
                  this.boss10X = sprite[3];
                  this.boss10Y = sprite[4];
                  this.boss10Sprite = SpriteAnimator.startPlayback(sprite[20], 0, 0);
                  int[] parts = new int[this.boss10Parts.length];

                  for(int i = 0; i < parts.length; ++i) {
                     parts[i] = this.spawnSprite(3, 30, 2, this.boss10X, this.boss10Y + 8 * i, 0);
                  }

                  for(int i = 0; i < parts.length; ++i) {
                     if(parts[i] != -1) {
                        this.boss10Parts[i] = parts[i];
                        this.spSheet[this.boss10Parts[i]][36] = 1;
                     }
                  }

                  sprite[4] = this.boss10Y + 8 * parts.length + 5;
                  sprite[36] = 1;
                  break;
               // Five type-31 segments stack 5 px apart upward, and the head goes 25 px above the
               // spawn point.
               case 11:
                  this.boss11X = sprite[3];
                  this.boss11Y = sprite[4];
                  this.boss11Sprite = SpriteAnimator.startPlayback(sprite[20], 0, 0);
                  int[] segments = new int[5];

                  for(int i = 0; i < segments.length; ++i) {
                     segments[i] = this.spawnSprite(3, 31, 2, this.boss11X, this.boss11Y - 5 * i, 0);
                  }

                  for(int i = 0; i < segments.length; ++i) {
                     if(segments[i] != -1) {
                        this.boss11Parts[i] = segments[i];
                        this.spSheet[this.boss11Parts[i]][36] = 1;
                     }
                  }

                  sprite[4] = this.boss11Y - 25;
                  sprite[36] = 1;
               }
            }
         } else if(row[6] == 1 && row[0] == 7) {
            if(this.spawnSprite(row[0], row[1], 1, row[3], Math.abs(row[4] - scroll), row[5]) != -1) {
               --this.enemyTotal;
            }
         } else if(row[6] != 1 && row[0] != 7) {
            this.enemyTotal += row[6] - 1;
            int[] group = new int[row[6]];
            int groupId = Math.abs(this.random.nextInt() % 1000);
            this.groupTable.put(new Integer(groupId), new Integer(2));

            for(int i = 0; i < row[6]; ++i) {
               group[i] = this.spawnSprite(row[0], row[1], 2, row[3], Math.abs(row[4] - scroll), row[5]);
            }

            for(int i = 0; i < row[6]; ++i) {
               if(group[i] != -1) {
                  int[] member = this.spSheet[group[i]];
                  // Members near the top edge start at y 25 unless they fly down.
                  if(member[4] < 15 && row[5] != 3) {
                     member[4] = 25;
                  }

                  // Types 4 and 8 pick the frame set that faces their direction of travel.
                  switch(row[5]) {
                  case 1:
                     switch(member[1]) {
                     case 4:
                        member[22] = 6;
                     }
                     break;
                  case 2:
                     switch(member[1]) {
                     case 4:
                        member[22] = 0;
                        break;
                     case 8:
                        member[22] = 3;
                     }
                     break;
                  case 3:
                     switch(member[1]) {
                     case 4:
                        member[22] = 4;
                        break;
                     case 8:
                        member[22] = 0;
                     }
                     break;
                  case 4:
                     switch(member[1]) {
                     case 4:
                        member[22] = 2;
                        break;
                     case 8:
                        member[22] = 2;
                     }
                  }

                  // Member i waits 10 * (i + 1) ticks before moving, so a group of three sets off
                  // after 10, 20 and 30 ticks, in single file. [25] 3 lets updateAirEnemy turn
                  // them once at the screen edge.
                  member[18] = 10 * (i + 1);
                  member[13] = groupId;
                  member[25] = 3;
                  // Only the first and last members get [34] 0. The rest keep -1 from allocSprite,
                  // and the fire checks require 0, so only the ends of a group shoot.
                  if(i == 0 || i == row[6] - 1) {
                     member[34] = 0;
                  }

                  this.stopAnimation(member);
                  member[21] = SpriteAnimator.startPlayback(member[20], member[22], 0);
               }
            }
         } else if(row[6] != 1 && row[0] == 7) {
            --this.enemyTotal;
            int[] group = new int[row[6]];

            for(int i = 0; i < row[6]; ++i) {
               group[i] = this.spawnSprite(row[0], row[1], 1, row[3], Math.abs(row[4] - scroll), row[5]);
            }

            for(int i = 0; i < row[6]; ++i) {
               if(group[i] != -1) {
                  if(this.spSheet[group[i]][4] < 15) {
                     this.spSheet[group[i]][4] = 25;
                  }

                  this.spSheet[group[i]][18] = 10 * (i + 1);
               }
            }
         }

         ++this.spawnIndex;
      }
   }

   /**
    * Drops a pickup of the given type. It first floats up for 12 frames, then updatePickup
    * turns it downward.
    */
   private void spawnPickup(int type, int x, int y) {
      int slot = this.spawnSprite(6, type, 0, x, y, 0);
      if(slot != -1) {
         this.spSheet[slot][6] = -100;
         this.spSheet[slot][18] = 12;
      }

   }

   /**
    * Runs the kind's update for each row not in state 0, 3 or -1, after advancing its animation. A
    * row found in state 2 was killed in collision handling. It first adds its score [12], and
    * counts a kill if it is an enemy or boss, then moves to state 3 so releaseDead frees it next
    * tick.
    */
   private void updateSprites() {
      for(int i = 0; i < 120; ++i) {
         if(this.spSheet[i][2] != 0 && this.spSheet[i][2] != 3 && this.spSheet[i][2] != -1) {
            int[] sprite = this.spSheet[i];
            SpriteAnimator.advancePlayback(sprite[21]);
            if(sprite[2] == 2) {
               if(sprite[0] == 1 || sprite[0] == 2 || sprite[0] == 3) {
                  this.pScore += sprite[12];
                  ++this.killCount;
               }

               sprite[2] = 3;
            }

            switch(this.spSheet[i][0]) {
            case 0:
               this.updatePlayer(i);
               break;
            case 1:
               this.updateGroundEnemy(i);
               break;
            case 2:
               this.updateAirEnemy(i);
               break;
            case 3:
               this.updateBoss(i);
               break;
            case 4:
               this.updateBullet(i);
               break;
            case 5:
               this.updateBomb(i);
               break;
            case 6:
               this.updatePickup(i);
               break;
            case 7:
               this.updateScenery(i);
            }
         }
      }

   }

   private void updatePlayer(int index) {
      int[] sprite = this.spSheet[index];
      switch(this.playerState) {
      // Rises 4 px a tick from screenHeight + 15 to screenHeight - 40, which takes 14 ticks, then
      // starts 16 ticks of state 4.
      case 0:
         sprite[4] -= 4;
         if(sprite[4] <= GameScreen.screenHeight - 15 - 25) {
            this.playerState = 4;
            this.invulnTimer = 16;
         }
         break;
      case 1:
         // The frame set restarts each tick of the climb. Once the player is above y -30 the stage
         // is flagged cleared and the sound stops.
         sprite[22] = 5;
         this.stopAnimation(sprite);
         sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 1);
         // Keeps rising until above y -30, then flags the stage as cleared for checkStageCleared.
         if(sprite[4] >= -30) {
            sprite[4] -= 4;
            break;
         }

         this.stageCleared = true;
         this.stopSound();
         break;
      case 2:
         this.animChanged = false;
         // Each tick corrects only the first edge found outside, checked left, top, right, bottom.
         // The margins are 10 px at the sides, 20 at the top and 20 above the screen bottom.
         if(sprite[3] < 10) {
            sprite[3] = 10;
         } else if(sprite[4] < 20) {
            sprite[4] = 20;
         } else if(sprite[3] > GameScreen.screenWidth - 10) {
            sprite[3] = GameScreen.screenWidth - 10;
         } else if(sprite[4] > GameScreen.screenHeight - 15 - 5) {
            sprite[4] = GameScreen.screenHeight - 15 - 5;
         }

         // Velocity decays by 3 a tick toward 0. Input is read after the move, so a held key keeps
         // 6 px a tick, while one tap moves 6 then 3 px, 9 in all. The level frame set 5 returns
         // when horizontal speed reaches 0.
         sprite[3] += sprite[5];
         sprite[4] += sprite[6];
         if(sprite[5] > 0) {
            sprite[5] -= 3;
            if(sprite[5] == 0) {
               this.animChanged = true;
               sprite[22] = 5;
            }
         } else if(sprite[5] < 0) {
            sprite[5] += 3;
            if(sprite[5] == 0) {
               this.animChanged = true;
               sprite[22] = 5;
            }
         }

         if(this.player[6] > 0) {
            this.player[6] -= 3;
         } else if(this.player[6] < 0) {
            this.player[6] += 3;
         }

         this.playerActive = sprite[2] != 2;
         if(this.playerActive) {
            // After a hit, [19] counts down from 5. At 4 to 1 the sprite jiggles a pixel each tick
            // and the moves cancel out; at 0 the non-hit form of the current frame set returns.
            if(sprite[19] != -1) {
               --sprite[19];
               if(sprite[19] <= 0) {
                  sprite[19] = -1;
                  switch(sprite[22]) {
                  case 0:
                  case 2:
                     sprite[22] = 0;
                     break;
                  case 1:
                  case 3:
                     sprite[22] = 1;
                     break;
                  case 5:
                  case 7:
                     sprite[22] = 5;
                  }

                  this.animChanged = true;
               } else {
                  // shake while hit
                  switch(sprite[19]) {
                  case 1:
                     --sprite[3];
                     break;
                  case 2:
                     ++sprite[3];
                     break;
                  case 3:
                     --sprite[3];
                     --sprite[4];
                     break;
                  case 4:
                     ++sprite[3];
                     ++sprite[4];
                  }
               }
            }

            // resolveCollisions sets [16] earlier in the same tick. This switches to the hit form
            // of the frame set (0 and 2 to 2, 1 and 3 to 3, 5, 7 and 8 to 7), starts the shake and
            // plays sound 5.
            if(sprite[16] != -1) {
               sprite[16] = -1;
               switch(sprite[22]) {
               case 0:
               case 2:
                  sprite[22] = 2;
                  break;
               case 1:
               case 3:
                  sprite[22] = 3;
                  break;
               case 5:
               case 7:
               case 8:
                  sprite[22] = 7;
               }

               this.animChanged = true;
               sprite[19] = 5;
               this.playSound(5, true);
            }

            // Keys are read after moving, so a new velocity takes effect on the next tick.
            this.readDirectionKeys();
            this.handleFire();
         }

         if(this.animChanged) {
            this.stopAnimation(sprite);
            sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 1);
         }

         // Every 16th tick in this state costs one health point, so 100 health lasts 1,600 ticks
         // without pickups. At 0 the player dies unless invincible refills it.
         ++this.frameCount;
         if(this.frameCount % 16L == 0L) {
            --sprite[8];
            if(sprite[8] <= 0) {
               if(invincible) {
                  sprite[8] = 100;
                  break;
               }

               this.playerHit();
            }
         }
         break;
      case 3:
         // playerHit set a 12-tick countdown. When it ends, a spare life respawns the player below
         // the screen with 100 health, two bombs and no power; on the last life the continue
         // offer, scene 7, appears.
         if(sprite[18] != -1) {
            --sprite[18];
            if(sprite[18] == 0) {
               sprite[18] = -1;
               if(this.lives > 1) {
                  sprite[3] = GameScreen.screenWidth >> 1;
                  sprite[4] = GameScreen.screenHeight + 15;
                  sprite[22] = 5;
                  this.stopAnimation(sprite);
                  sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 1);
                  sprite[5] = 0;
                  sprite[6] = 0;
                  sprite[8] = 100;
                  sprite[36] = 1;
                  this.powerTimer = -2;
                  this.powerLevel = 0;
                  this.bombs = 2;
                  --this.lives;
                  this.playerState = 0;
                  break;
               }

               this.scene = 7;
            }
         }
         break;
      case 4:
         // Same control as state 2, minus the health drain and hit handling, while the player
         // stays out of collisions. When the timer runs out, [36] clears and state 2 begins.
         if(this.invulnTimer <= 0) {
            sprite[36] = 0;
            this.playerState = 2;
            this.invulnTimer = 0;
         } else {
            --this.invulnTimer;
         }

         this.animChanged = false;
         if(sprite[3] < 10) {
            sprite[3] = 10;
         } else if(sprite[4] < 20) {
            sprite[4] = 20;
         } else if(sprite[3] > GameScreen.screenWidth - 10) {
            sprite[3] = GameScreen.screenWidth - 10;
         } else if(sprite[4] > GameScreen.screenHeight - 15 - 5) {
            sprite[4] = GameScreen.screenHeight - 15 - 5;
         }

         sprite[3] += sprite[5];
         sprite[4] += sprite[6];
         if(sprite[5] > 0) {
            sprite[5] -= 3;
            if(sprite[5] == 0) {
               this.animChanged = true;
               sprite[22] = 5;
            }
         } else if(sprite[5] < 0) {
            sprite[5] += 3;
            if(sprite[5] == 0) {
               this.animChanged = true;
               sprite[22] = 5;
            }
         }

         if(this.player[6] > 0) {
            this.player[6] -= 3;
         } else if(this.player[6] < 0) {
            this.player[6] += 3;
         }

         this.readDirectionKeys();
         this.handleFire();
         if(this.animChanged) {
            this.stopAnimation(sprite);
            sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 1);
         }
         break;
      case 5:
         // Puts the player back at the start, like a respawn, but leaves lives unchanged.
         sprite[3] = GameScreen.screenWidth >> 1;
         sprite[4] = GameScreen.screenHeight + 15;
         sprite[22] = 5;
         this.stopAnimation(sprite);
         sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 1);
         sprite[5] = 0;
         sprite[6] = 0;
         sprite[8] = 100;
         sprite[36] = 1;
         this.powerTimer = -2;
         this.powerLevel = 0;
         this.bombs = 2;
         this.playerState = 0;
      }

   }

   /**
    * Up wins over down and left over right. Up and down set vertical speed to ±6. Left and right
    * set horizontal speed to ±6 and keep the vertical speed just set. Moving left uses set 1,
    * right set 0, up the level set 5. Their hit forms 3, 2 and 7 carry over when turning.
    */
   private void readDirectionKeys() {
      if(this.inputLock != -1L) {
         return;
      }

      if(this.gameScreen.isKeyHeld(GameScreen.KEY_UP)) {
         this.setPlayerMotion(false, 0, -6);
         switch(this.player[22]) {
         case 0:
         case 1:
            this.animChanged = true;
            this.player[22] = 5;
            break;
         case 2:
         case 3:
            this.animChanged = true;
            this.player[22] = 7;
         }
      } else if(this.gameScreen.isKeyHeld(GameScreen.KEY_DOWN)) {
         this.setPlayerMotion(false, 0, 6);
      }

      if(this.gameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
         this.setPlayerMotion(false, -6, this.player[6]);
         switch(this.player[22]) {
         case 0:
         case 5:
            this.animChanged = true;
            this.player[22] = 1;
            break;
         case 2:
         case 7:
            this.animChanged = true;
            this.player[22] = 3;
         }
      } else if(this.gameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
         this.setPlayerMotion(false, 6, this.player[6]);
         switch(this.player[22]) {
         case 1:
         case 5:
            this.animChanged = true;
            this.player[22] = 0;
            break;
         case 3:
         case 7:
            this.animChanged = true;
            this.player[22] = 2;
         }
      }

   }

   /**
    * With absolute true it places the player and stops it; otherwise x and y become the velocity.
    */
   private void setPlayerMotion(boolean absolute, int x, int y) {
      if(absolute) {
         this.player[3] = x;
         this.player[4] = y;
         this.player[5] = 0;
         this.player[6] = 0;
      } else {
         this.player[5] = x;
         this.player[6] = y;
      }

   }

   /**
    * Does nothing while inputLock is set. A fire key takes priority over the bomb key on the same
    * tick. The power timer only runs on ticks with a fire key down, so a timer of 30 lasts 30
    * firing ticks however far apart they are.
    */
   private void handleFire() {
      if(this.inputLock != -1L) {
         return;
      }

      if(!this.gameScreen.isKeyPressed(GameScreen.KEY_FIRE) && !this.gameScreen.isKeyPressed(GameScreen.KEY_ALT_FIRE)) {
         // bombReady is cleared until the bomb finishes in updateBomb, so only one bomb can be
         // active at a time.
         if((this.gameScreen.isKeyPressed(GameScreen.KEY_SOFT_RIGHT) || this.gameScreen.pointerHeld) && this.bombs > 0 && this.bombReady) {
            --this.bombs;
            this.bombReady = false;
            // The bomb starts at the bottom centre moving up, with type 20's damage and speed, and
            // the player shows frame set 8.
            this.player[30] = this.fireWeapon(0, -1, 20, -1, GameData.spriteStats[20][0], GameScreen.screenWidth / 2, GameScreen.screenHeight - 15, -1, GameData.spriteStats[20][1]);
            this.player[22] = 8;
            this.stopAnimation(this.player);
            this.player[21] = SpriteAnimator.startPlayback(this.player[20], this.player[22], 1);
         }
      } else {
         if(this.powerTimer != -2) {
            --this.powerTimer;
            if(this.powerTimer <= 0) {
               this.powerTimer = -2;
               this.powerLevel = 0;
            }
         }

         // Each firing tick spawns the shot pattern for the current powerLevel, at the player's
         // position.
         this.player[30] = this.fireWeapon(0, -1, 19, this.powerLevel, this.player[10], this.player[3], this.player[4], -1, 10);
         this.playSound(6, false);
      }

   }

   /**
    * Puts the player into the dying state: health 0, out of collisions, a 12-tick countdown and
    * frame set 4.
    */
   protected void playerHit() {
      this.player[8] = 0;
      this.playerState = 3;
      this.player[36] = 1;
      this.player[18] = 12;
      this.player[22] = 4;
      this.stopAnimation(this.player);
      this.player[21] = SpriteAnimator.startPlayback(this.player[20], this.player[22], 1);
   }

   /**
    * owner is the shooter's row (0 for the player), target a homing target row or -1, and delay a
    * lifetime in ticks or -1. Only the single-shot enemy branch returns the new row; every other
    * path returns -1. Player shots take count, offsets, directions and frames from the GameData
    * tables at index power.
    */
   private int fireWeapon(int owner, int target, int type, int power, int damage, int x, int y, int delay, int speed) {
      if(owner == 0) {
         switch(type) {
         case 19:
            int[] shots = new int[GameData.shotCounts[power]];

            for(int i = 0; i < GameData.shotCounts[power]; ++i) {
               shots[i] = this.spawnSprite(4, type, 0, x, y, 0);
            }

            for(int i = 0; i < GameData.shotCounts[power]; ++i) {
               if(shots[i] != -1) {
                  int[] shot = this.spSheet[shots[i]];
                  shot[10] = damage;
                  shot[15] = owner;
                  shot[3] += GameData.shotOffsetX[power][i];
                  shot[4] += GameData.shotOffsetY[power][i];
                  shot[5] = GameData.shotDirX[power][i];
                  shot[6] = GameData.shotDirY[power][i];
                  shot[22] = GameData.shotFrame[power][i];
                  this.stopAnimation(shot);
                  shot[21] = SpriteAnimator.startPlayback(shot[20], shot[22], 1);
                  shot[18] = delay;
                  shot[31] = target;
               }
            }
            break;
         case 20:
            // [36] 1 keeps the climbing bomb out of collisions until updateBomb detonates it.
            int slot = this.spawnSprite(5, type, 0, x, y, 1);
            if(slot != -1) {
               this.spSheet[slot][10] = damage;
               this.spSheet[slot][15] = owner;
               this.spSheet[slot][18] = delay;
               this.spSheet[slot][31] = target;
               this.spSheet[slot][36] = 1;
            }
         }
      } else if(type != 16 && type != 15) {
         // Single enemy shots (types 12, 13, 14, 17 and 18) go on the enemy side and return their
         // row, so enemyFire can record it.
         int slot = this.spawnSprite(4, type, 2, x, y, 0);
         if(slot != -1) {
            int[] shot = this.spSheet[slot];
            switch(type) {
            case 12:
            case 17:
               shot[10] = damage;
               shot[15] = owner;
               // Types 12 and 17 start aimed at the player's current position.
               this.aimAt(0, slot);
               shot[18] = delay;
               shot[31] = target;
               break;
            case 13:
            case 14:
               shot[10] = damage;
               shot[15] = owner;
               // Random downward direction of length about 100. |dx| is the square root of a
               // number below 10000, so 0..99, and dy completes the unit length: dx 60 gives dy
               // 80. The sign test holds for 6..9 of 0..9, so 40% of these shots lean toward
               // positive x.
               shot[5] = GameData.isqrt(Math.abs(this.random.nextInt() % 10000)) * (Math.abs(this.random.nextInt() % 10) > 5?1:-1);
               shot[6] = GameData.isqrt(10000 - shot[5] * shot[5]);
               shot[18] = delay;
               shot[31] = target;
               break;
            case 18:
               shot[10] = damage;
               shot[15] = owner;
               shot[5] = 0;
               shot[6] = 100;
               shot[18] = delay;
               shot[31] = target;
               // A strike falls until a random y in a band above the bottom HUD. With screenHeight
               // 208, (208 - 30) / 3 is 59, so it stops between 102 and 160.
               shot[33] = GameScreen.screenHeight - 15 - 32 - (GameScreen.screenHeight - 30) / 3 + Math.abs(this.random.nextInt() % ((GameScreen.screenHeight - 30) / 3));
            }

            return slot;
         }
      } else if(type == 16) {
         // Five-shot fan, with offsets and directions from GameData's fan tables.
         int[] shots = new int[5];

         for(int i = 0; i < 5; ++i) {
            shots[i] = this.spawnSprite(4, type, 2, x, y, 0);
         }

         for(int i = 0; i < 5; ++i) {
            if(shots[i] != -1) {
               int[] shot = this.spSheet[shots[i]];
               shot[10] = damage;
               shot[15] = owner;
               shot[3] += GameData.fanOffsetX[i];
               shot[4] += GameData.fanOffsetY[i];
               shot[5] = GameData.fanDirX[i];
               shot[6] = GameData.fanDirY[i];
               shot[18] = delay;
               shot[31] = target;
            }
         }
      } else if(type == 15) {
         // Eight-shot burst. The burst directions are added to the zero velocity of a dir-0 spawn.
         int[] shots = new int[8];

         for(int i = 0; i < 8; ++i) {
            shots[i] = this.spawnSprite(4, type, 2, x, y, 0);
         }

         for(int i = 0; i < 8; ++i) {
            if(shots[i] != -1) {
               int[] shot = this.spSheet[shots[i]];
               shot[10] = damage;
               shot[15] = owner;
               shot[5] += GameData.burstDirX[i];
               shot[6] += GameData.burstDirY[i];
               shot[18] = delay;
               shot[31] = target;
            }
         }
      }

      return -1;
   }

   /**
    * Ground enemies live only within 20 px of the screen and are released once outside. They ride
    * the map by adding -scrollSpeed to y. [28] counts down and reloads from [29] below 0; shots
    * fire at nonzero multiples of periods scaled by GameData.rateScale.
    */
   private void updateGroundEnemy(int index) {
      int[] enemy = this.spSheet[index];
      if(enemy[3] >= -20 && enemy[3] <= GameScreen.screenWidth + 20 && enemy[4] >= -20 && enemy[4] <= GameScreen.screenHeight + 20) {
         int changed = 0;
         int mode = 0;
         switch(enemy[1]) {
         case 1:
         case 7:
            --enemy[28];
            // [18] times the firing frame set and [19] the hit frame set; each restores frame set
            // 0 when it ends.
            if(enemy[18] != -1) {
               --enemy[18];
               if(enemy[18] == 0) {
                  enemy[18] = -1;
                  enemy[22] = 0;
                  changed = 1;
                  mode = 0;
               }
            }

            if(enemy[19] != -1) {
               --enemy[19];
               if(enemy[19] == 0) {
                  enemy[19] = -1;
                  enemy[22] = 0;
                  changed = 1;
                  mode = 0;
               }
            }

            if(enemy[16] != -1) {
               enemy[16] = -1;
               switch(enemy[22]) {
               case 0:
               case 1:
                  enemy[22] = 1;
                  break;
               case 2:
               case 3:
                  enemy[22] = 3;
               }

               changed = 1;
               mode = 0;
               enemy[19] = 8;
            }

            enemy[4] += -this.scrollSpeed;
            switch(enemy[1]) {
            case 1:
               // With rateScale 2 the aimed shot comes at every nonzero multiple of 60 counts.
               if(enemy[28] % (30 * GameData.rateScale) == 0 && enemy[28] != 0) {
                  this.enemyFire(12, enemy, index, -1);
                  switch(enemy[22]) {
                  case 0:
                  case 2:
                     enemy[22] = 2;
                     break;
                  default:
                     enemy[22] = 3;
                  }

                  changed = 1;
                  mode = 0;
                  enemy[18] = 12;
               }
               break;
            case 7:
               // Checked every 10*rateScale counts. Multiples of 50*rateScale give a homing shot
               // with a 36-tick life; otherwise multiples of 20*rateScale give a fan. With
               // rateScale 1, counts 100 to 40 give homing at 100, fans at 80 and 60, homing at
               // 50, a fan at 40.
               if(enemy[28] % (10 * GameData.rateScale) == 0 && enemy[28] != 0) {
                  if(enemy[28] % (50 * GameData.rateScale) == 0) {
                     this.enemyFire(17, enemy, index, 36);
                     switch(enemy[22]) {
                     case 0:
                     case 2:
                        enemy[22] = 2;
                        break;
                     default:
                        enemy[22] = 3;
                     }

                     changed = 1;
                     mode = 0;
                     enemy[18] = 5;
                     break;
                  }

                  if(enemy[28] % (20 * GameData.rateScale) == 0) {
                     this.enemyFire(16, enemy, index, -1);
                     switch(enemy[22]) {
                     case 0:
                     case 2:
                        enemy[22] = 2;
                        break;
                     default:
                        enemy[22] = 3;
                     }

                     changed = 1;
                     mode = 0;
                     enemy[18] = 5;
                  }
               }
            }

            if(enemy[28] < 0) {
               enemy[28] = enemy[29];
            }
            break;
         // Wanders: every 0 to 35 ticks it picks a random direction of length about 100, with
         // random signs on both axes.
         case 5:
            --enemy[28];
            if(enemy[18] <= 0) {
               enemy[5] = (Math.abs(this.random.nextInt() % 100) > 50?1:-1) * Math.abs(this.random.nextInt() % 100);
               enemy[6] = (Math.abs(this.random.nextInt() % 100) > 50?1:-1) * GameData.isqrt(10000 - enemy[5] * enemy[5]);
               enemy[18] = Math.abs(this.random.nextInt() % 36);
            } else {
               --enemy[18];
            }

            if(enemy[19] != -1) {
               --enemy[19];
               if(enemy[19] <= 0) {
                  enemy[19] = -1;
                  switch(enemy[22]) {
                  case 0:
                  case 4:
                     enemy[22] = 0;
                     break;
                  case 1:
                  case 2:
                     enemy[22] = 2;
                     break;
                  case 3:
                  case 5:
                     enemy[22] = 3;
                  }

                  changed = 1;
                  mode = 0;
               }
            }

            if(enemy[16] != -1) {
               enemy[16] = -1;
               switch(enemy[22]) {
               case 0:
               case 4:
                  enemy[22] = 4;
                  break;
               case 1:
               case 2:
                  enemy[22] = 1;
                  break;
               case 3:
               case 5:
                  enemy[22] = 5;
               }

               changed = 1;
               mode = 0;
               enemy[19] = 8;
            }

            int oldX = enemy[3];
            int oldY = enemy[4];
            enemy[3] += enemy[5] * enemy[11] / 100;
            enemy[4] += enemy[6] * enemy[11] / 100 + -this.scrollSpeed;
            // A step that would leave a map cell of value 3 in layer 1 is undone, except for the
            // scroll.
            if(this.tileMap.cellAtView(1, enemy[3], enemy[4]) != 3) {
               enemy[3] = oldX;
               enemy[4] = oldY + -this.scrollSpeed;
            }

            if(enemy[28] % (10 * GameData.rateScale) == 0 && enemy[28] != 0) {
               if(enemy[28] % (50 * GameData.rateScale) == 0) {
                  this.enemyFire(12, enemy, index, -1);
               } else if(enemy[28] % (20 * GameData.rateScale) == 0) {
                  this.enemyFire(16, enemy, index, -1);
               }
            }

            if(enemy[28] < 0) {
               enemy[28] = enemy[29];
            }
            break;
         // Waits out its group delay [18] without moving or firing. It fires only when [34] is 0:
         // an aimed shot at multiples of 30*rateScale, otherwise a bursting shell at multiples of
         // 36*rateScale.
         case 8:
            if(enemy[18] != -1) {
               --enemy[18];
               if(enemy[18] > 0) {
                  return;
               }

               enemy[18] = -1;
            }

            if(enemy[19] != -1) {
               --enemy[19];
               if(enemy[19] <= 0) {
                  enemy[19] = -1;
                  switch(enemy[22]) {
                  case 0:
                  case 1:
                     enemy[22] = 0;
                     break;
                  case 2:
                  case 4:
                     enemy[22] = 2;
                     break;
                  case 3:
                  case 5:
                     enemy[22] = 3;
                  }

                  changed = 1;
                  mode = 0;
               }
            }

            if(enemy[16] != -1) {
               enemy[16] = -1;
               switch(enemy[22]) {
               case 0:
               case 1:
                  enemy[22] = 1;
                  break;
               case 2:
               case 4:
                  enemy[22] = 4;
                  break;
               case 3:
               case 5:
                  enemy[22] = 5;
               }

               changed = 1;
               mode = 0;
               enemy[19] = 8;
            }

            if(enemy[28] % (6 * GameData.rateScale) == 0 && enemy[28] != 0 && enemy[34] == 0) {
               if(enemy[28] % (30 * GameData.rateScale) == 0) {
                  this.enemyFire(12, enemy, index, -1);
               } else if(enemy[28] % (36 * GameData.rateScale) == 0) {
                  this.enemyFire(14, enemy, index, 36);
               }
            }

            --enemy[28];
            enemy[3] += enemy[5] * enemy[11] / 100;
            enemy[4] += enemy[6] * enemy[11] / 100 + -this.scrollSpeed;
            if(enemy[28] < 0) {
               enemy[28] = enemy[29];
            }
         }

         // Restarts the animation once, after all frame-set changes of this tick.
         if(changed != 0) {
            this.stopAnimation(enemy);
            enemy[21] = SpriteAnimator.startPlayback(enemy[20], enemy[22], mode);
         }

         return;
      }

      enemy[2] = 3;
   }

   /**
    * Air enemies do not ride the map; each type has its own pattern and is released once past the
    * 20 px margin. Type 4 gets 40 px instead, and stays alive at any distance while its group turn
    * flag is still set.
    */
   private void updateAirEnemy(int index) {
      int[] enemy = this.spSheet[index];
      int changed = 0;
      int mode = 0;
      switch(enemy[1]) {
      case 2:
         if(enemy[3] >= -20 && enemy[3] <= GameScreen.screenWidth + 20 && enemy[4] >= -20 && enemy[4] <= GameScreen.screenHeight + 20) {
            --enemy[28];
            if(enemy[19] != -1) {
               --enemy[19];
               if(enemy[19] <= 0) {
                  enemy[19] = -1;
                  enemy[22] = 0;
                  changed = 1;
                  mode = 0;
               }
            }

            // Horizontal speed starts at 100 and flips sign at each nonzero multiple of 6 counts,
            // which makes a zigzag. 70% of its fire points shoot a random downward shot.
            if(enemy[5] == 0) {
               enemy[5] = 100;
            } else if(enemy[28] % 6 == 0 && enemy[28] != 0) {
               enemy[5] = -enemy[5];
            }

            enemy[3] += enemy[5] * enemy[11] / 100;
            enemy[4] += enemy[6] * enemy[11] / 100;
            if(enemy[16] != -1) {
               enemy[16] = -1;
               enemy[22] = 1;
               changed = 1;
               mode = 0;
               enemy[19] = 8;
            }

            if(enemy[28] % (30 * GameData.rateScale) == 0 && enemy[28] != 0 && Math.abs(this.random.nextInt() % 100) < 70) {
               this.enemyFire(13, enemy, index, -1);
            }
            break;
         }

         enemy[2] = 3;
         return;
      case 3:
         if(enemy[3] >= -20 && enemy[3] <= GameScreen.screenWidth + 20 && enemy[4] >= -20 && enemy[4] <= GameScreen.screenHeight + 20) {
            --enemy[28];
            if(enemy[19] != -1) {
               --enemy[19];
               if(enemy[19] <= 0) {
                  enemy[19] = -1;
                  enemy[22] = 0;
                  changed = 1;
                  mode = 0;
               }
            }

            if(enemy[16] != -1) {
               enemy[16] = -1;
               enemy[22] = 1;
               changed = 1;
               mode = 0;
               enemy[19] = 8;
            }

            if(enemy[18] != -1) {
               --enemy[18];
               if(enemy[18] == 0) {
                  enemy[18] = -1;
                  enemy[11] = GameData.spriteStats[3][1];
                  changed = 1;
                  mode = 0;
               }
            }

            // At each fire point (every 30*rateScale counts) speed becomes twice type 12's speed
            // for 12 ticks, then [18] brings back type 3's base speed.
            if(enemy[28] % (30 * GameData.rateScale) == 0 && enemy[28] != 0) {
               enemy[11] = GameData.spriteStats[12][1] * 2;
               enemy[18] = 12;
               changed = 1;
               mode = 1;
            }

            enemy[3] += enemy[5] * enemy[11] / 100;
            enemy[4] += enemy[6] * enemy[11] / 100;
            break;
         }

         enemy[2] = 3;
         return;
      case 4:
         // Waits out its group delay without moving.
         if(enemy[18] != -1) {
            --enemy[18];
            if(enemy[18] > 0) {
               return;
            }

            enemy[18] = -1;
         }

         if(enemy[19] != -1) {
            --enemy[19];
            if(enemy[19] <= 0) {
               enemy[19] = -1;
               switch(enemy[22]) {
               case 0:
               case 1:
                  enemy[22] = 0;
                  break;
               case 2:
               case 3:
                  enemy[22] = 2;
                  break;
               case 4:
               case 5:
                  enemy[22] = 4;
                  break;
               case 6:
               case 7:
                  enemy[22] = 6;
               }

               changed = 1;
               mode = 0;
            }
         }

         if(enemy[16] != -1) {
            enemy[16] = -1;
            switch(enemy[22]) {
            case 0:
            case 1:
               enemy[22] = 1;
               break;
            case 2:
            case 3:
               enemy[22] = 3;
               break;
            case 4:
            case 5:
               enemy[22] = 5;
               break;
            case 6:
            case 7:
               enemy[22] = 7;
            }

            changed = 1;
            mode = 0;
            enemy[19] = 8;
         }

         if(enemy[3] >= -40 && enemy[3] <= GameScreen.screenWidth + 40 && enemy[4] >= -40 && enemy[4] <= GameScreen.screenHeight + 40 || enemy[25] != 0) {
            // a group member that left the screen turns back until the whole group is gone
            if((enemy[3] < -20 || enemy[3] > GameScreen.screenWidth + 20 || enemy[4] < -20 || enemy[4] > GameScreen.screenHeight + 20) && enemy[25] == 3) {
               // If isGroupGone reports the group finished, the row is released. Otherwise the
               // sprite reverses once and clears [25], so its next exit releases it, and it swaps
               // to the frame set facing the other way.
               if(this.isGroupGone(enemy[13])) {
                  enemy[2] = 3;
                  return;
               }

               enemy[25] = 0;
               enemy[5] = -enemy[5];
               enemy[6] = -enemy[6];
               if(enemy[22] == 0) {
                  enemy[22] = 2;
               } else if(enemy[22] == 2) {
                  enemy[22] = 0;
               } else if(enemy[22] == 4) {
                  enemy[22] = 6;
               } else if(enemy[22] == 6) {
                  enemy[22] = 4;
               }

               changed = 1;
               mode = 0;
            }

            // Fires only if [34] is 0: an aimed shot 70% of the time, otherwise a homing shot with
            // a 36-tick life.
            if(enemy[28] % (30 * GameData.rateScale) == 0 && enemy[28] != 0 && enemy[34] == 0) {
               if(Math.abs(this.random.nextInt() % 100) < 70) {
                  this.enemyFire(12, enemy, index, -1);
               } else {
                  this.enemyFire(17, enemy, index, 36);
               }
            }

            --enemy[28];
            enemy[3] += enemy[5] * enemy[11] / 100;
            enemy[4] += enemy[6] * enemy[11] / 100;
            break;
         }

         enemy[2] = 3;
         return;
      // Fires a random downward shot and a bursting shell on separate counter periods.
      case 6:
         if(enemy[3] >= -20 && enemy[3] <= GameScreen.screenWidth + 20 && enemy[4] >= -20 && enemy[4] <= GameScreen.screenHeight + 20) {
            if(enemy[19] != -1) {
               --enemy[19];
               if(enemy[19] <= 0) {
                  enemy[19] = -1;
                  switch(enemy[22]) {
                  case 0:
                  case 2:
                     enemy[22] = 0;
                     break;
                  case 1:
                  case 3:
                     enemy[22] = 1;
                  }

                  changed = 1;
                  mode = 0;
               }
            }

            if(enemy[16] != -1) {
               enemy[16] = -1;
               switch(enemy[22]) {
               case 0:
               case 2:
                  enemy[22] = 2;
                  break;
               case 1:
               case 3:
                  enemy[22] = 3;
               }

               changed = 1;
               mode = 0;
               enemy[19] = 8;
            }

            --enemy[28];
            enemy[3] += enemy[5] * enemy[11] / 100;
            enemy[4] += enemy[6] * enemy[11] / 100;
            if(enemy[28] % (30 * GameData.rateScale) == 0 && enemy[28] != 0) {
               this.enemyFire(13, enemy, index, -1);
            }

            if(enemy[28] % (36 * GameData.rateScale) == 0 && enemy[28] != 0) {
               this.enemyFire(14, enemy, index, 36);
            }
            break;
         }

         enemy[2] = 3;
         return;
      }

      // Type 4 restarts at a random frame so group members do not flap in step.
      if(changed != 0) {
         this.stopAnimation(enemy);
         enemy[21] = SpriteAnimator.startPlayback(enemy[20], enemy[22], mode);
         if(enemy[1] == 4) {
            int skip = Math.abs(this.random.nextInt() % 5);

            for(int i = 0; i < skip; ++i) {
               SpriteAnimator.advancePlayback(enemy[21]);
            }
         }
      }

      // The air counter reloads on reaching 0 exactly. The fire tests skip 0, so no count is lost.
      if(enemy[28] == 0) {
         enemy[28] = enemy[29];
      }

   }

   /**
    * Bosses 9, 10 and 11 each have an entry slide, an explosion phase and an attack pattern.
    * Segment types 30 and 31 have no update of their own; their boss moves them.
    */
   private void updateBoss(int index) {
      int[] boss = this.spSheet[index];
      if(boss[1] != 30 && boss[1] != 31) {
         // Slides down 1 px a tick until the boss (type 9) or the anchor (10, 11) reaches y 60
         // exactly, then makes every piece collidable. Because the test is for equality, the spawn
         // y must be at most 60.
         if(!this.bossArrived) {
            switch(boss[1]) {
            case 9:
               ++boss[4];
               if(boss[4] == 60) {
                  boss[36] = 0;
                  this.bossArrived = true;
               }
               break;
            case 10:
               ++this.boss10Y;

               for(int i = 0; i < this.boss10Parts.length; ++i) {
                  if(this.boss10Parts[i] != -1) {
                     ++this.spSheet[this.boss10Parts[i]][4];
                  }
               }

               ++boss[4];
               if(this.boss10Y == 60) {
                  for(int i = 0; i < this.boss10Parts.length; ++i) {
                     if(this.boss10Parts[i] != -1) {
                        this.spSheet[this.boss10Parts[i]][36] = 0;
                     }
                  }

                  boss[36] = 0;
                  this.bossArrived = true;
               }
               break;
            case 11:
               ++this.boss11Y;

               for(int i = 0; i < this.boss11Parts.length; ++i) {
                  if(this.boss11Parts[i] != -1) {
                     ++this.spSheet[this.boss11Parts[i]][4];
                  }
               }

               ++boss[4];
               if(this.boss11Y == 60) {
                  for(int i = 0; i < this.boss11Parts.length; ++i) {
                     if(this.boss11Parts[i] != -1) {
                        this.spSheet[this.boss11Parts[i]][36] = 0;
                     }
                  }

                  boss[36] = 0;
                  this.bossArrived = true;
               }
            }

            return;
         }

         // On the first tick nine explosion points are placed around the boss, and boss 9 shows
         // frame set 3. After 50 ticks every piece is marked killed (state 2), so updateSprites
         // scores them and releaseDead frees them.
         if(this.bossExploding) {
            if(this.explodeTimer == 0) {
               if(this.explosionX == null) {
                  this.explosionX = new int[9];
               }

               if(this.explosionY == null) {
                  this.explosionY = new int[9];
               }

               for(int i = 0; i < this.explosionX.length; ++i) {
                  switch(boss[1]) {
                  case 9:
                     this.explosionX[i] = boss[3] + GameData.explosionOffsetX[i];
                     this.explosionY[i] = boss[4] + GameData.explosionOffsetY[i];
                     break;
                  case 10:
                     this.explosionX[i] = this.boss10X + GameData.explosionOffsetX[i];
                     this.explosionY[i] = this.boss10Y + GameData.explosionOffsetY[i];
                     break;
                  case 11:
                     this.explosionX[i] = this.boss11X + GameData.explosionOffsetX[i];
                     this.explosionY[i] = this.boss11Y + GameData.explosionOffsetY[i] + 20;
                  }
               }

               switch(boss[1]) {
               case 9:
                  boss[22] = 3;
               }

               this.stopAnimation(boss);
               boss[21] = SpriteAnimator.startPlayback(boss[20], boss[22], 0);
            } else if(this.explodeTimer == 50) {
               if(boss[1] == 10) {
                  for(int i = 0; i < this.boss10Parts.length; ++i) {
                     if(this.boss10Parts[i] != -1) {
                        this.spSheet[this.boss10Parts[i]][2] = 2;
                     }
                  }
               }

               if(boss[1] == 11) {
                  for(int i = 0; i < this.boss11Parts.length; ++i) {
                     if(this.boss11Parts[i] != -1) {
                        this.spSheet[this.boss11Parts[i]][2] = 2;
                     }
                  }
               }

               boss[2] = 2;
               this.explodeTimer = 0;
               this.bossExploding = false;
            }

            ++this.explodeTimer;
            return;
         }

         // Same one-edge-per-tick clamp as the player.
         if(boss[3] < 10) {
            boss[3] = 10;
         } else if(boss[4] < 20) {
            boss[4] = 20;
         } else if(boss[3] > GameScreen.screenWidth - 10) {
            boss[3] = GameScreen.screenWidth - 10;
         } else if(boss[4] > GameScreen.screenHeight - 15 - 5) {
            boss[4] = GameScreen.screenHeight - 15 - 5;
         }

         int changed = 0;
         int mode = 0;
         switch(boss[1]) {
         case 9:
            if(boss[19] != -1) {
               --boss[19];
               if(boss[19] <= 0) {
                  boss[19] = -1;
                  switch(boss[22]) {
                  case 1:
                     boss[22] = 0;
                     break;
                  case 3:
                     boss[22] = 2;
                  }

                  changed = 1;
                  mode = 0;
               }
            }

            if(boss[16] != -1) {
               boss[16] = -1;
               switch(boss[22]) {
               case 0:
                  boss[22] = 1;
                  break;
               case 2:
                  boss[22] = 3;
               }

               changed = 1;
               mode = 0;
               boss[19] = 8;
            }

            // Phase 0 tracks the player's x. Every 20 ticks the boss heads for the player's x if
            // more than 10 px away, stopping within 5 px of that target. A second decision within
            // 20 px of the player starts phase 1 with a 100-tick timer. It fires a random downward
            // shot on even counts above 21 and a ring at counts 20 and 10.
            switch(boss[34]) {
            case 0:
               if(boss[18] <= 0) {
                  if(Math.abs(boss[3] - this.player[3]) > 10) {
                     boss[32] = this.player[3];
                     boss[5] = boss[3] - this.player[3] > 0?-100:100;
                  }

                  if(Math.abs(boss[3] - this.player[3]) <= 20) {
                     ++this.hoverCount;
                     if(this.hoverCount == 2) {
                        this.hoverCount = 0;
                        boss[18] = 100;
                        boss[5] = 0;
                        boss[6] = 0;
                        boss[34] = 1;
                     }
                  }

                  if(boss[18] <= 0) {
                     boss[18] = 20;
                  }
               } else {
                  --boss[18];
                  if(Math.abs(boss[3] - boss[32]) <= 5) {
                     boss[5] = 0;
                  }
               }

               --boss[28];
               if(boss[28] % 2 == 0 && boss[28] > 21) {
                  this.bossFire(12, 4, boss, index, -1);
               }

               if(boss[28] % 10 == 0 && boss[28] > 0 && boss[28] < 21) {
                  this.bossFire(16, 0, boss, index, -1);
               }
               break;
            // Timer [18] from 100. At 99 to 91 the boss waits. At 90 to 61 it charges toward the
            // player's y at speed 8 with radius 40, dropping to speed 4 and radius 10 at 60 once
            // within 20 px. At 59 to 30 it moves to a random y 0..59; within 10 px it slows to 2
            // and jumps to 29 with frame set 2. At 0 frame set 0 returns, and below 0 phase 0
            // resumes.
            case 1:
               --boss[18];
               if(boss[18] < 0) {
                  boss[18] = 20;
                  boss[11] = 2;
                  boss[7] = 10;
                  boss[34] = 0;
                  break;
               }

               if(boss[18] == 0) {
                  boss[22] = 0;
                  changed = 1;
                  mode = 0;
                  break;
               }

               if(boss[18] > 90 && boss[18] < 100) {
                  break;
               }

               if(boss[18] > 60 && boss[18] <= 90) {
                  if(boss[6] == 0) {
                     boss[33] = this.player[4];
                     boss[6] = boss[33] - boss[4] > 0?100:-100;
                     boss[7] = 40;
                     boss[11] = 8;
                     break;
                  }

                  if(Math.abs(boss[4] - boss[33]) <= 20) {
                     boss[5] = 0;
                     boss[6] = 0;
                     boss[7] = 10;
                     boss[11] = 4;
                     boss[18] = 60;
                  }
                  break;
               }

               if(boss[18] >= 30 && boss[18] < 60) {
                  if(boss[6] == 0) {
                     boss[33] = Math.abs(this.random.nextInt() % 60);
                     boss[6] = boss[33] - boss[4] > 0?100:-100;
                  } else if(Math.abs(boss[4] - boss[33]) <= 10) {
                     boss[5] = 0;
                     boss[6] = 0;
                     boss[11] = 2;
                     boss[18] = 29;
                     boss[22] = 2;
                     changed = 1;
                     mode = 0;
                  }
               }
            }
            break;
         case 10:
            if(boss[19] != -1) {
               --boss[19];
               if(boss[19] <= 0) {
                  boss[19] = -1;
                  switch(boss[22]) {
                  case 1:
                  case 3:
                     boss[22] = 1;
                     break;
                  case 2:
                  case 4:
                     boss[22] = 2;
                  }

                  changed = 1;
                  mode = 0;
               }
            }

            if(boss[16] != -1) {
               boss[16] = -1;
               switch(boss[22]) {
               case 1:
               case 3:
                  boss[22] = 3;
                  break;
               case 2:
               case 4:
                  boss[22] = 4;
               }

               changed = 1;
               mode = 0;
               boss[19] = 8;
            }

            // Every 12 ticks it picks a spacing from the player's height band, as (0..2 + offset)
            // / 5. Offset 25 (lowest quarter) gives 5; offset -25 gives -5 or -4, since Java
            // division truncates toward zero. Segment i aims for y boss10Y + i * spacing and moves
            // 1 px a tick.
            if(boss[18] <= 0) {
               int offset;
               if(this.player[4] > GameScreen.screenHeight * 3 / 4) {
                  offset = 25;
               } else if(this.player[4] > GameScreen.screenHeight / 2 && this.player[4] <= GameScreen.screenHeight * 3 / 4) {
                  offset = 15;
               } else if(this.player[4] > GameScreen.screenHeight / 4 && this.player[4] <= GameScreen.screenHeight / 2) {
                  offset = 5;
               } else if(this.player[4] > GameScreen.screenHeight / 8 && this.player[4] <= GameScreen.screenHeight / 4) {
                  offset = -15;
               } else {
                  offset = -25;
               }

               int step = (Math.abs(this.random.nextInt() % 3) + offset) / 5;

               for(int i = 0; i < this.boss10Parts.length; ++i) {
                  if(this.boss10Parts[i] != -1) {
                     int[] part = this.spSheet[this.boss10Parts[i]];
                     part[33] = this.boss10Y + i * step;
                     if(part[33] > part[4]) {
                        part[6] = 1;
                     } else if(part[33] < part[4]) {
                        part[6] = -1;
                     } else {
                        part[6] = 0;
                     }
                  }
               }

               boss[18] = 12;
            } else {
               --boss[18];
               // Every third tick each segment picks an x target. Segment 0 steps from the anchor
               // toward the player; each later segment steps from the one before it. The step is 3
               // when the player is in the middle half, 5 outside it, and 0 exactly at the quarter
               // mark.
               if(boss[18] % 3 == 0) {
                  for(int i = 0; i < this.boss10Parts.length; ++i) {
                     if(this.boss10Parts[i] != -1) {
                        int[] part = this.spSheet[this.boss10Parts[i]];
                        int step;
                        if(this.player[3] <= GameScreen.screenWidth * 3 / 4 && this.player[3] >= GameScreen.screenWidth / 4) {
                           if(this.player[3] > GameScreen.screenWidth / 4 && this.player[3] <= GameScreen.screenWidth * 3 / 4) {
                              step = 3;
                           } else {
                              step = 0;
                           }
                        } else {
                           step = 5;
                        }

                        if(i == 0) {
                           part[32] = this.boss10X + step * (this.player[3] > this.boss10X?1:-1);
                        } else {
                           part[32] = this.spSheet[this.boss10Parts[i - 1]][3] + step * (this.player[3] - part[3] > 0?1:-1);
                        }

                        if(part[32] > part[3]) {
                           part[5] = 1;
                        } else if(part[32] < part[3]) {
                           part[5] = -1;
                        } else {
                           part[5] = 0;
                        }
                     }
                  }
               }

               for(int i = 0; i < this.boss10Parts.length; ++i) {
                  if(this.boss10Parts[i] != -1) {
                     int[] part = this.spSheet[this.boss10Parts[i]];
                     part[3] += part[5];
                     part[4] += part[6];
                     if(part[4] == part[33]) {
                        part[6] = 0;
                     }

                     if(part[3] == part[32]) {
                        part[5] = 0;
                     }

                     // The head follows the last segment, 10 px below it.
                     if(i == this.boss10Parts.length - 1) {
                        boss[4] = part[4] + 10;
                        boss[3] = part[3];
                     }
                  }
               }
            }

            // Counts down from the reload value. Above 70 it fires a wave every 10 counts; from 70
            // to 41 a sweeping shot every other count; at 40 it changes frame; below 40 it pauses
            // until the reload.
            --boss[28];
            int fired = 0;
            if(boss[28] % 10 == 0 && boss[28] > 70) {
               this.bossFire(16, 2, boss, index, -1);
               fired = 1;
            } else if(boss[28] % 2 == 0 && boss[28] <= 70 && boss[28] > 40) {
               this.bossFire(13, 1, boss, index, -1);
               fired = 1;
            } else if(boss[28] == 40) {
               switch(boss[22]) {
               case 1:
               case 2:
                  boss[22] = 1;
                  break;
               case 3:
               case 4:
                  boss[22] = 3;
               }

               changed = 1;
               mode = 0;
            } else if(boss[28] < 40 && boss[28] > 0) {
               ;
            }

            if(fired != 0) {
               switch(boss[22]) {
               case 1:
               case 2:
                  boss[22] = 2;
                  break;
               case 3:
               case 4:
                  boss[22] = 4;
               }

               changed = 1;
               mode = 0;
            }
            break;
         case 11:
            if(boss[19] != -1) {
               --boss[19];
               if(boss[19] <= 0) {
                  boss[19] = -1;
                  switch(boss[22]) {
                  case 2:
                  case 4:
                     boss[22] = 2;
                     break;
                  case 3:
                  case 5:
                     boss[22] = 3;
                  }

                  changed = 1;
                  mode = 1;
               }
            }

            if(boss[16] != -1) {
               boss[16] = -1;
               switch(boss[22]) {
               case 2:
               case 4:
                  boss[22] = 4;
                  break;
               case 3:
               case 5:
                  boss[22] = 5;
               }

               changed = 1;
               mode = 1;
               boss[19] = 8;
            }

            // Like boss 10, but the spacing runs 1 to 5 as the player rises (offset 5 low, 25
            // high), and segments stack upward from boss11Y.
            if(boss[18] <= 0) {
               int offset;
               if(this.player[4] > GameScreen.screenHeight * 3 / 4) {
                  offset = 5;
               } else if(this.player[4] > GameScreen.screenHeight / 2 && this.player[4] <= GameScreen.screenHeight * 3 / 4) {
                  offset = 10;
               } else if(this.player[4] > GameScreen.screenHeight / 4 && this.player[4] <= GameScreen.screenHeight / 2) {
                  offset = 15;
               } else if(this.player[4] > GameScreen.screenHeight / 8 && this.player[4] <= GameScreen.screenHeight / 4) {
                  offset = 20;
               } else {
                  offset = 25;
               }

               int step = (Math.abs(this.random.nextInt() % 3) + offset) / 5;

               for(int i = 0; i < this.boss11Parts.length; ++i) {
                  if(this.boss11Parts[i] != -1) {
                     int[] part = this.spSheet[this.boss11Parts[i]];
                     part[33] = this.boss11Y - i * step;
                     if(part[33] > part[4]) {
                        part[6] = 1;
                     } else if(part[33] < part[4]) {
                        part[6] = -1;
                     } else {
                        part[6] = 0;
                     }
                  }
               }

               boss[18] = 12;
            } else {
               --boss[18];
               // Horizontal steps are 2 in the middle half and 3 outside it.
               if(boss[18] % 3 == 0) {
                  for(int i = 0; i < this.boss11Parts.length; ++i) {
                     if(this.boss11Parts[i] != -1) {
                        int[] part = this.spSheet[this.boss11Parts[i]];
                        int step;
                        if(this.player[3] <= GameScreen.screenWidth * 3 / 4 && this.player[3] >= GameScreen.screenWidth / 4) {
                           if(this.player[3] > GameScreen.screenWidth / 4 && this.player[3] <= GameScreen.screenWidth * 3 / 4) {
                              step = 2;
                           } else {
                              step = 0;
                           }
                        } else {
                           step = 3;
                        }

                        if(i == 0) {
                           part[32] = this.boss11X + step * (this.player[3] > this.boss11X?1:-1);
                        } else {
                           part[32] = this.spSheet[this.boss11Parts[i - 1]][3] + step * (this.player[3] - part[3] > 0?1:-1);
                        }

                        if(part[32] > part[3]) {
                           part[5] = 1;
                        } else if(part[32] < part[3]) {
                           part[5] = -1;
                        } else {
                           part[5] = 0;
                        }
                     }
                  }
               }

               for(int i = 0; i < this.boss11Parts.length; ++i) {
                  if(this.boss11Parts[i] != -1) {
                     int[] part = this.spSheet[this.boss11Parts[i]];
                     part[3] += part[5];
                     part[4] += part[6];
                     if(part[4] == part[33]) {
                        part[6] = 0;
                     }

                     if(part[3] == part[32]) {
                        part[5] = 0;
                     }

                     if(i == this.boss11Parts.length - 1) {
                        boss[4] = part[4] + 5;
                        boss[3] = part[3];
                     }
                  }
               }
            }

            // A player who stays in the y band 101..161 for 3000 ms of getTime() draws a type-18
            // strike in the column chosen from the player's x. Leaving the band restarts the wait.
            if(this.player[4] >= 101 && this.player[4] <= 161) {
               long now = getTime();
               if(this.boss11FireTime == -1L) {
                  this.boss11FireTime = now;
               } else if(now - this.boss11FireTime >= 3000L) {
                  this.enemyFire(18, boss, index, -1);
                  this.boss11FireTime = -1L;
                  switch(boss[22]) {
                  case 2:
                  case 3:
                     boss[22] = 3;
                     break;
                  case 4:
                  case 5:
                     boss[22] = 5;
                  }

                  changed = 1;
                  mode = 1;
               }
            } else {
               this.boss11FireTime = -1L;
            }

            // From 150 to 101 a random downward shot every count; from 100 to 71 a wave of type-17
            // shots every 10 counts; from 70 to 31 a rain of type-14 shots every 7 counts; at 30 a
            // random drift of ±1 on each axis.
            --boss[28];
            fired = 0;
            if(boss[28] > 100 && boss[28] <= 150) {
               this.bossFire(12, 4, boss, index, -1);
               fired = 1;
            } else if(boss[28] % 10 == 0 && boss[28] > 70 && boss[28] <= 100) {
               this.bossFire(17, 2, boss, index, -1);
               fired = 1;
            } else if(boss[28] % 7 == 0 && boss[28] > 30 && boss[28] <= 70) {
               this.bossFire(14, 3, boss, index, -1);
               fired = 1;
            } else if(boss[28] == 30) {
               boss[5] = Math.abs(this.random.nextInt() % 100) > 50?1:-1;
               boss[6] = Math.abs(this.random.nextInt() % 100) > 50?1:-1;
               switch(boss[22]) {
               case 2:
               case 3:
                  boss[22] = 2;
                  break;
               case 4:
               case 5:
                  boss[22] = 4;
               }

               changed = 1;
               mode = 0;
            }

            if(fired != 0) {
               switch(boss[22]) {
               case 2:
               case 3:
                  boss[22] = 3;
                  break;
               case 4:
               case 5:
                  boss[22] = 5;
               }

               changed = 1;
               mode = 0;
            }
         }

         if(changed != 0) {
            this.stopAnimation(boss);
            boss[21] = SpriteAnimator.startPlayback(boss[20], boss[22], mode);
         }

         // Boss 11 moves as one piece through moveBoss11. Its anchor x stays in
         // 40..screenWidth-40; in the 40 px bands inside those limits only moves away from the
         // edge are taken. Its y stays in 20..screenHeight/2 the same way, with 20 px bands.
         if(boss[1] == 11) {
            if(this.boss11X >= 80 && this.boss11X <= GameScreen.screenWidth - 80) {
               this.moveBoss11(index, boss[5], 0);
            } else if(this.boss11X >= 40 && this.boss11X < 80) {
               if(boss[5] > 0) {
                  this.moveBoss11(index, boss[5], 0);
               }
            } else if(this.boss11X > GameScreen.screenWidth - 80 && this.boss11X <= GameScreen.screenWidth - 40) {
               if(boss[5] < 0) {
                  this.moveBoss11(index, boss[5], 0);
               }
            } else if(this.boss11X < 40) {
               this.moveBoss11(index, 1, 0);
            } else if(this.boss11X > GameScreen.screenWidth - 40) {
               this.moveBoss11(index, -1, 0);
            }

            if(this.boss11Y > GameScreen.screenHeight / 2) {
               this.moveBoss11(index, 0, -1);
            } else if(this.boss11Y < 20) {
               this.moveBoss11(index, 0, 1);
            } else if(this.boss11Y >= 20 && this.boss11Y < 40) {
               if(boss[6] > 0) {
                  this.moveBoss11(index, 0, boss[6]);
               }
            } else if(this.boss11Y > GameScreen.screenHeight / 2 - 20 && this.boss11Y <= GameScreen.screenHeight / 2) {
               if(boss[6] < 0) {
                  this.moveBoss11(index, 0, boss[6]);
               }
            } else {
               this.moveBoss11(index, 0, boss[6]);
            }
         } else {
            // Bosses 9 and 10 move by velocity times speed / 100.
            boss[3] += boss[5] * boss[11] / 100;
            boss[4] += boss[6] * boss[11] / 100;
         }

         if(boss[28] < 0) {
            boss[28] = boss[29];
         }
      }
   }

   /**
    * Shifts every segment, the anchor and the head row by the same amount, keeping the shape.
    */
   private void moveBoss11(int index, int dx, int dy) {
      for(int i = 0; i < this.boss11Parts.length; ++i) {
         if(this.boss11Parts[i] != -1) {
            this.spSheet[this.boss11Parts[i]][3] += dx;
            this.spSheet[this.boss11Parts[i]][4] += dy;
         }
      }

      this.boss11X += dx;
      this.boss11Y += dy;
      this.spSheet[index][3] += dx;
      this.spSheet[index][4] += dy;
   }

   /**
    * The fourth argument becomes the shot's lifetime in fireWeapon, not a target. Only type 17
    * homes, and always on row 0, the player.
    */
   private void enemyFire(int type, int[] enemy, int index, int target) {
      switch(type) {
      case 12:
      case 13:
      case 14:
      case 16:
         this.spSheet[index][30] = this.fireWeapon(index, -1, type, -1, this.spSheet[index][10], this.spSheet[index][3], this.spSheet[index][4], target, GameData.spriteStats[type][1]);
         break;
      case 17:
         this.spSheet[index][30] = this.fireWeapon(index, 0, type, -1, this.spSheet[index][10], this.spSheet[index][3], this.spSheet[index][4], target, GameData.spriteStats[type][1]);
         break;
      case 18:
         int column;
         // Player x up to 48 picks column 0, up to 128 column 1, anything beyond column 2. The
         // strike spawns at that column's x and y 15.
         if(this.player[3] <= this.strikeColumns[0]) {
            column = 0;
         } else if(this.player[3] > this.strikeColumns[0] && this.player[3] <= this.strikeColumns[2]) {
            column = 1;
         } else {
            column = 2;
         }

         this.spSheet[index][30] = this.fireWeapon(index, -1, type, -1, GameData.spriteStats[type][0], this.strikeColumns[column], 15, -1, GameData.spriteStats[type][1]);
      }

   }

   /**
    * Spawns boss bullets straight through spawnSprite, copying the boss's damage and owner row.
    * Pattern numbers mean different layouts for each boss, and an unlisted pair spawns nothing.
    */
   private void bossFire(int type, int pattern, int[] boss, int owner, int delay) {
      switch(boss[1]) {
      case 9:
         switch(pattern) {
         case 0:
            int[] ring = new int[GameData.ringOffsetX.length];

            // Ring of shots, with offsets and directions from GameData's ring tables.
            for(int i = 0; i < ring.length; ++i) {
               ring[i] = this.spawnSprite(4, type, 2, boss[3] + GameData.ringOffsetX[i], boss[4] + GameData.ringOffsetY[i], 0);
            }

            for(int i = 0; i < ring.length; ++i) {
               if(ring[i] != -1) {
                  this.spSheet[ring[i]][10] = boss[10];
                  this.spSheet[ring[i]][15] = owner;
                  this.spSheet[ring[i]][5] = GameData.ringDirX[i];
                  this.spSheet[ring[i]][6] = GameData.ringDirY[i];
                  this.spSheet[ring[i]][18] = delay;
               }
            }

            return;
         case 1:
            int slot = this.spawnSprite(4, type, 2, boss[3], boss[4], 0);
            if(slot != -1) {
               // sweep back and forth over the ring directions
               if(this.spreadIndex == 0) {
                  this.spreadStep = 1;
               } else if(this.spreadIndex == GameData.ringDirX.length - 1) {
                  this.spreadStep = -1;
               }

               // For a five-entry table the index runs 1, 2, 3, 4, 3, 2, 1, 0, 1, and so on, one
               // step per shot. The sweep position is kept between calls and shared by bosses 9
               // and 10.
               this.spreadIndex += this.spreadStep;
               this.spSheet[slot][3] += GameData.ringOffsetX[this.spreadIndex];
               this.spSheet[slot][4] += GameData.ringOffsetY[this.spreadIndex];
               this.spSheet[slot][5] = GameData.ringDirX[this.spreadIndex];
               this.spSheet[slot][6] = GameData.ringDirY[this.spreadIndex];
               this.spSheet[slot][10] = boss[10];
               this.spSheet[slot][15] = owner;
               this.spSheet[slot][18] = delay;
            }

            return;
         case 4:
            int shot = this.spawnSprite(4, type, 2, boss[3], boss[4], 0);
            if(shot != -1) {
               // dirX is in -99..99 from the signed remainder, and dirY is positive, so the shot
               // always heads down.
               int dirX = this.random.nextInt() % 100;
               int dirY = GameData.isqrt(10000 - dirX * dirX);
               this.spSheet[shot][10] = boss[10];
               this.spSheet[shot][15] = owner;
               this.spSheet[shot][5] = dirX;
               this.spSheet[shot][6] = dirY;
               this.spSheet[shot][18] = delay;
            }

            return;
         default:
            return;
         }
      case 10:
         switch(pattern) {
         case 1:
            int slot = this.spawnSprite(4, type, 2, boss[3], boss[4], 0);
            if(slot != -1) {
               if(this.spreadIndex == 0) {
                  this.spreadStep = 1;
               } else if(this.spreadIndex == GameData.ringDirX.length - 1) {
                  this.spreadStep = -1;
               }

               this.spreadIndex += this.spreadStep;
               this.spSheet[slot][3] += GameData.ringOffsetX[this.spreadIndex];
               this.spSheet[slot][4] += GameData.ringOffsetY[this.spreadIndex];
               this.spSheet[slot][5] = GameData.ringDirX[this.spreadIndex];
               this.spSheet[slot][6] = GameData.ringDirY[this.spreadIndex];
               this.spSheet[slot][10] = boss[10];
               this.spSheet[slot][15] = owner;
               this.spSheet[slot][18] = delay;
            }

            return;
         case 2:
            int[] wave = new int[GameData.waveOffsetX.length];

            for(int i = 0; i < wave.length; ++i) {
               wave[i] = this.spawnSprite(4, type, 2, boss[3] + GameData.waveOffsetX[i], boss[4] + GameData.waveOffsetY[i], 0);
            }

            for(int i = 0; i < wave.length; ++i) {
               if(wave[i] != -1) {
                  this.spSheet[wave[i]][10] = boss[10];
                  this.spSheet[wave[i]][15] = owner;
                  this.spSheet[wave[i]][5] = GameData.waveDirX[i];
                  this.spSheet[wave[i]][6] = GameData.waveDirY[i];
                  this.spSheet[wave[i]][18] = delay;
               }
            }

            return;
         case 3:
            int[] rain = new int[4];

            for(int i = 0; i < 4; ++i) {
               rain[i] = this.spawnSprite(4, type, 2, boss[3], boss[4], 0);
            }

            for(int i = 0; i < 4; ++i) {
               if(rain[i] != -1) {
                  int[] drop = this.spSheet[rain[i]];
                  // Steps rainIndex back and forth across rainOffsetX, keeping the direction in
                  // spreadStep; the drops fall straight down.
                  if(this.rainIndex == 0) {
                     this.spreadStep = 1;
                  } else if(this.rainIndex == GameData.rainOffsetX.length - 1) {
                     this.spreadStep = -1;
                  }

                  this.rainIndex += this.spreadStep;
                  drop[3] += GameData.rainOffsetX[this.rainIndex];
                  drop[4] += GameData.rainOffsetY[this.rainIndex];
                  drop[5] = 0;
                  drop[6] = 100;
                  drop[10] = boss[10];
                  drop[15] = owner;
                  drop[18] = delay;
               }
            }

            return;
         default:
            return;
         }
      case 11:
         switch(pattern) {
         case 2:
            int[] wave = new int[GameData.waveOffsetX.length];

            for(int i = 0; i < wave.length; ++i) {
               wave[i] = this.spawnSprite(4, type, 2, boss[3] + GameData.waveOffsetX[i], boss[4] + GameData.waveOffsetY[i], 0);
            }

            for(int i = 0; i < wave.length; ++i) {
               if(wave[i] != -1) {
                  this.spSheet[wave[i]][10] = boss[10];
                  this.spSheet[wave[i]][15] = owner;
                  this.spSheet[wave[i]][5] = GameData.waveDirX[i];
                  this.spSheet[wave[i]][6] = GameData.waveDirY[i];
                  this.spSheet[wave[i]][18] = delay;
               }
            }
            break;
         case 3:
            int[] rain = new int[4];

            for(int i = 0; i < 4; ++i) {
               rain[i] = this.spawnSprite(4, type, 2, boss[3], boss[4], 0);
            }

            for(int i = 0; i < 4; ++i) {
               if(rain[i] != -1) {
                  int[] drop = this.spSheet[rain[i]];
                  if(this.rainIndex == 0) {
                     this.spreadStep = 1;
                  } else if(this.rainIndex == GameData.rainOffsetX.length - 1) {
                     this.spreadStep = -1;
                  }

                  this.rainIndex += this.spreadStep;
                  drop[3] += GameData.rainOffsetX[this.rainIndex];
                  drop[4] += GameData.rainOffsetY[this.rainIndex];
                  drop[5] = 0;
                  drop[6] = 100;
                  drop[10] = boss[10];
                  drop[15] = owner;
                  drop[18] = delay;
               }
            }
            break;
         case 4:
            int shot = this.spawnSprite(4, type, 2, boss[3], boss[4], 0);
            if(shot != -1) {
               int dirX = this.random.nextInt() % 100;
               int dirY = GameData.isqrt(10000 - dirX * dirX);
               this.spSheet[shot][10] = boss[10];
               this.spSheet[shot][15] = owner;
               this.spSheet[shot][5] = dirX;
               this.spSheet[shot][6] = dirY;
               this.spSheet[shot][18] = delay;
            }
         }
      }

   }

   /**
    * Counts down from the 12 set at spawn or by a shot: at 8 the speed becomes 2, at 4 it becomes
    * 1, at 1 it becomes 0, and at 0 the item turns to fall. After that, speed grows by 1 a tick up
    * to 4. So it floats up slowing, pauses, then drops faster. It is released past the 20 px
    * margin.
    */
   private void updatePickup(int index) {
      int[] item = this.spSheet[index];
      if(item[18] != -1) {
         --item[18];
         switch(item[18]) {
         case 0:
            item[18] = -1;
            item[6] = 100;
            break;
         case 1:
            item[11] = 0;
            break;
         case 4:
            item[11] = 1;
            break;
         case 8:
            item[11] = 2;
         }
      } else if(item[11] < 4) {
         ++item[11];
      }

      if(item[3] >= -20 && item[3] <= GameScreen.screenWidth + 20 && item[4] >= -20 && item[4] <= GameScreen.screenHeight + 20) {
         if(item[19] != -1) {
            --item[19];
            if(item[19] <= 0) {
               item[19] = -1;
            }
         }

         item[3] += item[5] * item[11] / 100;
         item[4] += item[6] * item[11] / 100;
         return;
      }

      item[2] = 3;
   }

   /**
    * The bomb climbs until above mid-screen, then stops, switches to detonation sheet 9 and sets a
    * 9-tick timer with [36] 0 so it collides. Collisions run before updates, so it deals damage on
    * exactly one collision pass. At count 8 it leaves collisions and clears enemy bullets; at 0 it
    * is released and another bomb may be thrown.
    */
   private void updateBomb(int index) {
      int[] bomb = this.spSheet[index];
      int finished = 0;
      if(bomb[18] != -1) {
         --bomb[18];
         if(bomb[18] == 0) {
            finished = 1;
            bomb[18] = -1;
         } else if(bomb[18] == 8) {
            bomb[36] = 1;
            this.clearEnemyBullets();
         }
      }

      if(finished != 0) {
         bomb[2] = 3;
         this.bombActive = false;
         this.flashCounter = 0;
         this.bombReady = true;
         return;
      }

      bomb[4] += bomb[6] * bomb[11] / 100;
      // Requiring [18] -1 stops a detonating bomb from starting its detonation again.
      if(bomb[4] < GameScreen.screenHeight / 2 && bomb[18] == -1) {
         bomb[5] = 0;
         bomb[6] = 0;
         bomb[20] = 9;
         bomb[22] = 0;
         this.stopAnimation(bomb);
         bomb[21] = SpriteAnimator.startPlayback(bomb[20], bomb[22], 1);
         bomb[18] = 9;
         bomb[36] = 0;
         this.playSound(4, true);
         this.bombActive = true;
      }

   }

   /**
    * Marks every active enemy-side bullet for release on the next tick.
    */
   private void clearEnemyBullets() {
      for(int i = 0; i < 120; ++i) {
         if(this.spSheet[i][2] == 1 && this.spSheet[i][0] == 4 && this.spSheet[i][14] == 2) {
            this.spSheet[i][2] = 3;
         }
      }

   }

   /**
    * State 5 is the short explosion after a hit, released when [18] runs out. Otherwise [18] is a
    * lifetime, and at 0 a type-14 shot bursts into eight type-15 shots. A bullet is also done once
    * past the 20 px margin or when its homing target is no longer active; it then clears its
    * owner's last-shot row if that was this shot.
    */
   private void updateBullet(int index) {
      int[] bullet = this.spSheet[index];
      int done = 0;
      if(bullet[2] != 5) {
         if(bullet[18] != -1) {
            --bullet[18];
            if(bullet[18] == 0) {
               if(bullet[1] == 14) {
                  this.spSheet[bullet[15]][30] = this.fireWeapon(bullet[15], -1, 15, -1, bullet[10], bullet[3], bullet[4], -1, GameData.spriteStats[15][1]);
               } else if(bullet[1] == 18) {
                  ;
               }

               done = 1;
            }
         }

         if(bullet[3] >= -20 && bullet[3] <= GameScreen.screenWidth + 20 && bullet[4] >= -20 && bullet[4] <= GameScreen.screenHeight + 20) {
            if(bullet[31] != -1 && this.spSheet[bullet[31]][2] != 1) {
               done = 1;
            }
         } else {
            done = 1;
         }

         if(done != 0) {
            bullet[2] = 3;
            int owner = bullet[15];
            if(this.spSheet[owner][30] == index) {
               this.spSheet[owner][30] = -1;
            }

            return;
         }

         if(bullet[31] == -1) {
            int speed = bullet[11];
            bullet[3] += bullet[5] * speed / 100;
            bullet[4] += bullet[6] * speed / 100;
            // A strike that passes its stop height becomes a 4-tick explosion, outside collisions.
            if(bullet[1] == 18 && bullet[6] != 0 && bullet[4] > bullet[33]) {
               bullet[5] = 0;
               bullet[6] = 0;
               bullet[20] = 9;
               bullet[22] = 0;
               this.stopAnimation(bullet);
               bullet[21] = SpriteAnimator.startPlayback(bullet[20], bullet[22], 1);
               bullet[18] = 4;
               bullet[36] = 1;
            }
         } else {
            // homing: turn towards the target by a limited amount per frame
            int[] target = this.spSheet[bullet[31]];
            int dx = target[3] - bullet[3];
            int dy = target[4] - bullet[4];
            int dist = GameData.isqrt(dx * dx + dy * dy);
            if(dist == 0) {
               return;
            }

            int wantX = dx * 100 / dist;
            int wantY = dy * 100 / dist;
            // Player missiles turn up to 30 per axis each tick and enemy ones only 5, so enemy
            // missiles curve far more slowly. At distance 0 the bullet does not move this tick.
            int turn = bullet[15] == 0?30:5;
            if(wantX > bullet[5]) {
               bullet[5] += Math.min(turn, wantX - bullet[5]);
            } else {
               bullet[5] -= Math.min(turn, bullet[5] - wantX);
            }

            if(wantY > bullet[6]) {
               bullet[6] += Math.min(turn, wantY - bullet[6]);
            } else {
               bullet[6] -= Math.min(turn, bullet[6] - wantY);
            }

            bullet[3] += bullet[5] * bullet[11] / 100;
            bullet[4] += bullet[6] * bullet[11] / 100;
         }
      } else if(bullet[18] != -1) {
         --bullet[18];
         if(bullet[18] == 0) {
            bullet[2] = 3;
         }
      }

   }

   /**
    * Types 32, 33, 34 and 37 ride the map, 35 moves at twice the scroll rate, and 36 waits out its
    * delay and then moves sideways. Scenery past the margin is released.
    */
   private void updateScenery(int index) {
      int[] sprite = this.spSheet[index];
      if(sprite[3] >= -20 && sprite[3] <= GameScreen.screenWidth + 20 && sprite[4] >= -20 && sprite[4] <= GameScreen.screenHeight + 20) {
         switch(sprite[1]) {
         case 32:
         case 33:
         case 34:
         case 37:
            sprite[4] += -this.scrollSpeed;
            break;
         case 35:
            sprite[4] += -(this.scrollSpeed * 2);
            break;
         case 36:
            if(sprite[18] != -1) {
               --sprite[18];
               if(sprite[18] > 0) {
                  return;
               }

               sprite[18] = -1;
            }

            sprite[3] += sprite[11] * sprite[5] / 100;
         }

         return;
      }

      sprite[2] = 3;
   }

   /**
    * Sets the velocity of row index toward row target with length about 100, and leaves it
    * unchanged when both are at one point.
    */
   private void aimAt(int target, int index) {
      int dx = this.spSheet[target][3] - this.spSheet[index][3];
      int dy = this.spSheet[target][4] - this.spSheet[index][4];
      int dist = GameData.isqrt(dx * dx + dy * dy);
      if(dist == 0) {
         return;
      }

      this.spSheet[index][5] = dx * 100 / dist;
      this.spSheet[index][6] = dy * 100 / dist;
   }

   /**
    * Runs first in each play tick, so rows marked 3 during the previous tick are free before
    * anything is allocated.
    */
   private void releaseDead() {
      for(int i = 0; i < this.spSheet.length; ++i) {
         if(this.spSheet[i][2] == 3) {
            this.stopAnimation(this.spSheet[i]);
            this.spSheet[i][2] = 0;
         }
      }

   }

   /**
    * A group counts as gone when its id is missing from groupTable or maps to 0.
    */
   private boolean isGroupGone(int groupId) {
      boolean gone = false;
      if(!this.groupTable.containsKey(new Integer(groupId))) {
         gone = true;
      } else if(this.groupTable.get(new Integer(groupId)).equals(new Integer(0))) {
         gone = true;
      }

      return gone;
   }

   /**
    * Only active rows not flagged by [36] act as hitters. Enemy bullets and pickups test row 0
    * alone (end 1); player shots, bombs and the player test every row; other kinds never start a
    * test. Targets must be active, unflagged, and not a bomb, bullet, scenery or boss segment. The
    * flags set here are read by the updates later in the same tick.
    */
   private void resolveCollisions() {
      int first = 0;
      this.collisionChecks = 0L;

      for(int i = 0; i < 120; ++i) {
         int[] sprite = this.spSheet[i];
         if(sprite[2] == 1 && sprite[36] != 1) {
            int end;
            if(sprite[0] == 4 && sprite[14] == 2 || sprite[0] == 6) {
               // enemy bullets and items only collide with the player
               end = 1;
            } else {
               if((sprite[0] != 4 || sprite[14] != 0) && sprite[0] != 5 && sprite[0] != 0) {
                  continue;
               }

               end = 120;
            }

            for(int j = first; j < end; ++j) {
               int[] other = this.spSheet[j];
               if(other[2] == 1 && other[36] != 1 && other[0] != 5 && other[0] != 4 && other[0] != 7 && other[1] != 30 && other[1] != 31) {
                  ++this.collisionChecks;
                  this.hit[0] = -1;
                  this.checkHit(other, sprite);
                  if(this.hit[0] != -1) {
                     // Unless an item, a bomb, a boss or a ground enemy is involved, the target is
                     // pushed by the contact offset.
                     if(sprite[0] != 6 && other[0] != 6 && other[0] != 3 && other[0] != 1 && sprite[0] != 5) {
                        other[3] += this.hit[3];
                        other[4] += this.hit[4];
                     }

                     switch(sprite[0]) {
                     // Against an air enemy the player is pushed back and the enemy pushed a
                     // second time. Against a boss only the player moves. Either way the player
                     // takes the other's damage and [16] flags the hit.
                     case 0:
                        switch(other[0]) {
                        case 2:
                           sprite[3] -= this.hit[3];
                           sprite[4] -= this.hit[4];
                           other[3] += this.hit[3];
                           other[4] += this.hit[4];
                           this.applyDamage(sprite, other[10]);
                           sprite[16] = j;
                           continue;
                        case 3:
                           sprite[3] -= this.hit[3];
                           sprite[4] -= this.hit[4];
                           this.applyDamage(sprite, other[10]);
                           sprite[16] = j;
                           continue;
                        default:
                           continue;
                        }
                     case 4:
                        // A strike explodes on contact and damages what it hit.
                        if(sprite[1] == 18) {
                           sprite[5] = 0;
                           sprite[6] = 0;
                           sprite[20] = 9;
                           sprite[22] = 0;
                           this.stopAnimation(sprite);
                           sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 1);
                           sprite[18] = 4;
                           sprite[36] = 1;
                           this.applyDamage(other, sprite[10]);
                           break;
                        }

                        // A bullet hits once. State 5 plays a 6-tick sheet-4 explosion, the
                        // owner's last shot is cleared, and the target's [16] records the owner
                        // row. The target takes damage unless it is an item.
                        if(sprite[2] != 5) {
                           sprite[2] = 5;
                           if(this.spSheet[sprite[15]][30] != -1) {
                              this.spSheet[sprite[15]][30] = -1;
                           }

                           other[16] = sprite[15];
                           if(other[0] != 6) {
                              this.applyDamage(other, sprite[10]);
                           } else if(other[19] == -1) {
                              // shooting an item changes it into another one
                              other[19] = 8;
                              other[6] = -100;
                              other[18] = 12;
                              // Items form three sets by effect: power 21, 24, 27; life and health
                              // 22, 26, 29; bombs 23, 25, 28. A shot turns power into bombs,
                              // health into power and bombs into health, landing on the weakest
                              // item 70% of the time, the middle one 20% and the strongest 10%.
                              // [19] 8 blocks another change until it runs out.
                              int roll = Math.abs(this.random.nextInt() % 100);
                              switch(other[1]) {
                              case 21:
                              case 24:
                              case 27:
                                 if(roll < 70) {
                                    other[1] = 28;
                                    break;
                                 }

                                 if(roll < 90) {
                                    other[1] = 25;
                                    break;
                                 }

                                 other[1] = 23;
                                 break;
                              case 22:
                              case 26:
                              case 29:
                                 if(roll < 70) {
                                    other[1] = 27;
                                    break;
                                 }

                                 if(roll < 90) {
                                    other[1] = 24;
                                    break;
                                 }

                                 other[1] = 21;
                                 break;
                              case 23:
                              case 25:
                              case 28:
                                 if(roll < 70) {
                                    other[1] = 29;
                                    break;
                                 }

                                 if(roll < 90) {
                                    other[1] = 26;
                                    break;
                                 }

                                 other[1] = 22;
                              }

                              this.stopAnimation(other);
                              other[22] = GameData.spriteStats[other[1]][7];
                              other[21] = SpriteAnimator.startPlayback(other[20], other[22], 0);
                           }

                           sprite[18] = 6;
                           this.stopAnimation(sprite);
                           sprite[20] = 4;
                           sprite[22] = 0;
                           sprite[21] = SpriteAnimator.startPlayback(sprite[20], sprite[22], 1);
                        }
                        break;
                     // A detonating bomb damages ground enemies, air enemies and bosses it
                     // touches.
                     case 5:
                        switch(other[0]) {
                        case 1:
                        case 2:
                        case 3:
                           this.applyDamage(other, sprite[10]);
                           continue;
                        default:
                           continue;
                        }
                     // Touching the player uses the item up. Power items set powerTimer, or add
                     // 70, 50 or 30 to it, and raise powerLevel, capped at 4. Health items add 70
                     // or 35, capped at 100.
                     case 6:
                        sprite[2] = 3;
                        switch(sprite[1]) {
                        case 21:
                           this.powerLevel = 4;
                           if(this.powerTimer == -2) {
                              this.powerTimer = 70;
                           } else {
                              this.powerTimer += 70;
                           }

                           this.playSound(1, true);
                           continue;
                        case 22:
                           ++this.lives;
                           this.playSound(3, true);
                           continue;
                        case 23:
                           this.bombs += 3;
                           this.playSound(0, true);
                           continue;
                        case 24:
                           if(this.powerLevel < 3) {
                              this.powerLevel += 2;
                           } else {
                              this.powerLevel = 4;
                           }

                           if(this.powerTimer == -2) {
                              this.powerTimer = 50;
                           } else {
                              this.powerTimer += 50;
                           }

                           this.playSound(1, true);
                           continue;
                        case 25:
                           this.bombs += 2;
                           this.playSound(0, true);
                           continue;
                        case 26:
                           this.player[8] = Math.min(100, this.player[8] + 70);
                           this.playSound(2, true);
                           continue;
                        case 27:
                           if(this.powerLevel < 4) {
                              ++this.powerLevel;
                           }

                           if(this.powerTimer == -2) {
                              this.powerTimer = 30;
                           } else {
                              this.powerTimer += 30;
                           }

                           this.playSound(1, true);
                           continue;
                        case 28:
                           ++this.bombs;
                           this.playSound(0, true);
                           continue;
                        case 29:
                           this.player[8] = Math.min(100, this.player[8] + 35);
                           this.playSound(2, true);
                           continue;
                        default:
                           continue;
                        }
                     default:
                        break;
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Uses [7] as radii. A box test on the radius sum comes first, which also keeps (dx²+dy²)*10000
    * within int range for radius sums up to about 327. The distance is isqrt of that, over 100: dx
    * 3, dy 4 gives 500 / 100 = 5. With a second radius of 10 the ratio is 1000 / 5 = 200, so the
    * offset is (6, 8).
    */
   private void checkHit(int[] first, int[] second) {
      int dx = first[3] - second[3];
      int dy = first[4] - second[4];
      if(Math.abs(dx) <= first[7] + second[7] && Math.abs(dy) <= first[7] + second[7]) {
         int dist = GameData.isqrt((dx * dx + dy * dy) * 10000) / 100;
         if(dist <= first[7] + second[7]) {
            int scaled = second[7] * 100;
            int ratio;
            // Coincident centres take a ratio of 100 instead of dividing by zero.
            if(dist == 0) {
               ratio = 100;
            } else {
               ratio = scaled / dist;
            }

            this.hit[0] = dist;
            this.hit[5] = ratio / 100;
            this.hit[3] = dx * ratio / 100;
            this.hit[4] = dy * ratio / 100;
            this.hit[1] = second[3] + this.hit[3];
            this.hit[2] = second[4] + this.hit[4];
         } else {
            this.hit[0] = -1;
         }

         return;
      }

      this.hit[0] = -1;
   }

   /**
    * Only [35] 0 rows take damage, and only positive amounts; [35] 2 keeps health at least 1. Each
    * hit on a boss has a 5% chance to drop a weak power, bomb or health item, a third each, at a
    * random spot with x 44..131 and y 15..84.
    */
   private void applyDamage(int[] sprite, int damage) {
      if(sprite[35] == 0 && damage > 0) {
         sprite[8] -= damage;
         if(sprite[0] == 3 && Math.abs(this.random.nextInt() % 100) < 5) {
            int roll = Math.abs(this.random.nextInt() % 100);
            if(roll < 33) {
               this.spawnPickup(27, 44 + Math.abs(this.random.nextInt() % 88), 15 + Math.abs(this.random.nextInt() % 70));
            } else if(roll < 66) {
               this.spawnPickup(28, 44 + Math.abs(this.random.nextInt() % 88), 15 + Math.abs(this.random.nextInt() % 70));
            } else {
               this.spawnPickup(29, 44 + Math.abs(this.random.nextInt() % 88), 15 + Math.abs(this.random.nextInt() % 70));
            }
         }
      }

      // At 0 the player dies unless invincible. A boss starts its explosion, leaves collisions and
      // sends the player off the top to end the stage. Any other row is marked killed, with a 20%
      // chance of the same item drop at its position.
      if(sprite[8] <= 0) {
         if(sprite[35] == 2) {
            sprite[8] = 1;
            return;
         }

         sprite[8] = 0;
         if(sprite[0] == 0) {
            if(invincible) {
               sprite[8] = 100;
            } else {
               this.playerHit();
            }

            return;
         }

         if(sprite[16] == 0) {
            int type = sprite[1];
         }

         if(sprite[0] == 3) {
            this.bossExploding = true;
            sprite[36] = 1;
            this.playerState = 1;
            this.player[36] = 1;
         } else {
            sprite[2] = 2;
            if(Math.abs(this.random.nextInt() % 100) < 20) {
               int roll = Math.abs(this.random.nextInt() % 100);
               if(roll < 33) {
                  this.spawnPickup(27, sprite[3], sprite[4]);
               } else if(roll < 66) {
                  this.spawnPickup(28, sprite[3], sprite[4]);
               } else {
                  this.spawnPickup(29, sprite[3], sprite[4]);
               }
            }
         }
      }

   }

   /**
    * Paints layers 0 to 5, lowest first, skipping row 0, which drawPlayer handles. Some enemy
    * types first get a shadow 15 px right and down, chosen by frame set. Bosses 10 and 11 draw
    * their head and segments here, so segment rows are skipped. The elapsed getTime() goes to
    * spriteDrawTime.
    */
   private void drawSprites(TextRenderer g) {
      long start = getTime();

      for(int layer = 0; layer < 6; ++layer) {
         for(int i = 1; i < 120; ++i) {
            int[] sprite = this.spSheet[i];
            if(sprite[24] == layer && sprite[2] != 0 && sprite[2] != 3) {
               switch(sprite[1]) {
               case 2:
                  SpriteAnimator.drawPlayback(g, this.shadow4, sprite[3] + 15, sprite[4] + 15);
                  break;
               case 3:
                  SpriteAnimator.drawPlayback(g, this.shadow5, sprite[3] + 15, sprite[4] + 15);
                  break;
               case 4:
                  switch(sprite[22]) {
                  case 0:
                  case 1:
                     SpriteAnimator.drawPlayback(g, this.shadow0, sprite[3] + 15, sprite[4] + 15);
                     break;
                  case 2:
                  case 3:
                     SpriteAnimator.drawPlayback(g, this.shadow1, sprite[3] + 15, sprite[4] + 15);
                     break;
                  case 4:
                  case 5:
                     SpriteAnimator.drawPlayback(g, this.shadow2, sprite[3] + 15, sprite[4] + 15);
                     break;
                  case 6:
                  case 7:
                     SpriteAnimator.drawPlayback(g, this.shadow3, sprite[3] + 15, sprite[4] + 15);
                  }
                  break;
               case 6:
                  switch(sprite[22]) {
                  case 0:
                  case 2:
                     SpriteAnimator.drawPlayback(g, this.shadow2, sprite[3] + 15, sprite[4] + 15);
                     break;
                  case 1:
                  case 3:
                     SpriteAnimator.drawPlayback(g, this.shadow3, sprite[3] + 15, sprite[4] + 15);
                  }
                  break;
               case 9:
                  SpriteAnimator.drawPlayback(g, this.boss9Sprite, sprite[3] + 7, sprite[4]);
                  break;
               case 10:
                  SpriteAnimator.drawPlayback(g, this.boss10Sprite, this.boss10X, this.boss10Y);

                  for(int k = 0; k < this.boss10Parts.length; ++k) {
                     if(this.boss10Parts[k] != -1) {
                        SpriteAnimator.drawPlayback(g, this.spSheet[this.boss10Parts[k]][21], this.spSheet[this.boss10Parts[k]][3], this.spSheet[this.boss10Parts[k]][4]);
                     }
                  }
                  break;
               case 11:
                  // Boss 11's head animation advances here, one frame per paint.
                  SpriteAnimator.advancePlayback(this.boss11Sprite);
                  SpriteAnimator.drawPlayback(g, this.boss11Sprite, this.boss11X, this.boss11Y);

                  for(int k = 0; k < this.boss11Parts.length; ++k) {
                     if(this.boss11Parts[k] != -1) {
                        SpriteAnimator.drawPlayback(g, this.spSheet[this.boss11Parts[k]][21], this.spSheet[this.boss11Parts[k]][3], this.spSheet[this.boss11Parts[k]][4]);
                     }
                  }
                  break;
               case 30:
               case 31:
                  continue;
               }

               SpriteAnimator.drawPlayback(g, sprite[21], sprite[3], sprite[4]);
            }
         }
      }

      this.spriteDrawTime = getTime() - start;
   }

   /**
    * Draws the shadow, then the player every paint while collidable, or every other paint while
    * [36] is 1.
    */
   private void drawPlayer(TextRenderer g) {
      SpriteAnimator.drawPlayback(g, this.shadow, this.player[3] + 15, this.player[4] + 15);
      if(this.player[36] == 0) {
         SpriteAnimator.drawPlayback(g, this.player[21], this.player[3], this.player[4]);
      } else if(this.player[36] == 1) {
         if(this.blinkOn) {
            SpriteAnimator.drawPlayback(g, this.player[21], this.player[3], this.player[4]);
         }

         this.blinkOn = !this.blinkOn;
      }

   }

   /**
    * Lays out the bottom bar right to left from screenWidth: lives at -23, life icon -35, bombs
    * -61, bomb icon -69, the power timer at -95 while powered, and powerLevel + 1 pips leftward
    * from -110, 5 px apart. The health gauge is 56 px from x 7, and a black bar hides the lost
    * part: health 40 keeps 22 px and blacks out 33. Below 40 health the warning blinks.
    */
   private void drawHud(TextRenderer g) {
      g.setColorRgb(0, 0, 0);
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(this.hudBar == null) {
         this.hudBar = GameScreen.loadImage(29);
      }

      g.drawImage(this.hudBar, 0, 0, 20);
      g.drawImage(this.hudBar, 0, GameScreen.screenHeight - 15, 20);
      int offset = 23;
      this.drawNumber(g, this.lives, GameScreen.screenWidth - offset, GameScreen.screenHeight - 8, 2);
      offset += 12;
      SpriteAnimator.drawPlayback(g, this.lifeIcon, GameScreen.screenWidth - offset, GameScreen.screenHeight - 8);
      offset += 26;
      this.drawNumber(g, this.bombs, GameScreen.screenWidth - offset, GameScreen.screenHeight - 8, 2);
      offset += 8;
      SpriteAnimator.drawPlayback(g, this.bombIcon, GameScreen.screenWidth - offset, GameScreen.screenHeight - 9);
      offset += 26;
      if(this.powerLevel != 0) {
         this.drawNumber(g, this.powerTimer, GameScreen.screenWidth - offset, GameScreen.screenHeight - 8, 3);
      }

      offset += 15;
      if(this.powerLevel != 0) {
         for(int i = 0; i <= this.powerLevel; ++i) {
            SpriteAnimator.drawPlayback(g, this.powerIcon, GameScreen.screenWidth - offset - i * 5, GameScreen.screenHeight - 8);
         }
      }

      SpriteAnimator.drawPlayback(g, this.bottomLabel, 15, GameScreen.screenHeight - 7);
      SpriteAnimator.drawPlayback(g, this.healthLabel, 35, 7);
      if(this.player[8] < 40) {
         if(this.warningBlink) {
            SpriteAnimator.drawPlayback(g, this.healthWarning, 34, 7);
         }

         this.warningBlink = !this.warningBlink;
      }

      g.setColorRgb(0, 0, 0);
      g.fillRect(7 + this.player[8] * 56 / 100, 5, (100 - this.player[8]) * 56 / 100, 5);
      this.drawNumber(g, this.stage, TextRenderer.scale(88), 8, 1);
      SpriteAnimator.drawPlayback(g, this.stageSeparator, TextRenderer.scale(96), 8);
      this.drawNumber(g, this.level, TextRenderer.scale(102), 8, 1);
      this.drawNumber(g, this.pScore, GameScreen.screenWidth - 42 - 2, 8, 6);
   }

   /**
    * While a bomb detonates, fills the play area white on every third call and draws the nine
    * detonation sprites.
    */
   private void drawFlash(TextRenderer g) {
      if(!this.bombActive) {
         return;
      }

      if(this.flashCounter % 3 == 0) {
         g.setColor(16777215);
         g.setClip(0, 15, GameScreen.screenWidth, GameScreen.screenHeight - 30);
         g.fillRect(0, 15, GameScreen.screenWidth, GameScreen.screenHeight - 30);
      }

      ++this.flashCounter;

      for(int i = 0; i < this.bombSprites.length; ++i) {
         SpriteAnimator.advancePlayback(this.bombSprites[i]);
         SpriteAnimator.drawPlayback(g, this.bombSprites[i], this.bombX[i], this.bombY[i]);
      }

   }

   /**
    * Draws the nine explosion sprites at the points updateBoss set, only while the boss explodes.
    */
   private void drawBossExplosion(TextRenderer g) {
      if(!this.bossExploding) {
         return;
      }

      for(int i = 0; i < this.explosionSprites.length; ++i) {
         SpriteAnimator.advancePlayback(this.explosionSprites[i]);
         SpriteAnimator.drawPlayback(g, this.explosionSprites[i], this.explosionX[i], this.explosionY[i]);
      }

   }

   /**
    * Centres the bar at three quarters of the height (anchor 33 is HCENTER|BOTTOM) and blacks out
    * the part past loadProgress percent; at 50 the black starts halfway along. One frame of
    * images[11], clipped to layout[41], marks the edge of the filled part.
    */
   private void drawLoading(TextRenderer g) {
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(16777215);
      g.setFont(GameScreen.menuFont);
      g.drawString("\u6e38\u620f\u8f7d\u5165\u4e2d...", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 65);
      if(this.loadingBar == null) {
         this.loadingBar = GameScreen.loadImage(30);
      }

      g.drawImage(this.loadingBar, GameScreen.screenWidth / 2, GameScreen.screenHeight / 4 * 3, 33);
      g.setColor(0);
      g.fillRect((GameScreen.screenWidth - this.loadingBar.getWidth()) / 2 + this.loadingBar.getWidth() * this.loadProgress / 100, GameScreen.screenHeight / 4 * 3 - this.loadingBar.getHeight(), this.loadingBar.getWidth() * (100 - this.loadProgress) / 100 + 5, this.loadingBar.getHeight());
      int x = (GameScreen.screenWidth - this.loadingBar.getWidth()) / 2 + this.loadingBar.getWidth() * this.loadProgress / 100 + 10;
      int y = GameScreen.screenHeight / 4 * 3 - this.loadingBar.getHeight();
      g.setClip(x, y, GameData.layout[41][2], GameData.layout[41][3]);
      g.drawImage(this.gameScreen.images[11], x - GameData.layout[41][0], y - GameData.layout[41][1], 20);
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * Draws a 40 px band of 8 px squares across mid-screen in the current colour, the two-frame
    * portrait at its left, and the stage's line in the rest of the band.
    */
   private void drawIntro(TextRenderer g) {
      for(int i = 0; i < GameScreen.screenWidth / 8; ++i) {
         for(int j = 0; j < 5; ++j) {
            g.fillRect(i * 8, j * 8 + GameScreen.screenHeight / 2 - 20, 8, 8);
         }
      }

      g.setClip(0, GameScreen.screenHeight / 2 - 20, this.introWidth, this.introHeight);
      g.drawImage(this.gameScreen.images[11], 0 - this.introWidth * (++this.introFrame % 2), GameScreen.screenHeight / 2 - 20, 20);
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(15658496);
      g.setFont(GameScreen.menuFont);
      TextRenderer.drawParagraph(g, this.introTexts[this.stage - 1], 0, this.introWidth, TextRenderer.lineTop + GameScreen.screenHeight / 2 - 20 + 5, (GameScreen.screenWidth / 8 - 1) * 8 - this.introWidth, 35, true, 0);
      TextRenderer.flushText(g);
   }

   /**
    * The kill percentage uses integer division: 9 kills of 12 shows 75%. Anchor 68 is
    * LEFT|BASELINE and 72 is RIGHT|BASELINE, so labels start at x 20 and values end 20 px from the
    * right.
    */
   private void drawStageResult(TextRenderer g) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(this.gameScreen.images[1] == null) {
         this.gameScreen.images[1] = GameScreen.loadImage(21);
      }

      g.drawImage(this.gameScreen.images[1], GameScreen.screenWidth / 2, 0, 17);
      g.setColor(16777215);
      g.setFont(GameScreen.menuFont);
      g.drawString("\u51fb\u843d\u6570\u91cf          ", 20, GameScreen.screenHeight / 2, 68);
      g.drawString(String.valueOf(this.killCount), GameScreen.screenWidth - 20, GameScreen.screenHeight / 2, 72);
      g.drawString("\u6740\u654c\u6bd4\u4f8b          ", 20, GameScreen.screenHeight / 2 + 25, 68);
      g.drawString(new StringBuffer().append(String.valueOf(this.killCount * 100 / this.enemyTotal)).append("%").toString(), GameScreen.screenWidth - 20, GameScreen.screenHeight / 2 + 25, 72);
      g.drawString("\u73a9\u5bb6\u5f97\u5206          ", 20, GameScreen.screenHeight / 2 + 50, 68);
      g.drawString(String.valueOf(this.pScore), GameScreen.screenWidth - 20, GameScreen.screenHeight / 2 + 50, 72);
      if(this.stage == 3 && this.level == 2) {
         g.drawString("\u6e38\u620f\u7ed3\u675f!", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + 75, 65);
      } else {
         g.drawString("\u8fdb\u5165\u4e0b\u4e00\u5173!", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + 75, 65);
      }

      g.drawString(StringTable.get(44), 2, GameScreen.screenHeight - 2, 36);
   }

   /**
    * Shows the paid-continue message in the middle three fifths of the screen and labels the left
    * and right soft keys.
    */
   private void drawContinue(TextRenderer g) {
      g.setColorRgb(0, 0, 0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColorRgb(255, 255, 255);
      TextRenderer.drawParagraph(g, "\u60f3\u7acb\u523b\u590d\u6d3b\u5417\uff1f\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u83b7\u5f97\u4e00\u6761\u751f\u547d\uff0c\u7acb\u523b\u590d\u6d3b\uff0c\u6bcf\u67612\u5143\u3002", 0, GameScreen.screenWidth / 5, GameScreen.screenHeight / 6, GameScreen.screenWidth / 5 * 3, GameScreen.screenHeight / 6 * 4, false, 0);
      g.drawString("\u53d1\u9001", 2, GameScreen.screenHeight - g.getFont().getHeight(), 0);
      g.drawString("\u53d6\u6d88", GameScreen.screenWidth - g.getFont().stringWidth("\u53d6\u6d88") - 2, GameScreen.screenHeight - g.getFont().getHeight(), 0);
   }

   /**
    * Shows the game-over art, an icon and the final score on black.
    */
   private void drawGameOver(TextRenderer g) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(this.gameScreen.images[10] == null) {
         this.gameScreen.images[10] = GameScreen.loadImage(28);
      }

      g.drawImage(this.gameScreen.images[10], GameScreen.screenWidth / 2, 0, 17);
      g.setColor(16777215);
      g.setFont(GameScreen.menuFont);
      SpriteAnimator.drawPlayback(g, this.resultIcon, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 20);
      g.drawString("\u73a9\u5bb6\u5f97\u5206   ", 10, GameScreen.screenHeight / 2 + 30, 68);
      g.drawString(String.valueOf(this.pScore), GameScreen.screenWidth - g.getFont().stringWidth(String.valueOf(this.pScore)) - 10, GameScreen.screenHeight / 2 + 30, 68);
      g.drawString(StringTable.get(44), 2, GameScreen.screenHeight - 2, 36);
   }

   /**
    * The play-scene order matters: dead rows are freed before spawns can reuse them, collisions
    * run before updates so hit flags are acted on in the same tick, and the end checks come last.
    * Scenes 3 and 6 have no logic here.
    */
   public void gameLogic() {
      switch(this.scene) {
      case 0:
         try {
            this.updateLoading();
         } catch (RuntimeException e) {
            e.printStackTrace();
         }
         break;
      case 1:
         this.updateIntro();
         break;
      case 2:
         this.releaseDead();
         this.spawnWaves();
         this.resolveCollisions();
         this.updateSprites();
         this.checkStageDone();
         this.checkStageCleared();
         break;
      case 4:
         this.updateStageResult();
         break;
      case 5:
         this.updateGameOver();
         break;
      case 7:
         this.updateContinue();
      }

   }

   /**
    * For 30 ticks only the bar advances; the next tick runs the blocking initStage. At 100, stage
    * 1 level 1 shows the intro, and every other level starts play with music 7, 8 or 9 for stages
    * 1 to 3.
    */
   private void updateLoading() {
      if(this.loadProgress == 100) {
         if(this.stage == 1 && this.level == 1) {
            this.scene = 1;
            this.introTicks = 0;
            this.stopSound();
         } else {
            this.scene = 2;
            switch(this.stage) {
            case 1:
               this.playSound(7, true);
               break;
            case 2:
               this.playSound(8, true);
               break;
            case 3:
               this.playSound(9, true);
            }
         }
      } else if(this.loadProgress < 30) {
         ++this.loadProgress;
      } else {
         this.initStage();
         this.loadProgress = 100;
      }

   }

   /**
    * Frees and spawns sprites but neither scrolls nor updates them, so the field stays still
    * behind the text. When TextRenderer reports the text done, the final level goes on to the
    * result screen and every other level starts play.
    */
   private void updateIntro() {
      this.releaseDead();
      this.spawnWaves();
      ++this.introTicks;
      if(TextRenderer.textDone) {
         TextRenderer.scheduleText(500, false);
         if(this.stage == 3 && this.level == 2) {
            this.scene = 4;
            SpriteAnimator.clear();
            this.stopSound();
            this.playSound(11, true);
         } else {
            this.scene = 2;
            switch(this.stage) {
            case 1:
               this.playSound(7, true);
               break;
            case 2:
               this.playSound(8, true);
               break;
            case 3:
               this.playSound(9, true);
            }
         }
      }

   }

   /**
    * Scrolls the map by scrollSpeed each tick. At scroll 0 it stops, and if no active ground or
    * air enemy is more than 50 px above the bottom, it sends the player off the top.
    */
   private void checkStageDone() {
      if(this.tileMap.getScrollY() == 0) {
         this.scrollSpeed = 0;

         for(int i = 0; i < 120; ++i) {
            if(this.spSheet[i][0] == 1 || this.spSheet[i][0] == 2) {
               if(this.spSheet[i][2] != 0 && this.spSheet[i][4] < GameScreen.screenHeight - 50) {
                  this.clearedCheck = false;
                  break;
               }

               this.clearedCheck = true;
            }
         }

         if(this.clearedCheck) {
            this.playerState = 1;
            this.player[36] = 1;
         }

         return;
      }

      this.tileMap.scroll(0, this.scrollSpeed);
   }

   /**
    * On the final level the clearing flight leads to the intro scene with its closing line; on
    * other levels, to the stage result with music 11.
    */
   private void checkStageCleared() {
      if(this.stageCleared) {
         if(this.stage == 3 && this.level == 2) {
            this.scene = 1;
            this.introTicks = 0;
            this.stopSound();
         } else {
            this.scene = 4;
            SpriteAnimator.clear();
            this.stopSound();
            this.playSound(11, true);
         }
      }

   }

   /**
    * The left soft key steps through 1-1, 1-2, 2-1, 2-2, 3-1 and 3-2 and restarts the loading
    * scene. After 3-2 it submits the score and sets GameScreen state 10.
    */
   private void updateStageResult() {
      if(this.gameScreen.isKeyPressed(GameScreen.KEY_SOFT_LEFT)) {
         if(this.stage == 3 && this.level == 2) {
            this.gameScreen.setState(10);
            this.stopSound();
            this.gameScreen.submitScoreValue(this.pScore);
            this.playSound(10, true);
         } else {
            switch(this.stage) {
            case 1:
               switch(this.level) {
               case 1:
                  this.level = 2;
                  break;
               case 2:
                  this.stage = 2;
                  this.level = 1;
               }
               break;
            case 2:
               switch(this.level) {
               case 1:
                  this.level = 2;
                  break;
               case 2:
                  this.stage = 3;
                  this.level = 1;
               }
               break;
            case 3:
               this.level = 2;
            }

            this.loadProgress = 0;
            this.scene = 0;
            this.stopSound();
         }
      }

   }

   /**
    * One key starts the purchase through purchaseHandler with action 2, after setting GameScreen
    * state 19; the other key shows game over with music 12.
    */
   private void updateContinue() {
      if(this.gameScreen.isKeyPressed(65536)) {
         GameScreen.pendingState = 7;
         this.gameScreen.setState(19);
         GameScreen.pendingAction = 2;
         GameSession session = this.gameScreen.purchaseHandler;
         session.startPurchase(GameScreen.pendingAction);
      } else if(this.gameScreen.isKeyPressed(131072)) {
         this.scene = 5;
         this.stopSound();
         this.playSound(12, true);
         TextRenderer.scheduleText(500, false);
      }

   }

   /**
    * The left soft key submits the score and sets GameScreen state 10.
    */
   private void updateGameOver() {
      if(this.gameScreen.isKeyPressed(GameScreen.KEY_SOFT_LEFT)) {
         this.gameScreen.setState(10);
         this.stopSound();
         this.gameScreen.submitScoreValue(this.pScore);
         this.playSound(10, true);
      }

   }

   /**
    * Sounds 0 to 5 are effects. While music 7 to 9 is the current track, they are dropped. Sound
    * 6, the shot, plays only when nothing is playing. 7 to 12 are music tracks.
    */
   public void playSound(int sound, boolean loop) {
      // All playback stops first, and the call returns early if SoundManager still reports
      // playing. For effects 0 to 5 the condition breaks only when currentSound is 7, 8 or 9 and
      // isPlaying() is true; otherwise the sound plays.
      SoundManager.player.stopAll();
      if(SoundManager.isPlaying()) {
         return;
      }

      try {
         switch(sound) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            if((SoundManager.currentSound != 7 && SoundManager.currentSound != 8 && SoundManager.currentSound != 9 || SoundManager.isPlaying()) && (SoundManager.currentSound == 7 || SoundManager.currentSound == 8 || SoundManager.currentSound == 9)) {
               break;
            }

            SoundManager.play(sound, 1, SoundManager.enabled);
            break;
         case 6:
            if(!SoundManager.isPlaying()) {
               SoundManager.play(sound, 1, SoundManager.enabled);
            }
            break;
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
            SoundManager.play(sound, 1, SoundManager.enabled);
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("e = ").append(e).toString());
      }

   }

   /**
    * Scene 1 draws the still field under the intro. Scene 2 frees the result and game-over images.
    * During a bomb it shifts the map and sprites by 3 px, one way or the other, on two of every
    * three frames, and undoes the shift before the HUD.
    */
   public void paint(TextRenderer g) {
      switch(this.scene) {
      case 0:
         this.drawLoading(g);
         break;
      case 1:
         this.tileMap.paint(g);
         this.drawSprites(g);
         this.drawPlayer(g);
         this.drawHud(g);
         this.drawIntro(g);
         break;
      case 2:
         if(this.gameScreen.images[10] != null) {
            this.gameScreen.images[10] = null;
         }

         if(this.gameScreen.images[1] != null) {
            this.gameScreen.images[1] = null;
         }

         // shake the screen while a bomb goes off
         if(this.bombActive) {
            if((this.flashCounter + 1) % 3 == 0) {
               g.translate(-3, -3);
            } else if((this.flashCounter + 2) % 3 == 0) {
               g.translate(3, 3);
            }
         }

         long start = getTime();
         this.tileMap.paint(g);
         this.mapDrawTime = getTime() - start;
         this.drawSprites(g);
         this.drawPlayer(g);
         if(this.bombActive) {
            if((this.flashCounter + 1) % 3 == 0) {
               g.translate(3, 3);
            } else if((this.flashCounter + 2) % 3 == 0) {
               g.translate(-3, -3);
            }
         }

         this.drawBossExplosion(g);
         this.drawHud(g);
         this.drawFlash(g);
         break;
      case 4:
         this.drawStageResult(g);
         break;
      case 5:
         this.drawGameOver(g);
         break;
      case 7:
         this.drawContinue(g);
      }

   }

   private void stopSound() {
      SoundManager.player.stopAll();
   }

   /**
    * Digits are drawn left to right, 8 px apart, padded with leading zeros to minDigits: 7 with
    * minDigits 2 draws 0 then 7.
    */
   private void drawNumber(TextRenderer g, int value, int x, int y, int minDigits) {
      int count = this.digitCount(value);
      if(count < minDigits) {
         count = minDigits;
      }

      for(int i = count - 1; i >= 0; --i) {
         int digit = this.digitAt(value, i);
         SpriteAnimator.drawPlayback(g, this.digits[digit], x + (count - 1 - i) * 8, y);
      }

   }

   /**
    * Returns the digit at a power-of-ten position counted from the right: digitAt(345, 1) is 4.
    */
   private int digitAt(int value, int position) {
      for(int i = 0; i < position; ++i) {
         value /= 10;
      }

      return value % 10;
   }

   /**
    * Counts decimal digits, treating 0 as one digit; 345 has three.
    */
   private int digitCount(int value) {
      int count = 0;

      while(true) {
         value /= 10;
         if(value == 0) {
            ++count;
            return count;
         }

         ++count;
      }
   }

   // RC4 key schedule
   private void rc4Init(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.rc4State[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // Java reads the bytes as signed, so the sum can be negative. & 255 applies to the whole
         // sum and brings it back into 0..255. The key repeats cyclically; here it is a 20-byte
         // SHA-1 digest.
         j = j + this.rc4State[i] + key[i % key.length] & 255;
         byte swap = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = swap;
      }

      // Resetting both indices makes rc4Crypt start at the beginning of the keystream.
      this.rc4I = 0;
      this.rc4J = 0;
   }

   /**
    * Folds the bytes in the platform's default encoding from last to first, as hash * 147 XOR
    * byte, starting from 147 and wrapping on int overflow. A one-byte string holding 65 gives
    * 21609 ^ 65 = 21544.
    */
   private static final int hashString(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int length = bytes.length;

         while(length > 0) {
            --length;
            hash = hash * 147 ^ bytes[length];
         }

         return hash;
      } catch (Exception e) {
         return hash;
      }
   }

   /**
    * Returns 0 until run() raises startCount. Until then timing fields read 0 and boss 11's 3000
    * ms wait never completes.
    */
   public static long getTime() {
      if(startCount >= 1) {
         return System.currentTimeMillis();
      }

      return 0L;
   }

   /**
    * Returns null until startCount is at least 1. With an owner class the path is resolved by that
    * class; without one a leading slash is added so the path is absolute.
    */
   public static InputStream openResource(Class owner, String path) {
      if(startCount >= 1) {
         if(owner != null) {
            return owner.getResourceAsStream(path);
         }

         if(!path.startsWith("/")) {
            path = new StringBuffer().append("/").append(path).toString();
         }

         return "".getClass().getResourceAsStream(path);
      }

      return null;
   }

   /**
    * Replaces the char c at index i with (c - 1) XOR i, since - binds tighter than ^. For example
    * 'b' at index 0 becomes 'a', and 'c' at index 1 stays 'c'.
    */
   private String decodeString(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = 0;

      for(int i = 0; i < chars.length; ++i) {
         chars[i] = (char)(chars[i] - 1 ^ key++);
      }

      return new String(chars);
   }

   /**
    * RC4 output step: each input byte is XORed with the next keystream byte. i and j are saved
    * back, so successive calls continue one stream; & 255 corrects the signed byte sums.
    */
   private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
      int i = this.rc4I;
      int j = this.rc4J;

      for(int k = 0; k < length; ++k) {
         i = i + 1 & 255;
         j = j + this.rc4State[i] & 255;
         byte swap = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = swap;
         out[outOffset + k] = (byte)(in[inOffset + k] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
      }

      this.rc4I = i;
      this.rc4J = j;
   }

   // SHA-1
   private final void shaReset() {
      // Loads the SHA-1 starting values, clears the counters and allocates fresh block and
      // schedule buffers. shaFinish drops the buffers, so each digest needs its own shaReset.
      this.shaH0 = 1732584193;
      this.shaH1 = -271733879;
      this.shaH2 = -1732584194;
      this.shaH3 = 271733878;
      this.shaH4 = 0;
      this.shaBitCount = 0L;
      this.shaBufferLength = 0;
      this.shaH4 = -1009589776;
      this.shaBuffer = new byte[64];
      this.shaWords = new int[80];
   }

   /**
    * Writes value big-endian into four bytes at offset.
    */
   private static void writeInt(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)(value >>> 24);
      buffer[offset + 1] = (byte)(value >>> 16);
      buffer[offset + 2] = (byte)(value >>> 8);
      buffer[offset + 3] = (byte)value;
   }

   /**
    * Compresses one 64-byte block. 16 big-endian words are expanded to 80 with a one-bit left
    * rotate, then 80 rounds run in four groups of 20, each with its own function and constant, and
    * the results are added into the chaining values. The first byte needs no mask because its
    * upper bits shift out.
    */
   private void shaBlock(byte[] block, int offset) {
      int[] words = this.shaWords;

      for(int i = 0; i < 16; offset += 4) {
         words[i] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
         ++i;
      }

      for(int i = 16; i < 80; ++i) {
         int mixed = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
         words[i] = mixed << 1 | mixed >>> 31;
      }

      int a = this.shaH0;
      int b = this.shaH1;
      int c = this.shaH2;
      int d = this.shaH3;
      int e = this.shaH4;

      int round;
      for(round = 0; round < 20; ++round) {
         int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 40; ++round) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 60; ++round) {
         int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 80; ++round) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      this.shaH0 += a;
      this.shaH1 += b;
      this.shaH2 += c;
      this.shaH3 += d;
      this.shaH4 += e;
      // Each compressed block adds 512 bits to the running length used for padding.
      this.shaBitCount += 512L;
   }

   /**
    * Pads the buffered tail: a 0x80 byte, zeros up to offset 56 (with an extra block if the 0x80
    * landed past 56), then the total length in bits as 64 big-endian bits. For the 23 bytes hashed
    * first in unpack, 0x80 goes at 23, zeros fill 24..55 and the length is 184. A second call
    * skips padding and writes the same digest again.
    */
   private final void shaFinish(byte[] out, int offset) {
      byte[] buffer = this.shaBuffer;
      if(buffer != null) {
         int pos = this.shaBufferLength;
         long bits = this.shaBitCount + (pos << 3);
         buffer[pos++] = -128;
         if(pos > 56) {
            while(pos < 64) {
               buffer[pos++] = 0;
            }

            this.shaBlock(buffer, 0);
            pos = 0;
         }

         while(pos < 56) {
            buffer[pos++] = 0;
         }

         writeInt(buffer, 56, (int)(bits >> 32));
         writeInt(buffer, 60, (int)bits);
         this.shaBlock(buffer, 0);
         this.shaBuffer = null;
         this.shaWords = null;
      }

      writeInt(out, offset, this.shaH0);
      writeInt(out, offset + 4, this.shaH1);
      writeInt(out, offset + 8, this.shaH2);
      writeInt(out, offset + 12, this.shaH3);
      writeInt(out, offset + 16, this.shaH4);
   }

   /**
    * Finishes the running hash into a new 20-byte array.
    */
   private final byte[] shaDigest() {
      byte[] digest = new byte[20];
      this.shaFinish(digest, 0);
      return digest;
   }

   /**
    * First tops up a partly filled buffer and compresses it when full. Then whole 64-byte blocks
    * are hashed straight from input, and the rest is kept for later. Seven bytes followed by
    * sixteen leave 23 bytes buffered and no block compressed.
    */
   private final void shaUpdate(byte[] input, int offset, int length) {
      if(this.shaBufferLength > 0) {
         int room = 64 - this.shaBufferLength;
         if(length >= room) {
            System.arraycopy(input, offset, this.shaBuffer, this.shaBufferLength, room);
            this.shaBlock(this.shaBuffer, 0);
            this.shaBufferLength = 0;
            offset += room;
            length -= room;
         }
      }

      for(; length >= 64; length -= 64) {
         this.shaBlock(input, offset);
         offset += 64;
      }

      System.arraycopy(input, offset, this.shaBuffer, this.shaBufferLength, length);
      this.shaBufferLength += length;
   }

   /**
    * Returns the MIDlet's current Displayable, but only after the splash has ended.
    */
   public static Displayable getActiveDisplayable() {
      return Display.getDisplay(midlet).getCurrent() == null?null:(startCount < 1?null:Display.getDisplay(midlet).getCurrent());
   }

   /**
    * Ends the splash period for getTime, openResource and getActiveDisplayable.
    */
   private void countStart() {
      ++startCount;
   }

   /**
    * Reads four bytes big-endian, masking each so sign bits do not spread.
    */
   private static int readInt(byte[] buffer, int offset) {
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }

   /**
    * Layout: byte 0 is the version, then seven more header bytes, then RC4-encrypted data whose
    * key is the SHA-1 of those seven bytes followed by key. Decrypted, it holds a 4-byte size, a
    * 4-byte marker that must be -1, the payload, and a SHA-1 over the 8 header bytes plus every
    * decrypted byte before that digest. Any mismatch throws. For 1083 input bytes: 1075 decrypted,
    * digest at 1055..1074, payload 1047 bytes.
    */
   private byte[] unpack(byte[] key, byte[] packed) {
      int length = packed.length;
      if(length >= 36 && packed[0] == this.formatVersion) {
         this.shaReset();
         this.shaUpdate(packed, 1, 7);
         this.shaUpdate(key, 0, key.length);
         this.rc4Init(this.shaDigest());
         byte[] plain = new byte[length - 8];
         this.rc4Crypt(packed, 8, plain, 0, length - 8);
         this.shaReset();
         this.shaUpdate(packed, 0, 8);
         this.shaUpdate(plain, 0, length - 28);
         byte[] digest = this.shaDigest();

         for(int i = 0; i < 20; ++i) {
            if(digest[i] != plain[length - 28 + i]) {
               throw new IllegalArgumentException();
            }
         }

         int size = readInt(plain, 0);
         int marker = readInt(plain, 4);
         byte[] result = new byte[size];
         // The result has the size from the header. A payload longer than that makes arraycopy
         // throw; a larger size leaves trailing zeros.
         if(marker == -1) {
            System.arraycopy(plain, 8, result, 0, length - 36);
            return result;
         }

         throw new IllegalArgumentException();
      }

      throw new IllegalArgumentException();
   }

   /**
    * The 16-byte key is made of the default-charset bytes of two decoded 8-character strings. Any
    * exception, a rejected format included, gives null.
    */
   private byte[] unpackData() {
      try {
         byte[] key = new byte[16];
         System.arraycopy(this.decodeString("e8d1763g").getBytes(), 0, key, 0, 8);
         System.arraycopy(this.decodeString("4:efa7@2").getBytes(), 0, key, 8, 8);
         return this.unpack(key, data);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * The first 80 unpacked bytes become 20 big-endian ints, stored as decimal strings in
    * checkStrings; the image is built from the bytes after them. A null or failed unpack, or a
    * missing image, ends the MIDlet.
    */
   private void loadSplash() {
      try {
         data = this.unpackData();
         int pos = 0;

         for(int i = 0; i < checkStrings.length; ++i) {
            checkStrings[i] = new StringBuffer().append("").append((data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255).toString();
            pos += 4;
         }

         this.splashImage = Image.createImage(data, 80, data.length - 80);
         data = null;
         if(this.splashImage == null) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         data = null;
         midlet.notifyDestroyed();
      }

   }

   /**
    * Draws text with a one-pixel black outline: four offset black copies, then white on top, all
    * anchored TOP|LEFT.
    */
   private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
      graphics.setColor(0);
      graphics.drawString(text, x, y - 1, 20);
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x + 1, y, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.setColor(16777215);
      graphics.drawString(text, x, y, 20);
   }

   /**
    * Hands control to the MIDlet, which must be a GameMIDlet, by calling prepare and then begin.
    */
   public void startGame() throws Exception {
      ((GameMIDlet)midlet).prepare();
      ((GameMIDlet)midlet).begin();
   }

   private void tick() {
   }

   /**
    * Splash canvas: 64 ms frames for 2048 ms of counted time, shown full screen at once. start()
    * must be called to run the countdown.
    */
   public ShooterCanvas(MIDlet owner, int mode) {
      this.frameDelay = 64;
      this.splashDuration = 2048L;
      splashElapsed = 0L;
      midlet = owner;
      this.loadSplash();
      this.setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
   }

   /**
    * Only frames drawn while the canvas is shown count. Each adds frameDelay to splashElapsed
    * however long it took, so the splash lasts 2048 / 64 = 32 shown frames. Afterwards startCount
    * rises and startGame runs, with exceptions ignored.
    */
   public void run() {
      while(splashElapsed < this.splashDuration) {
         if(this.isShown()) {
            long start = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            int elapsed = (int)(System.currentTimeMillis() - start);
            // Sleeps away the rest of the 64 ms so shown frames keep an even pace.
            if(elapsed < this.frameDelay) {
               try {
                  Thread.sleep((long)(this.frameDelay - elapsed));
               } catch (Exception e) {
                  ;
               }

               splashElapsed += (long)this.frameDelay;
               continue;
            }

            splashElapsed += (long)this.frameDelay;
         }
      }

      this.countStart();

      try {
         this.startGame();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Runs the splash loop on a new thread so the constructor's caller is not blocked.
    */
   public void start() {
      (new Thread(this)).start();
   }

   /**
    * Draws only while startCount is 0. Each of the first 20 paints decodes one checkStrings entry
    * in place; then the splash image is centred on black (anchor 3 is HCENTER|VCENTER).
    */
   public void paint(Graphics graphics) {
      if(startCount < 1) {
         if(this.decodeIndex < 20) {
            checkStrings[this.decodeIndex] = this.decodeString(checkStrings[this.decodeIndex]);
            ++this.decodeIndex;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16777215);
         if(this.splashImage != null) {
            graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }
      }
   }

   /**
    * True when checkValue10 differs from the hash of checkStrings[10] minus splashElapsed. The int
    * hash is widened to long before the subtraction, and after a full splash the amount subtracted
    * is 2048.
    */
   public static boolean check10Failed() {
      return checkValue10 != hashString(checkStrings[10]) - splashElapsed;
   }

   /**
    * Same comparison for checkValue4 and checkStrings[4].
    */
   public static boolean check4Failed() {
      return checkValue4 != hashString(checkStrings[4]) - splashElapsed;
   }

   /**
    * Same comparison for checkValue1 and checkStrings[1].
    */
   public static boolean check1Failed() {
      return checkValue1 != hashString(checkStrings[1]) - splashElapsed;
   }
}
