/*
 * Holds a byte grid of tile indices read from a map resource and draws its visible part through
 * GridScroller's view rectangle and scroll position. The constructor reads the width, the height
 * and one byte per cell, then slices a single sheet image into equal-width tiles. getTile
 * bounds-checks a lookup, and draw walks the rows and columns that tileCount says are needed to
 * fill the view.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class TileMap
{
	
	/**
	 * Map offset, subtracted from the scroll position before tiles are located.
	 */
	int originX;
	int originY;
	
	int width;
	int height;
	
	int tileWidth;
	int tileHeight;
	
	Image sheetImage;
	Image[] tileImages;
	/**
	 * Number of tiles cut from the sheet; stored values beyond this count are not drawn.
	 */
	int tileImageCount;
	
	/**
	 * Row-major cells, one byte each, at index column + row * width.
	 */
	byte[] tileData;
	
	public TileMap(final String mapFile, final int originX, final int originY, final String pngFile, final int tileImageCount, final int tileWidth, final int tileHeight) throws Exception {
		this.originX = 0;
		this.originY = 0;
		this.width = 0;
		this.height = 0;
		this.tileWidth = 0;
		this.tileHeight = 0;
		this.sheetImage = null;
		this.tileImages = null;
		this.tileImageCount = 0;
		this.tileData = null;
		this.originX = originX;
		this.originY = originY;
		this.tileImageCount = tileImageCount;
		if (tileWidth == 0 || tileHeight == 0) {
			// Zero in either size falls back to GridScroller's cell size.
			this.tileWidth = GridScroller.cellWidth;
			this.tileHeight = GridScroller.cellHeight;
		}
		else {
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}
		final DataInputStream dataInputStream = new DataInputStream(ShooterCanvas.openResource(this.getClass(), mapFile));
		this.width = dataInputStream.readShort();
		this.height = dataInputStream.readShort();
		// While GridScroller has no items yet, its grid size is taken from this map.
		if (GridScroller.items.size() == 0) {
			GridScroller.columnCount = this.width;
			GridScroller.rowCount = this.height;
		}
		this.tileData = new byte[this.width * this.height];
		for (int i = 0; i < this.tileData.length; ++i) {
			this.tileData[i] = dataInputStream.readByte();
		}
		dataInputStream.close();
		this.sheetImage = GameScreen.loadImage(31);
		this.tileImages = new Image[tileImageCount];
		// Cut the sheet into separate immutable tile images
		for (int j = 0; j < tileImageCount; ++j) {
			(this.tileImages[j] = Image.createImage(this.tileWidth, this.tileHeight)).getGraphics().drawImage(this.sheetImage, -j * this.sheetImage.getWidth() / tileImageCount, 0, 0);
			this.tileImages[j] = Image.createImage(this.tileImages[j]);
		}
		// The sheet is dropped once sliced so that it can be collected.
		this.sheetImage = null;
		System.gc();
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public int getTile(final int row, final int column) {
		if (column < 0 || column >= this.width || row < 0 || row >= this.height) {
			// -1 marks a cell outside the map.
			return -1;
		}
		return this.tileData[column + row * this.width];
	}
	
	public void draw(final TextRenderer renderer, final int x, final int y, final int viewWidth, final int viewHeight) {
		renderer.setClip(GridScroller.viewX, GridScroller.viewY, GridScroller.viewWidth, GridScroller.viewHeight);
		// For example, scrollX 40, originX 0, x 0 and tileWidth 16 give startColumn 2 and offsetX
		// -8, so the first column starts half off-view.
		final int startColumn = (GridScroller.scrollX - this.originX + x) / this.tileWidth;
		final int startRow = (GridScroller.scrollY - this.originY + y) / this.tileHeight;
		final int offsetX = x - (GridScroller.scrollX - this.originX) % this.tileWidth;
		final int offsetY = y - (GridScroller.scrollY - this.originY) % this.tileHeight;
		final int columnCount = this.tileCount(viewWidth, GridScroller.scrollX, this.originX, this.tileWidth);
		final int rowCount = this.tileCount(viewHeight, GridScroller.scrollY, this.originY, this.tileHeight);
		for (int columnOffset = 0, i = startRow; i < startRow + rowCount; ++i, columnOffset = 0) {
			for (int j = startColumn; j < startColumn + columnCount; ++j, ++columnOffset) {
				// Stored values are one-based. A stored 0, or the -1 from an out-of-range lookup,
				// becomes negative and is skipped.
				final int tile = this.getTile(i, j) - 1;
				if (tile >= 0 && tile < this.tileImageCount) {
					try {
						renderer.drawImage(this.tileImages[tile], offsetX + columnOffset * this.tileWidth, offsetY + (i - startRow) * this.tileHeight, 0);
					}
					catch (Exception ex) {
						System.out.println("here?");
					}
				}
			}
		}
	}
	
	// Number of tiles needed to cover the given length at the current scroll offset
	private int tileCount(final int length, final int scroll, final int origin, final int tileSize) {
		// With tileSize 16 and length 100, the count is 6 with remainder 4. A scroll offset of 20
		// leaves 12 pixels of the first tile, which is at least 4, so the result is 7. An offset
		// of 30 leaves only 2, so the result is 8.
		final int count = length / tileSize;
		if (length % tileSize == 0) {
			if (Math.abs(scroll - origin) % tileSize == 0) {
				return count;
			}
			return count + 1;
		}
		else {
			if (Math.abs(tileSize - Math.abs(scroll - origin) % tileSize) >= length % tileSize) {
				return count + 1;
			}
			return count + 2;
		}
	}
}
