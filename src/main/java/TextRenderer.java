import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Draws the text of the help, about, buy, continue and stage intro screens wrapped into a box,
 * scrolled by whole lines, and holds the file lists of the stages.
 */
public class TextRenderer
{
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
	private static int revealLength = 0;

	/** Turns an x on the 176-pixel design width into the screen width. */
	public static int scale(int x) {
		return x * GameScreen.screenWidth / 176;
	}

	/** Draws the text wrapped to the box, from the scroll line; align 1 centres each line. */
	public static void drawWrapped(TextRenderer2 g, String text, int start, int x, int y, int width, int height, boolean reveal, int align) {
		Font font = g.getFont();
		Vector lines = wrap(text, font, width);
		int visible = height / font.getHeight();
		if (topLine > lines.size() - visible) {
			topLine = Math.max(0, lines.size() - visible);
		}
		for (int i = 0; i < visible && topLine + i < lines.size(); ++i) {
			String line = (String) lines.elementAt(topLine + i);
			if (align == 1) {
				g.drawString(line, x + width / 2, y + i * font.getHeight(), 17);
			} else {
				g.drawString(line, x, y + i * font.getHeight(), 20);
			}
		}
	}

	/** Draws a paragraph in the box: with reveal, only the part shown so far. */
	public static void drawParagraph(TextRenderer2 g, String text, int start, int x, int y, int width, int height, boolean reveal, int align) {
		if (reveal) {
			revealLength = text.length();
			text = text.substring(0, Math.min(revealed, revealLength));
		}
		drawWrapped(g, text, start, x, y, width, height, false, align);
	}

	/** After a revealed paragraph is drawn: shows one more character, or marks it done. */
	public static void flushText(TextRenderer2 g) {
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
