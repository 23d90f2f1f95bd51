package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A turning wait sign: frames are the sprites from id to id + 3.
 */
public final class Spinner {
	private int id;
	private int x;
	private int y;
	private int frame;

	public Spinner(int id) {
		this.id = id;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void draw(Graphics g) {
		GameState.drawSprite(g, id + frame, false, x - GameState.getSpriteWidth(id) / 2, y - GameState.getSpriteHeight(id) / 2);
	}

	public void nextFrame() {
		frame = (frame + 1) % 4;
	}
}
