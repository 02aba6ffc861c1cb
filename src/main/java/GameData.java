/**
 * Fixed tables of the engine and the title screens: image regions, sprite stats and the shot
 * patterns. Directions have a length of about 100, as the engine's velocities expect.
 */
public class GameData
{
	/** Image regions, rows of x, y, width, height. Rows that nothing reads stay zero. */
	public static int[][] layout = new int[43][4];

	/** Image-bank ids of images[0..10] of the title screens. */
	public static int[] imageIds = {20, 21, 22, 23, 24, 25, 26, 27, 16, 4, 28};

	/**
	 * Per sprite type: damage, speed, health, score, collision radius, fire reload, sprite,
	 * animation.
	 */
	public static int[][] spriteStats = {
		{10, 6, 100, 0, 8, 0, 13, 5},      // 0 player (damage of its shots)
		{10, 1, 30, 20, 8, 90, 0, 0},      // 1 ground turret
		{10, 2, 20, 10, 8, 90, 1, 0},      // 2 zigzag flyer
		{10, 2, 20, 10, 8, 90, 1, 0},      // 3 dasher
		{10, 2, 20, 15, 8, 90, 2, 0},      // 4 group flyer
		{10, 1, 40, 30, 8, 100, 3, 0},     // 5 walker
		{10, 2, 30, 20, 8, 180, 5, 0},     // 6 bomber
		{10, 1, 60, 40, 10, 100, 0, 0},    // 7 heavy turret
		{10, 2, 20, 15, 8, 72, 3, 0},      // 8 group fighter
		{20, 2, 300, 1000, 10, 60, 6, 0},  // 9 boss
		{20, 2, 400, 1500, 12, 120, 7, 1}, // 10 boss
		{20, 2, 500, 2000, 12, 160, 8, 2}, // 11 boss
		{0, 4, 0, 0, 3, 0, 10, 0},         // 12 shot
		{0, 3, 0, 0, 3, 0, 10, 1},         // 13 falling shot
		{0, 3, 0, 0, 3, 0, 10, 2},         // 14 timed shot
		{0, 4, 0, 0, 3, 0, 10, 3},         // 15 burst shot
		{0, 4, 0, 0, 3, 0, 10, 4},         // 16 fan shot
		{0, 3, 0, 0, 3, 0, 10, 5},         // 17 homing shot
		{30, 6, 0, 0, 12, 0, 10, 6},       // 18 strike
		{0, 8, 0, 0, 4, 0, 11, 0},         // 19 player shot
		{100, 10, 0, 0, 100, 0, 11, 3},    // 20 bomb
		{0, 2, 0, 0, 8, 0, 12, 0},         // 21 power to the top
		{0, 2, 0, 0, 8, 0, 12, 1},         // 22 life
		{0, 2, 0, 0, 8, 0, 12, 2},         // 23 three bombs
		{0, 2, 0, 0, 8, 0, 12, 3},         // 24 power +2
		{0, 2, 0, 0, 8, 0, 12, 4},         // 25 two bombs
		{0, 2, 0, 0, 8, 0, 12, 5},         // 26 health +70
		{0, 2, 0, 0, 8, 0, 12, 6},         // 27 power +1
		{0, 2, 0, 0, 8, 0, 12, 7},         // 28 one bomb
		{0, 2, 0, 0, 8, 0, 12, 8},         // 29 health +35
		{10, 1, 9999, 0, 6, 0, 7, 5},      // 30 part of boss 10
		{10, 1, 9999, 0, 6, 0, 8, 1},      // 31 part of boss 11
		{0, 1, 0, 0, 0, 0, 14, 0},         // 32 scenery
		{0, 1, 0, 0, 0, 0, 14, 1},         // 33 scenery
		{0, 1, 0, 0, 0, 0, 14, 2},         // 34 scenery
		{0, 1, 0, 0, 0, 0, 14, 3},         // 35 scenery, twice the map speed
		{0, 2, 0, 0, 0, 0, 14, 4},         // 36 scenery sliding sideways
		{0, 1, 0, 0, 0, 0, 14, 5}          // 37 scenery
	};

	/** Multiplies every enemy fire interval: 1, or 2 with hardMode off. */
	public static int rateScale = 1;

	// Player shots by power level 0..4
	public static int[] shotCounts = {1, 2, 3, 4, 5};
	/**
	 * Indexed by power level, then by shot. Each inner array holds shotCounts[power] entries, and
	 * the test checks shotFrame the same way.
	 */
	public static int[][] shotOffsetX = {{0}, {-4, 4}, {0, -6, 6}, {-4, 4, -8, 8}, {0, -4, 4, -8, 8}};
	public static int[][] shotOffsetY = {{-8}, {-8, -8}, {-10, -6, -6}, {-8, -8, -4, -4}, {-10, -8, -8, -4, -4}};
	/**
	 * Each pair has a length near 100: (17, -98) gives about 99.5 and (34, -94) about 99.96.
	 * Negative y points up the screen.
	 */
	public static int[][] shotDirX = {{0}, {0, 0}, {0, -17, 17}, {0, 0, -34, 34}, {0, -17, 17, -34, 34}};
	public static int[][] shotDirY = {{-100}, {-100, -100}, {-100, -98, -98}, {-100, -100, -94, -94}, {-100, -98, -98, -94, -94}};
	public static int[][] shotFrame = {{0}, {0, 0}, {0, 1, 2}, {0, 0, 1, 2}, {0, 1, 2, 1, 2}};

	// Fan of five (type 16)
	public static int[] fanOffsetX = {-8, -4, 0, 4, 8};
	public static int[] fanOffsetY = {4, 6, 8, 6, 4};
	/**
	 * (50, 87) and (26, 97) both come to about 100, so the outer fan shots move as fast as the
	 * middle one.
	 */
	public static int[] fanDirX = {-50, -26, 0, 26, 50};
	public static int[] fanDirY = {87, 97, 100, 97, 87};

	// Eight-way burst (type 15)
	public static int[] burstDirX = {100, 71, 0, -71, -100, -71, 0, 71};
	public static int[] burstDirY = {0, 71, 100, 71, 0, -71, -100, -71};

	// Nine points of a boss explosion
	public static int[] explosionOffsetX = {-16, 0, 16, -16, 0, 16, -16, 0, 16};
	public static int[] explosionOffsetY = {-16, -16, -16, 0, 0, 0, 16, 16, 16};

	// Ring of boss 9, swept one direction at a time by the spread
	public static int[] ringOffsetX = {-12, -8, -4, 0, 4, 8, 12};
	public static int[] ringOffsetY = {4, 8, 10, 12, 10, 8, 4};
	/**
	 * (87, 50) and (64, 77) also come to about 100.
	 */
	public static int[] ringDirX = {-87, -64, -34, 0, 34, 64, 87};
	public static int[] ringDirY = {50, 77, 94, 100, 94, 77, 50};

	// Wave of bosses 10 and 11
	public static int[] waveOffsetX = {-32, -16, 0, 16, 32};
	public static int[] waveOffsetY = {0, 6, 10, 6, 0};
	public static int[] waveDirX = {-20, -10, 0, 10, 20};
	public static int[] waveDirY = {98, 99, 100, 99, 98};

	// Rain drops, swept end to end
	public static int[] rainOffsetX = {-56, -40, -24, -8, 8, 24, 40, 56};
	/**
	 * Drops sit 16 pixels apart, alternating between rows 0 and 8.
	 */
	public static int[] rainOffsetY = {0, 8, 0, 8, 0, 8, 0, 8};

	static {
		// high-score header inside images[8]
		layout[0] = new int[]{0, 16, 120, 16};
		// one frame of the two-frame strip images[11]
		layout[39] = new int[]{0, 0, 40, 40};
		// the mark after the loading bar, in images[11]
		layout[41] = new int[]{80, 0, 16, 16};
		// the story panel: y offset into images[7], height of the text box
		layout[42] = new int[]{0, 0, 49, 200};
	}

	/** Integer square root; 0 for values below 1. */
	public static int isqrt(int value) {
		if (value <= 0) {
			return 0;
		}
		// The first guess is half the value rounded up, taken without adding 1 first, so
		// Integer.MAX_VALUE cannot overflow.
		int root = value;
		int next = (root >> 1) + (root & 1);
		// Newton steps shrink the guess until the next one stops decreasing, which leaves the
		// floor root. For example, 99 goes 50, 25, 14, 10, 9.
		while (next < root) {
			root = next;
			next = (root + value / root) / 2;
		}
		return root;
	}
}
