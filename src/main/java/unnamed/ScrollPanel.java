package unnamed;

/** The name the login menu and the chat log use for MenuPanel. */
public class ScrollPanel extends MenuPanel {
	public ScrollPanel(int width, int height) {
		super(width, height);
	}
}
