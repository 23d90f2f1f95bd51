package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of the world seen through a window whose top left is at originX, originY in the
 * location's pixels. As a screen's sprite layer it draws the sprites placed on it; as a
 * location's layer it draws the ground (drawBack) and the location's edge (drawFront).
 */
public final class Overlay {
	private Vector sprites = new Vector();
	private int originX;
	private int originY;

	/** The sprite the layer starts with: the player. */
	public void attach(Sprite sprite) {
		placeSprite(sprite, 0);
	}

	/** Puts the sprite on top of those placed before; depth is its place counted from there. */
	public void placeSprite(Sprite sprite, int depth) {
		sprites.removeElement(sprite);
		sprites.insertElementAt(sprite, sprites.size() - Math.min(depth, sprites.size()));
	}

	public void removeSpriteEntry(Sprite sprite) {
		sprites.removeElement(sprite);
	}

	public void centerOn(int x, int y) {
		originX = x;
		originY = y;
	}

	public void scrollTo(int x, int y) {
		centerOn(x, y);
	}

	/** The placed sprites, the window's top left at x, y on the screen. */
	public void draw(Graphics g, int x, int y) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite s = (Sprite) sprites.elementAt(i);
			s.drawImage(g, s.x - originX + x, s.y - originY + y);
		}
	}

	/** The ground: a tile grid over the location, dark outside it. */
	public void drawBack(Graphics g) {
		int size = ViewState.tileSize;
		g.setColor(0x202228);
		g.fillRect(0, 0, 128, 128);
		int w = ViewState.currentX() * size;
		int h = ViewState.currentY() * size;
		g.setColor(0x3C4A34);
		g.fillRect(-originX, -originY, w, h);
		g.setColor(0x46553D);
		for (int i = 0; i <= ViewState.currentX(); i++) {
			g.drawLine(i * size - originX, -originY, i * size - originX, h - originY);
		}
		for (int j = 0; j <= ViewState.currentY(); j++) {
			g.drawLine(-originX, j * size - originY, w - originX, j * size - originY);
		}
	}

	/** The location's edge over the sprites. */
	public void drawFront(Graphics g) {
		g.setColor(0x8F93A4);
		g.drawRect(-originX - 1, -originY - 1, ViewState.currentX() * ViewState.tileSize + 1, ViewState.currentY() * ViewState.tileSize + 1);
	}
}
