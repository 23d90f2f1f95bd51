package unnamed;

/** The 208x208 build's name for MenuPanel's helpers. */
public class Ui extends MenuPanel {
	private Ui() {
		super(0, 0);
	}
}
