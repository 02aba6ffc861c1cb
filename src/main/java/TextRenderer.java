/*
 * Draws the menu panel, the soft-key bar and wrapped text on a 176 by 220 design screen. The
 * constructor stores its canvas and Graphics in static fields and sets spacing from either the
 * bitmap font or the default system font. drawMenu, drawBottomBar and drawFullText then read the
 * menu state of that canvas. The static text helpers share one scroll line and one reveal counter
 * across every text screen: scheduleText(500) resets them, drawParagraph cuts the text to the part
 * revealed so far, and flushText advances that part by one character after each draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps one Graphics shared by every instance; the context, menu owner and colours are static, so
 * a second instance overwrites the first one's context. It also draws the text of the help, about,
 * buy, continue and stage intro screens wrapped into a box, scrolled by whole lines, and holds the
 * file lists of the stages.
 */
public class TextRenderer
{
	
	/**
	 * Every instance and every drawing helper uses this context; the constructor and setGraphics
	 * replace it.
	 */
	private static Graphics graphics;

	private static int textColor;

	private static int backgroundColor;

	private static int highlightColor;

	/**
	 * The menu of this canvas is what drawMenu, drawBottomBar and drawFullText show; the latest
	 * constructor call sets it.
	 */
	private static MenuCanvas		game;
	
	/**
	 * Passed unchanged to the text view's paint as its panel offset.
	 */
	private static int panelOffset;
	
	/**
	 * The bottom bar is filled with barColor and its labels are drawn in lightColor, both as
	 * 0xRRGGBB.
	 */
	static int lightColor = 0x00FFFFFF;
	static int barColor = 0x00000000;

	/**
	 * When true, text is drawn through drawText from fontImage, and the arrows are images.
	 * computeLayout then needs fontImage and arrowUpImage to be non-null.
	 */
	boolean useImageFont;
	int charWidth;
	int charHeight;
	String fontChars;
	Image fontImage;
	Image arrowUpImage;
	Image arrowDownImage;
	/**
	 * These five spacing values are derived in computeLayout and are not passed in.
	 */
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
		TextRenderer.panelOffset = 0;
	}
	
	/**
	 * Building a renderer points every existing instance at this canvas and Graphics, because both
	 * are static. computeLayout must come last, since it reads the font fields set above.
	 */
	public TextRenderer(MenuCanvas canvas, Graphics graphics)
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
		TextRenderer.game = canvas;
		TextRenderer.graphics = graphics;
		this.computeLayout();
	}
	
	/**
	 * A null argument is ignored, so the previous context stays in use.
	 */
	public static void setGraphics(final Graphics graphics) {
		if (graphics != null && !graphics.equals(TextRenderer.graphics)) {
			TextRenderer.graphics = graphics;
		}
	}
	
	/**
	 * Integer division on the design size gives the spacing. With the default font, arrowSize is
	 * 220/40 = 5, and a 12-pixel font gives a lineHeight of 5 + 2 + 3 = 10. itemPadding and
	 * sideMargin are both 176/17 = 10, and verticalMargin is 220/14 = 15.
	 */
	void computeLayout() {
		if (this.useImageFont) {
			this.fontHeight = this.fontImage.getHeight();
			this.arrowSize = this.arrowUpImage.getHeight();
		}
		else {
			this.fontHeight = this.font.getHeight();
			this.arrowSize = 220 / 40;
		}
		this.lineHeight = this.arrowSize + 2 + this.fontHeight / 4;
		this.itemPadding = 176 / 17;
		this.verticalMargin = 220 / 14;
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
	
	/**
	 * Returns null instead of the context's font whenever ShooterCanvas.check4Failed() reports
	 * true.
	 */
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
	
	/**
	 * Returns 0 instead of the real translation whenever ShooterCanvas.check4Failed() reports
	 * true.
	 */
	public int getTranslateY() {
		final Object o = null;
		if (ShooterCanvas.check4Failed()) {
			return 0;
		}
		return graphics.getTranslateY();
	}
	
	/**
	 * The clip is left unchanged whenever ShooterCanvas.check10Failed() reports true.
	 */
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
	 * The bar spans the full 176-pixel width at the bottom of the screen and is one font height
	 * plus 2 pixels tall. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so labels sit at the
	 * two lower corners. With menu keys on, label 1 appears while the menu can go back or is
	 * nested, and label 2 appears unless full text is shown. Otherwise only label 0 is drawn.
	 */
	protected final void drawBottomBar(final boolean showMenuKeys) {
		final Font defaultFont = Font.getDefaultFont();
		final Font font = graphics.getFont();
		// The bar is measured with the default font; the caller's font is saved here and put back
		// at the end.
		graphics.setFont(defaultFont);
		int barHeight = 0;
		if (this.useImageFont) {
			barHeight = this.charHeight + 2;
		}
		else {
			barHeight = defaultFont.getHeight() + 2;
		}
		graphics.setColor(TextRenderer.barColor);
		graphics.fillRect(0, 220 - barHeight, 176, barHeight);
		graphics.setColor(TextRenderer.lightColor);
		if (showMenuKeys) {
			if (this.useImageFont) {
				if (TextRenderer.game.menu.canGoBack || TextRenderer.game.menu.depth != 0) {
					this.drawText(TextRenderer.graphics, OptionMenu.defaultLabels[1], 1, 219, 36);
				}
				if (!TextRenderer.game.menu.fullText) {
					this.drawText(TextRenderer.graphics, OptionMenu.defaultLabels[2], 175, 219, 40);
				}
			}
			else {
				if (TextRenderer.game.menu.canGoBack || TextRenderer.game.menu.depth != 0) {
					graphics.drawString(OptionMenu.defaultLabels[1], 1, 219, 36);
				}
				if (!TextRenderer.game.menu.fullText) {
					graphics.drawString(OptionMenu.defaultLabels[2], 175, 219, 40);
				}
			}
		}
		else if (this.useImageFont) {
			this.drawText(TextRenderer.graphics, OptionMenu.defaultLabels[0], 1, 219, 36);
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
		if (anchor == 40) {
			charX = x - length * this.charWidth;
		}
		for (int i = 0; i < length; ++i) {
			final int index = this.fontChars.indexOf(text.toLowerCase().charAt(i));
			if (index != -1) {
				// clipRect only narrows the current clip, so the saved clip is restored before
				// each cell. Without this, every cell after the first would be clipped away.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(charX, y - this.charHeight, this.charWidth, this.charHeight);
				g.drawImage(this.fontImage, charX - index * this.charWidth, y, 36);
			}
			charX += this.charWidth;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Each item takes one and a half font heights: a 12-pixel font gives 18-pixel rows, so a
	 * height of 166 holds 9 items.
	 */
	protected final int itemsPerHeight(final int height) {
		return height / (this.fontHeight + this.fontHeight / 2);
	}
	
	/**
	 * Clears any translation and clips to the full screen before the text view paints, so its
	 * coordinates are screen coordinates.
	 */
	protected final void drawFullText() {
		TextRenderer.graphics.translate(-TextRenderer.graphics.getTranslateX(), -TextRenderer.graphics.getTranslateY());
		TextRenderer.graphics.setClip(0, 0, 176, 220);
		TextRenderer.game.menu.textView.paint(TextRenderer.graphics, TextRenderer.backgroundColor, TextRenderer.textColor, TextRenderer.panelOffset, this.lineHeight);
	}
	
	/**
	 * The list area is the screen height minus both vertical margins, the canvas line height and
	 * room for two arrows. For example, with margins of 15, a canvas line height of 10, arrowSize
	 * 5 and a 12-pixel font: 220 - 30 - 10 - 14 = 166, which holds 9 items. Five options then give
	 * a panel 5*18 + 14 = 104 tall at y = (220 - 104 - 10) / 2 = 53.
	 */
	protected final void drawMenu() {
		graphics.setFont(this.font);
		TextRenderer.graphics.translate(-TextRenderer.graphics.getTranslateX(), -TextRenderer.graphics.getTranslateY());
		TextRenderer.graphics.setClip(0, 0, 176, 220);
		int itemsPerHeight = this.itemsPerHeight(220 - 2 * this.verticalMargin - TextRenderer.game.getLineHeight() - 2 * (this.arrowSize + 2));
		int panelHeight = 0;
		// When there are at least as many options as fit, the panel takes its full capacity.
		// Otherwise it shrinks to the option count, and that count becomes the window size.
		if (itemsPerHeight <= TextRenderer.game.menu.options.length) {
			panelHeight = itemsPerHeight * (this.fontHeight + this.fontHeight / 2) + 2 * (this.arrowSize + 2);
		}
		else {
			panelHeight = TextRenderer.game.menu.options.length * (this.fontHeight + this.fontHeight / 2) + 2 * (this.arrowSize + 2);
			itemsPerHeight = TextRenderer.game.menu.options.length;
		}
		final int panelY = (220 - panelHeight - TextRenderer.game.getLineHeight()) / 2;
		int panelTop = panelY;
		if (TextRenderer.game.menu.image != null) {
			TextRenderer.graphics.drawImage(TextRenderer.game.menu.image, 0, 0, 20);
		}
		// The background image is drawn first. The rounded panel is drawn only while the menu is
		// not active.
		if (!TextRenderer.game.menu.active) {
			TextRenderer.graphics.setColor(TextRenderer.backgroundColor);
			TextRenderer.graphics.fillRoundRect(this.sideMargin, panelY, 176 - 2 * this.sideMargin, panelHeight, 5, 5);
		}
		int itemY = panelY + this.lineHeight;
		// The window starts at this depth's cursorPositions entry and reads options[i] for
		// itemsPerHeight rows. The start plus that count must therefore stay within options.
		for (int end = MenuCanvas.cursorPositions[TextRenderer.game.menu.depth] + itemsPerHeight, i = MenuCanvas.cursorPositions[TextRenderer.game.menu.depth]; i < end; ++i) {
			// The highlight is inset 5 pixels from each panel side and begins a quarter font
			// height above the item, so the text sits inside it.
			if (i == TextRenderer.game.menu.selection[TextRenderer.game.menu.depth]) {
				TextRenderer.graphics.setColor(TextRenderer.highlightColor);
				TextRenderer.graphics.fillRoundRect(this.sideMargin + 5, itemY - this.fontHeight / 4, 176 - 2 * (this.sideMargin + 5), this.fontHeight + this.fontHeight / 2, 5, 5);
			}
			TextRenderer.graphics.setColor(TextRenderer.textColor);
			if (this.useImageFont) {
				// Each label is centred on the 176-pixel width. Anchor 36 puts its bottom at itemY
				// plus one font height.
				this.drawText(TextRenderer.graphics, TextRenderer.game.menu.options[i], (176 - TextRenderer.game.menu.options[i].length() * this.charWidth) / 2, itemY + this.fontHeight, 36);
			}
			else {
				TextRenderer.graphics.drawString(TextRenderer.game.menu.options[i], (176 - this.font.stringWidth(TextRenderer.game.menu.options[i])) / 2, itemY + this.fontHeight, 36);
			}
			itemY += this.fontHeight + this.fontHeight / 2;
		}
		// Stores the exclusive end of the visible window; the down arrow below is shown only while
		// this end is below the option count.
		MenuCanvas.cursorBounds[TextRenderer.game.menu.depth] = MenuCanvas.cursorPositions[TextRenderer.game.menu.depth] + itemsPerHeight;
		// Arrows appear only when the list is longer than the window: the up arrow when the window
		// does not start at 0, the down arrow when it ends before the last option.
		if (itemsPerHeight < TextRenderer.game.menu.options.length) {
			TextRenderer.graphics.setColor(TextRenderer.textColor);
			if (MenuCanvas.cursorPositions[TextRenderer.game.menu.depth] > 0) {
				final int arrowY = panelTop + 1;
				if (this.useImageFont) {
					TextRenderer.graphics.drawImage(this.arrowUpImage, 88, arrowY, 17);
				}
				else {
					// Without an image, the arrow is built from arrowSize lines that grow by 2
					// pixels per row around x = 88, the screen centre. With arrowSize 5, the rows
					// are 1, 3, 5, 7 and 9 pixels wide.
					for (int j = 0; j < this.arrowSize; ++j) {
						TextRenderer.graphics.drawLine(88 - j, arrowY + j, 88 + j, arrowY + j);
					}
				}
			}
			if (MenuCanvas.cursorBounds[TextRenderer.game.menu.depth] < TextRenderer.game.menu.options.length) {
				// The down arrow hangs from the panel's bottom edge, with its point at the bottom.
				final int arrowY = panelHeight + panelTop - 1;
				if (this.useImageFont) {
					TextRenderer.graphics.drawImage(this.arrowDownImage, 88, arrowY, 33);
				}
				else {
					for (int k = 0; k < this.arrowSize; ++k) {
						TextRenderer.graphics.drawLine(88 - k, arrowY - k, 88 + k, arrowY - k);
					}
				}
			}
		}
	}

	/** Sprite file names by SpriteAnimator index; ids in the lists below are index + 1. */
	public static String[] spriteFiles = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17"};

	// Sprite ids each stage loads
	public static int[] spawnFile11 = {1, 2, 5, 7, 10, 11, 12, 13, 14, 15, 16, 17};
	public static int[] spawnFile12 = {2, 3, 4, 5, 7, 10, 11, 12, 13, 14, 15, 16, 17};
	public static int[] spawnFile21 = {1, 4, 5, 6, 8, 10, 11, 12, 13, 14, 15, 16, 17};
	public static int[] spawnFile22 = {1, 3, 4, 5, 8, 10, 11, 12, 13, 14, 15, 16, 17};
	public static int[] spawnFile31 = {1, 2, 4, 5, 6, 9, 10, 11, 12, 13, 14, 16, 17};
	public static int[] spawnFile32 = {2, 3, 4, 5, 9, 10, 11, 12, 13, 14, 15, 16, 17};

	/** Top offset of the help and about text. */
	public static int margin = 4;
	/** Top offset of the stage intro text. */
	public static int lineTop = 2;

	/** True once a revealed paragraph shows all of its text. */
	public static boolean textDone = false;

	/** First line shown. */
	private static int topLine = 0;
	/** Characters of the paragraph shown so far, and its length. */
	private static int revealed = 0;
	/**
	 * drawParagraph sets this on every revealing draw, so flushText compares against the paragraph
	 * drawn last.
	 */
	private static int revealLength = 0;

	/** Turns an x on the 176-pixel design width into the screen width. */
	public static int scale(int x) {
		// The multiplication comes before the division to keep precision. For example, on a
		// 240-pixel screen, x = 88 maps to 88*240/176 = 120.
		return x * GameScreen.screenWidth / 176;
	}

	/** Draws the text wrapped to the box, from the scroll line; align 1 centres each line. */
	public static void drawWrapped(TextRenderer g, String text, int start, int x, int y, int width, int height, boolean reveal, int align) {
		// The number of visible lines is the box height divided by the font height. topLine is
		// clamped so the last page stays full: with 12 lines and 5 visible, it can be at most 7,
		// and with fewer lines than fit it drops to 0. The shared topLine is changed here, so a
		// scroll past the end is undone on the next draw.
		Font font = g.getFont();
		Vector lines = wrap(text, font, width);
		int visible = height / font.getHeight();
		if (topLine > lines.size() - visible) {
			topLine = Math.max(0, lines.size() - visible);
		}
		for (int i = 0; i < visible && topLine + i < lines.size(); ++i) {
			String line = (String) lines.elementAt(topLine + i);
			// Anchor 17 (TOP|HCENTER) centres each line on the box middle; any other align uses 20
			// (TOP|LEFT) at the left edge.
			if (align == 1) {
				g.drawString(line, x + width / 2, y + i * font.getHeight(), 17);
			} else {
				g.drawString(line, x, y + i * font.getHeight(), 20);
			}
		}
	}

	/** Draws a paragraph in the box: with reveal, only the part shown so far. */
	public static void drawParagraph(TextRenderer g, String text, int start, int x, int y, int width, int height, boolean reveal, int align) {
		// With reveal, only the first revealed characters are wrapped: at length 40 with 12
		// revealed, 12 characters show. Line breaks are computed on that prefix, so they can move
		// as more text appears.
		if (reveal) {
			revealLength = text.length();
			text = text.substring(0, Math.min(revealed, revealLength));
		}
		drawWrapped(g, text, start, x, y, width, height, false, align);
	}

	/** After a revealed paragraph is drawn: shows one more character, or marks it done. */
	public static void flushText(TextRenderer g) {
		// A 40-character paragraph needs 40 calls to show in full, and the 41st call sets
		// textDone. textDone stays true until scheduleText(500).
		if (revealed < revealLength) {
			++revealed;
		} else {
			textDone = true;
		}
	}

	/** 100 scrolls up a line, 200 down a line, 500 starts the text afresh. */
	public static void scheduleText(int command, boolean flag) {
		if (command == 100 && topLine > 0) {
			--topLine;
		} else if (command == 200) {
			++topLine;
		} else if (command == 500) {
			topLine = 0;
			revealed = 0;
			textDone = false;
		}
	}

	// Breaks the text at '\n' and wherever the next character would pass the width.
	private static Vector wrap(String text, Font font, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(ch) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(ch);
		}
		lines.addElement(line.toString());
		return lines;
	}
}
