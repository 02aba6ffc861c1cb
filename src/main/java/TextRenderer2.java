import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps one Graphics shared by every instance; the context, menu owner and colours are static, so
 * a second instance overwrites the first one's context.
 */
public class TextRenderer2
{
	
	private static Graphics graphics;

	private static int textColor;

	private static int backgroundColor;

	private static int highlightColor;

	private static MenuCanvas		game;
	
	private static int panelOffset;
	
	static int lightColor = 0x00FFFFFF;
	static int barColor = 0x00000000;

	boolean useImageFont;
	int charWidth;
	int charHeight;
	String fontChars;
	Image fontImage;
	Image arrowUpImage;
	Image arrowDownImage;
	int lineHeight;
	int itemPadding;
	int verticalMargin;
	int sideMargin;
	int arrowSize;
	Font font;
	int fontHeight;
	
	static
	{
		textColor = 0x00000000;
		backgroundColor = 0x00000000;
		highlightColor = 0;
		TextRenderer2.panelOffset = 0;
	}
	
	public TextRenderer2(MenuCanvas ImageMenuCanvas, Graphics graphics)
	{
		this.useImageFont = false;
		this.charWidth = 0;
		this.charHeight = 0;
		this.fontChars = null;
		this.fontImage = null;
		this.arrowUpImage = null;
		this.arrowDownImage = null;
		this.lineHeight = 0;
		this.itemPadding = 0;
		this.verticalMargin = 0;
		this.sideMargin = 0;
		this.arrowSize = 0;
		this.font = Font.getDefaultFont();
		this.fontHeight = 0;
		TextRenderer2.game = ImageMenuCanvas;
		TextRenderer2.graphics = graphics;
		// Must run last: computeLayout reads useImageFont and font, which are set just above.
		this.computeLayout();
	}
	
	public static void setGraphics(final Graphics graphics) {
		// Ignores null, so a null passed in never replaces the current context.
		if (graphics != null && !graphics.equals(TextRenderer2.graphics)) {
			TextRenderer2.graphics = graphics;
		}
	}
	
	/**
	 * Derives spacing for a 176x220 screen; in the image-font branch fontImage and arrowUpImage
	 * must already be loaded or this throws.
	 */
	void computeLayout() {
		if (this.useImageFont) {
			this.fontHeight = this.fontImage.getHeight();
			this.arrowSize = this.arrowUpImage.getHeight();
		}
		else {
			this.fontHeight = this.font.getHeight();
			final MenuCanvas game = TextRenderer2.game;
			// Integer division: 220 / 40 gives an arrow size of 5 pixels.
			this.arrowSize = 220 / 40;
		}
		// Example: with arrowSize 5 and font height 16, lineHeight is 5 + 2 + 4 = 11.
		this.lineHeight = this.arrowSize + 2 + this.fontHeight / 4;
		final MenuCanvas game2 = TextRenderer2.game;
		// Integer division: 176 / 17 gives 10, the same value as sideMargin below.
		this.itemPadding = 176 / 17;
		final MenuCanvas game3 = TextRenderer2.game;
		// Integer division: 220 / 14 gives 15 pixels top and bottom.
		this.verticalMargin = 220 / 14;
		final MenuCanvas game4 = TextRenderer2.game;
		this.sideMargin = 176 / 17;
	}
	
	public void drawChar(final char ch, final int x, final int y, final int anchor) {
		graphics.drawChar(ch, x, y, anchor);
	}
	
	public void drawLine(final int x1, final int y1, final int x2, final int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	public void drawImage(final Image img, final int x, final int y, final int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}
	
	public void drawRect(final int x, final int y, final int width, final int height) {
		graphics.drawRect(x, y, width, height);
	}
	
	public void drawString(final String str, final int x, final int y, final int anchor) {
		graphics.drawString(str, x, y, anchor);
	}
	
	public void fillRect(final int x, final int y, final int width, final int height) {
		graphics.fillRect(x, y, width, height);
	}
	
	public int getClipHeight() {
		return graphics.getClipHeight();
	}
	
	public int getClipWidth() {
		return graphics.getClipWidth();
	}
	
	public int getClipX() {
		return graphics.getClipX();
	}
	
	public int getClipY() {
		return graphics.getClipY();
	}
	
	public Font getFont() {
		final Object o = null;
		if (ShooterCanvas.check4Failed()) {
			return null;
		}
		return graphics.getFont();
	}
	
	public int getTranslateX() {
		return graphics.getTranslateX();
	}
	
	public int getTranslateY() {
		final Object o = null;
		if (ShooterCanvas.check4Failed()) {
			return 0;
		}
		return graphics.getTranslateY();
	}
	
	public void setClip(final int x, final int y, final int width, final int height) {
		final Object o = null;
		if (ShooterCanvas.check10Failed()) {
			return;
		}
		graphics.setClip(x, y, width, height);
	}
	
	public void setColor(final int color) {
		graphics.setColor(color);
	}
	
	public void setColorRgb(final int r, final int g, final int b) {
		graphics.setColor(r, g, b);
	}
	
	public void setFont(final Font font) {
		graphics.setFont(font);
	}
	
	public void translate(final int x, final int y) {
		graphics.translate(x, y);
	}
	
	/**
	 * Temporarily switches to the default font and restores the caller's font at the end, so the
	 * bar does not change later text.
	 */
	protected final void drawBottomBar(final boolean showMenuKeys) {
		final Font defaultFont = Font.getDefaultFont();
		final Font font = graphics.getFont();
		graphics.setFont(defaultFont);
		int barHeight = 0;
		if (this.useImageFont) {
			barHeight = this.charHeight + 2;
		}
		else {
			barHeight = defaultFont.getHeight() + 2;
		}
		graphics.setColor(TextRenderer2.barColor);
		// The bar hugs the bottom edge: for a default font height of 14 it fills y 204 to 219.
		graphics.fillRect(0, 220 - barHeight, 176, barHeight);
		graphics.setColor(TextRenderer2.lightColor);
		// Anchor 36 pins the left label at its bottom-left corner and anchor 40 pins the right
		// label at its bottom-right corner, both on the last pixel row.
		if (showMenuKeys) {
			if (this.useImageFont) {
				if (TextRenderer2.game.menu.canGoBack || TextRenderer2.game.menu.depth != 0) {
					this.drawText(TextRenderer2.graphics, OptionMenu.defaultLabels[1], 1, 219, 36);
				}
				if (!TextRenderer2.game.menu.fullText) {
					this.drawText(TextRenderer2.graphics, OptionMenu.defaultLabels[2], 175, 219, 40);
				}
			}
			else {
				if (TextRenderer2.game.menu.canGoBack || TextRenderer2.game.menu.depth != 0) {
					graphics.drawString(OptionMenu.defaultLabels[1], 1, 219, 36);
				}
				if (!TextRenderer2.game.menu.fullText) {
					graphics.drawString(OptionMenu.defaultLabels[2], 175, 219, 40);
				}
			}
		}
		else if (this.useImageFont) {
			this.drawText(TextRenderer2.graphics, OptionMenu.defaultLabels[0], 1, 219, 36);
		}
		else {
			graphics.drawString(OptionMenu.defaultLabels[0], 1, 219, 36);
		}
		graphics.setFont(font);
	}
	
	// Draws text with the bitmap font; anchor 40 right-aligns the text at x
	protected void drawText(final Graphics g, final String text, final int x, final int y, final int anchor) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		int charX = x;
		final int length = text.length();
		// Other anchors are treated as left-aligned; anchor 40 moves the start left by one cell
		// per character, e.g. 3 chars of width 6 start 18 pixels before x.
		if (anchor == 40) {
			charX = x - length * this.charWidth;
		}
		for (int i = 0; i < length; ++i) {
			// Lookup is case-insensitive against fontChars; characters not found leave a blank
			// cell but still advance x.
			final int index = this.fontChars.indexOf(text.toLowerCase().charAt(i));
			if (index != -1) {
				// The clip is reset to the caller's clip before each narrowing, because clipRect
				// only intersects and cells would otherwise shrink to nothing.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(charX, y - this.charHeight, this.charWidth, this.charHeight);
				// Shifts the strip left so glyph number index lands inside the one-cell clip.
				g.drawImage(this.fontImage, charX - index * this.charWidth, y, 36);
			}
			charX += this.charWidth;
		}
		// Leaves the caller's clip exactly as it was on entry.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	protected final int itemsPerHeight(final int height) {
		// Each row is 1.5 font heights; e.g. 100 pixels with a 16-pixel font fit 100 / 24 = 4
		// rows.
		return height / (this.fontHeight + this.fontHeight / 2);
	}
	
	protected final void drawMap() {
		// Undoes any translation so the 176x220 clip and drawing use absolute screen coordinates.
		TextRenderer2.graphics.translate(-TextRenderer2.graphics.getTranslateX(), -TextRenderer2.graphics.getTranslateY());
		TextRenderer2.graphics.setClip(0, 0, 176, 220);
		TextRenderer2.game.menu.textView.paint(TextRenderer2.graphics, TextRenderer2.backgroundColor, TextRenderer2.textColor, TextRenderer2.panelOffset, this.lineHeight);
	}
	
	protected final void drawMenu() {
		graphics.setFont(this.font);
		TextRenderer2.graphics.translate(-TextRenderer2.graphics.getTranslateX(), -TextRenderer2.graphics.getTranslateY());
		TextRenderer2.graphics.setClip(0, 0, 176, 220);
		// Space left after margins, the menu's line height and room for an arrow above and below
		// the list.
		int itemsPerHeight = this.itemsPerHeight(220 - 2 * this.verticalMargin - TextRenderer2.game.getLineHeight() - 2 * (this.arrowSize + 2));
		int panelHeight = 0;
		// When the menu has fewer options than fit, the panel shrinks to the option count, so the
		// loop below never indexes past the array.
		if (itemsPerHeight <= TextRenderer2.game.menu.options.length) {
			panelHeight = itemsPerHeight * (this.fontHeight + this.fontHeight / 2) + 2 * (this.arrowSize + 2);
		}
		else {
			panelHeight = TextRenderer2.game.menu.options.length * (this.fontHeight + this.fontHeight / 2) + 2 * (this.arrowSize + 2);
			itemsPerHeight = TextRenderer2.game.menu.options.length;
		}
		// Centres the panel in the height left above the menu's line height.
		final int panelY = (220 - panelHeight - TextRenderer2.game.getLineHeight()) / 2;
		int panelTop = panelY;
		if (TextRenderer2.game.menu.image != null) {
			TextRenderer2.graphics.drawImage(TextRenderer2.game.menu.image, 0, 0, 20);
		}
		if (!TextRenderer2.game.menu.active) {
			TextRenderer2.graphics.setColor(TextRenderer2.backgroundColor);
			// The panel background is drawn only while the menu is not active.
			TextRenderer2.graphics.fillRoundRect(this.sideMargin, panelY, 176 - 2 * this.sideMargin, panelHeight, 5, 5);
		}
		int itemY = panelY + this.lineHeight;
		// Draws the visible window starting at this depth's scroll position.
		for (int end = MenuCanvas.cursorPositions[TextRenderer2.game.menu.depth] + itemsPerHeight, i = MenuCanvas.cursorPositions[TextRenderer2.game.menu.depth]; i < end; ++i) {
			if (i == TextRenderer2.game.menu.selection[TextRenderer2.game.menu.depth]) {
				TextRenderer2.graphics.setColor(TextRenderer2.highlightColor);
				TextRenderer2.graphics.fillRoundRect(this.sideMargin + 5, itemY - this.fontHeight / 4, 176 - 2 * (this.sideMargin + 5), this.fontHeight + this.fontHeight / 2, 5, 5);
			}
			TextRenderer2.graphics.setColor(TextRenderer2.textColor);
			if (this.useImageFont) {
				this.drawText(TextRenderer2.graphics, TextRenderer2.game.menu.options[i], (176 - TextRenderer2.game.menu.options[i].length() * this.charWidth) / 2, itemY + this.fontHeight, 36);
			}
			else {
				TextRenderer2.graphics.drawString(TextRenderer2.game.menu.options[i], (176 - this.font.stringWidth(TextRenderer2.game.menu.options[i])) / 2, itemY + this.fontHeight, 36);
			}
			itemY += this.fontHeight + this.fontHeight / 2;
		}
		// Records one past the last visible row, which the down-arrow test below reads.
		MenuCanvas.cursorBounds[TextRenderer2.game.menu.depth] = MenuCanvas.cursorPositions[TextRenderer2.game.menu.depth] + itemsPerHeight;
		if (itemsPerHeight < TextRenderer2.game.menu.options.length) {
			TextRenderer2.graphics.setColor(TextRenderer2.textColor);
			if (MenuCanvas.cursorPositions[TextRenderer2.game.menu.depth] > 0) {
				final int arrowY = panelTop + 1;
				if (this.useImageFont) {
					// Anchor 17 centres the up arrow horizontally on x 88 with its top at arrowY.
					TextRenderer2.graphics.drawImage(this.arrowUpImage, 88, arrowY, 17);
				}
				else {
					for (int j = 0; j < this.arrowSize; ++j) {
						// Builds a triangle pointing up: each row is one pixel wider on each side.
						TextRenderer2.graphics.drawLine(88 - j, arrowY + j, 88 + j, arrowY + j);
					}
				}
			}
			if (MenuCanvas.cursorBounds[TextRenderer2.game.menu.depth] < TextRenderer2.game.menu.options.length) {
				final int arrowY = panelHeight + panelTop - 1;
				if (this.useImageFont) {
					// Anchor 33 centres the down arrow horizontally with its bottom at arrowY.
					TextRenderer2.graphics.drawImage(this.arrowDownImage, 88, arrowY, 33);
				}
				else {
					for (int k = 0; k < this.arrowSize; ++k) {
						TextRenderer2.graphics.drawLine(88 - k, arrowY - k, 88 + k, arrowY - k);
					}
				}
			}
		}
	}
}
