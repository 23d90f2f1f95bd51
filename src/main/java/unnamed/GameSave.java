package unnamed;

import java.util.Random;

/**
 * A character on the location. It thinks from its own seed: asleep it wanders, awake (the
 * player within three tiles) it turns to the player and walks up, and next to a free player
 * it starts a fight with him.
 */
public final class GameSave extends Sprite {
	public int objectId;
	public short[] stats;
	public boolean awake;
	private Account player;
	private Point home;
	private Random random;

	public GameSave(int objectId, short tileX, short tileY, Event event, ViewState view, Account player, int seed) {
		super(tileX, tileY);
		this.objectId = objectId;
		this.player = player;
		home = new Point(tileX, tileY);
		random = new Random(seed);
		typeId = graphic = event.graphic;
		flags = event.flags;
		level = event.level;
		updateFlags();
	}

	public boolean isCharacter() {
		return true;
	}

	public void think() {
		if (state == 3 || !visible) {
			return;
		}
		Point p = player.position;
		awake = Math.abs(p.x - position.x) <= 3 && Math.abs(p.y - position.y) <= 3;
		if (awake) {
			faceTowards(p.x, p.y);
			if (Point.near(position, p)) {
				if (state == 0 && player.state == 0) {
					state = 2;
					player.state = 2;
					player.partner = this;
				}
			} else if (moveTarget.x == position.x && moveTarget.y == position.y) {
				int dx = p.x > position.x ? 1 : p.x < position.x ? -1 : 0;
				int dy = dx == 0 ? (p.y > position.y ? 1 : -1) : 0;
				moveTo((short) (position.x + dx), (short) (position.y + dy), null);
			}
		} else if (random.nextInt(16) == 0) {
			// Wanders one tile at a time, at most two tiles from where it appeared.
			int dir = random.nextInt(4);
			short tx = (short) (position.x + (dir == 0 ? 1 : dir == 1 ? -1 : 0));
			short ty = (short) (position.y + (dir == 2 ? 1 : dir == 3 ? -1 : 0));
			if (Math.abs(tx - home.x) <= 2 && Math.abs(ty - home.y) <= 2) {
				moveTo(tx, ty, null);
			}
		}
	}

	public void faceTowards(short tileX, short tileY) {
		if (tileX != position.x) {
			mirrored = tileX < position.x;
		}
	}

	/** Back from the dead: free, seen and standing. */
	public void revive() {
		state = 0;
		visible = true;
		setPose((byte) 1);
	}
}
