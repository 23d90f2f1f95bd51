package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A panel of text rows: a menu with a selected row, a list of rows placed by the caller, or a
 * scrolling text. Rows are found by id; rows added without one are numbered in order and laid
 * out one under the other. Also holds the key and panel helpers that all screens share.
 */
public class MenuPanel extends Npc {
	/** The colours of a row's flags: 0 normal, 1 marked by the caller, 2 and 3 not usable. */
	private static final int[] flagStyles = new int[] {0, 4, 3, 3};
	private Vector rows = new Vector();
	private int maxWidth;
	private int width;
	private int viewHeight;
	private int height;
	private int inset;
	private boolean cursor;
	private boolean boxed;
	private boolean centered;
	/** A row's height: menus over the world are tighter than the login menus. */
	private int lineStep = Font2.getHeight() + 2;
	private int scrollY;
	/** The menu's row; -1 when there is none. */
	public int selected = 0;
	/** The row that setItemBackground last highlighted. */
	public int selectedRow = 0;
	public boolean selectable = true;
	/** Up and down scroll the text instead of moving the selection. */
	public boolean dismissible;
	public boolean scrollEnabled;
	/** 0 shrinks a menu over the world to its rows; other menus take their whole width. */
	private byte style = -1;
	/** addText goes on with the last line until endLine closes it. */
	private boolean lineOpen;

	private static final class Row {
		int id;
		int x;
		int y;
		int indent = -1;
		String text;
		String[] lines;
		int style;
		int flags;
		int type;
		String sub;
		boolean info;
		boolean marked;
		int foreground = -1;
	}

	public MenuPanel(int width, int height) {
		this(width, height, 0, true);
		lineStep = Font2.getLineHeight();
	}

	/**
	 * inset is the text's margin on both sides; cursor draws the selected row.
	 */
	public MenuPanel(int width, int height, int inset, boolean cursor) {
		this.maxWidth = this.width = width;
		this.viewHeight = this.height = height;
		this.inset = inset;
		this.cursor = cursor;
	}

	private Row row(int id) {
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row) rows.elementAt(i);
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	/** Splits text into lines: the first at most first pixels wide, the others rest. */
	private static String[] wrap(String text, int first, int rest) {
		Vector out = new Vector();
		int limit = first;
		while (text.length() > 0) {
			int end = text.length();
			while (end > 1 && Font2.stringWidth(text.substring(0, end)) > limit) {
				int space = text.lastIndexOf(' ', end - 1);
				end = space > 0 ? space : end - 1;
			}
			out.addElement(text.substring(0, end));
			text = text.substring(end).trim();
			limit = rest;
		}
		if (out.size() == 0) {
			out.addElement("");
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	/**
	 * Places row id at x, y, replacing a row with the same id. indent is where wrapped lines
	 * start, -1 for x. Returns the number of lines the row takes.
	 */
	public int addItem(int id, int x, int y, String text, int style, boolean wrap, int indent, boolean unused) {
		Row r = row(id);
		if (r == null) {
			r = new Row();
			r.id = id;
			rows.addElement(r);
		}
		r.x = x;
		r.y = y;
		r.indent = indent;
		r.text = text;
		r.style = style;
		int room = maxWidth - 2 * inset;
		r.lines = wrap ? wrap(text, room - x, room - (indent < 0 ? x : indent)) : new String[] {text};
		return r.lines.length;
	}

	/** addItem for a log: a log that showed its end keeps showing it. */
	public void setRow(int id, int x, int y, String text, int style, boolean wrap, int indent, boolean unused) {
		boolean atEnd = !canScroll(false);
		addItem(id, x, y, text, style, wrap, indent, unused);
		if (atEnd) {
			scrollY = Math.max(0, contentHeight() - viewHeight);
		}
	}

	/** The log's name for setItemBackground. */
	public void setRowColor(int id, int color) {
		setItemBackground(id, color);
	}

	public void setItem(int id, int x, int y, String text, int style, int unused, boolean wrap, int indent, boolean unused2) {
		addItem(id, x, y, text, style, wrap, indent, unused2);
	}

	/** Adds a menu row under the others. */
	public void addItem(String text, int flags) {
		int id = rows.size();
		addItem(id, 0, contentHeight(), text, 0, true, -1, false);
		row(id).flags = flags;
	}

	public void addItem(String text) {
		addItem(text, 0);
	}

	/** Adds a text as lines of their own; a text starting with '@' is an address (type 3). */
	public void addText(String text, int type) {
		lineStep = Font2.getHeight();
		if (lineOpen && rows.size() > 0) {
			text = ((Row) rows.lastElement()).text + text;
			rows.removeElementAt(rows.size() - 1);
		}
		lineOpen = true;
		boolean address = text.startsWith("@");
		String[] lines = wrap(address ? text.substring(1) : text, maxWidth - 2 * inset, maxWidth - 2 * inset);
		for (int i = 0; i < lines.length; i++) {
			int id = rows.size();
			addItem(id, 0, contentHeight(), lines[i], type == 0 ? 1 : 0, false, -1, false);
			row(id).type = address ? 3 : type;
		}
	}

	/** Closes the line that addText wrote last, the count-th line. */
	public void endLine(int count) {
		lineOpen = false;
	}

	public int getLineCount() {
		return rows.size();
	}

	/** The type of the index-th line in view. */
	public int getLineType(int index) {
		Row r = row(scrollY / lineStep + index);
		return r == null ? -1 : r.type;
	}

	public void removeRow(int id) {
		rows.removeElement(row(id));
	}

	public void clear() {
		rows.removeAllElements();
		scrollY = 0;
		lineOpen = false;
	}

	public int itemCount() {
		return rows.size();
	}

	public void addSubText(String text) {
		if (rows.size() > 0) {
			((Row) rows.lastElement()).sub = text;
		}
	}

	public void setSubText(int id, String text) {
		Row r = row(id);
		if (r != null) {
			r.sub = text;
		}
	}

	/** The selected row's sub text, shown above the menu. */
	public String getHint() {
		Row r = row(selected);
		return r == null ? null : r.sub;
	}

	/** A short row drawn centred. */
	public void setInfoRow(int id) {
		Row r = row(id);
		if (r != null) {
			r.info = true;
		}
	}

	/** A heading: drawn in style 1 and skipped by the selection. */
	public void markRow(int id) {
		Row r = row(id);
		if (r != null) {
			r.marked = true;
		}
	}

	public void setRowState(int id, int flags) {
		Row r = row(id);
		if (r != null) {
			r.flags = flags;
		}
	}

	public void setItemStyle(int id, int style) {
		Row r = row(id);
		if (r != null) {
			r.style = style;
		}
	}

	/** Marks row id as the highlighted one; the caller draws the highlight. */
	public void setItemBackground(int id, int color) {
		selectedRow = id;
	}

	public void setItemForeground(int id, int color) {
		Row r = row(id);
		if (r != null) {
			r.foreground = color;
		}
	}

	public int getItemLines(int id) {
		Row r = row(id);
		return r == null ? 0 : r.lines.length;
	}

	/** Centres row id between x and x + w. */
	public void alignItem(int id, int x, int w) {
		Row r = row(id);
		if (r != null) {
			r.x = x + (w - Font2.stringWidth(r.lines[0])) / 2;
		}
	}

	/** 2 centres the rows, 4 puts them at the left. */
	public void setAlignment(byte alignment) {
		centered = alignment == 2;
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	public void setScrollable(boolean scrollable) {
		scrollEnabled = scrollable;
	}

	public int contentHeight() {
		int h = 0;
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row) rows.elementAt(i);
			h = Math.max(h, r.y + r.lines.length * lineStep);
		}
		return h;
	}

	/** The widest row, from the panel's left. */
	private int contentWidth() {
		int w = 0;
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row) rows.elementAt(i);
			for (int j = 0; j < r.lines.length; j++) {
				w = Math.max(w, r.x + Font2.stringWidth(r.lines[j]));
			}
		}
		return w;
	}

	/** Shrinks the panel to its rows. */
	public void layout() {
		width = contentWidth();
		viewHeight = contentHeight();
	}

	/**
	 * Places the menu over the world: centred between top and screenHeight - bottom, no taller
	 * than that, with its selected row in view.
	 */
	public void layout(int screenWidth, int screenHeight, int top, int bottom) {
		int room = screenHeight - top - bottom;
		viewHeight = Math.min(Math.min(height, room), contentHeight());
		boxed = true;
		x = (screenWidth - getWidth()) / 2;
		y = top + (room - viewHeight) / 2;
		restoreSelection(selected, 0);
	}

	/** The view of a scrolling text: whole lines, bottom pixels clear of the screen's foot. */
	public void setViewport(int screenWidth, int screenHeight, int top, int bottom) {
		int room = Math.min(height, screenHeight - top) - bottom - 4;
		viewHeight = room - room % lineStep;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void moveTo(int x, int y) {
		setPosition(x, y);
		boxed = true;
	}

	public int getWidth() {
		return style == 0 && boxed ? contentWidth() + 2 * inset : width;
	}

	public int getHeight() {
		return Math.min(viewHeight, contentHeight());
	}

	public int getContentHeight() {
		return contentHeight();
	}

	public int getVisibleHeight() {
		return viewHeight;
	}

	/** The top of row id in the view; negative when it is scrolled out above. */
	public int rowOffset(int id) {
		Row r = row(id);
		return r == null ? 0 : r.y - scrollY;
	}

	/** up: is there more above; else: is there more below. */
	public boolean canScroll(boolean up) {
		return up ? scrollY > 0 : scrollY + viewHeight < contentHeight();
	}

	public void scrollBy(int lines, boolean up) {
		scrollY += (up ? -lines : lines) * lineStep;
		scrollY = Math.max(0, Math.min(scrollY, contentHeight() - viewHeight));
	}

	public void scroll(boolean up) {
		scrollBy(1, up);
	}

	public void scrollLine(boolean up) {
		scrollBy(1, up);
	}

	public void scrollPage(boolean up) {
		scrollBy(Math.max(1, viewHeight / lineStep), up);
	}

	public boolean isBackItem(int id) {
		return id == rows.size() - 1;
	}

	/** Selects row id, or the last one, and scrolls it into view. */
	public void restoreSelection(int id, int unused) {
		if (id >= rows.size()) {
			id = rows.size() - 1;
		}
		selected = id;
		Row r = row(id);
		if (r != null) {
			if (r.y < scrollY) {
				scrollY = r.y;
			} else if (r.y + r.lines.length * lineStep > scrollY + viewHeight) {
				scrollY = r.y + r.lines.length * lineStep - viewHeight;
			}
		}
	}

	/**
	 * Up and down move the selection past headings, or scroll where there is nothing to
	 * select. Returns true when the select key chose the selected row.
	 */
	public boolean handleInput(int digits, int actions) {
		if (isSelectKey(digits, actions)) {
			return selectable;
		}
		int step = (actions & 2) != 0 ? -1 : (actions & 0x40) != 0 ? 1 : 0;
		if (step == 0) {
			return false;
		}
		if (!cursor || dismissible || !selectable) {
			scroll(step < 0);
			return false;
		}
		int next = selected + step;
		while (next >= 0 && next < rows.size() && row(next).marked) {
			next += step;
		}
		if (next >= 0 && next < rows.size()) {
			restoreSelection(next, 0);
		} else {
			scroll(step < 0);
		}
		return false;
	}

	public void paint(Graphics g) {
		if (!visible) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		// Text starts inset from a box's edge; without a box x is where the text starts.
		int left = boxed ? x + inset : x;
		int room = (boxed ? w : maxWidth) - 2 * inset;
		if (boxed) {
			drawPanel(g, x - 2, y - 2, w + 4, h + 4, true);
		}
		// Without a box, rows that alignItem centred wider than the panel show whole.
		g.setClip(boxed ? x : 0, y, boxed ? w : 128, h);
		for (int i = 0; i < rows.size(); i++) {
			Row r = (Row) rows.elementAt(i);
			int top = y + r.y - scrollY;
			if (cursor && selectable && boxed && r.id == selected) {
				g.setColor(0x3D4A66);
				g.fillRect(x, top, w, r.lines.length * lineStep);
			}
			int style = r.marked ? 1 : r.flags != 0 ? flagStyles[r.flags & 3] : r.style;
			for (int j = 0; j < r.lines.length; j++) {
				String line = r.lines[j];
				int lineX = left + (j == 0 || r.indent < 0 ? r.x : r.indent);
				if (centered || r.info || r.marked) {
					lineX = left + (room - Font2.stringWidth(line)) / 2;
				}
				int lineY = top + j * lineStep + (lineStep - Font2.getHeight()) / 2;
				if (r.foreground != -1) {
					g.setColor(r.foreground);
					g.drawString(line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
				} else {
					Font2.drawText(g, line, style, lineX, lineY);
				}
			}
		}
		GameScreen2.resetClip(g);
	}

	/** A dark box with a light edge; without fill only the edge. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill) {
		if (fill) {
			g.setColor(0x1E2230);
			g.fillRect(x, y, w, h);
		}
		g.setColor(0x616574);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The key helpers take the held digit bits, then the game action bits. */
	public static boolean isLeftSoftKey(int digits, int actions) {
		return (actions & 0x8000) != 0;
	}

	public static boolean isRightSoftKey(int digits, int actions) {
		return (actions & 0x4000) != 0;
	}

	public static boolean isSelectKey(int digits, int actions) {
		return (actions & 0x100) != 0 || isLeftSoftKey(digits, actions);
	}

	public static boolean isBackKey(int digits, int actions) {
		return isRightSoftKey(digits, actions);
	}

	/** Hundredths as a percentage with at most one decimal: 2550 gives "25,5%". */
	public static String formatPercent(int hundredths) {
		String s = String.valueOf(hundredths / 100);
		if (hundredths % 100 / 10 != 0) {
			s = s + "," + Math.abs(hundredths % 100 / 10);
		}
		return s + "%";
	}
}
