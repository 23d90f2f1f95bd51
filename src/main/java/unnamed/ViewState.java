package unnamed;

/**
 * The location the player is on: its number and size in tiles (from /places.txt), its ground
 * layer and its message.
 */
public final class ViewState {
	public static final int tileSize = Sprite.tileSize;
	/** The current location; -1 until the server places the player. */
	public static int screenId = -1;
	private static int columns;
	private static int rows;
	public Overlay overlay = new Overlay();
	/** Set to show messageText; set to show the hint for a named sprite next to the player. */
	public boolean showMessage;
	public boolean showHint;
	public String messageText;

	/** The view a login starts with; the server's place message (32) gives the location. */
	public ViewState(Event login) {
		screenId = -1;
		columns = rows = 0;
		messageText = login == null ? "" : login.text;
	}

	public ViewState(int id, String text) {
		screenId = id;
		messageText = text;
		columns = rows = 0;
		try {
			// Lines "id columns rows".
			String[] lines = GameState.readLines("/places.txt");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				int a = line.indexOf(' ');
				int b = line.lastIndexOf(' ');
				if (a > 0 && b > a && Integer.parseInt(line.substring(0, a)) == id) {
					columns = Integer.parseInt(line.substring(a + 1, b).trim());
					rows = Integer.parseInt(line.substring(b + 1));
				}
			}
		} catch (Exception e) {
			// An unknown location has no tiles to walk on.
		}
	}

	/** Columns of the current location. */
	public static int currentX() {
		return columns;
	}

	/** Rows of the current location. */
	public static int currentY() {
		return rows;
	}
}
