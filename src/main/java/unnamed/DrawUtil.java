package unnamed;

/** The name the 128x128 screens use for MenuPanel and its helpers. */
public class DrawUtil extends MenuPanel {
	public DrawUtil(int width, int height, int inset, boolean cursor) {
		super(width, height, inset, cursor);
	}
}
