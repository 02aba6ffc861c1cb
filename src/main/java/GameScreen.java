/*
 * Runs a phone game's screens as a numbered state machine on a canvas. run sets state 15 and
 * loops, calling updateState and then repaint each frame, and drawContent paints the current
 * state. updateState first turns the key bits gathered by onKeyEvent and onKeyReleased into
 * per-frame press and release edges, then lets the current state's handler read them and call
 * setState; the startup and reload states advance from their draw methods instead. Gameplay in
 * state 6 is handed to the ShooterCanvas engine. Five high-score rows, the unlock flag and a send
 * count persist in the EOTP record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the frame loop in run, and GameCallback receives the purchase result through
 * onDialogResult; key events arrive through onKeyEvent and onKeyReleased.
 */
public class GameScreen extends MenuCanvas
        implements Runnable, GameCallback {

    /**
     * Default sizes, replaced by the canvas's real getWidth and getHeight in the constructor; most
     * layout maths divides these values.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    /**
     * Each entry is both an index into images, drawn by drawTitle for the current menuIndex, and
     * the action code switched on in updateMenu. The constructor inserts 12, the purchase entry,
     * only when a carrier code exists.
     */
    public static byte[] menuSequence;

    /**
     * Set true by LEFT and false by RIGHT on row 0 of the options screen; drawOptions picks string
     * 11 or 10 from it.
     */
    private boolean hardMode;

    private GameMIDlet midlet;

    private int stateTimer = 0;
    /**
     * scrollX, scrollY, scrollWidth, scrollSpeed and scrollCount are advanced each frame by
     * updateStory and restored by resetScroll.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private int scrollWidth = 0;
    private int scrollSpeed;
    private int scrollCount = 0;
    /**
     * Top-left of the two-frame sprite clipped in drawStory; updateOptions sets it to 5,10 before
     * entering the story.
     */
    private int bulletX = 0;
    private int bulletY = 0;
    /**
     * Toggles between 0 and 1 every eighth frame in updateStory and selects which frame of
     * images[11] drawStory shows.
     */
    private int frameFlip = 0;
    /**
     * Width and height of the story's right-hand panel; set by updateOptions and used by initText
     * to place the text.
     */
    private int panelWidth = 0;
    private int panelHeight = 0;
    /**
     * Pixel height of one wrapped line; wrapText sets it from the font only after it finishes
     * wrapping without an exception.
     */
    private int lineHeight;
    private int lineSpacing;
    private int textX;
    private int textWidth;
    private int boxHeight;
    private int textTopY;
    /**
     * y of the first drawn line in the story box; the auto-scroll moves it away from textTopY and
     * snaps it back.
     */
    private int textY;
    /**
     * Only the upward branch of updateScrollText reads and moves this limit.
     */
    private int lineLimitY;
    /**
     * Index in textLines of the line drawn at textY; drawStory draws visibleLines lines from here.
     */
    private int firstLine = 0;
    private int visibleLines = -1;
    /**
     * Pixels the text moves per frame; initText also uses it as the gap between lines.
     */
    private int scrollStep = 1;
    private int scrollDirection = 1;
    /**
     * Frames scrollTimer must exceed before the scroll moves; the initial -1 lets it move on the
     * first frame.
     */
    private int scrollDelay = -1;
    private int scrollTimer = 0;
    /**
     * Five rows of {name, score}, best first. Scores stay strings but insertScore parses them as
     * ints, so each row must hold a decimal number; readRecords fills the rows from the record
     * store.
     */
    public String[][] highScores = new String[5][2];
    private String submitName = "";
    private String submitScore = "";
    /**
     * Row taking a new score, from 0 to 4, or -1 when no entry is pending.
     */
    private int selectedRecord = -1;
    /**
     * nameCursor is the letter slot from 0 to 2 being edited, and currentChar is that letter's
     * char code, kept between 65 and 90 by updateNameInput.
     */
    private int nameCursor = -1;
    private int currentChar = -1;
    /**
     * False while a new name is being typed into selectedRecord and true otherwise; insertScore
     * clears it and confirming the name sets it again.
     */
    private boolean nameEditing = true;
    private char[] nameChars = new char[3];
    private String[] textLines = null;
    /**
     * Set to 0 or 1 by the menu's up, down and start handling.
     */
    private byte canGoNext = 1;
    /**
     * Shared frame counter: several update methods increment it, draw methods blink items on its
     * remainder modulo 5 or 8, and resetScroll sets it to -10 to hold the story scroll for ten
     * frames.
     */
    private long frameCounter = 0L;
    public static Font mediumFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font menuFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font helpFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Game engine that runs and paints states 6; the constructor creates it with this screen as
     * its callback.
     */
    public static ShooterCanvas engine;
    /**
     * Current screen id. It is -1 until run sets 15, and both the update and draw switches
     * dispatch on it.
     */
    public static int state = -1;
    /**
     * State to enter after state 20; updateState applies it and puts back the -5 marker.
     */
    public static int pendingState = -5;

    /**
     * Minimum milliseconds per frame in run, so at most 12.5 frames per second at 80; also the
     * unit for the sleeps in updateScrollText.
     */
    public static int frameDelay = 80;

    /**
     * Position in menuSequence on the title screen; the options and pause screens reuse it as a
     * row index of 0 or 1.
     */
    public static int menuIndex = 0;

    /**
     * Title menu position saved before opening a sub-screen and restored when leaving it.
     */
    public static int savedMenuIndex = 0;
    public static int selectedIndex;
    public Image[] images;
    /**
     * Per-frame clip heights of the four enemy frames in images[9]; frame f is f*4+8 px wide.
     */
    public static final byte[] enemyHeights = new byte[]{8, 14, 17, 17};

    /**
     * x offset of each frame in the strip, the running sum of the earlier widths: 0, 8, 8+12=20
     * and 20+16=36.
     */
    public static final byte[] enemyOffsets = new byte[]{0, 8, 20, 36};
    /**
     * Four small animated sprites on the title screen; initEnemies creates them and updateEnemies
     * moves them.
     */
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyFrame;
    public boolean[] enemyDead;
    /**
     * Seeded from the engine's clock at construction, so each run gives a different sprite layout.
     */
    private Random random;
    /**
     * Fixed at 16 by the constructor; it sizes hitCounts and keyFlags.
     */
    private final int keyCount;
    public int[] hitCounts;
    public boolean[] keyFlags;
    private int keyCursor;
    public int updateTime;
    public int frameTime;
    public int drawTime;
    public int idleTime;
    private long startTime;
    private Image logoImage;
    private final long timeoutMs;
    public SoundManager soundManager;
    /**
     * loadCounter and loadCounter2 are zeroed by closeAbout and closeHelp respectively.
     */
    private int loadCounter;
    private int loadCounter2;
    /**
     * Scratch streams and buffers shared by readRecords, saveRecords and initRecords; openStore
     * sets recordStore and recordEnum and closeStore nulls them.
     */
    private byte[] recordData;
    private ByteArrayInputStream recordIn;
    private DataInputStream dataIn;
    private ByteArrayOutputStream recordOut;
    private DataOutputStream dataOut;
    private RecordEnumeration recordEnum;
    private RecordStore recordStore;
    private byte[] recordBytes;
    /**
     * Rows written into an empty store by initRecords, in table order with descending scores.
     */
    private String[][] defaultScores;
    private String recordName;
    private String recordScoreText;
    GameSession purchaseHandler;
    /**
     * Set by loadImageBank at loading step 2; until then loadImage throws inside its try and
     * returns null.
     */
    public static ResourceReader imageBank;
    /**
     * Non-null adds the purchase entry to menuSequence, one extra images slot and the loading of
     * images[12].
     */
    private static String carrierCode = null;

    private boolean pendingSubmit;
    /**
     * Progress from 0 to 100 of the reload in drawLoading; loadStep plays the same part for the
     * first load in drawLoadingScreen.
     */
    private int loadStepAlt;
    private int loadStep;
    private boolean pendingLoad;
    /**
     * Six entries, indexed by sendCount in drawTitle, so sendCount must stay between 0 and 5 for
     * that text to be built.
     */
    private static final String[] chineseNumbers = new String[]{
        "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d"};

    /**
     * Successful sends so far; saved in every record and read back by readRecords.
     */
    private static int sendCount = 0;
    public static final Font smallFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Written by showNotify and hideNotify and read by the loop in run; volatile makes the change
     * visible to the loop's thread.
     */
    private volatile boolean running;
    /**
     * Gates the title menu; saved with every record and set once sendCount reaches 2 in
     * onDialogResult.
     */
    private static boolean unlocked = false;

    /**
     * keyBitsCurrent holds the keys down now, and keyBitsPrevious is the snapshot taken at the
     * last updateInput.
     */
    public int keyBitsCurrent;
    public int keyBitsPrevious;
    /**
     * Edges for the current frame, recomputed by updateInput; handlers test them through
     * isKeyPressed.
     */
    public int keysPressed;
    public int keysReleased;

    /**
     * Keys reported by events since the last updateInput, cleared there each frame.
     */
    private int keysPressedNow;
    private int keysReleasedNow;
    /**
     * lastPressed and stableFrames track repeats of the same press within six frames; keysPressed
     * itself is not changed by them.
     */
    private int lastPressed;
    private int stableFrames;
    /**
     * Set and cleared only for touches inside the canvas bounds.
     */
    public boolean pointerHeld;



    public boolean isHardMode() {
        return hardMode;
    }

    public void setHardMode(boolean v) {
        hardMode = v;
    }

    // key bits produced by mapKeyCode
    static final int KEY_UP = 1;
    /**
     * Each constant is a single bit so keys can be OR-ed into one int and tested together with
     * isKeyPressed.
     */
    static final int KEY_DOWN = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 8;
    private static final int KEY_NUM0 = 16;
    private static final int KEY_NUM1 = 32;
    private static final int KEY_ALT_UP = 64;
    private static final int KEY_NUM3 = 128;
    static final int KEY_ALT_FIRE = 512;
    private static final int KEY_NUM7 = 2048;
    private static final int KEY_ALT_DOWN = 4096;
    private static final int KEY_NUM9 = 8192;
    private static final int KEY_STAR = 16384;
    private static final int KEY_POUND = 32768;
    static final int KEY_SOFT_LEFT = 65536;
    static final int KEY_SOFT_RIGHT = 131072;
    private static final int KEY_CLEAR = 262144;
    static final int KEY_FIRE = 1048576;

    /**
     * Values of pendingAction that onDialogResult switches on; updateMenu passes the unlock value
     * to startPurchase.
     */
    private static final int ACTION_UNLOCK = 1;
    private static final int ACTION_CONTINUE = 2;

    /**
     * Only records the id; the new state takes effect at the next updateState or drawState switch,
     * which may be later in the same frame.
     */
    public void setState(int s) {
        state = s;
    }

    private void loadImageBank() {
        imageBank = new ResourceReader("img.plf");
    }

    /**
     * With two or more tracks, sound 0 goes on track 0 and sounds 1 and 3 to 12 on track 1, so
     * music and effects can overlap; sound 2 is not assigned here. Otherwise every sound, from
     * getSoundCount()-1 down to 0, shares track 0.
     */
    private void loadSoundBank() {
        SoundManager.player = new SoundPlayer("snd.plf");
        if (SoundManager.player.getMaxTracks() >= 2) {
            SoundManager.player.setTrackCount(2);
            SoundManager.player.setSoundTrack(0, 0);
            SoundManager.player.setSoundTrack(1, 1);
            SoundManager.player.setSoundTrack(3, 1);
            SoundManager.player.setSoundTrack(4, 1);
            SoundManager.player.setSoundTrack(5, 1);
            SoundManager.player.setSoundTrack(6, 1);
            SoundManager.player.setSoundTrack(7, 1);
            SoundManager.player.setSoundTrack(8, 1);
            SoundManager.player.setSoundTrack(9, 1);
            SoundManager.player.setSoundTrack(10, 1);
            SoundManager.player.setSoundTrack(11, 1);
            SoundManager.player.setSoundTrack(12, 1);
        } else {
            SoundManager.player.setTrackCount(1);
            for (int i = SoundManager.player.getSoundCount() - 1; i >= 0; i--) {
                SoundManager.player.setSoundTrack(i, 0);
            }
        }
    }

    /**
     * Builds the engine, reads the canvas size, creates the purchase handler and chooses
     * menuSequence from its carrier code. No images or sounds load here; that happens in state 16.
     */
    public GameScreen(GameMIDlet midlet) {
        this.random = new Random(ShooterCanvas.getTime());
        this.keyCount = 16;
        this.hitCounts = new int[this.keyCount];
        this.keyFlags = new boolean[this.keyCount];
        this.keyCursor = 0;
        this.updateTime = 0;
        this.frameTime = 0;
        this.drawTime = 0;
        this.idleTime = 0;
        this.startTime = 0L;
        this.timeoutMs = 30L;
        this.loadCounter = 0;
        this.loadCounter2 = 0;
        this.defaultScores = new String[][]{{"SCJ", "500"}, {"PQG", "450"}, {"ZLI", "400"}, {"QDN", "350"}, {"LZR", "300"}};
        this.pendingSubmit = false;
        this.pendingLoad = false;
        this.running = true;

        this.midlet = midlet;
        engine = new ShooterCanvas(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.purchaseHandler = new GameSession(midlet, this);
        carrierCode = purchaseHandler.getCarrierCode();
        if (carrierCode != null) {
            menuSequence = new byte[]{2, 3, 4, 5, 12, 6};
        } else {
            menuSequence = new byte[]{2, 3, 4, 5, 6};
        }
    }

    /**
     * Any failure, including imageBank still being null, gives null, so callers that draw the
     * result can fail later inside drawState's catch.
     */
    public static Image loadImage(int index) {
        try {
            return imageBank.getImage(index);
        } catch (Exception ex) {
            return null;
        }
    }

    public void loadRecords() {
        readRecords();
    }

    public void submitScoreValue(int score) {
        insertScore(Integer.toString(score));
    }

    /**
     * Places a score in the table and starts name entry for its row. Scanning from the bottom row
     * up, each row with a lower score moves selectedRecord up to it, and a tie stops the scan just
     * below the tied row. Example with 500,450,400,350,300 and 420: rows 4, 3 and 2 are beaten,
     * 450 is not, so the row is 2; rows 3 and 4 take the old rows 2 and 3 and row 2 gets 420. A
     * tie with 300 gives 5, which is out of range, so no entry.
     */
    public void insertScore(String scoreText) {
        if (ShooterCanvas.check1Failed()) {
            return;
        }
        try {
            this.selectedRecord = -1;
            // null or empty input leaves selectedRecord at -1; a non-numeric score throws on the
            // first parse and the catch leaves the table unchanged.
            if (scoreText != null && !scoreText.equals("")) {
                this.submitScore = scoreText;

                for (int i = this.highScores.length - 1; i >= 0; i--) {
                    System.out.println("table[" + i + "]:" + this.highScores[i][1]);
                    if (Integer.parseInt(scoreText) > Integer.parseInt(this.highScores[i][1])) {
                        this.selectedRecord = i;
                    } else if (Integer.parseInt(scoreText) == Integer.parseInt(this.highScores[i][1])) {
                        this.selectedRecord = i + 1;
                        break;
                    }
                }

                if (this.selectedRecord != -1 && this.selectedRecord < this.highScores.length) {
                    // Shifting from the bottom up copies each row down before it is overwritten,
                    // dropping the old last row.
                    for (int i = this.highScores.length - 1; this.selectedRecord >= 0 && i > this.selectedRecord; --i) {
                        this.highScores[i][0] = this.highScores[i - 1][0];
                        this.highScores[i][1] = this.highScores[i - 1][1];
                    }

                    if (this.selectedRecord >= 0) {
                        // Only the score is replaced; the row keeps its old name until
                        // updateNameInput writes the typed one.
                        this.highScores[this.selectedRecord][1] = scoreText;
                        this.nameEditing = false;
                        this.resetNameEntry();
                    }

                } else {
                    this.selectedRecord = -1;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts every letter at 'A' with the cursor on the first slot; nothing happens when no row is
     * selected.
     */
    private void resetNameEntry() {
        if (ShooterCanvas.check1Failed()) {
            return;
        }
        if (this.selectedRecord < 0) {
            return;
        }

        for (byte i = 0; i < this.nameChars.length; ++i) {
            this.nameChars[i] = 'A';
        }

        this.nameCursor = 0;
        this.currentChar = this.nameChars[0];
    }

    /**
     * Drops the menu images while gameplay paints; the images[0] check makes this run once. Slots
     * 8, 9, 11 and 12 stay, and a null images[0] later sends the menu through the reload in state
     * 17.
     */
    public void releaseImages() {
        if (this.images[0] != null) {
            this.images[0] = null;
            this.images[1] = null;
            this.images[2] = null;
            this.images[3] = null;
            this.images[4] = null;
            this.images[5] = null;
            this.images[6] = null;
            this.images[7] = null;
            this.images[10] = null;
        }
    }

    /**
     * Frees the logo, collects garbage and moves on to the first loading screen.
     */
    private void resetMemory() {
        this.logoImage = null;
        System.gc();
        this.setState(16);
    }

    /**
     * LEFT selects sound on and RIGHT off, as drawSoundPrompt highlights. Each soft key confirms
     * only its own choice: the left soft key only when sound is on and the right only when off,
     * while FIRE confirms either.
     */
    private void updateSoundPrompt() {
        if (this.isKeyPressed(KEY_SOFT_LEFT)) {
            if (SoundManager.enabled) {
                this.setState(16);
            }
        } else if (this.isKeyPressed(KEY_SOFT_RIGHT)) {
            if (!SoundManager.enabled) {
                this.setState(16);
            }
        } else if (this.isKeyPressed(KEY_RIGHT)) {
            SoundManager.enabled = false;
        } else if (this.isKeyPressed(KEY_LEFT)) {
            SoundManager.enabled = true;
        } else if (this.isKeyPressed(KEY_FIRE)) {
            this.setState(16);
        }

    }

    /**
     * With the game unlocked, it animates the title sprites, moves menuIndex and runs the chosen
     * entry. Otherwise the left soft key starts a purchase and the right one exits.
     */
    private void updateMenu() {
        if (unlocked) {
            frameCounter++;
            // Passes frameCounter modulo 3, and updateEnemies acts only on 0, so the sprites
            // change every third frame.
            this.updateEnemies((int) (frameCounter % 3L));
            // Each test falls through when the key is absent or the index is already at its end,
            // so UP on the first entry still reaches the down and select checks.
            if (!this.isKeyPressed(KEY_UP) && !this.isKeyPressed(KEY_ALT_UP) || menuIndex <= 0) {
                if (!this.isKeyPressed(KEY_DOWN) && !this.isKeyPressed(KEY_ALT_DOWN) || menuIndex >= menuSequence.length - 1) {
                    if (this.isKeyPressed(KEY_SOFT_LEFT) || this.isKeyPressed(KEY_FIRE) || this.isKeyPressed(KEY_ALT_FIRE)) {
                        savedMenuIndex = menuIndex;
                        switch (menuSequence[menuIndex]) {
                            case 2:
                                // Resets menuIndex before the options screen, which reuses it for
                                // its two rows.
                                menuIndex = 0;

                                canGoNext = 0;
                                setState(2);

                                break;
                            case 3:
                                setState(13);
                                break;
                            case 4:
                                setState(10);
                                break;
                            case 5:
                                setState(12);
                                break;
                            case 6:
                                setState(14);
                                break;
                            case 12:
                                // Falls through to the break after starting the purchase, so the
                                // screen state is not changed here.
                                this.purchaseHandler.buy();
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            default:
                                break;
                        }
                    }
                } else {
                    canGoNext = 1;
                    ++menuIndex;
                    if (menuIndex >= menuSequence.length - 1) {
                        canGoNext = 0;
                    }
                }
            } else {
                --menuIndex;
                canGoNext = 0;
                if (menuIndex <= 0) {

                    canGoNext = 1;
                }
            }

        } else if (this.isKeyPressed(KEY_SOFT_LEFT)) {
            // pendingState 1 is where state 20 returns after a failed send; state 19 shows the
            // sending message while the handler works.
            pendingState = 1;
            setState(19);
            pendingAction = 1;
            this.purchaseHandler.startPurchase(pendingAction);
        } else if (this.isKeyPressed(KEY_SOFT_RIGHT)) {
            this.setState(14);
        }
    }

    /**
     * Row 0 toggles sound with LEFT and RIGHT and resumes play on select, and the right soft key
     * also resumes. Row 1 returns to the title, through the reload state 17 when releaseImages has
     * dropped the menu images, and restarts sound 10.
     */
    private void updatePauseMenu() {
        if (ShooterCanvas.check1Failed()) {
            return;
        }
        frameCounter++;
        if (this.isKeyPressed(KEY_UP)) {
            menuIndex = 0;
        } else if (this.isKeyPressed(KEY_DOWN)) {
            menuIndex = 1;
        } else if (this.isKeyPressed(KEY_SOFT_RIGHT)) {
            this.setState(6);
        } else if (!this.isKeyPressed(KEY_SOFT_LEFT) && !this.isKeyPressed(KEY_FIRE) && !this.isKeyPressed(KEY_ALT_FIRE)) {
            if (this.isKeyPressed(KEY_LEFT)) {
                if (menuIndex == 0) {
                    SoundManager.enabled = true;
                }
            } else if (this.isKeyPressed(KEY_RIGHT) && menuIndex == 0) {
                SoundManager.enabled = false;
            }
        } else if (menuIndex == 0) {
            this.setState(6);
        } else {
            menuIndex = 0;
            if (this.images[0] == null) {
                this.setState(17);
                this.loadStepAlt = 0;
            } else {
                this.setState(1);
            }
            SoundManager.play(10, -1, SoundManager.enabled);
        }

    }

    /**
     * Runs the high-score screen and its three-letter name entry. UP steps the letter toward 'A'
     * (65) and DOWN toward 'Z' (90); LEFT and RIGHT move the cursor between slots 0 and 2.
     * Confirming works only while a row is selected and nameEditing is false: it writes the name,
     * saves all five records and ends entry.
     */
    private void updateNameInput() {
        try {
            this.frameCounter++;
            if (this.isKeyPressed(KEY_SOFT_RIGHT)) {
                menuIndex = savedMenuIndex;
                // Leaving when images were released goes through the reload state 17; with images
                // loaded, the return to the title happens only outside name entry.
                if (this.images[0] == null) {
                    this.setState(17);
                } else if (this.nameEditing) {
                    this.setState(1);
                }
            } else if (this.isKeyPressed(KEY_UP)) {
                if (this.currentChar > 65) {
                    --this.currentChar;
                    this.nameChars[this.nameCursor] = (char) this.currentChar;
                }
            } else if (this.isKeyPressed(KEY_DOWN)) {
                if (this.currentChar < 90) {
                    ++this.currentChar;
                    this.nameChars[this.nameCursor] = (char) this.currentChar;
                }
            } else if (this.isKeyPressed(KEY_LEFT)) {
                if (this.nameCursor > 0) {
                    --this.nameCursor;
                    this.currentChar = this.nameChars[this.nameCursor];
                }
            } else if (this.isKeyPressed(KEY_RIGHT)) {
                if (this.nameCursor < this.nameChars.length - 1) {
                    ++this.nameCursor;
                    this.currentChar = this.nameChars[this.nameCursor];
                }
            } else if ((this.isKeyPressed(KEY_SOFT_LEFT) || this.isKeyPressed(KEY_FIRE) || this.isKeyPressed(KEY_ALT_FIRE)) && this.selectedRecord >= 0 && !this.nameEditing) {
                this.highScores[this.selectedRecord][0] = this.charsToString(this.nameChars);
                this.saveRecords();
                this.nameCursor = 0;
                this.currentChar = this.nameChars[this.nameCursor];
                this.nameEditing = true;
                this.selectedRecord = -1;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Forwards 100 on UP, 200 on DOWN and 500 on leaving to TextRenderer.scheduleText, which
     * interprets these values.
     */
    private void updateHelp() {
        if (this.isKeyPressed(KEY_SOFT_RIGHT)) {
            this.closeHelp();
            TextRenderer.scheduleText(500, false);
        } else if (this.isKeyPressed(KEY_UP)) {
            TextRenderer.scheduleText(100, false);
        } else if (this.isKeyPressed(KEY_DOWN)) {
            TextRenderer.scheduleText(200, false);
        }

    }

    private void updateAbout() {
        if (ShooterCanvas.check1Failed()) {
            return;
        }
        if (this.isKeyPressed(KEY_SOFT_RIGHT)) {
            this.closeAbout();
            TextRenderer.scheduleText(500, false);
        } else if (this.isKeyPressed(KEY_UP)) {
            TextRenderer.scheduleText(100, false);
        } else if (this.isKeyPressed(KEY_DOWN)) {
            TextRenderer.scheduleText(200, false);
        }

    }

    /**
     * closeAbout and closeHelp put back the saved menu position and zero their own counter before
     * returning to the title.
     */
    private void closeAbout() {
        menuIndex = savedMenuIndex;
        loadCounter = 0;
        this.setState(1);
    }

    private void closeHelp() {
        menuIndex = savedMenuIndex;
        loadCounter2 = 0;
        this.setState(1);
    }

    /**
     * Only scene 2 of the engine can be paused with the left soft key; showNotify applies the same
     * condition.
     */
    public void checkPause() {
        if (engine.scene == 2 && this.isKeyPressed(KEY_SOFT_LEFT)) {
            this.setState(7);
        }
    }

    /**
     * Animates the story screen, then hands input and text scrolling to updateScrollText.
     */
    private void updateStory() {
        frameCounter++;
        if (frameCounter % 8L == 7L) {
            frameFlip = ++frameFlip % 2;
        }

        // After resetScroll, frameCounter starts at -10, so nothing moves for ten frames. For
        // phase p = frameCounter % 51 from 0 to 49 the step grows with p: with screenWidth 240,
        // scrollWidth is 160 and p=49 adds 160*49/816 = 9 to scrollX and subtracts 35*49/816 = 2
        // from scrollY.
        if (frameCounter >= 0L && frameCounter % 51L < 50L) {
            scrollX += scrollWidth * (int) (frameCounter % 51L) / 816;
            scrollY -= scrollSpeed * (int) (frameCounter % 51L) / 816;
        } else if (frameCounter >= 0L) {
            // At phase 50 the decrement cancels the next increment, holding the phase for 15
            // frames of 3 px steps, after which resetScroll restarts the cycle.
            if (scrollCount < 15) {
                --frameCounter;
                scrollY -= 3;
                scrollX += 3;
                ++scrollCount;
            } else {
                resetScroll();
            }
        }

        updateScrollText();
    }

    /**
     * FIRE, the left soft key or ALT_FIRE, without UP or DOWN, leaves the story and starts a new
     * game. Otherwise, when the text is taller than the box plus one line, it auto-scrolls in
     * scrollDirection.
     */
    private void updateScrollText() {
        try {
            if (!this.isKeyPressed(KEY_UP) && !this.isKeyPressed(KEY_DOWN) && (this.isKeyPressed(KEY_FIRE) || this.isKeyPressed(KEY_SOFT_LEFT) || this.isKeyPressed(KEY_ALT_FIRE))) {
                this.textLines = null;
                System.gc();
                // The engine is reset after entering state 6, and the next frame's updateState is
                // the first to run its logic.
                this.setState(6);
                engine.loadProgress = 0;
                engine.scene = 0;
                SoundManager.player.stopAll();
                engine.resetState();
            } else {
                ++this.scrollTimer;
                // Example: 20 lines of 16 px with spacing 1 need 340 px, so with a 200 px box (340
                // > 216) the text scrolls.
                if (this.scrollDirection == 1 && this.scrollTimer > this.scrollDelay && (this.lineHeight + this.lineSpacing) * this.textLines.length > this.boxHeight + this.lineHeight) {
                    if (this.firstLine == 0 && this.textY == this.textTopY) {
                        // Sleeps the frame thread for 15 frame delays, 1200 ms at 80, whenever the
                        // text rests at its start.
                        this.pause(frameDelay * 15);
                    }

                    if (this.firstLine < this.textLines.length - 1) {
                        this.textY -= this.scrollStep;
                        // Once the text has moved more than lineHeight, it snaps back to textTopY
                        // and firstLine advances. With spacing equal to scrollStep, the snap
                        // happens after exactly lineHeight+lineSpacing px, so the next line lands
                        // where the previous one was.
                        if (this.textTopY - this.textY > this.lineHeight) {
                            this.textY += this.textTopY - this.textY;
                            ++this.firstLine;
                            this.scrollTimer = 0;
                        }
                    }

                    // On the last line it sleeps two frame delays each frame, then returns to the
                    // first line.
                    if (this.firstLine == this.textLines.length - 1) {
                        this.pause(frameDelay * 2);
                        if (this.scrollTimer > this.scrollDelay + 1) {
                            this.scrollTimer = 0;
                            this.firstLine = 0;
                            this.textY = this.textTopY;
                        }
                    }
                } else if (this.scrollDirection == -1 && this.scrollTimer > this.scrollDelay && (this.lineHeight + this.lineSpacing) * this.textLines.length > this.boxHeight + this.lineHeight) {
                    if (this.firstLine > 0) {
                        if (this.textTopY - this.lineLimitY < this.lineHeight && this.firstLine > 0 && this.lineLimitY == this.textY) {
                            --this.firstLine;
                            this.lineLimitY -= this.lineHeight + this.lineSpacing;
                            this.textY -= this.lineHeight + this.lineSpacing;
                        }

                        this.textY += this.scrollStep;
                        if (this.textY - this.lineLimitY > this.lineHeight) {
                            if (this.textY - this.lineLimitY > this.lineHeight) {
                                this.textY = this.lineLimitY;
                            }

                            --this.firstLine;
                            this.scrollTimer = 0;
                        }
                    }

                    if (this.firstLine == 0 && this.textTopY - this.textY > this.scrollStep) {
                        this.textY += this.scrollStep;
                    } else if (this.textTopY <= this.textY) {
                        this.textY = this.textTopY;
                        this.firstLine = 0;
                        this.scrollTimer = 0;
                        this.scrollDirection = 1;
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("e = " + ex);
        }
    }

    /**
     * Gives 0 to max-1, because the remainder of nextInt keeps the dividend's sign and abs removes
     * it; max must not be 0.
     */
    public int randomBelow(int max) {
        if (ShooterCanvas.check1Failed()) {
            return 0;
        }
        return Math.abs(this.random.nextInt() % max);
    }

    /**
     * Gives -(max-1) to max-1; a max of 0 throws ArithmeticException.
     */
    public int randomSigned(int max) {
        return this.random.nextInt() % max;
    }

    /**
     * With flicker 0, each dead sprite respawns at frame 0 and each live one advances a frame with
     * a jitter of up to 3 px; after frame 3 it is marked dead. Example with a 240 by 320 screen: x
     * = 120 ± 115, from 5 to 235, and y = 320 - (0..63) - 4, from 253 to 316.
     */
    private void updateEnemies(int flicker) {
        this.initEnemies();

        for (int i = 0; i < 4; ++i) {
            if (this.enemyDead[i] && flicker == 0) {

                this.enemyFrame[i] = 0;
                this.enemyDead[i] = false;
                this.enemyX[i] = screenWidth / 2 + this.randomSigned(screenWidth / 2 - 4);
                this.enemyY[i] = screenHeight - this.randomBelow(screenHeight / 5) - 4;
            } else if (flicker == 0) {
                ++this.enemyFrame[i];
                if (this.enemyFrame[i] > 3) {
                    this.enemyDead[i] = true;
                    this.enemyFrame[i] = 3;
                } else {
                    this.enemyX[i] += this.randomSigned(4);
                    this.enemyY[i] += this.randomSigned(4);
                }
            }
        }

    }

    /**
     * Allocates the arrays on first use. If any array was missing, all four sprites get random
     * frames and positions; otherwise they keep their state.
     */
    private void initEnemies() {
        if (ShooterCanvas.check1Failed()) {
            return;
        }
        int existing = 1;
        if (this.enemyX == null) {
            this.enemyX = new int[4];

            existing = 0;
        }

        if (this.enemyY == null) {
            this.enemyY = new int[4];

            existing = 0;
        }

        if (this.enemyFrame == null) {
            this.enemyFrame = new int[4];
            existing = 0;
        }

        if (this.enemyDead == null) {
            this.enemyDead = new boolean[4];
            existing = 0;
        }

        for (int i = 0; existing == 0 && i < 4; ++i) {
            this.enemyFrame[i] = this.randomBelow(4);
            this.enemyDead[i] = false;
            this.enemyX[i] = screenWidth / 2 + this.randomSigned(screenWidth / 2 - 4);
            this.enemyY[i] = screenHeight - this.randomBelow(screenHeight / 5) - 4;
        }

    }

    /**
     * Blocks the calling frame loop, so the frame timing and input handling wait too; an interrupt
     * ends the sleep early without notice.
     */
    private void pause(long delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (Exception ex) {
        }
    }

    /**
     * Row 0 sets difficulty, with LEFT for hard and RIGHT for normal, and row 1 sets sound, with
     * LEFT off, stopping all tracks, and RIGHT on, starting sound 10. The right soft key returns
     * to the title, and select starts the story text in state 3.
     */
    private void updateOptions() {
        frameCounter++;
        if (this.isKeyPressed(KEY_UP)) {
            menuIndex = 0;
        } else if (this.isKeyPressed(KEY_DOWN)) {
            menuIndex = 1;
        } else if (this.isKeyPressed(KEY_SOFT_RIGHT)) {
            menuIndex = savedMenuIndex;
            this.textLines = null;
            System.gc();
            if (this.images[0] == null) {
                this.setState(17);
            } else {
                this.setState(1);
            }
        } else if (!this.isKeyPressed(KEY_SOFT_LEFT) && !this.isKeyPressed(KEY_FIRE)) {
            if (this.isKeyPressed(KEY_LEFT)) {
                if (menuIndex == 0) {
                    this.setHardMode(true);
                } else {
                    SoundManager.enabled = false;
                    SoundManager.player.stopAll();
                }
            } else if (this.isKeyPressed(KEY_RIGHT)) {
                if (menuIndex == 0) {
                    this.setHardMode(false);
                } else {
                    SoundManager.enabled = true;
                    SoundManager.play(10, -1, SoundManager.enabled);
                }
            }
        } else {
            selectedIndex = menuIndex;
            frameCounter = 0L;
            this.resetScroll();
            // Example with screenWidth 240: the panel is 240*2/3+10 = 170 px wide and the text is
            // wrapped to 160 px.
            panelWidth = screenWidth * 2 / 3 + 10;
            panelHeight = GameData.layout[42][3];
            frameFlip = 0;
            bulletX = 5;
            bulletY = 10;

            this.initText(StringTable.get(12), menuFont, panelWidth - 10, panelHeight);
            this.setState(3);
        }

    }

    /**
     * Fills a white triangle of size+1 rows, one pixel at a time: each row r from 0 to size/2
     * grows r px wide, mirrored from the bottom. Direction 0 grows left from centerX, pointing
     * left; any other value grows right. With size 9, rows 4 and 5 are the widest at 4 px.
     */
    private void drawArrowOutline(TextRenderer surface, int direction, int size, int centerX, int centerY) {
        if (ShooterCanvas.check1Failed()) {
            return;
        }
        surface.setColorRgb(255, 255, 255);
        if (direction == 0) {
            for (byte row = 0; row <= size / 2; ++row) {
                surface.fillRect(centerX - row, centerY + row, row, 1);
                surface.fillRect(centerX - row, centerY + size - row, row, 1);
            }
        } else {
            for (byte row = 0; row <= size / 2; ++row) {
                surface.fillRect(centerX, centerY + row, row, 1);
                surface.fillRect(centerX, centerY + size - row, row, 1);
            }
        }

    }

    /**
     * Draws a white triangle 2r px wide per row, then a red one a row smaller inside it, leaving a
     * 1 px white border. Direction 0 points up from centerY and any other direction points down;
     * with size 7 the white base is 16 px.
     */
    private void drawArrowFilled(TextRenderer surface, int direction, int size, int centerX, int centerY) {
        surface.setColorRgb(255, 255, 255);
        byte row;
        if (direction == 0) {
            for (row = 0; row <= size + 1; ++row) {
                surface.fillRect(centerX - row, centerY + row - 1, row * 2, 1);
            }

            surface.setColorRgb(255, 0, 0);
            for (row = 0; row < size; ++row) {
                surface.fillRect(centerX - row, centerY + row, row * 2, 1);
            }
        } else {
            for (row = 0; row <= size + 1; ++row) {
                surface.fillRect(centerX - row, centerY + size - row, row * 2, 1);
            }

            surface.setColorRgb(255, 0, 0);
            for (row = 0; row < size; ++row) {
                surface.fillRect(centerX - row, centerY + size - row - 1, row * 2, 1);
            }
        }

    }

    /**
     * The anchors are MIDP Graphics flags: 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 40 is
     * BOTTOM|RIGHT, placing the soft-key labels in the bottom corners.
     */
    private void drawPauseMenu(TextRenderer surface) {
        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, screenWidth, screenHeight);
        int height = menuFont.getHeight();
        int startY = screenHeight / 2 - height * 3;
        this.drawCenteredText(surface, screenWidth, startY, menuFont, StringTable.get(32), menuIndex == 0 ? 1 : 0);
        startY = screenHeight / 2 - height * 2;
        this.drawCenteredText(surface, screenWidth, startY, menuFont, SoundManager.enabled ? StringTable.get(34) : StringTable.get(33), 0);
        startY = screenHeight / 2 + height * 2;
        this.drawCenteredText(surface, screenWidth, startY, menuFont, StringTable.get(38), menuIndex == 1 ? 1 : 0);
        int step = 8;
        // The arrow for the current sound setting stays steady; the other one blinks off when
        // frameCounter % 8 is 1 or 3 while row 0 is selected, and stays steady while row 1 is
        // selected.
        if (SoundManager.enabled) {
            this.drawArrowOutline(surface, 0, 9, screenWidth / 2 - 15, screenHeight / 2 - height * 2 + 5);
            if (frameCounter % step != 1L && frameCounter % step != 3L && menuIndex == 0 || menuIndex == 1) {
                this.drawArrowOutline(surface, 1, 9, screenWidth / 2 + 15, screenHeight / 2 - height * 2 + 5);
            }
        } else {
            this.drawArrowOutline(surface, 1, 9, screenWidth / 2 + 15, screenHeight / 2 - height * 2 + 5);
            if (frameCounter % step != 1L && frameCounter % step != 3L && menuIndex == 0 || menuIndex == 1) {
                this.drawArrowOutline(surface, 0, 9, screenWidth / 2 - 15, screenHeight / 2 - height * 2 + 5);
            }
        }

        surface.drawString(StringTable.get(44), 2, screenHeight - 2, 36);
        surface.drawString(StringTable.get(41), screenWidth - 2, screenHeight - 2, 40);

    }

    /**
     * Draws the difficulty row at center-2h and the sound row at center+2h, each with arrows on
     * both sides; the arrow that can still be chosen blinks while its row is selected.
     */
    private void drawOptions(TextRenderer surface) {
        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, screenWidth, screenHeight);
        int height = menuFont.getHeight();
        int startY = screenHeight / 2 - height * 3;
        this.drawCenteredText(surface, screenWidth, startY, menuFont, StringTable.get(35), 0);
        startY = screenHeight / 2 - height * 2;
        this.drawCenteredText(surface, screenWidth, startY, menuFont, this.isHardMode() ? StringTable.get(11) : StringTable.get(10), menuIndex == 0 ? 1 : 0);
        startY = screenHeight / 2 + height;
        this.drawCenteredText(surface, screenWidth, startY, menuFont, StringTable.get(32), 0);
        startY = screenHeight / 2 + height * 2;
        this.drawCenteredText(surface, screenWidth, startY, menuFont, SoundManager.enabled ? StringTable.get(34) : StringTable.get(33), menuIndex == 1 ? 1 : 0);
        int step = 8;
        if (this.isHardMode()) {
            this.drawArrowOutline(surface, 0, 9, screenWidth / 2 - 15, screenHeight / 2 - height * 2 + 5);
            if (frameCounter % step != 1L && frameCounter % step != 3L && menuIndex == 0 || menuIndex == 1) {
                this.drawArrowOutline(surface, 1, 9, screenWidth / 2 + 15, screenHeight / 2 - height * 2 + 5);
            }
        } else {
            this.drawArrowOutline(surface, 1, 9, screenWidth / 2 + 15, screenHeight / 2 - height * 2 + 5);
            if (frameCounter % step != 1L && frameCounter % step != 3L && menuIndex == 0 || menuIndex == 1) {
                this.drawArrowOutline(surface, 0, 9, screenWidth / 2 - 15, screenHeight / 2 - height * 2 + 5);
            }
        }

        if (!SoundManager.enabled) {
            this.drawArrowOutline(surface, 0, 9, screenWidth / 2 - 15, screenHeight / 2 + height * 2 + 5);
            if (frameCounter % step != 1L && frameCounter % step != 3L && menuIndex == 1 || menuIndex == 0) {
                this.drawArrowOutline(surface, 1, 9, screenWidth / 2 + 15, screenHeight / 2 + height * 2 + 5);
            }
        } else {
            this.drawArrowOutline(surface, 1, 9, screenWidth / 2 + 15, screenHeight / 2 + height * 2 + 5);
            if (frameCounter % step != 1L && frameCounter % step != 3L && menuIndex == 1 || menuIndex == 0) {
                this.drawArrowOutline(surface, 0, 9, screenWidth / 2 - 15, screenHeight / 2 + height * 2 + 5);
            }
        }

        surface.drawString(StringTable.get(44), 2, screenHeight - 2, 36);
        surface.drawString(StringTable.get(41), screenWidth - 2, screenHeight - 2, 40);

    }

    /**
     * Fills two panel colours, draws images[7] raised by layout row 42, then the wrapped text
     * clipped to the box, then one frame of the sprite strip images[11]. The clip is reset after
     * each part because it stays on the surface.
     */
    private void drawStory(TextRenderer surface) {
        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, screenWidth, screenHeight);

        surface.setColorRgb(60, 85, 206);
        surface.fillRect(0, 0, screenWidth - panelWidth, panelHeight);
        surface.setColorRgb(52, 49, 170);
        surface.fillRect(screenWidth - panelWidth, 0, panelWidth, panelHeight);
        surface.drawImage(this.images[7], 0, -GameData.layout[42][1],
                20);

        surface.setColorRgb(255, 255, 255);

        surface.setFont(menuFont);
        surface.setClip(this.textX, this.textTopY - 1, this.textWidth, this.boxHeight + 1);
        // Stops at visibleLines or the end of textLines, whichever comes first, and skips null
        // slots.
        for (int i = 0; i < this.visibleLines && i + this.firstLine < this.textLines.length; ++i) {
            if (this.textLines[i + this.firstLine] != null) {
                surface.drawString(this.textLines[i + this.firstLine], this.textX, this.textY + (this.lineHeight + this.lineSpacing) * i, 20);
            }
        }

        surface.setClip(0, 0, screenWidth, screenHeight);

        surface.setClip(this.bulletX, this.bulletY, GameData.layout[39][2],
                GameData.layout[39][3]);
        // Shifting the strip left by one frame width when frameFlip is 1 puts the second frame
        // inside the clip.
        surface.drawImage(this.images[11], this.bulletX -
                GameData.layout[39][2] * this.frameFlip, this.bulletY, 20);

        surface.setClip(0, 0, screenWidth, screenHeight);
        surface.drawString(StringTable.get(44), 2, screenHeight - 2, 36);
    }

    /**
     * The -10 start gives ten still frames before updateStory moves anything.
     */
    private void resetScroll() {
        this.scrollCount = 0;
        this.frameCounter = -10L;
        this.scrollX = 30;
        this.scrollY = screenHeight - 15;
        this.scrollWidth = screenWidth - 80;
        this.scrollSpeed = 35;

    }

    /**
     * A selected item gets a red box 1 px larger than its text; the text is always drawn white
     * from its top-left corner.
     */
    private void drawCenteredText(TextRenderer surface, int pageWidth, int y, Font font, String text, int isSelected) {
        surface.setFont(font);
        int x = pageWidth / 2 - font.stringWidth(text) / 2;
        int drawHeight = font.getHeight();
        if (isSelected == 1) {
            surface.setColorRgb(255, 0, 0);
            surface.fillRect(x - 1, y - 1, font.stringWidth(text) + 1, drawHeight + 1);
        }

        surface.setColorRgb(255, 255, 255);
        surface.drawString(text, x, y, 20);
    }

    /**
     * lineSpacing borrows scrollStep, so lines are 1 px apart at the default step. Three extra
     * visibleLines cover lines partly scrolled into view. With height = panelHeight, as
     * updateOptions passes it, textY starts at 0.
     */
    private void initText(String text, Font font, int width, int height) {
        // Example: with screenWidth 240, panelWidth 170 and width 160, textX = 240 - 330/2 = 75,
        // which is 5 px inside the panel starting at 70. Any exception, such as a null text,
        // leaves the fields partly set.
        try {
            this.wrapText(text.toCharArray(), font, width);
            this.firstLine = 0;
            this.lineSpacing = this.scrollStep;
            this.boxHeight = height;
            this.visibleLines = this.boxHeight / (this.lineHeight + this.lineSpacing) + 3;
            this.textWidth = width;
            this.textY = (this.boxHeight - panelHeight) / 2;
            this.textTopY = this.textY;
            this.textX = screenWidth - (panelWidth + this.textWidth) / 2;
            this.scrollDirection = 1;

        } catch (Exception ex) {
        }
    }

    /**
     * Builds a new one-character String each call; wrapText compares and measures these.
     */
    private String charToString(char ch) {
        StringBuffer sb = new StringBuffer();
        sb.append(ch);
        return sb.toString();
    }

    private String charsToString(char[] chars) {
        StringBuffer sb = new StringBuffer();
        sb.append(chars);
        return sb.toString();
    }

    // splits the text into lines no wider than maxWidth; '#' forces a line break
    private void wrapText(char[] chars, Font font, int maxWidth) {
        try {
            // An empty input returns before textLines or lineHeight change, so the previous text
            // stays.
            if (chars.length <= 0) {
                return;
            }
            this.textLines = null;
            System.gc();
            int pendingLength = chars.length;
            int lineIndex = 0;
            // Sizes the array from the width of one wide glyph: 100 chars of 12 px at maxWidth 160
            // give 100*12/160+1 = 8 slots, and resizeLines adds slots one at a time if more are
            // needed.
            int charWidth = font.stringWidth("\u4e2d");
            int lineHeightCalc = font.getHeight();
            this.textLines = new String[pendingLength * charWidth / maxWidth + 1];
            String pendingChar = "";
            String current = "";

            for (int i = 0; i < pendingLength; ++i) {
                font.stringWidth(this.charToString(chars[i]));

                if (lineIndex >= this.textLines.length) {
                    this.resizeLines(this.textLines, 1);
                }

                if (this.textLines[lineIndex] == null) {
                    this.textLines[lineIndex] = "";
                }

                if (!this.charToString(chars[i]).equals("#")) {
                    pendingChar = this.charToString(chars[i]);
                    // A character that would bring the line to maxWidth or beyond starts the next
                    // line instead.
                    if (font.stringWidth(pendingChar + current) < maxWidth) {
                        current = current + pendingChar;
                        pendingChar = "";
                    } else {
                        this.textLines[lineIndex++] = current;
                        current = pendingChar;
                        pendingChar = "";
                    }
                } else if (this.charToString(chars[i]).equals("#")) {
                    this.textLines[lineIndex++] = current;
                    pendingChar = "";
                    current = "";
                }
            }

            // Compares references, so a line reset to the literal "" counts as empty; any built-up
            // text is stored as the last line.
            if (current != "") {
                if (lineIndex >= this.textLines.length) {
                    this.resizeLines(this.textLines, 1);
                }

                this.textLines[lineIndex] = current;
            }

            // Passing the full length selects trim mode, removing trailing empty slots left by the
            // estimate.
            this.resizeLines(this.textLines, this.textLines.length);
            this.lineHeight = lineHeightCalc;
        } catch (Exception ex) {
        }
    }

    // grows textLines by linesToAdd, or trims trailing empty lines when linesToAdd >= length
    private void resizeLines(String[] source, int linesToAdd) {
        try {
            int skipped;
            // Both modes replace this.textLines, whatever array is passed as source. Trim example:
            // {"a","b","",null} loses two entries and becomes {"a","b"}; entries are tested by
            // reference against "" and " ".
            if (linesToAdd >= source.length) {
                skipped = 0;

                for (int i = source.length - 1; i >= 0 && (source[i] == null || source[i] == "" || source[i] == " "); --i) {
                    ++skipped;
                }

                if (skipped > 0) {
                    String[] updated = new String[source.length - skipped];

                    for (int i = 0; i < updated.length; ++i) {
                        updated[i] = source[i];
                    }

                    this.textLines = null;
                    this.textLines = updated;
                    updated = null;
                    System.gc();
                }
            } else {
                String[] updated = new String[source.length + linesToAdd];

                for (skipped = 0; skipped < source.length; ++skipped) {
                    updated[skipped] = source[skipped];
                }

                this.textLines = null;
                this.textLines = updated;
                updated = null;
                System.gc();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clips each live sprite to its frame's width and height, then draws the strip shifted left by
     * that frame's offset so only the frame shows; for frame 2 that is 16 by 17 px at offset 20.
     */
    private void drawEnemies(TextRenderer surface) {
        if (this.enemyFrame != null && this.enemyY != null && this.enemyY != null) {

            for (int i = 0; i < 4; ++i) {
                if (!this.enemyDead[i]) {

                    surface.setClip(this.enemyX[i], this.enemyY[i], this.enemyFrame[i] * 4 + 8,
                            enemyHeights[this.enemyFrame[i]]);
                    surface.drawImage(this.images[9], this.enemyX[i] -
                            enemyOffsets[this.enemyFrame[i]], this.enemyY[i], 20);
                    surface.setClip(0, 0, screenWidth, screenHeight);
                }
            }

        }
    }

    /**
     * Reloads the title images after gameplay released them, one step per frame. It fills only
     * null slots 0 and 2 to 7 at fixed counts and enters the title at 100, so it takes at least
     * 100 frames, 8 seconds at 80 ms. Slots 1 and 10 are not reloaded here; drawHighScores reloads
     * slot 1 when needed.
     */
    private void drawLoading(TextRenderer surface) {
        ++this.loadStepAlt;
        switch (this.loadStepAlt) {
            case 17:
                if (this.images[0] == null) {
                    this.images[0] = GameScreen.loadImage(20);
                }
                break;
            case 26:
                if (this.images[2] == null) {
                    this.images[2] = GameScreen.loadImage(22);
                }
                break;
            case 39:
                if (this.images[3] == null) {
                    this.images[3] = GameScreen.loadImage(23);
                }
                break;
            case 52:
                if (this.images[4] == null) {
                    this.images[4] = GameScreen.loadImage(24);
                }
                break;
            case 74:
                if (this.images[5] == null) {
                    this.images[5] = GameScreen.loadImage(25);
                }
                break;
            case 80:
                if (this.images[6] == null) {
                    this.images[6] = GameScreen.loadImage(26);
                }
                break;
            case 92:
                if (this.images[7] == null) {
                    this.images[7] = GameScreen.loadImage(27);
                }
                break;
            case 100:
                this.setState(1);
                this.loadStepAlt = 0;
        }

        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, screenWidth, screenHeight);
        surface.setColorRgb(255, 255, 255);
        surface.drawString("\u8f7d\u5165\u4e2d...", screenWidth / 2, screenHeight / 2 - 20, 17);
        // The bar runs screenWidth*step/100 px, reaching the full width at step 100.
        surface.drawLine(0, screenHeight / 2, screenWidth * this.loadStepAlt / 100,
                screenHeight / 2);
        surface.drawString(new StringBuffer()
                .append(this.loadStepAlt).append("%").toString(), screenWidth / 2,
                screenHeight / 2 + 20, 17);
    }

    /**
     * Highlights the current choice in blue at the bottom corners, matching the keys handled by
     * updateSoundPrompt.
     */
    private void drawSoundPrompt(TextRenderer surface) {
        if (ShooterCanvas.check1Failed()) {
            return;
        }
        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, this.getWidth(),
                this.getHeight());
        surface.setColorRgb(255, 255, 255);
        surface.drawString("\u5f00\u542f\u58f0\u97f3?",
                this.getWidth() / 2, this.getHeight() / 2, 17);
        if (SoundManager.enabled) {
            surface.setColorRgb(0, 0, 200);
        } else {
            surface.setColorRgb(255, 255, 255);
        }

        surface.drawString("\u662f", 0, this.getHeight(), 36);
        if (!SoundManager.enabled) {
            surface.setColorRgb(0, 0, 200);
        } else {
            surface.setColorRgb(255, 255, 255);
        }

        surface.drawString("\u5426",
                this.getWidth(), this.getHeight(), 40);
    }

    /**
     * The first load, one step per frame. The image bank is opened at step 2, before any loadImage
     * at step 5; the sound bank loads before the sound 10 started at step 100; and records are
     * read at step 19, so unlocked is known before the title appears. The images array is reused
     * if it already exists.
     */
    private void drawLoadingScreen(TextRenderer surface) {
        ++this.loadStep;
        switch (this.loadStep) {
            case 2:
                if (this.images == null) {
                    if (carrierCode == null) {
                        // One or two slots beyond GameData.imageIds, the second only with a
                        // carrier code, for images[12].
                        this.images = new Image[GameData.imageIds.length + 1];
                    } else {
                        this.images = new Image[GameData.imageIds.length + 2];
                    }
                }

                this.loadImageBank();
                break;
            case 5:
                this.images[0] = GameScreen.loadImage(20);
                this.loadSoundBank();
                break;
            case 10:
                this.images[2] = GameScreen.loadImage(22);
                break;
            case 13:
                this.images[3] = GameScreen.loadImage(23);
                StringTable.load();
                break;
            case 19:
                this.images[4] = GameScreen.loadImage(24);
                this.loadRecords();
                break;
            case 28:
                this.images[5] = GameScreen.loadImage(25);
                break;
            case 30:
                this.images[6] = GameScreen.loadImage(26);
                break;
            case 37:
                this.images[8] = GameScreen.loadImage(16);
                break;
            case 45:
                this.images[9] = GameScreen.loadImage(4);
                break;
            case 49:
                this.images[7] = GameScreen.loadImage(27);
                break;
            case 52:
                this.images[1] = GameScreen.loadImage(21);
                break;
            case 67:
                this.images[10] = GameScreen.loadImage(28);
                break;
            case 72:
                this.images[11] = GameScreen.loadImage(32);
                break;
            case 84:
                if (carrierCode != null) {
                    this.images[12] = GameScreen.loadImage(33);
                }
                break;
            case 100:
                this.setState(1);
                SoundManager.play(10, -1, SoundManager.enabled);
                this.loadStep = 0;
        }

        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, screenWidth, screenHeight);
        surface.setColorRgb(255, 255, 255);
        surface.drawString("\u8f7d\u5165\u4e2d...", screenWidth / 2, screenHeight / 2 - 20, 17);
        surface.drawLine(0, screenHeight / 2, screenWidth * this.loadStep / 100,
                screenHeight / 2);
        surface.drawString(new StringBuffer()
                .append(this.loadStep).append("%").toString(), screenWidth / 2,
                screenHeight / 2 + 10, 17);
    }

    /**
     * Paints the first frame white after run sets 15 and moves straight to state 0.
     */
    private void drawBlank(TextRenderer surface) {
        surface.setColor(16777215);
        surface.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.setState(0);
    }

    /**
     * Runs resetMemory, which enters the loading screen.
     */
    private void drawClear(TextRenderer surface) {
        this.resetMemory();
        this.pendingSubmit = false;
    }

    private void drawTitle(TextRenderer surface) {
        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, screenWidth, screenHeight);
        surface.drawImage(this.images[0], screenWidth / 2, screenHeight / 2, 3);
        if (unlocked) {
            // Centres the current entry's image horizontally at two thirds of the height; the
            // arrows hide when frameCounter % 5 is 1 or 2, so they show on 3 of 5 frames.
            int centerX = (screenWidth - this.images[menuSequence[menuIndex]].getWidth()) / 2;
            int centerY = screenHeight * 2 / 3;
            surface.drawImage(this.images[menuSequence[menuIndex]], centerX, centerY, 20);
            if (menuIndex != 0 && frameCounter % 5L != 1L && frameCounter % 5L != 2L) {
                this.drawArrowFilled(surface, 0, 7, screenWidth / 2, centerY - 13);
            }

            // Uses the height of images[2] for every entry, so the down arrow sits at the same
            // place whatever the menu image.
            int arrowY = centerY + this.images[2].getHeight();

            if (menuIndex < menuSequence.length - 1 && frameCounter % 5L != 1L && frameCounter % 5L != 2L) {
                this.drawArrowFilled(surface, 1, 7, screenWidth / 2, arrowY + 6);
            }
        }

        this.drawEnemies(surface);

        if (!unlocked) {
            try {
                // Built each frame from fixed strings and sendCount; an out-of-range sendCount
                // throws and the catch skips the dialog for that frame.
                drawBuyDialog(surface, "\u7ea2\u8272\u8b66\u6212(\u6b63\u7248) \u53ef\u80fd\u662f\u5f88\u591a\u4eba\u73a9\u7684\u7b2c\u4e00\u4e2a\u7535\u8111\u6e38\u620f\uff0c\u4f53\u4f1a\u4e00\u4e0b\u624b\u673a\u7248\u628a\u3002\u7acb\u5373\u5f00\u542f,\u7ec8\u8eab\u6709\u6548\uff01"
                        + "\u9700\u53d1\u9001" + GameScreen.chineseNumbers[1] + "\u6761\u77ed\u4fe1\uff0c"
                        + "\u5f53\u524d\u53d1\u9001\u7b2c" + GameScreen.chineseNumbers[sendCount] + "\u6761\u77ed\u4fe1," + "\u6536\u53d6\u4fe1\u606f\u8d392\u5143/\u6761,\u4e0d\u542b\u901a\u8baf\u8d39,\u5ba2\u670d\u7535\u8bdd:" + "13000000000");
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Draws the message and soft-key labels in black at offsets of 1 px around their position,
     * then in yellow on top, giving outlined text; the yellow frame sits between two black ones.
     */
    private void drawBuyDialog(TextRenderer g, String text) {
        try {
            g.setFont(smallFont);
            g.setColorRgb(0, 0, 0);
            g.drawRect(9, 14, this.getWidth() - 18, this.getHeight() - 38);
            g.drawRect(11, 16, this.getWidth() - 22, this.getHeight() - 42);
            TextRenderer.drawWrapped(g, text, 0, 12, 17, this.getWidth() - 24, this.getHeight() - 40, false, 0);
            TextRenderer.drawWrapped(g, text, 0, 12, 19, this.getWidth() - 24, this.getHeight() - 40, false, 0);
            TextRenderer.drawWrapped(g, text, 0, 11, 18, this.getWidth() - 24, this.getHeight() - 40, false, 0);
            TextRenderer.drawWrapped(g, text, 0, 13, 18, this.getWidth() - 24, this.getHeight() - 40, false, 0);
            g.drawString("\u8d2d\u4e70", 3, this.getHeight() - g.getFont().getHeight(), 0);
            g.drawString("\u8d2d\u4e70", 2, this.getHeight() - g.getFont().getHeight() + 1, 0);
            g.drawString("\u53d6\u6d88", this.getWidth() - g.getFont().stringWidth("\u53d6\u6d88") - 3,
                    this.getHeight() - g.getFont().getHeight() - 1, 0);
            g.drawString("\u53d6\u6d88", this.getWidth() - g.getFont().stringWidth("\u53d6\u6d88") - 4,
                    this.getHeight() - g.getFont().getHeight() + 1, 0);
            g.setColorRgb(255, 250, 0);
            g.drawRect(10, 15, this.getWidth() - 20, this.getHeight() - 40);
            TextRenderer.drawWrapped(g, text, 0, 12, 18,
                    this.getWidth() - 24, this.getHeight() - 40, false, 0);

            g.setColorRgb(255, 250, 0);
            g.setFont(boldFont);
            g.drawString("\u8d2d\u4e70", 2, this.getHeight() - g.getFont().getHeight() - 1, 0);
            g.drawString("\u53d6\u6d88", this.getWidth() - g.getFont().stringWidth("\u53d6\u6d88") - 2,
                    this.getHeight() - g.getFont().getHeight(), 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Three columns at multiples of screenWidth/6: rank at 1/6, the name spread around 3/6 in
     * 'W'-wide cells, and score at 5/6. With width 240 that gives x 40, about 120 and 200.
     */
    private void drawHighScores(TextRenderer surface) {
        Font font = helpFont;
        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, screenWidth, screenHeight);
        int originY = 0;
        if (this.images[1] == null) {
            this.images[1] = GameScreen.loadImage(21);
        }

        surface.drawImage(this.images[1], screenWidth / 2, originY, 17);
        int offsetY = this.images[1].getHeight() + originY - 10;
        int frameX = (screenWidth - GameData.layout[0][2]) / 2;
        surface.setClip(frameX, offsetY, GameData.layout[0][2],
                GameData.layout[0][3]);
        surface.drawImage(this.images[8], frameX -
                GameData.layout[0][0], offsetY - GameData.layout[0][1],
                20);
        surface.setClip(0, 0, screenWidth, screenHeight);
        offsetY += GameData.layout[0][3];
        int spacing = screenWidth / 6;
        int rowStart = font.getHeight();
        surface.setFont(font);
        int contentTop = offsetY + (rowStart + 2);
        // Shares the height left under the header and two font lines equally among the five rows.
        int rowHeight = (screenHeight - this.images[1].getHeight() - surface.getFont().getHeight() * 2 - 5) / this.highScores.length;
        rowStart = this.images[1].getHeight() + surface.getFont().getHeight() + 5;

        byte row;
        for (row = 0; row < this.highScores.length; ++row) {
            // Outside name entry the selected row blinks red and black; during entry its stored
            // name is skipped and nameChars are drawn instead.
            if (row == this.selectedRecord && this.nameEditing) {
                if (this.frameCounter % 5L != 1L && this.frameCounter % 5L != 2L) {
                    surface.setColorRgb(255, 0, 0);
                } else {
                    surface.setColorRgb(0, 0, 0);
                }
            } else {
                surface.setColorRgb(255, 255, 255);
            }

            surface.drawString(Integer.toString(row + 1), spacing, rowStart + rowHeight * row, 17);
            if (this.nameEditing || row != this.selectedRecord) {
                for (int c = 0; c < this.highScores[row][0].length(); ++c) {
                    surface.drawChar(this.highScores[row][0].charAt(c), spacing * 3 + font.charWidth('W') * c - font.charWidth('W') / 2 * 3, rowStart + rowHeight * row, 20);
                }
            }

            surface.drawString(this.highScores[row][1], spacing * 5, rowStart + rowHeight * row, 17);
        }

        if (!this.nameEditing && this.selectedRecord >= 0 && this.selectedRecord < 5) {
            int rowY = rowStart + rowHeight * this.selectedRecord;
            int startX = spacing * 3 - font.charWidth('W') / 2 * 3;
            int cursorHeight = font.getHeight();

            for (byte i = 0; i < this.nameChars.length; ++i) {
                int width = font.charWidth('W');
                if (i == this.nameCursor) {
                    if (this.frameCounter % 5L != 1L && this.frameCounter % 5L != 2L) {
                        surface.setColorRgb(255, 255, 255);
                        // The cursor cell is white, and grey and 1 px narrower on the frames where
                        // frameCounter % 5 is 1 or 2.
                        surface.fillRect(startX - 1, rowY - 1 + 2, width, cursorHeight + 1);
                    } else {
                        surface.setColorRgb(222, 222, 222);
                        surface.fillRect(startX - 1, rowY - 1 + 2, width - 1, cursorHeight + 1);
                    }
                }

                surface.setColorRgb(255, 0, 0);
                surface.drawString(this.charToString(this.nameChars[i]), startX, rowY, 20);
                startX += width;
            }
        }

        surface.setColorRgb(255, 255, 255);
        surface.setFont(font);
        if (!this.nameEditing) {
            surface.drawString(StringTable.get(44), 2, screenHeight - 2, 36);
        }

        surface.drawString(StringTable.get(41), screenWidth - 2, screenHeight - 2, 40);

    }

    /**
     * Draws a fixed help text wrapped below the title, with a label in the bottom-right corner.
     */
    private void drawHelp(TextRenderer surface) {
        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, screenWidth, screenHeight);
        surface.setColorRgb(255, 255, 255);
        surface.setFont(GameScreen.helpFont);
        TextRenderer.drawWrapped(surface, "1\uff0c\u65b9\u5411\u952e\u6216\u80052,4,6,8\u952e\u53ef\u63a7\u5236\u98de\u673a\u79fb\u52a8. \n2\uff0c\u4e2d\u95f4\u952e\u62165\u53f7\u952e\u4e3a\u53d1\u5c04\u5b50\u5f39. \n3\uff0c\u53f3\u8f6f\u4ef6\u53f7\u952e\u4e3a\u53d1\u5c04\u70b8\u5f39. \n4\uff0c\u7ea2\u8272s\u4e3a\u589e\u52a0\u653b\u51fb\u529b1\u5e76\u589e\u52a0\u5b50\u5f39\u6570\u91cf30. \n5\uff0c\u7eff\u8272s\u4e3a\u589e\u52a0\u653b\u51fb\u529b2,\u5e76\u589e\u52a0\u5b50\u5f39\u6570\u91cf50. \n6\uff0c\u91d1\u8272s\u4e3a\u589e\u52a0\u653b\u51fb\u529b\u5230\u6700\u9ad8,\u5e76\u52a0\u5b50\u5f39\u6570\u91cf70. \n7\uff0c\u7ea2\u8272+\u4e3a\u589e\u52a0\u6cb9\u659935. \n8\uff0c\u7eff\u8272+\u4e3a\u589e\u52a0\u6cb9\u659970. \n9\uff0c\u91d1\u8272\u5c0f\u98de\u673a,\u4e3a\u589e\u52a0\u4e00\u67b6\u98de\u673a. \n10\uff0c\u7ea2\u8272B\u4e3a\u589e\u52a01\u9897\u70b8\u5f39. \n11\uff0c\u7eff\u8272B\u4e3a\u589e\u52a02\u9897\u70b8\u5f39. \n12\uff0c\u91d1\u8272B\u4e3a\u589e\u52a03\u9897\u70b8\u5f39. \n13\uff0c\u98de\u673a\u5728\u98de\u884c\u8fc7\u7a0b\u4e2d\u4f1a\u6d88\u8017\u6cb9\u6599,\u6240\u4ee5\u9700\u8981\u4e0d\u65ad\u8865\u5145. \n14\uff0c\u5956\u52b1\u88ab\u5b50\u5f39\u51fb\u6253\u540e\u7684\u53d8\u5316\u987a\u5e8f\u4e3aS-B-L. ", 0, 2, TextRenderer.margin + surface.getFont().getHeight(),
                this.getWidth() - 4, this.getHeight() - surface.getFont().getHeight() * 2, false, 0);
        surface.drawString("\u5e2e\u52a9", GameScreen.screenWidth / 2, 0, 17);
        surface.drawString("\u8fd4\u56de",
                GameScreen.screenWidth, GameScreen.screenHeight, 40);
    }

    private void drawAbout(TextRenderer surface) {
        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, screenWidth, screenHeight);
        surface.setColorRgb(255, 255, 255);
        surface.setFont(GameScreen.helpFont);
        TextRenderer.drawWrapped(surface,
                "\u5ba2\u670d\u7535\u8bdd:\n" + "13000000000",
                0, 2, TextRenderer.margin + surface.getFont().getHeight(),
                this.getWidth() - 4,
                this.getHeight() - surface.getFont().getHeight() * 2, false, 1);
        surface.drawString("\u5173\u4e8e", GameScreen.screenWidth / 2, 0, 17);

        surface.drawString("\u8fd4\u56de",
                GameScreen.screenWidth, GameScreen.screenHeight, 40);
    }

    /**
     * Input edges are computed first so every handler sees this frame's presses. States 0, 15, 16,
     * 17 and 19 have no case and advance only from their draw methods.
     */
    private void updateState() {
        this.updateInput();

        switch (state) {
            case 1:
                this.updateMenu();

                break;
            case 2:
                this.updateOptions();
                break;
            case 3:
                this.updateStory();
                break;
            case 6:
                engine.gameLogic();
                this.checkPause();
                break;
            case 7:
                this.updatePauseMenu();
                break;
            case 10:
                this.updateNameInput();
                break;
            case 12:
                this.updateHelp();
                break;
            case 13:
                this.updateAbout();
                break;
            case 14:
                // Exit path: saves the table, shuts the purchase handler, silences sound and ends
                // the MIDlet; any exception is swallowed.
                try {
                    this.saveRecords();
                    this.purchaseHandler.shutdown();
                    SoundManager.enabled = false;
                    SoundManager.player.stopAll();
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                } catch (Exception ex) {
                }
                break;
            case 18:
                this.updateSoundPrompt();
                break;
            case 20:
                // Hands control to the state stored before a purchase and resets the marker.
                setState(pendingState);
                pendingState = -5;
                break;
            default:
                break;
        }

    }

    private void drawState(TextRenderer surface) {
        try {
            // The catch keeps the loop painting when a state's draw throws, for example on a null
            // image.
            switch (state) {
                case 0:
                    this.drawClear(surface);
                    break;
                case 1:
                    this.drawTitle(surface);
                    break;
                case 2:
                    this.drawOptions(surface);
                    break;
                case 3:
                    this.drawStory(surface);
                    break;
                case 6:
                    // Menu images are released before the engine paints, so their memory is free
                    // during play.
                    this.releaseImages();
                    engine.paint(surface);
                    break;
                case 7:
                    this.drawPauseMenu(surface);
                    break;
                case 10:
                    this.drawHighScores(surface);
                    break;
                case 12:
                    this.drawHelp(surface);
                    break;
                case 13:
                    this.drawAbout(surface);
                    break;
                case 15:
                    this.drawBlank(surface);
                    break;
                case 16:
                    this.drawLoadingScreen(surface);
                    break;
                case 17:
                    this.drawLoading(surface);
                    break;
                case 18:
                    this.drawSoundPrompt(surface);
                    break;
                case 19:
                    surface.setColorRgb(255, 255, 255);
                    surface.drawString("正在发送短信...", (getWidth() - Font.getDefaultFont().stringWidth("正在发送短信...")) / 2, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 20:
                    surface.setColorRgb(255, 255, 255);
                    surface.drawString("发送短信失败", (getWidth() - Font.getDefaultFont().stringWidth("发送短信失败")) / 2, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Clears to black before the state draws, so states that only draw text, such as 19 and 20,
     * get a black background.
     */
    public void drawContent(TextRenderer surface) {
        surface.setColorRgb(0, 0, 0);
        surface.fillRect(0, 0, this.getWidth(),
                this.getHeight());
        this.drawState(surface);
    }

    /**
     * Each pass measures update and paint time into the engine, then yields until frameDelay ms
     * have passed since the frame began. While running is false the loop keeps spinning without
     * updating or painting.
     */
    public void run() {
        this.purchaseHandler.start(this, screenWidth, screenHeight);

        state = 15;

        try {
            while (true) {
                if (this.running) {
                    long frameStart = ShooterCanvas.getTime();

                    this.updateState();
                    long updateEnd = ShooterCanvas.getTime();
                    this.repaint();
                    this.serviceRepaints();
                    engine.logicTime = updateEnd - frameStart;
                    engine.frameTime = ShooterCanvas.getTime() - updateEnd;

                    while (ShooterCanvas.getTime() - frameStart < frameDelay) {
                        Thread.yield();
                    }

                    // Below 10240 free bytes it collects garbage and sleeps 10 ms before the next
                    // frame.
                    if (Runtime.getRuntime().freeMemory() < 10240L) {
                        try {
                            System.gc();

                            Thread.sleep(10L);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Resumes the loop, and if play was in progress in scene 2 it opens the pause menu instead of
     * resuming directly.
     */
    public void showNotify() {
        this.running = true;
        if (state == 6 && engine.scene == 2) {
            this.setState(7);
        }

    }

    public void hideNotify() {
        this.running = false;
    }

    private void openStore() throws Exception {
        // Creates the store if missing; the enumeration has no filter or order and does not track
        // later changes.
        this.recordStore = RecordStore.openRecordStore("EOTP", true);
        this.recordEnum = this.recordStore.enumerateRecords(null, null, false);
        this.recordName = null;
        this.recordScoreText = null;
    }

    private void closeStore() throws Exception {
        if (recordStore != null) {
            this.recordStore.closeRecordStore();
        }

        this.recordEnum = null;
        this.recordStore = null;
    }

    /**
     * Each record's first int is its row, from 0 to 4, and unlocked and sendCount are read from
     * every record, so the last record read sets them. A row index outside 0 to 4 throws, and the
     * catch skips the remaining records.
     */
    private void readRecords() {
        try {
            this.openStore();
            // 如果条数为0，需要重新写入初始值
            if (this.recordEnum.numRecords() == 0) {
                // An empty store is closed, filled with the defaults by initRecords and reopened
                // so the enumeration sees the new records.
                this.recordStore.closeRecordStore();
                System.out.println("read again");
                this.initRecords();
                // 重新打开recordStrore;
                this.closeStore();
                this.openStore();
            }
            int i = -1;
            while (this.recordEnum.hasNextElement()) {
                this.recordData = this.recordEnum.nextRecord();

                this.recordIn = new ByteArrayInputStream(this.recordData);
                this.dataIn = new DataInputStream(this.recordIn);
                i = dataIn.readInt();
                this.recordName = dataIn.readUTF();
                this.recordScoreText = dataIn.readUTF();
                unlocked = dataIn.readBoolean();
                sendCount = dataIn.readInt();
                this.highScores[i][0] = this.recordName;
                this.highScores[i][1] = this.recordScoreText;
                System.out.println("no. : " + i + "; name = " + highScores[i][0] + "; score = " + highScores[i][1]);
            }

            this.closeStore();

        } catch (Exception ex) {
        }
    }

    /**
     * Rewrites records 1 to 5 in place with setRecord, relying on initRecords having added them in
     * order to a new store, whose first record ID is 1. Any failure is swallowed and leaves the
     * stored table as it was.
     */
    public void saveRecords() {
        try {
            this.openStore();

            for (int i = 0; i < 5; ++i) {
                this.recordOut = new ByteArrayOutputStream();
                this.dataOut = new DataOutputStream(this.recordOut);
                System.out.println("no. : " + i + "; name = " + highScores[i][0] + "; score = " + highScores[i][1]);
                this.dataOut.writeInt(i);
                this.dataOut.writeUTF(this.highScores[i][0]);
                this.dataOut.writeUTF(this.highScores[i][1]);
                this.dataOut.writeBoolean(unlocked);
                this.dataOut.writeInt(sendCount);
                this.recordBytes = this.recordOut.toByteArray();
                this.recordStore.setRecord(i + 1, this.recordBytes, 0, this.recordBytes.length);
                this.dataOut.close();
                this.recordOut.close();

            }

            this.dataOut = null;
            this.recordOut = null;
            this.closeStore();

        } catch (Exception ex) {
        }
    }

    /**
     * Writes the five default rows with the unlock flag false and send count 0, in the same field
     * order readRecords expects.
     */
    private void initRecords() {
        try {
            this.openStore();
            for (int i = 0; i < 5; ++i) {
                this.recordOut = new ByteArrayOutputStream();
                this.dataOut = new DataOutputStream(this.recordOut);
                this.dataOut.writeInt(i);
                this.dataOut.writeUTF(this.defaultScores[i][0]);
                this.dataOut.writeUTF(this.defaultScores[i][1]);
                this.dataOut.writeBoolean(false);
                this.dataOut.writeInt(0);
                this.recordBytes = this.recordOut.toByteArray();
                this.recordStore.addRecord(this.recordBytes, 0, this.recordBytes.length);
                this.dataOut.close();
                this.recordOut.close();
            }
            this.dataOut = null;
            this.recordOut = null;
            this.closeStore();
        } catch (Exception ex) {
        }
    }

    public void onMenuOpen() {
    }

    public void onMenuClose() {
    }

    public void onItemSelected(int itemId, int selectedItemId) {
    }

    // computes the keys pressed and released since the last frame
    private void updateInput() {
        // A key is pressed when it is down now but was not at the last frame, and released when
        // the reverse holds. The second term also reports a key whose events both arrived since
        // the last frame as pressed and released. Example: previous 0 and current KEY_FIRE give
        // keysPressed KEY_FIRE for one frame only.
        this.keysPressed = ~this.keyBitsPrevious & this.keyBitsCurrent | this.keysPressedNow & this.keysReleasedNow;
        this.keysReleased = this.keyBitsPrevious & ~this.keyBitsCurrent | this.keysPressedNow & this.keysReleasedNow;
        this.keyBitsPrevious = this.keyBitsCurrent;
        this.keysReleasedNow = 0;
        this.keysPressedNow = 0;
        ++this.stableFrames;
        if (this.keysPressed != 0) {
            if (this.lastPressed != 0 && this.stableFrames < 6 && this.lastPressed == this.keysPressed) {
                this.lastPressed = 0;
            } else {
                this.stableFrames = 0;
                this.lastPressed = this.keysPressed;
            }
        }

    }

    /**
     * Both branches set the key's bit in keyBitsCurrent; only an event with isDown false also
     * records it in keysPressedNow.
     */
    public void onKeyEvent(int keyCode, boolean isDown) {
        if (!isDown) {
            this.keysPressedNow = this.mapKeyCode(keyCode);
            this.keyBitsCurrent |= this.keysPressedNow;
        } else {
            this.keyBitsCurrent |= this.mapKeyCode(keyCode);
        }

    }

    /**
     * Clears only this key's bit, leaving other held keys down.
     */
    public void onKeyReleased(int keyCode) {
        this.keysReleasedNow = this.mapKeyCode(keyCode);
        this.keyBitsCurrent &= ~this.keysReleasedNow;
    }

    /**
     * Reads the snapshot from the last updateInput, not the live bits.
     */
    public boolean isKeyHeld(int mask) {
        if (ShooterCanvas.check1Failed()) {
            return false;
        }
        return (this.keyBitsPrevious & mask) != 0;
    }

    /**
     * True only in the frame whose updateInput found the press edge.
     */
    public boolean isKeyPressed(int mask) {
        return (this.keysPressed & mask) != 0;
    }

    // maps a device key code (sign ignored) to a key bit
    private int mapKeyCode(int rawKey) {
        // Negative codes map by their absolute value. The digit codes 50, 52, 53, 54 and 56 also
        // drive up, left, fire, right and down; unknown codes give 0, so they set no bits.
        if (rawKey < 0) {
            rawKey = -rawKey;
        }

        switch (rawKey) {
            case 8:
                return KEY_CLEAR;
            case 35:
                return KEY_POUND;
            case 42:
                return KEY_STAR;
            case 48:
                return KEY_NUM0;
            case 49:
                return KEY_NUM1;
            case 50:
            case 4096:
                return KEY_UP;
            case 51:
                return KEY_NUM3;
            case 52:
            case 8192:
                return KEY_LEFT;
            case 53:
            case 65536:
                return KEY_FIRE;
            case 54:
            case 16384:
                return KEY_RIGHT;
            case 55:
                return KEY_NUM7;
            case 56:
            case 32768:
                return KEY_DOWN;
            case 57:
                return KEY_NUM9;
            case 131072:
                return KEY_SOFT_LEFT;
            case 262144:
                return KEY_SOFT_RIGHT;
            default:
                return 0;
        }
    }

    public void pointerPressed(int x, int y) {
        // Touches outside the canvas bounds leave pointerHeld unchanged.
        if (x >= 0 && x <= this.getWidth() && y >= 0 && y <= this.getHeight()) {
            this.pointerHeld = true;
        }

    }

    public void pointerReleased(int x, int y) {
        if (x >= 0 && x <= this.getWidth() && y >= 0 && y <= this.getHeight()) {
            this.pointerHeld = false;
        }
    }

    /**
     * Set to the unlock action by updateMenu before startPurchase, and cleared by onDialogResult
     * only after a successful result.
     */
    protected static int pendingAction = 0;

    /**
     * Each successful send increments sendCount. The unlock is granted on the second one.
     * sendCount also indexes chineseNumbers (6 entries) in drawTitle, and it is saved with every
     * record. A failure shows state 20.
     */
    public void onDialogResult(boolean success) {
        // On success it runs the action stored in pendingAction; a failure shows state 20 and
        // keeps pendingAction.
        if (success) {
            switch (pendingAction) {
                case ACTION_UNLOCK:
                    sendCount++;
                    if (sendCount == 2) {
                        unlocked = true;
                    }
                    // Saves straight away so the new send count and unlock flag survive a restart.
                    saveRecords();
                    this.setState(1);
                    TextRenderer.scheduleText(500, false);
                    break;
                case ACTION_CONTINUE:
                    // Continue after purchase: the engine resumes with one life in scene 2 and
                    // player state 5 (forced respawn).
                    engine.lives = 1;
                    engine.playerState = 5;
                    engine.scene = 2;
                    this.setState(6);
                    TextRenderer.scheduleText(500, false);
                    break;
                default:
                    break;
            }
            pendingAction = 0;
        } else {
            this.setState(20);
        }
    }
}
