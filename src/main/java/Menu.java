import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The menu widget: a title (text, image or animation) over a vertical list of items. An item is
 * selectable (flags 0), static text (flags 1) or a toggle; unset items are holes. Keys 2 and 8
 * move the highlight among the selectable items, 5 or the positive soft key chooses. update()
 * reports each choice once as {selected index, command}; a menu of kind 2 (a list whose highlight
 * counts, such as the level select) also reports {selected index, -258} after activation and
 * after each move of the highlight.
 */
public final class Menu
{

	public Menu()
	{
		// The default fonts are built once and shared by all menus; an entry can be null if
		// building it failed.
		if(defaultFonts == null)
			defaultFonts = new BitmapFont[]{ systemFont(Font.STYLE_BOLD, Font.SIZE_LARGE, 0xffffff), systemFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xffffff), systemFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xffff00) };
		fonts = new BitmapFont[3];
		// A copy, so setFonts changes only this menu.
		System.arraycopy(defaultFonts, 0, fonts, 0, 3);
		softKeys = new int[]{ NONE, NONE };
		setup(0, 0, 0);
	}

	private static BitmapFont systemFont(int style, int size, int color)
	{
		try
		{
			return new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, size), color, 0);
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/**
	 * Empties the list to count unset items; title, soft keys, fonts, frame and size stay. Kind 2
	 * reports the highlight; layout is not used.
	 */
	public final void setup(int kind, int count, int layout)
	{
		// The animations are released before the arrays that hold them are replaced.
		releaseItems();
		reportsHighlight = kind == 2;
		kinds = new int[count];
		texts = new String[count];
		labels = new String[count][];
		graphics = new Object[count];
		stateGraphics = new Object[count];
		commands = new int[count];
		toggles = new int[count];
		lines = new String[count][];
		itemY = new int[count];
		itemHeight = new int[count];
		// -1 means nothing is hidden or selected.
		hiddenIndex = -1;
		selected = -1;
		scroll = 0;
		result = null;
		highlightPending = false;
		// -1 forces layout on the next paint.
		layoutWidth = -1;
	}

	public final void setStyle(int kind, int count, int layout) { setup(kind, count, layout); }

	/**
	 * The backdrop style; styles 2 and 4 are popups, which the menu paints on a panel of its own.
	 */
	public final void setStyle(int style)
	{
		backgroundStyle = style;
	}

	public final void setItem(int index, int flags, String text, Image images[], int command)
	{
		setEntry(index, flags == 0 ? SELECTABLE : STATIC, text, images, null, null, command);
	}

	public final void addText(int index, int flags, String text, Image images[], int command) { setItem(index, flags, text, images, command); }

	public final void setAnimatedItem(int index, int flags, String text, Animation animation, int command)
	{
		setEntry(index, flags == 0 ? SELECTABLE : STATIC, text, animation, null, null, command);
	}

	/**
	 * A toggle shows its text with labels[state] ({off, on}); animation2 shows sequence state.
	 */
	public final void setToggleItem(int index, String text, Animation animation, String labels[], Animation animation2, int command)
	{
		setEntry(index, TOGGLE, text, animation, labels, animation2, command);
	}

	/**
	 * A toggle shows its text with labels[state] ({off, on}) and images2[state] beside images[0].
	 */
	public final void setImageToggleItem(int index, String text, Image images[], String labels[], Image images2[], int command)
	{
		setEntry(index, TOGGLE, text, images, labels, images2, command);
	}

	private void setEntry(int index, int kind, String text, Object graphic, String itemLabels[], Object stateGraphic, int command)
	{
		kinds[index] = kind;
		texts[index] = text;
		graphics[index] = graphic;
		labels[index] = itemLabels;
		stateGraphics[index] = stateGraphic;
		commands[index] = command;
		// Reapplies the slot's toggle state, which setup reset to 0, so the state animation shows
		// it and layout runs again.
		setToggle(index, toggles[index]);
	}

	/**
	 * Align: Graphics.LEFT or Graphics.RIGHT, else centred.
	 */
	public final void setTitleImage(String text, Image image, int align)
	{
		setTitleEntry(text, image, align);
	}

	public final void addTitle(String text, Image image, int align) { setTitleImage(text, image, align); }

	public final void setTitle(String text, Animation animation, int align)
	{
		setTitleEntry(text, animation, align);
	}

	private void setTitleEntry(String text, Object graphic, int align)
	{
		// Setting the same graphic again does not release it.
		if(titleGraphic != graphic)
			release(titleGraphic);
		titleText = text;
		titleGraphic = graphic;
		titleAlign = align;
		layoutWidth = -1;
	}

	/**
	 * Binds soft key 0 (left) or 1 (right) to command; activate() installs it.
	 */
	public final void setSelection(int command, int softKey)
	{
		softKeys[softKey] = command;
	}

	public final void addCommand(int command, int softKey) { setSelection(command, softKey); }

	/**
	 * A width or height of 0 (the default) stands for the screen's.
	 */
	public final void setSize(int w, int h)
	{
		width = w;
		height = h;
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		left = x;
		top = y;
		setSize(w, h);
	}

	/**
	 * Highlights the item set by setSelectedIndex if it is selectable, else the first selectable
	 * one, clears pending results and installs the soft keys.
	 */
	public final void activate()
	{
		// The highlight never starts on a static or hidden item; it is -1 when there is no
		// selectable item.
		if(!isSelectable(selected))
			selected = firstSelectable();
		result = null;
		scroll = 0;
		followSelection = true;
		// A kind-2 menu reports its first highlight on the next update.
		highlightPending = selected >= 0;
		Device.clearSoftKeys();
		for(int slot = 0; slot < 2; slot++)
			if(softKeys[slot] != NONE && !(slot == 1 && optionHidden))
				Device.setSoftKeys(softKeys[slot], slot);
	}

	public final void reset() { activate(); }

	/**
	 * Releases the title and item animations and empties the menu; safe to call twice.
	 */
	public final void dismiss()
	{
		setTitleEntry(null, null, 0);
		setup(0, 0, 0);
		frameTop = null;
		frameBottom = null;
	}

	public final int getSelectedIndex()
	{
		return selected;
	}

	public final void setSelectedIndex(int index)
	{
		selected = index;
		followSelection = true;
	}

	/**
	 * Advances the animations; returns a pending {index, -258} first, else a pending choice, else
	 * null.
	 */
	public final int[] update(int elapsed)
	{
		advance(titleGraphic, elapsed);
		for(int i = 0; i < kinds.length; i++)
		{
			advance(graphics[i], elapsed);
			advance(stateGraphics[i], elapsed);
		}
		// A highlight report goes first; a pending choice stays for the next update.
		if(highlightPending && reportsHighlight)
		{
			highlightPending = false;
			return new int[]{ selected, -258 };
		}
		int chosen[] = result;
		result = null;
		return chosen;
	}

	private static void advance(Object graphic, int elapsed)
	{
		// An animation without frame times would never leave advanceTime.
		if(graphic instanceof Animation && ((Animation)graphic).getTotalDuration() > 0)
		{
			((Animation)graphic).advanceTime(elapsed);
			Device.refreshDisplay();
		}
	}

	/**
	 * Keys are ignored while a choice waits for update(). Without another selectable item to move
	 * to, 2 and 8 scroll the list by a line.
	 */
	public final void keyPressed(int keyCode, int keyAction)
	{
		// A pending choice cannot be overwritten before update() returns it.
		if(result != null)
			return;
		if(keyAction == 3)
		{
			// keyCode is the command bound to the soft key.
			if(Device.getKeyType(keyCode) == 0 && hasCommand(selected))
				choose(selected);
			else
				result = new int[]{ selected, keyCode };
		} else
		if(keyAction == 0 || keyAction == 2)
		{
			int c = Device.getKeyChar(keyCode);
			// 2 and 8 act on key actions 0 and 2; 5 acts only on action 0.
			if(c == '2' || c == '8')
			{
				int dir = c == '2' ? -1 : 1;
				if(!move(dir))
					scroll += dir * fonts[1].getHeight();
			} else
			if(c == '5' && keyAction == 0)
			{
				if(hasCommand(selected))
					choose(selected);
				else
				if(softKeys[0] != NONE)
					result = new int[]{ selected, softKeys[0] };
			}
		}
		Device.refreshDisplay();
	}

	private boolean move(int dir)
	{
		int n = kinds.length;
		// Without a selection the first step lands on the first (8) or last (2) item.
		int from = selected >= 0 ? selected : dir > 0 ? n - 1 : 0;
		// Steps 1 to n reach every item once, ending at the start item.
		for(int step = 1; step <= n; step++)
		{
			// Adding n keeps the index non-negative: from 0 with dir -1 and n 5 gives 4.
			int i = ((from + dir * step) % n + n) % n;
			if(isSelectable(i))
			{
				// The only selectable item is already highlighted, so the caller scrolls instead.
				if(i == selected)
					return false;
				selected = i;
				highlightPending = true;
				followSelection = true;
				return true;
			}
		}
		return false;
	}

	private void choose(int index)
	{
		if(kinds[index] == TOGGLE)
			setToggle(index, toggles[index] == 0 ? 1 : 0);
		if(commands[index] != -1)
			result = new int[]{ index, commands[index] };
	}

	private boolean hasCommand(int index)
	{
		// A toggle counts as choosable even without a command.
		return isSelectable(index) && (commands[index] != -1 || kinds[index] == TOGGLE);
	}

	private boolean isVisible(int index)
	{
		return index >= 0 && index < kinds.length && kinds[index] != NONE_KIND && index != hiddenIndex;
	}

	private boolean isSelectable(int index)
	{
		return isVisible(index) && kinds[index] != STATIC;
	}

	private int firstSelectable()
	{
		for(int i = 0; i < kinds.length; i++)
			if(isSelectable(i))
				return i;
		return -1;
	}

	public final void paint(Graphics g)
	{
		paintAt(g, left, top);
	}

	public final void paintAt(Graphics g, int x, int y)
	{
		int w = width > 0 ? width : Device.getScreenWidth();
		int h = height > 0 ? height : Device.getScreenHeight();
		// Runs after a width change or whenever layoutWidth was set to -1.
		if(layoutWidth != w)
			layout(w);
		// The soft-key bar that AppMain paints at the bottom of the screen stays free.
		int bottom = Math.min(y + h, Device.getScreenHeight() - Device.getSoftKeyHeight());
		if(backgroundStyle == 2 || backgroundStyle == 4)
		{
			g.setColor(PANEL_COLOR);
			g.fillRect(x, y, w, h);
			g.setColor(0xffffff);
			g.drawRect(x, y, w - 1, h - 1);
		}
		int cy = y + PAD;
		if(frameTop != null)
		{
			// Top corners: the image and its mirror image; bottom corners: the second image and
			// its mirror image, else the first one flipped upside down.
			Image bottomImage = frameBottom != null ? frameBottom : frameTop;
			g.drawImage(frameTop, x, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(frameTop, 0, 0, frameTop.getWidth(), frameTop.getHeight(), Sprite.TRANS_MIRROR, x + w, y, Graphics.TOP | Graphics.RIGHT);
			g.drawRegion(bottomImage, 0, 0, bottomImage.getWidth(), bottomImage.getHeight(), frameBottom != null ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR_ROT180, x, bottom, Graphics.BOTTOM | Graphics.LEFT);
			g.drawRegion(bottomImage, 0, 0, bottomImage.getWidth(), bottomImage.getHeight(), frameBottom != null ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT180, x + w, bottom, Graphics.BOTTOM | Graphics.RIGHT);
			cy += frameTop.getHeight();
			bottom -= bottomImage.getHeight();
		}
		bottom -= PAD;
		if(titleHeight > 0)
		{
			int anchor = titleAlign == Graphics.LEFT || titleAlign == Graphics.RIGHT ? titleAlign : Graphics.HCENTER;
			int ax = anchor == Graphics.LEFT ? x + PAD : anchor == Graphics.RIGHT ? x + w - PAD : x + w / 2;
			Object graphic = pick(titleGraphic, 0);
			if(graphic != null)
			{
				int gw = graphicWidth(graphic);
				drawGraphic(g, graphic, anchor == Graphics.LEFT ? ax : anchor == Graphics.RIGHT ? ax - gw : ax - gw / 2, cy);
				cy += graphicHeight(graphic) + PAD;
			}
			for(int i = 0; i < titleLines.length; i++)
			{
				fonts[0].drawText(g, titleLines[i], ax, cy, anchor | Graphics.TOP);
				cy += fonts[0].getHeight();
			}
			cy += PAD;
		}
		int areaHeight = bottom - cy;
		int maxScroll = totalHeight - areaHeight;
		if(maxScroll <= 0)
		{
			// Items that fit are centred in the space below the title.
			scroll = 0;
			// Example: area 100 and items 60 give maxScroll -40, which moves the items down by 20.
			cy -= maxScroll / 2;
		} else
		{
			// The selection is scrolled into view only once after it changes, so line scrolling
			// with 2 and 8 is kept afterwards.
			if(followSelection && selected >= 0)
			{
				if(itemY[selected] < scroll)
					scroll = itemY[selected];
				if(itemY[selected] + itemHeight[selected] > scroll + areaHeight)
					scroll = itemY[selected] + itemHeight[selected] - areaHeight;
			}
			scroll = Math.max(0, Math.min(scroll, maxScroll));
		}
		followSelection = false;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The list is clipped to its area so scrolled items do not cover the title or frame; the
		// old clip is restored below.
		g.clipRect(x, cy, w, Math.max(0, areaHeight));
		for(int i = 0; i < kinds.length; i++)
		{
			int iy = cy + itemY[i] - scroll;
			// lines is null for hidden and unset items; items that are partly in view are drawn
			// and clipped.
			if(lines[i] != null && iy < bottom && iy + itemHeight[i] > cy)
				paintItem(g, i, x, iy, w);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if(maxScroll > 0)
		{
			// Arrows at the right show that more lies above or below.
			g.setColor(0xffffff);
			if(scroll > 0)
				g.fillTriangle(x + w - PAD - 8, cy + 6, x + w - PAD, cy + 6, x + w - PAD - 4, cy);
			if(scroll < maxScroll)
				g.fillTriangle(x + w - PAD - 8, bottom - 6, x + w - PAD, bottom - 6, x + w - PAD - 4, bottom);
		}
	}

	private void paintItem(Graphics g, int i, int x, int y, int w)
	{
		BitmapFont font = fonts[1];
		if(i == selected)
		{
			g.setColor(HIGHLIGHT_COLOR);
			g.fillRect(x + PAD / 2, y, w - PAD, itemHeight[i]);
			g.setColor(0xffffff);
			g.drawRect(x + PAD / 2, y, w - PAD - 1, itemHeight[i] - 1);
			font = fonts[2];
		}
		y += ITEM_PAD;
		// Item image (the second one when selected) and toggle state image side by side.
		Object a = pick(graphics[i], i == selected ? 1 : 0);
		Object b = pick(stateGraphics[i], toggles[i]);
		int rowWidth = graphicWidth(a) + graphicWidth(b) + (a != null && b != null ? PAD : 0);
		// The tallest image of each graphic is used, as in layout, so the item keeps its height
		// whatever is selected.
		int rowHeight = Math.max(graphicHeight(graphics[i]), graphicHeight(stateGraphics[i]));
		int gx = x + (w - rowWidth) / 2;
		drawGraphic(g, a, gx, y);
		// The state graphic sits at the right end of the row.
		drawGraphic(g, b, gx + rowWidth - graphicWidth(b), y);
		if(rowHeight > 0)
			y += rowHeight + PAD;
		for(int j = 0; j < lines[i].length; j++)
		{
			font.drawText(g, lines[i][j], x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight(i);
		}
	}

	/**
	 * Wraps the title and the visible items to the width w and stacks the items.
	 */
	private void layout(int w)
	{
		int textWidth = w - 2 * PAD;
		titleLines = wrapText(titleText, fonts[0], textWidth);
		titleHeight = stack(graphicHeight(titleGraphic), titleLines.length * fonts[0].getHeight());
		totalHeight = 0;
		for(int i = 0; i < kinds.length; i++)
		{
			// Invisible items get a position and a height of 0, so itemY stays valid for every
			// index.
			itemY[i] = totalHeight;
			itemHeight[i] = 0;
			lines[i] = null;
			if(isVisible(i))
			{
				// Selectable items wrap with the highlight font, so the line breaks do not change
				// as the highlight moves.
				lines[i] = wrapText(itemText(i), kinds[i] == STATIC ? fonts[1] : fonts[2], textWidth);
				itemHeight[i] = stack(Math.max(graphicHeight(graphics[i]), graphicHeight(stateGraphics[i])), lines[i].length * lineHeight(i)) + 2 * ITEM_PAD;
				totalHeight += itemHeight[i];
			}
		}
		layoutWidth = w;
	}

	private static int stack(int a, int b)
	{
		// stack(20, 30) gives 54; stack(0, 30) gives 30, with no PAD.
		return a > 0 && b > 0 ? a + PAD + b : a + b;
	}

	private int lineHeight(int index)
	{
		if(kinds[index] == STATIC)
			return fonts[1].getHeight();
		return Math.max(fonts[1].getHeight(), fonts[2].getHeight());
	}

	private String itemText(int index)
	{
		String label[] = labels[index];
		// Without a label for the current state, only the text shows.
		if(kinds[index] != TOGGLE || label == null || toggles[index] >= label.length || label[toggles[index]] == null)
			return texts[index];
		if(texts[index] == null)
			return label[toggles[index]];
		return new StringBuffer().append(texts[index]).append(": ").append(label[toggles[index]]).toString();
	}

	/**
	 * An Image[] gives its image n (the last one past its end); an Image or Animation itself.
	 */
	private static Object pick(Object graphic, int n)
	{
		if(graphic instanceof Image[])
		{
			Image images[] = (Image[])graphic;
			// Past the end, the last image is used: a single-image array with n 1 gives images[0].
			return images.length == 0 ? null : images[Math.min(n, images.length - 1)];
		}
		return graphic;
	}

	private static int graphicWidth(Object graphic)
	{
		if(graphic instanceof Image)
			return ((Image)graphic).getWidth();
		if(graphic instanceof Animation)
			return ((Animation)graphic).getBoundsW();
		return 0;
	}

	/**
	 * For an Image[] the tallest of its images.
	 */
	private static int graphicHeight(Object graphic)
	{
		if(graphic instanceof Image[])
		{
			int h = 0;
			Image images[] = (Image[])graphic;
			for(int i = 0; i < images.length; i++)
				h = Math.max(h, graphicHeight(images[i]));
			return h;
		}
		if(graphic instanceof Image)
			return ((Image)graphic).getHeight();
		if(graphic instanceof Animation)
			return ((Animation)graphic).getBoundsH();
		return 0;
	}

	/**
	 * Draws with the top-left corner at (x, y); an animation's bounds start at its origin.
	 */
	private static void drawGraphic(Graphics g, Object graphic, int x, int y)
	{
		if(graphic instanceof Image)
			g.drawImage((Image)graphic, x, y, Graphics.TOP | Graphics.LEFT);
		else
		if(graphic instanceof Animation)
			((Animation)graphic).paintFrame(g, x + ((Animation)graphic).getOriginX(), y + ((Animation)graphic).getOriginY());
	}

	/**
	 * Frame corner images: top for the top corners, bottom for the bottom ones (null: top flipped).
	 */
	public final void setImages(Image top, Image bottom)
	{
		frameTop = top;
		frameBottom = bottom;
	}

	/**
	 * A null font keeps the current one.
	 */
	public final void setFonts(BitmapFont title, BitmapFont item, BitmapFont selected)
	{
		if(title != null)
			fonts[0] = title;
		if(item != null)
			fonts[1] = item;
		if(selected != null)
			fonts[2] = selected;
		layoutWidth = -1;
	}

	public final int getToggleState(int index)
	{
		return toggles[index];
	}

	public final void setToggle(int index, int state)
	{
		toggles[index] = state;
		// The state sequence is selected only if the animation has that many sequences.
		if(stateGraphics[index] instanceof Animation && ((Animation)stateGraphics[index]).getSequenceCount() > state)
			((Animation)stateGraphics[index]).select(state, -1, false);
		// The item's text changes with the label, so layout must run again.
		layoutWidth = -1;
	}

	/**
	 * Hides the item with the highest index; calling it again hides no other.
	 */
	public final void collapse()
	{
		// The highest item that is set, even a static one; a repeated call finds the same item.
		for(int i = kinds.length; --i >= 0;)
			if(kinds[i] != NONE_KIND)
			{
				hiddenIndex = i;
				break;
			}
		// The highlight leaves the hidden item.
		if(selected == hiddenIndex)
			selected = firstSelectable();
		layoutWidth = -1;
	}

	/**
	 * Soft key 1 is neither shown nor installed.
	 */
	public final void hideOption()
	{
		optionHidden = true;
	}

	private void releaseItems()
	{
		// kinds is null during the first setup from the constructor.
		for(int i = 0; kinds != null && i < kinds.length; i++)
		{
			release(graphics[i]);
			release(stateGraphics[i]);
		}
	}

	private static void release(Object graphic)
	{
		if(graphic instanceof Animation)
			((Animation)graphic).release();
	}

	/**
	 * Splits text at the two characters \n and wraps each part at spaces to lines no wider than
	 * width; a word wider than width is broken. A part without words gives an empty line; null
	 * text gives no lines.
	 */
	static String[] wrapText(String text, BitmapFont font, int width)
	{
		Vector out = new Vector();
		// The test uses <= so that text ending in the separator gives an empty last line: "Yes\\n"
		// gives "Yes" and "".
		for(int start = 0; text != null && start <= text.length();)
		{
			int end = text.indexOf("\\n", start);
			if(end < 0)
				end = text.length();
			wrapLine(text.substring(start, end), font, width, out);
			// Skips both characters of the separator.
			start = end + 2;
		}
		String result[] = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	private static void wrapLine(String text, BitmapFont font, int width, Vector out)
	{
		String line = "";
		int n = text.length();
		for(int i = 0; i < n;)
		{
			for(; i < n && text.charAt(i) == ' '; i++);
			int j = i;
			for(; j < n && text.charAt(j) != ' '; j++);
			// Reached only when the rest of the text is spaces.
			if(i == j)
				break;
			String word = text.substring(i, j);
			i = j;
			String joined = line.length() == 0 ? word : new StringBuffer().append(line).append(' ').append(word).toString();
			// Without a font, nothing is measured and words are never wrapped.
			if(font == null || font.measureWidth(joined) <= width)
			{
				line = joined;
				continue;
			}
			if(line.length() > 0)
				out.addElement(line);
			// k stops at 1, so each piece has at least one character and the loop always makes
			// progress, even when one character is wider than width.
			while(word.length() > 1 && font.measureWidth(word) > width)
			{
				int k = word.length() - 1;
				for(; k > 1 && font.measureWidth(word.substring(0, k)) > width; k--);
				out.addElement(word.substring(0, k));
				word = word.substring(k);
			}
			line = word;
		}
		// The last line is always added, so a part without words still gives one empty line.
		out.addElement(line);
	}

	int backgroundStyle;
	private boolean reportsHighlight;
	private int kinds[];
	private String texts[];
	private String labels[][];
	private Object graphics[];
	private Object stateGraphics[];
	private int commands[];
	private int toggles[];
	private String lines[][];
	private int itemY[];
	private int itemHeight[];
	private int hiddenIndex;
	private int selected;
	private int scroll;
	private boolean followSelection;
	private int result[];
	private boolean highlightPending;
	private String titleText;
	private String titleLines[];
	private Object titleGraphic;
	private int titleAlign;
	private int titleHeight;
	private int totalHeight;
	private int layoutWidth;
	private int softKeys[];
	private boolean optionHidden;
	private int left;
	private int top;
	private int width;
	private int height;
	private Image frameTop;
	private Image frameBottom;
	private BitmapFont fonts[];
	private static BitmapFont defaultFonts[];
	private static final int NONE = Integer.MIN_VALUE;
	private static final int NONE_KIND = 0;
	private static final int SELECTABLE = 1;
	private static final int STATIC = 2;
	private static final int TOGGLE = 3;
	private static final int PAD = 4;
	private static final int ITEM_PAD = 3;
	private static final int PANEL_COLOR = 0x102040;
	private static final int HIGHLIGHT_COLOR = 0x2050a0;
}
