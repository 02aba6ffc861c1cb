/*
 * Holds a menu tree as label tables indexed by level and item, plus a links table whose rows give
 * parent level, parent item and child item, ending where row 0 holds -1. loadLevelItems and
 * navigate rebuild options, the visible labels of the current level, and move depth; MenuCanvas
 * reads depth, selection, firstItem, fullText and textView to draw and steer. Entering a switch
 * item toggles its state and relabels it in place, a lone full-text child opens a TextPager, and a
 * leaf returns false so the canvas closes the menu.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class OptionMenu
{
	private String			[][]	items;
	private int					[][]	switchStates;
	private	int						[][]	links;
	static String	defaultLabels[] =
	{ "Optionen", "Zur\u9edek", "W\u92d2len" };
	int			depth;
	int[]		selection;
	int[]		firstItem;
	String[]	options;
	boolean		fullText;
	private MenuCanvas canvas;
	TextPager	textView;
	boolean		active;
	Image			image;
	boolean		menuVisible;
	boolean		canGoBack;

	/** Loads the top-level items of the menu into the visible options.
	*/
	final void loadLevelItems()
	{
		depth = 0;

		int count;
		// Counts top-level labels up to the first null, so row 0 of items needs a null after its
		// last label.
		for (count = 0; items[0][count] != null; count++)
		{
		}

		options = new String[count];

		for (int a = 0; a < count; a++)
		{
			options[a] = items[0][a];

			// Switch items hold two labels, "@@switch:<first>@@<second>"; the state picks one
			if (options[a].startsWith("@@switch:"))
			{
				// For "@@switch:On@@Off", indexOf("@@", 2) skips the leading marker and finds 11,
				// giving "On" for state 0 and "Off" otherwise.
				options
				[a] = switchStates[0][a] == 0
					  ? options[a].substring(9, options[a].indexOf("@@", 2))
					  : options[a].substring(options[a].indexOf("@@", 2) + 2, options[a].length());
			}
		}
	}

	/** Perform navigation to and from item menus.

		@param	enter	Go forth or back?
		@return	<code>false</code> if the menu should be closed
	*/
	boolean navigate(boolean enter)
	{
		Vector	childItems = new Vector();
		int counter = 0;

		if (enter && !fullText)
		{
			int tmpDepth = depth;
			// Absolute item index: the visible selection plus the level's first item.
			int tmpSelection = selection[depth] + firstItem[depth];

			// The first link from the selected item sets where the next level's items begin.
			for (int i = 0; links[0][i] != -1; i++)
			{
				if (links[0][i] == tmpDepth && links[1][i] == tmpSelection)
				{
					firstItem[depth + 1] = links[2][i];
					break;
				}
			}

			if (items[tmpDepth][tmpSelection].startsWith("@@switch:"))
			{
				// Only states 0 and 1 flip; any other value stays and shows the second label.
				if (switchStates[tmpDepth][tmpSelection] == 0)
				{
					switchStates[tmpDepth][tmpSelection] = 1;
				}
				else if (switchStates[tmpDepth][tmpSelection] == 1)
				{
					switchStates[tmpDepth][tmpSelection] = 0;
				}

				if (switchStates[tmpDepth][tmpSelection] == 0)
				{
					options[selection[depth]] = items
												[tmpDepth]
												[tmpSelection]
												.substring
												(	9,
													items
													[tmpDepth]
													[tmpSelection]
					.indexOf("@@", 2));
				}
				else
				{
					options
					[selection[depth]] =
							items
							[tmpDepth]
							[tmpSelection].substring
					(	items
						[tmpDepth]
						[tmpSelection].indexOf("@@", 2) + 2,
						items
						[tmpDepth]
						[tmpSelection]
						.length());
				}

				// Returning true keeps the menu open after the toggle has been reported.
				canvas.onItemSelected(tmpSelection, tmpDepth);
				return true;
			}

			for (int i = 0; links[0][i] != -1; i++)
			{
				if (links[0][i] == depth
						&& links[1][i] == tmpSelection)
				{
					childItems.addElement(new Integer
													  (links[2][i]));
				}
			}

			// A leaf item: the false result makes the canvas close the menu and report the
			// selection.
			if (childItems.isEmpty())
			{
				return false;
			}

			if (childItems.size() == 1)
			{
				int childItem = ((Integer)
							  (childItems.elements().nextElement())).intValue
							 ();

				// The 11 characters of "@@fulltext:" are cut off; the pager gets the full width
				// and the height left after one line height and two renderer lines.
				if (items[depth + 1][childItem].startsWith("@@fulltext:"))
				{
					fullText =
						true;
					textView =
						new TextPager
					(	canvas,
						null,
						items
						[depth + 1][childItem].substring
						(	11, items
							 [depth + 1][childItem].length()),
						176, 220 - canvas.getLineHeight() -
						2 * canvas.renderer.lineHeight, canvas.renderer.itemPadding);
					depth++;
					return true;
				}

				throw new IllegalArgumentException("Options: single element encountered in Options string; should start with \"@@fulltext:\"");
			}

			// The new level starts with its cursor at the top.
			MenuCanvas.cursorPositions[canvas.menu.depth + 1] = 0;
			options = new String[childItems.size()];

			Enumeration elements = childItems.elements();
			int i = 0;

			depth++;

			while (elements.hasMoreElements())
			{
				options[i] = items
							 [depth]
							 [((Integer) elements.nextElement
							   ()).intValue()];

				if (options[i].startsWith("@@switch:"))
				{
					// States are looked up at visible index plus firstItem, so they match only
					// when a level's children sit consecutively from firstItem.
					options	[i] =
						switchStates[depth]
						[	i + firstItem[depth]
						] == 0
						? options[i].substring(9, options[i].indexOf("@@", 2))
						: options
						[i].substring
						(options[i].indexOf("@@", 2)
						 + 2,
						 options[i].length());
				}

				i++;
			}

			return true;
		}

		if (!enter)
		{
			fullText = false;
			selection[depth] = 0;

			// Backing out of the top level closes the menu.
			if (depth == 0)
			{
				return false;
			}

			if (depth == 1)
			{
				loadLevelItems();
			}
			else
			{
				// Rebuilds the parent level from the children of the item selected two levels up.
				for (int j = 0; links[0][j] != -1; j++)
				{
					if	(	links[1][j]
								== (	firstItem[depth - 2]
										+ selection[depth - 2])
								&&
								links[0][j] == depth - 2)
					{
						childItems.addElement(new Integer(links[2][j]));
					}
				}

				options = new String[childItems.size()];

				Enumeration elements = childItems.elements();
				int i = 0;

				depth--;

				while (elements.hasMoreElements())
				{
					options[i] = items[depth][((Integer)
						elements.nextElement()).intValue
						()
							   ];

					if (options[i].startsWith("@@switch:"))
					{
						options	[i] =
							switchStates[depth]
							[	i + firstItem[depth]
							] == 0
							? options[i].substring(9,
								options[i].indexOf("@@", 2))
							: options
							[i].substring
							(options[i].indexOf("@@", 2)
							 + 2,
							 options[i].length());
					}

					i++;
				}
			}
		}

		return true;
	}
}
