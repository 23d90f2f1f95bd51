package unnamed;

/**
 * A sprite that is not a character: a merchant, a quest giver, an exit or a monster.
 */
public final class Monster extends Sprite {
	public short hp;
	public short maxHp;

	public Monster(short tileX, short tileY, Event event) {
		super(tileX, tileY);
		typeId = graphic = event.graphic;
		flags = event.flags;
		level = event.level;
		hp = event.hp;
		maxHp = event.maxHp;
		updateFlags();
	}
}
