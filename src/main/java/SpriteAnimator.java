/*
 * Loads sprite animation data from binary resources into static tables and plays animations in a
 * pool of playback slots. init sizes the per-sprite tables from a list of resource names and must
 * run before loadSprites, which fills one sprite's images, frames, parts and sequences.
 * startPlayback claims a slot and returns its index. Callers then pass that index to
 * advancePlayback each tick, to drawPlayback to render the current step, and to stopPlayback to
 * free the slot. clear drops every data table, so init has to run again before more loading or
 * playback.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteAnimator
{
	/**
	 * One resource name per sprite; a sprite index is a position in this array and in every table
	 * below.
	 */
	private static String[] resourceNames;
	/**
	 * Indexed [sprite][sequence][animation][step][value]. Each animation's last row holds only the
	 * extra value in [0], so its real step count is its length minus one.
	 */
	private static short[][][][][] sequenceTable;
	/**
	 * Indexed [sprite][part][piece][value], where each piece is x offset, y offset and frame
	 * index. A trailing row in each part carries two further shorts in [1] and [2].
	 */
	private static short[][][][] partTable;
	/**
	 * Indexed [sprite][frame], with five shorts per frame: image index, source x, source y, width
	 * and height.
	 */
	private static short[][][] frameTable;
	private static Image[][] images;
	/**
	 * One row per slot: sprite, sequence, animation, current step, step count, active flag (1 or
	 * 0) and end mode.
	 */
	private static int[][] playbacks;
	/**
	 * Number of slots whose active flag is 1.
	 */
	private static int activeCount;
	/**
	 * The slot that the next startPlayback fills; kept pointing at a free slot.
	 */
	private static int nextSlot;

	static {
		sequenceTable = null;
		partTable = null;
		frameTable = null;
		images = null;
		playbacks = null;
		SpriteAnimator.activeCount = 0;
		SpriteAnimator.nextSlot = 0;
	}

	/**
	 * Reads the resource for this sprite index into that sprite's entries of the tables, so init
	 * must have allocated them. A block type outside 0 to 4 reads nothing more, and the next short
	 * is then taken as the following block type.
	 */
	public static void loadSprites(final int index) throws Exception {
		final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(SpriteAnimator.resourceNames[index]).toString()));
		// The file is a sequence of typed blocks ending with the marker 1024
		while (true) {
			final short blockType = dataInputStream.readShort();
			if (blockType == 1024) {
				break;
			}
			switch (blockType) {
			case 0: {
				final short imageCount = dataInputStream.readShort();
				SpriteAnimator.images[index] = new Image[imageCount];
				for (int i = 0; i < imageCount; ++i) {
					final String imageName = dataInputStream.readUTF();
					// Each known name picks one of GameScreen's images by its position in this
					// fixed list; any other name leaves the entry null.
					if (imageName.equals("19")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(0);
					}
					else if (imageName.equals("20")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(1);
					}
					else if (imageName.equals("21")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(2);
					}
					else if (imageName.equals("22")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(3);
					}
					else if (imageName.equals("23")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(4);
					}
					else if (imageName.equals("24")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(5);
					}
					else if (imageName.equals("25")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(6);
					}
					else if (imageName.equals("26")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(7);
					}
					else if (imageName.equals("27")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(8);
					}
					else if (imageName.equals("28")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(9);
					}
					else if (imageName.equals("29")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(10);
					}
					else if (imageName.equals("30")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(11);
					}
					else if (imageName.equals("31")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(12);
					}
					else if (imageName.equals("32")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(13);
					}
					else if (imageName.equals("33")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(14);
					}
					else if (imageName.equals("34")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(15);
					}
					else if (imageName.equals("35")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(16);
					}
					else if (imageName.equals("36")) {
						SpriteAnimator.images[index][i] = GameScreen.loadImage(17);
					}
				}
				break;
			}
			case 1: {
				final short frameCount = dataInputStream.readShort();
				// Five shorts per frame, in the order listed at frameTable.
				SpriteAnimator.frameTable[index] = new short[frameCount][5];
				for (int j = 0; j < frameCount; ++j) {
					for (int k = 0; k < 5; ++k) {
						SpriteAnimator.frameTable[index][j][k] = dataInputStream.readShort();
					}
				}
				break;
			}
			case 2: {
				final short partCount = dataInputStream.readShort();
				SpriteAnimator.partTable[index] = new short[partCount][][];
				for (int l = 0; l < partCount; ++l) {
					final short pieceCount = dataInputStream.readShort();
					// One extra row past the pieces is the trailer. It is filled first because its
					// two shorts come before the piece data in the stream.
					SpriteAnimator.partTable[index][l] = new short[pieceCount + 1][3];
					SpriteAnimator.partTable[index][l][pieceCount][1] = dataInputStream.readShort();
					SpriteAnimator.partTable[index][l][pieceCount][2] = dataInputStream.readShort();
					for (int piece = 0; piece < pieceCount; ++piece) {
						for (int value = 0; value < 3; ++value) {
							SpriteAnimator.partTable[index][l][piece][value] = dataInputStream.readShort();
						}
					}
				}
				break;
			}
			case 3: {
				final short sequenceCount = dataInputStream.readShort();
				SpriteAnimator.sequenceTable[index] = new short[sequenceCount][][][];
				for (short sequence = 0; sequence < sequenceCount; ++sequence) {
					final short animationCount = dataInputStream.readShort();
					SpriteAnimator.sequenceTable[index][sequence] = new short[animationCount][][];
					for (int animation = 0; animation < animationCount; ++animation) {
						// Low byte holds the step count, high byte an extra value stored in the last row
						final short packed = dataInputStream.readShort();
						// For example, packed 0x0305 gives 5 steps and extra value 3, stored in a
						// 6-row array whose row 5 holds 3 in [0].
						final short stepCount = (short)(packed & 0xFF);
						final short extraValue = (short)(packed >> 8 & 0xFF);
						SpriteAnimator.sequenceTable[index][sequence][animation] = new short[stepCount + 1][3];
						SpriteAnimator.sequenceTable[index][sequence][animation][stepCount][0] = extraValue;
						for (int step = 0; step < stepCount; ++step) {
							for (int value = 0; value < 3; ++value) {
								SpriteAnimator.sequenceTable[index][sequence][animation][step][value] = dataInputStream.readShort();
							}
						}
					}
				}
				break;
			}
			case 4: {
				// Block 4 carries one short, which is read and discarded.
				dataInputStream.readShort();
				break;
			}
			}
		}
		dataInputStream.close();
	}

	public static void init(final String[] resourceNames) {
		SpriteAnimator.resourceNames = resourceNames;
		SpriteAnimator.sequenceTable = new short[resourceNames.length][][][][];
		SpriteAnimator.partTable = new short[resourceNames.length][][][];
		SpriteAnimator.frameTable = new short[resourceNames.length][][];
		SpriteAnimator.images = new Image[resourceNames.length][];
		// Seven ints per slot for the fields listed at playbacks, starting with 128 slots.
		SpriteAnimator.playbacks = new int[128][7];
	}

	public static void clear() {
		SpriteAnimator.sequenceTable = null;
		SpriteAnimator.partTable = null;
		SpriteAnimator.frameTable = null;
		SpriteAnimator.images = null;
		SpriteAnimator.playbacks = null;
		SpriteAnimator.activeCount = 0;
		SpriteAnimator.nextSlot = 0;
		// A fresh, empty slot table is allocated here, but the data tables stay null until init
		// runs again.
		SpriteAnimator.playbacks = new int[128][6];
		System.gc();
	}

	/**
	 * Fills the slot at nextSlot and returns that index. Playback always starts on sequence 0 at
	 * step 0, and its step count is that animation's length minus the trailer row.
	 */
	public static int startPlayback(final int sprite, final int animation, final int mode) {
		final int nextSlot = SpriteAnimator.nextSlot;
		SpriteAnimator.playbacks[nextSlot][0] = sprite;
		SpriteAnimator.playbacks[nextSlot][1] = 0;
		SpriteAnimator.playbacks[nextSlot][2] = animation;
		SpriteAnimator.playbacks[nextSlot][3] = 0;
		SpriteAnimator.playbacks[nextSlot][4] = SpriteAnimator.sequenceTable[sprite][0][animation].length - 1;
		SpriteAnimator.playbacks[nextSlot][5] = 1;
		SpriteAnimator.playbacks[nextSlot][6] = mode;
		++SpriteAnimator.activeCount;
		if (SpriteAnimator.activeCount == SpriteAnimator.playbacks.length) {
			// All slots in use: grow the table by another 128 entries
			final int[][] grown = new int[SpriteAnimator.playbacks.length + 128][SpriteAnimator.playbacks[0].length];
			for (int i = 0; i < SpriteAnimator.playbacks.length; ++i) {
				grown[i] = SpriteAnimator.playbacks[i];
			}
			// Rows past the old length are zero, and so inactive, which makes the first of them
			// the next free slot.
			SpriteAnimator.nextSlot = SpriteAnimator.playbacks.length;
			SpriteAnimator.playbacks = grown;
		}
		else {
			// Scans forward, wrapping around, to the next slot whose active flag is 0. Because
			// activeCount is below the table length here, at least one such slot exists.
			int slot = SpriteAnimator.nextSlot;
			do {
				slot = ++slot % SpriteAnimator.playbacks.length;
			} while (SpriteAnimator.playbacks[slot][5] != 0);
			SpriteAnimator.nextSlot = slot;
		}
		return nextSlot;
	}

	public static void stopPlayback(final int slot) {
		// Checking the flag stops a repeated stop from lowering activeCount twice.
		if (SpriteAnimator.playbacks[slot][5] == 1) {
			SpriteAnimator.playbacks[slot][5] = 0;
			--SpriteAnimator.activeCount;
		}
	}

	/**
	 * Moves a slot on by one step. On reaching the step count, mode 0 wraps to step 0, mode 1
	 * holds the last step, and other modes leave the counter as it is. With 4 steps, mode 0 gives
	 * 0,1,2,3,0 and mode 1 gives 0,1,2,3,3.
	 */
	public static void advancePlayback(final int slot) {
		++SpriteAnimator.playbacks[slot][3];
		if (SpriteAnimator.playbacks[slot][3] >= SpriteAnimator.playbacks[slot][4]) {
			switch (SpriteAnimator.playbacks[slot][6]) {
			case 0: {
				SpriteAnimator.playbacks[slot][3] = 0;
				break;
			}
			case 1: {
				SpriteAnimator.playbacks[slot][3] = SpriteAnimator.playbacks[slot][4] - 1;
				break;
			}
			}
		}
	}

	/**
	 * Draws the slot's current step centred on (x, y). The step's [0] picks a part, and each piece
	 * of that part draws one frame.
	 */
	public static void drawPlayback(final TextRenderer renderer, final int slot, final int x, final int y) {
		final int sprite = SpriteAnimator.playbacks[slot][0];
		final short[] step = SpriteAnimator.sequenceTable[sprite][SpriteAnimator.playbacks[slot][1]][SpriteAnimator.playbacks[slot][2]][SpriteAnimator.playbacks[slot][3]];
		final short[][] pieces = SpriteAnimator.partTable[sprite][step[0]];
		final int clipX = renderer.getClipX();
		final int clipY = renderer.getClipY();
		final int clipWidth = renderer.getClipWidth();
		final int clipHeight = renderer.getClipHeight();
		// The loop stops before the part's trailer row.
		for (int i = 0; i < pieces.length - 1; ++i) {
			final short[] piece = pieces[i];
			final short[] frame = SpriteAnimator.frameTable[sprite][piece[2]];
			final Image image = SpriteAnimator.images[sprite][frame[0]];
			// The frame's box is centred on the point, then moved back by the piece offsets. For
			// example, x 100, width 20 and piece x 4 give drawX 86.
			final int drawX = x - frame[3] / 2 - piece[0];
			final int drawY = y - frame[4] / 2 - piece[1];
			// Clipping to the frame box and drawing the whole image moved back by the frame's
			// source x and y shows only that region of the image.
			renderer.setClip(drawX, drawY, frame[3], frame[4]);
			renderer.drawImage(image, drawX - frame[1], drawY - frame[2], 20);
		}
		// Restores the clip the caller had before drawing.
		renderer.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
