import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
	Abstract class used to perform some GUI operations. It should be subclassed,
	drawing operations should be implemented in the drawContent() method. The menu
	structure is held by an {@link OptionMenu OptionMenu}.
*/
public
abstract class MenuCanvas extends Canvas {

	/** Turn on/off debugging messages */
	private boolean		debug = false;

	/** Bit set of the keys currently held down */
	private int					pressedKeys;

	/** Off-screen image */
	final private Image					image;
	/** Off-screen graphics */
	final private Graphics			graphics;
	/**
	 * Renderer is built in the constructor around the graphics field, and paint() later hands it
	 * the real Graphics through the static setGraphics().
	 */
	final TextRenderer	renderer;

	/** Menu open? */
	private boolean					menuOpen = false;

	/** Cursor positions */
	protected static int[]	cursorPositions = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/** Cursor bounds */
	protected static int[]	cursorBounds = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * May stay null; paint() and keyPressed() check it before any menu drawing or menu key
	 * handling.
	 */
	protected			OptionMenu		menu;

	public MenuCanvas()
	{
		image = null;
		graphics = null;
		renderer = new TextRenderer(this, graphics);

		/* Make the game take the full screen. */
		setFullScreenMode(true);
	}

	/**
	 * Returns canvas height
	 */
	public final int getHeight()
	{
		// Fixed size, used for layout and clipping whatever the device reports; keep it in step
		// with getWidth().
		return 220;
	}

	/**
	 * Returns canvas width
	 */
	public final int getWidth()
	{
		return 176;
	}

	public int getLineHeight()
	{
		// Two pixels of spacing on top of the glyph height, from either the image font or the
		// default system font.
		return (renderer.useImageFont ? (renderer.charHeight + 2) : (Font.getDefaultFont().getHeight() + 2));
	}

	public abstract void drawContent(TextRenderer renderer);

	public abstract void onItemSelected(int index, int depth);

	/**	Called when a key is released.
		Override this method to react to key events.
	*/
	public abstract void onKeyReleased(int keyCode);

	/**
	 * Called when a key is pressed or repeated. Arrow, fire and soft keys are
	 * passed as a bit value (4096 and up), other keys as their key code.
	 * @param	keyCode	the key code or key bit.
	 * @param	repeat	<code>true</code> if this event is a repeat event.
	 */
	public abstract void onKeyEvent(int keyCode, boolean repeat);

	public abstract void onMenuOpen();

	public abstract void onMenuClose();

	/**
		Paints the menu and the text for the current level.
		Usually this method should not be changed in subclasses, because
		it interacts with menu drawing. UI item drawing should be
		performed in the {@link #drawContent(TextRenderer) drawContent()} method.

		@param	g	graphics object to draw on.
	*/
	protected final synchronized void paint(Graphics g)
	{
		// Initialize parent
		TextRenderer.setGraphics(g);

		// Subclass content is drawn first so the menu and the bottom bar always end up on top of
		// it.
		drawContent(renderer);

		// Reset translation and clip
		renderer.translate(-renderer.getTranslateX(), -renderer.getTranslateY());
		// Undo any translation or clip left by drawContent(), or the menu would be drawn offset or
		// cut off.
		renderer.setClip(0, 0, getWidth(), getHeight());

		if (menuOpen)
		{
			// A full-text page replaces the item list while it is open.
			if (menu.fullText == true)
			{
				renderer.drawFullText();
			}
			else
			{
				renderer.drawMenu();
			}
			renderer.drawBottomBar(true);
		}
		else if (menu != null && menu.options != null && menu.menuVisible)
		{
			renderer.drawBottomBar(false);
		}
	}

	private final void setSelection(int selection, int depth)
	{
		// Keeps the cursor position between 0 and options.length inclusive.
		if (selection > menu.options.length)
		{
			selection = menu.options.length;
		}
		else if (selection < 0)
		{
			selection = 0;
		}
		cursorPositions[depth] = selection;
	}

	private final void handleMenuKey(int keyCode)
	{
		int gameAction;
		try
		{
			// getGameAction() throws for codes the device does not map; treat those as no action.
			gameAction = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			gameAction = 0;
		}
		// Soft and arrow key codes are compared by absolute value, so positive and negative codes
		// from different devices both match.
		if (Math.abs(keyCode) == Math.abs(-1))
		{
			if (menu.fullText)
			{
				menu.textView.scrollUp();
			}
			else
			{
				if (menu.selection[menu.depth] > 0)
				{
					menu.selection[menu.depth]--;
				}
				// The cursor moves up only when it sat just below the new selection, so the list
				// scrolls only at the top edge.
				if (cursorPositions[menu.depth] == menu.selection[menu.depth] + 1 && menu.selection[menu.depth] + 1 > 0)
				{
					setSelection(cursorPositions[menu.depth] - 1, menu.depth);
				}
			}
			repaint();
		}
		else if (Math.abs(keyCode) == Math.abs(-2))
		{
			if (menu.fullText)
			{
				menu.textView.scrollDown();
			}
			else
			{
				if (menu.selection[menu.depth] < menu.options.length - 1)
				{
					menu.selection[menu.depth]++;
				}
				// The cursor moves down only when the selection reaches the lower bound for this
				// depth.
				if (cursorBounds[menu.depth] == menu.selection[menu.depth] && cursorBounds[menu.depth] < menu.options.length)
				{
					setSelection(cursorPositions[menu.depth] + 1, menu.depth);
				}
			}
			repaint();
		}
		else if (Math.abs(keyCode) == Math.abs(-6))
		{
			// Back is ignored at the top level unless the menu allows leaving it.
			if (menu.canGoBack || menu.depth != 0)
			{
				if (!menu.navigate(false))
				{
					// navigate(false) returns false at depth 0; reset the top-level selection so
					// the next opening starts at the first item.
					menuOpen = false;
					menu.selection[0] = 0;
					cursorPositions[menu.depth] = 0;
					onMenuClose();
				}

				repaint();
			}
		}
		else if (gameAction == Canvas.FIRE
				 || Math.abs(keyCode) == Math.abs(-5)
				 || Math.abs(keyCode) == Math.abs(-7))
		{
			// Fire and both soft keys enter; false means a leaf item was chosen.
			if (!menu.navigate(true))
			{
				menuOpen = false;
				onMenuClose();
				// Selection plus firstItem gives the index of the item within the whole level, not
				// its row on screen.
				onItemSelected(menu.selection[menu.depth] + menu.firstItem[menu.depth], menu.depth);
				menu.selection[menu.depth] = 0;
				// Back to the top level so the next opening starts fresh.
				menu.loadLevelItems();
				menu.selection[0] = 0;
				cursorPositions[menu.depth] = 0;
			}
			repaint();
		}

	}

	/**
		Causes this Canvas to receive key events.

		@param	keyCode	the key code.
		@see	Canvas#hideNotify()
		@see	Canvas#showNotify()
		@see	Canvas#setFullScreenMode(boolean mode)
	*/
	public final void keyPressed(int keyCode)
	{
		// While the menu is open it takes every key press, and subclasses get no key event.
		if (menu != null && menu.options != null)
		{
			if (menuOpen)
			{
				handleMenuKey(keyCode);
				return;
			}
			else if (Math.abs(keyCode) == Math.abs(-6) && menu.menuVisible == true)
			{
				// The key that opens the menu is consumed and is not reported to onKeyEvent().
				menuOpen = true;
				onMenuOpen();
				repaint();
				return;
			}
		}
		// Map the key to a bit index 0..19: digits 0..9, star 10, pound 11, then arrows, fire and
		// soft keys 12..19.
		int index = -1;

		if (keyCode == Canvas.KEY_NUM0)
			{ index = 0; }
		if (keyCode == Canvas.KEY_NUM1)
			{ index = 1; }
		if (keyCode == Canvas.KEY_NUM2)
			{ index = 2; }
		if (keyCode == Canvas.KEY_NUM3)
			{ index = 3; }
		if (keyCode == Canvas.KEY_NUM4)
			{ index = 4; }
		if (keyCode == Canvas.KEY_NUM5)
			{ index = 5; }
		if (keyCode == Canvas.KEY_NUM6)
			{ index = 6; }
		if (keyCode == Canvas.KEY_NUM7)
			{ index = 7; }
		if (keyCode == Canvas.KEY_NUM8)
			{ index = 8; }
		if (keyCode == Canvas.KEY_NUM9)
			{ index = 9; }
		if (keyCode == Canvas.KEY_STAR)
			{ index = 10; }
		if (keyCode == Canvas.KEY_POUND)
			{ index = 11; }
		if (Math.abs(keyCode) == Math.abs(-1))
			{ index = 12; }
		if (Math.abs(keyCode) == Math.abs(-3))
			{ index = 13; }
		if (Math.abs(keyCode) == Math.abs(-4))
			{ index = 14; }
		if (Math.abs(keyCode) == Math.abs(-2))
			{ index = 15; }
		if (Math.abs(keyCode) == Math.abs(-5))
			{ index = 16; }
		if (Math.abs(keyCode) == Math.abs(-6))
			{ index = 17; }
		if (Math.abs(keyCode) == Math.abs(-7))
			{ index = 18; }
		if (Math.abs(keyCode) == Math.abs(0))
			{ index = 19; }

		if (index >= 0)
		{
			// Set the bit of the held key; keyReleased() clears the same bit.
			pressedKeys |= (1 << index);
		}

		// Special keys are reported as single bits from 4096 (1 << 12) to 524288 (1 << 19), above
		// any digit key code.
		if (Math.abs(keyCode) == Math.abs(-1))
			{ onKeyEvent(4096, false); }
		else if (Math.abs(keyCode) == Math.abs(-3))
			{ onKeyEvent(8192, false); }
		else if (Math.abs(keyCode) == Math.abs(-4))
			{ onKeyEvent(16384, false); }
		else if (Math.abs(keyCode) == Math.abs(-2))
			{ onKeyEvent(32768, false); }
		else if (Math.abs(keyCode) == Math.abs(-5))
			{ onKeyEvent(65536, false); }
		else if (Math.abs(keyCode) == Math.abs(-6))
			{ onKeyEvent(131072, false); }
		else if (Math.abs(keyCode) == Math.abs(-7))
			{ onKeyEvent(262144, false); }
		else if (Math.abs(keyCode) == Math.abs(0))
			{ onKeyEvent(524288, false); }
		else
			{ onKeyEvent(keyCode, false); }
	}

	/**
		Causes this Canvas to receive key events.

		@param	keyCode	the key code.
		@see	Canvas#hideNotify()
		@see	Canvas#showNotify()
		@see	Canvas#setFullScreenMode(boolean mode)
	*/
	public final void keyRepeated(int keyCode)
	{
		// Same mapping as keyPressed(), with the repeat flag set; repeats do not touch pressedKeys
		// or the menu.
		if (Math.abs(keyCode) == Math.abs(-1))
			{ onKeyEvent(4096, true); }
		else if (Math.abs(keyCode) == Math.abs(-3))
			{ onKeyEvent(8192, true); }
		else if (Math.abs(keyCode) == Math.abs(-4))
			{ onKeyEvent(16384, true); }
		else if (Math.abs(keyCode) == Math.abs(-2))
			{ onKeyEvent(32768, true); }
		else if (Math.abs(keyCode) == Math.abs(-5))
			{ onKeyEvent(65536, true); }
		else if (Math.abs(keyCode) == Math.abs(-6))
			{ onKeyEvent(131072, true); }
		else if (Math.abs(keyCode) == Math.abs(-7))
			{ onKeyEvent(262144, true); }
		else if (Math.abs(keyCode) == Math.abs(0))
			{ onKeyEvent(524288, true); }
		else
			{ onKeyEvent(keyCode, true); }
	}

	/**
	 *	Causes this Canvas to receive key events.

	 *	@param		keyCode	the key code.
	 *	@see		Canvas#hideNotify()
	 *	@see		Canvas#showNotify()
	 *	@see		Canvas#setFullScreenMode(boolean mode)
	*/
	public final void keyReleased(int keyCode)
	{
		if (debug)
		{
			System.out.println("in keyReleased: keycode=" + keyCode);
		}

		int index = -1;

		if (keyCode == Canvas.KEY_NUM0)
		{ index = 0; }
		if (keyCode == Canvas.KEY_NUM1)
		{ index = 1; }
		if (keyCode == Canvas.KEY_NUM2)
		{ index = 2; }
		if (keyCode == Canvas.KEY_NUM3)
		{ index = 3; }
		if (keyCode == Canvas.KEY_NUM4)
		{ index = 4; }
		if (keyCode == Canvas.KEY_NUM5)
		{ index = 5; }
		if (keyCode == Canvas.KEY_NUM6)
		{ index = 6; }
		if (keyCode == Canvas.KEY_NUM7)
		{ index = 7; }
		if (keyCode == Canvas.KEY_NUM8)
		{ index = 8; }
		if (keyCode == Canvas.KEY_NUM9)
		{ index = 9; }
		if (keyCode == Canvas.KEY_STAR)
		{ index = 10; }
		if (keyCode == Canvas.KEY_POUND)
		{ index = 11; }
		if (Math.abs(keyCode) == Math.abs(-1))
		{ index = 12; }
		if (Math.abs(keyCode) == Math.abs(-3))
		{ index = 13; }
		if (Math.abs(keyCode) == Math.abs(-4))
		{ index = 14; }
		if (Math.abs(keyCode) == Math.abs(-2))
		{ index = 15; }
		if (Math.abs(keyCode) == Math.abs(-5))
		{ index = 16; }
		if (Math.abs(keyCode) == Math.abs(-6))
		{ index = 17; }
		if (Math.abs(keyCode) == Math.abs(-7))
		{ index = 18; }
		if (Math.abs(keyCode) == Math.abs(0))
		{ index = 19; }

		if (index >= 0)
		{
			// Clears only the bit of this key, so other keys that are still held keep theirs.
			pressedKeys &= (~ (1 << index));
		}

		if (Math.abs(keyCode) == Math.abs(-1))
		{ onKeyReleased(4096); }
		else if (Math.abs(keyCode) == Math.abs(-3))
		{ onKeyReleased(8192); }
		else if (Math.abs(keyCode) == Math.abs(-4))
		{ onKeyReleased(16384); }
		else if (Math.abs(keyCode) == Math.abs(-2))
		{ onKeyReleased(32768); }
		else if (Math.abs(keyCode) == Math.abs(-5))
		{ onKeyReleased(65536); }
		else if (Math.abs(keyCode) == Math.abs(-6))
		{ onKeyReleased(131072); }
		else if (Math.abs(keyCode) == Math.abs(-7))
		{ onKeyReleased(262144); }
		else if (Math.abs(keyCode) == Math.abs(0))
		{ onKeyReleased(524288); }
		else
		{ onKeyReleased(keyCode); }
	}
}
