package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EquipRulesTest {
	static Item item(int id, int category, int level) {
		Item item = new Item();
		item.id = id;
		item.name = "item" + id;
		item.category = (short) category;
		item.level = level;
		item.count = 1;
		item.bonuses = new short[9];
		return item;
	}

	@Test
	public void slotsThatDoNotFitTwoHandedWeaponsAndSlot5() {
		Account player = new Account(1, "p");
		Item sword = item(2, 10, 1), shield = item(4, 12, 1), axe = item(5, 11, 1), potion = item(1, 8, 1), heavy = item(7, 10, 3);
		player.addItem(sword, false);
		player.addItem(shield, false);
		player.addItem(axe, false);
		player.addItem(potion, false);
		player.addItem(heavy, false);

		// An item goes only to its own slot; what is not worn goes nowhere.
		player.equip(5, sword);
		assertNull(player.equipped[5]);
		player.equip(1, potion);
		assertNull(player.equipped[1]);
		// Above the player's level it can't be used.
		assertFalse(player.canEquip(heavy, 1));
		player.equip(1, sword);
		player.equip(5, shield);
		assertSame(sword, player.equipped[1]);
		assertSame(shield, player.equipped[5]);

		// A two-handed weapon empties slot 5, which can't be used beside it.
		player.equip(1, axe);
		assertSame(axe, player.equipped[1]);
		assertNull(player.equipped[5]);
		assertFalse(player.isSlotUsable(5, false));
		player.equip(5, shield);
		assertNull(player.equipped[5]);
		player.equip(1, sword);
		assertTrue(player.isSlotUsable(5, false));

		// Removing the last of an item takes it off.
		player.removeItem(sword.id, 1, false);
		assertNull(player.equipped[1]);
		assertNull(player.findItem(sword.id));
	}
}
