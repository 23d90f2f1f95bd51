package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Something that stands on a tile of the location: its tile, its pixel place (x, y, the middle
 * of its foot), its name and what it last said. It walks to a new tile a few pixels a frame.
 */
public class Sprite extends Npc {
	public static final int tileSize = 16;
	/** 0 free, 1 and 2 busy (2 fighting), 3 dead. */
	public int state;
	public boolean hidden;
	/** 1 merchant, 2 unseen, 4 monster, 8 can be interacted with (an exit too). */
	public int flags;
	public int marker;
	public String name = "";
	public int typeId;
	public int graphic;
	public int groupId = -1;
	/** Below 0 the sprite is left out of the layer. */
	public int depth;
	public int level;
	public int defaultAnimation;
	public int animation;
	public int pose = 1;
	public int frame;
	/** Faces left. */
	public boolean mirrored;
	public Point position;
	public Point moveTarget;
	/** The sprites of its group that it is linked with. */
	public Vector links = new Vector();
	private String speech;
	private long speechExpiry;

	public Sprite(short tileX, short tileY) {
		position = new Point(tileX, tileY);
		moveTarget = new Point(tileX, tileY);
		x = tileX * tileSize + 8;
		y = tileY * tileSize + 8;
	}

	public boolean isCharacter() {
		return false;
	}

	/** Puts the sprite on pixel x, y and on the tile there. */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		position = new Point((short) (x / tileSize), (short) (y / tileSize));
		moveTarget = new Point(position.x, position.y);
	}

	/**
	 * Starts the walk to a tile inside the location; the tile is taken on arrival.
	 */
	public void moveTo(short tileX, short tileY, ViewState view) {
		if (tileX < 0 || tileY < 0 || tileX >= ViewState.currentX() || tileY >= ViewState.currentY()) {
			return;
		}
		moveTarget = new Point(tileX, tileY);
	}

	/** Each frame: four pixels nearer to the target tile; what it said expires. */
	public void update() {
		int tx = moveTarget.x * tileSize + 8;
		int ty = moveTarget.y * tileSize + 8;
		x += Math.max(-4, Math.min(4, tx - x));
		y += Math.max(-4, Math.min(4, ty - y));
		if (x == tx && y == ty) {
			position = new Point(moveTarget.x, moveTarget.y);
		}
		if (speech != null && speechExpiry < GameScreen2.currentTime) {
			speech = null;
		}
	}

	public void say(String text) {
		speech = text;
		speechExpiry = GameScreen2.currentTime + 3000L;
	}

	/** Stops the walk: the sprite stands on the tile it was headed for at once. */
	public void detach() {
		x = moveTarget.x * tileSize + 8;
		y = moveTarget.y * tileSize + 8;
		position = new Point(moveTarget.x, moveTarget.y);
	}

	public void link(Sprite other, long extra) {
		if (!links.contains(other)) {
			links.addElement(other);
		}
	}

	public void updateFlags() {
		hidden = (flags & 2) != 0;
	}

	public void setAnimation(int animation) {
		this.animation = animation;
	}

	public void setPose(byte pose) {
		this.pose = pose;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	/** The sprite's placeholder image, its foot at x, y. */
	public void drawImage(Graphics g, int x, int y) {
		if (visible && !hidden) {
			int w = GameState.getSpriteWidth(graphic);
			// Odd frames of a walk lift the sprite by a pixel.
			GameState.drawSprite(g, graphic, mirrored, x - w / 2 + (mirrored ? w : 0), y - GameState.getSpriteHeight(graphic) + 4 - (frame & 1));
		}
	}

	/**
	 * Its name above its head, red when above the viewer's level, and what it said over
	 * that.
	 */
	public void draw(Graphics g, int x, int y, int viewerLevel) {
		if (!visible || hidden) {
			return;
		}
		// y is 19 pixels above the foot, where drawImage's image ends 4 pixels lower.
		int top = y + 23 - GameState.getSpriteHeight(graphic);
		if (name != null && name.length() > 0) {
			Font2.drawText(g, name, level > viewerLevel ? 2 : 0, x - Font2.stringWidth(name) / 2, top - Font2.getHeight(), true);
			top -= Font2.getHeight();
		}
		if (speech != null) {
			Font2.drawText(g, speech, 1, x - Font2.stringWidth(speech) / 2, top - Font2.getHeight(), true);
		}
	}
}
