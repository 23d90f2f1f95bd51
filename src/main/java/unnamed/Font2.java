package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing in numbered styles. A style picks a colour; all styles share the font that
 * setFont chose from fonts.
 */
public class Font2 {
	public static final Font[] fonts = new Font[] {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)};
	/** 0 plain, 1 heading, 2 info, 3 greyed, 4 unselected row. */
	private static final int[] colors = new int[] {0xFFFFFF, 0xFFD27F, 0xC8D0E0, 0x8A8A8A, 0x97A4C1};
	private static int current = 0;

	public static void setFont(int index) {
		current = index;
	}

	private static Font font() {
		return fonts[current];
	}

	private static int color(int style) {
		return colors[style < 0 || style >= colors.length ? 0 : style];
	}

	public static int getHeight() {
		return font().getHeight();
	}

	/** A row of text: the font height plus room for the separator lines. */
	public static int getLineHeight() {
		return getHeight() + 4;
	}

	public static int getStyleHeight(int style) {
		return getHeight();
	}

	public static int stringWidth(String s) {
		return font().stringWidth(s);
	}

	public static int textWidth(String s, int style) {
		return stringWidth(s);
	}

	public static void drawTextAnchored(Graphics g, String s, int style, int anchor, int x, int y) {
		g.setFont(font());
		g.setColor(color(style));
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static void drawText(Graphics g, String s, int style, int x, int y) {
		drawTextAnchored(g, s, style, 0, x, y);
	}

	/** With shadow set, the text gets a black copy one pixel down and right beneath it. */
	public static void drawShadowedString(Graphics g, String s, int style, int x, int y, boolean shadow) {
		if (shadow) {
			g.setFont(font());
			g.setColor(0);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		drawText(g, s, style, x, y);
	}

	// The names the other screens use for the members above.
	public static int height() { return getHeight(); }
	public static int fontHeight() { return getHeight(); }
	public static int capHeight() { return getHeight(); }
	public static int lineHeight() { return getLineHeight(); }
	public static int width(String s) { return stringWidth(s); }
	public static int textWidth(String s) { return stringWidth(s); }
	public static void draw(Graphics g, String s, int style, int x, int y) { drawText(g, s, style, x, y); }
	public static void drawString(Graphics g, String s, int style, int x, int y) { drawText(g, s, style, x, y); }
	public static void drawText(Graphics g, String s, int style, int anchor, int x, int y) { drawTextAnchored(g, s, style, anchor, x, y); }
	public static void drawText(Graphics g, String s, int style, int x, int y, boolean shadow) { drawShadowedString(g, s, style, x, y, shadow); }
}
