package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The one canvas: the current screen draws into its buffer and gets its key presses.
 */
public final class MainCanvas extends GameCanvas {
	public GameScreen screen;

	public MainCanvas() {
		super(false);
	}

	public Graphics getGraphics() {
		return super.getGraphics();
	}

	protected void keyPressed(int keyCode) {
		GameScreen s = screen;
		if (s instanceof GameScreen2) {
			((GameScreen2) s).onKeyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		GameScreen s = screen;
		if (s instanceof GameScreen2) {
			((GameScreen2) s).onKeyReleased(keyCode);
		}
	}
}
