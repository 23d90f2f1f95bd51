package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's resources: numbered texts with their sections from /texts.txt, and the images
 * and sprites by id. The art is not shipped: each id gets a blank placeholder of the size that
 * /sizes.txt gives it.
 */
public class GameState {
	/** Set when loading failed; cleared to let loading be tried again. */
	public static boolean loadFailed = false;
	private static Hashtable texts;
	private static Hashtable sections;
	private static Hashtable imageSizes;
	private static Hashtable spriteSizes;
	private static Hashtable images = new Hashtable();
	private static Hashtable sprites = new Hashtable();
	/** Sprite ids still to be made by loadResources. */
	private static Vector pending;
	private static int total = 1;

	/**
	 * Loads what the splash needs: the texts, the size table and the images.
	 */
	public static void load() throws GameException {
		try {
			texts = new Hashtable();
			sections = new Hashtable();
			Vector entries = null;
			String[] rows = readLines("/texts.txt");
			for (int i = 0; i < rows.length; i++) {
				String row = rows[i];
				if (row.startsWith("[")) {
					entries = new Vector();
					sections.put(row.trim(), entries);
				} else if (entries != null) {
					entries.addElement(row);
				} else if (row.indexOf('=') > 0) {
					texts.put(Integer.valueOf(row.substring(0, row.indexOf('='))), row.substring(row.indexOf('=') + 1));
				}
			}
			imageSizes = new Hashtable();
			spriteSizes = new Hashtable();
			pending = new Vector();
			Hashtable table = null;
			rows = readLines("/sizes.txt");
			for (int i = 0; i < rows.length; i++) {
				String row = rows[i].trim();
				if (row.equals("[IMAGES]")) {
					table = imageSizes;
				} else if (row.equals("[SPRITES]")) {
					table = spriteSizes;
				} else if (row.length() > 0 && table != null) {
					// "first[-last] width height"
					int a = row.indexOf(' ');
					int b = row.indexOf(' ', a + 1);
					String ids = row.substring(0, a);
					int dash = ids.indexOf('-');
					int first = Integer.parseInt(dash < 0 ? ids : ids.substring(0, dash));
					int last = Integer.parseInt(dash < 0 ? ids : ids.substring(dash + 1));
					int[] size = new int[] {Integer.parseInt(row.substring(a + 1, b)), Integer.parseInt(row.substring(b + 1).trim())};
					for (int id = first; id <= last; id++) {
						Integer key = new Integer(id);
						table.put(key, size);
						if (table == imageSizes) {
							images.put(key, placeholder(size));
						} else {
							pending.addElement(key);
						}
					}
				}
			}
			total = pending.size() + 1;
		} catch (Exception e) {
			throw new GameException();
		}
	}

	static String[] readLines(String name) throws IOException {
		InputStream in = GameState.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		InputStreamReader reader = new InputStreamReader(new DataInputStream(in), "UTF-8");
		Vector rows = new Vector();
		StringBuffer sb = new StringBuffer();
		for (int c = reader.read(); ; c = reader.read()) {
			if (c == '\n' || c == -1) {
				String row = sb.toString();
				if (row.endsWith("\r")) {
					row = row.substring(0, row.length() - 1);
				}
				if (c != -1 || row.length() > 0) {
					rows.addElement(row);
				}
				sb.setLength(0);
				if (c == -1) {
					break;
				}
			} else {
				sb.append((char) c);
			}
		}
		reader.close();
		String[] result = new String[rows.size()];
		rows.copyInto(result);
		return result;
	}

	private static Image placeholder(int[] size) {
		Image image = Image.createImage(Math.max(1, size[0]), Math.max(1, size[1]));
		Graphics g = image.getGraphics();
		g.setColor(0x4A5064);
		g.fillRect(0, 0, size[0], size[1]);
		g.setColor(0x8F93A4);
		g.drawRect(0, 0, size[0] - 1, size[1] - 1);
		return image;
	}

	/**
	 * Makes the next few sprites; true once all are there. A failure sets loadFailed.
	 */
	public static boolean loadResources() {
		try {
			for (int n = 0; n < 8 && pending.size() > 0; n++) {
				Object key = pending.elementAt(0);
				sprites.put(key, placeholder((int[]) spriteSizes.get(key)));
				pending.removeElementAt(0);
			}
		} catch (Exception e) {
			loadFailed = true;
		}
		return isLoaded();
	}

	public static boolean isLoaded() {
		return pending != null && pending.size() == 0;
	}

	/** Percent of the sprites made so far. */
	public static int getLoadProgress() {
		return pending == null ? 0 : 100 - pending.size() * 100 / total;
	}

	public static boolean canDrawText() {
		return texts != null;
	}

	/** Text number id, or "" where there is none. */
	public static String text(int id) {
		String s = texts == null ? null : (String) texts.get(new Integer(id));
		return s == null ? "" : s;
	}

	/** The entries of a section such as "[HELP]", none where it is missing. */
	public static String[] getSection(String name) {
		Vector entries = sections == null ? null : (Vector) sections.get(name);
		String[] result = new String[entries == null ? 0 : entries.size()];
		if (entries != null) {
			entries.copyInto(result);
		}
		return result;
	}

	/** Entry index of a section, or "" past its end. */
	public static String line(String section, int index) {
		String[] entries = getSection(section);
		return index < entries.length ? entries[index] : "";
	}

	private static int[] size(Hashtable table, int id) {
		int[] size = table == null ? null : (int[]) table.get(new Integer(id));
		return size == null ? new int[2] : size;
	}

	public static void drawImage(Graphics g, int id, int x, int y, int anchor) {
		Image image = (Image) images.get(new Integer(id));
		if (image != null) {
			g.drawImage(image, x, y, anchor);
		}
	}

	/**
	 * Draws a sprite with its top left at x, y; a mirrored one has its right edge at x.
	 */
	public static void drawSprite(Graphics g, int id, boolean mirrored, int x, int y) {
		Image image = (Image) sprites.get(new Integer(id));
		if (image == null) {
			return;
		}
		if (mirrored) {
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x - image.getWidth(), y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static int getImageHeight(int id) {
		return size(imageSizes, id)[1];
	}

	public static int getSpriteWidth(int id) {
		return size(spriteSizes, id)[0];
	}

	public static int getSpriteHeight(int id) {
		return size(spriteSizes, id)[1];
	}

	// The names the other screens use for the members above.
	public static String getText(int id) { return text(id); }
	public static String getString(int id) { return text(id); }
	public static String[] lines(String section) { return getSection(section); }
	public static int loadProgress() { return getLoadProgress(); }
	public static int imageHeight(int id) { return getSpriteHeight(id); }
	public static int spriteWidth(int id) { return getSpriteWidth(id); }
	public static int spriteHeight(int id) { return getSpriteHeight(id); }
	public static void drawIcon(Graphics g, int id, boolean mirrored, int x, int y) { drawSprite(g, id, mirrored, x, y); }
}
