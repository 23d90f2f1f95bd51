package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EquipmentTest {
	private TextEntryScreen world;

	private int kind() throws Exception {
		return Emulator.topKind(world);
	}

	@Test
	public void equipUnequipConsumeGiveAndDropWithTheStandIn() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("knight");
		world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Emulator.standAlone();
		// The stand-in's starting sword was put on during the first load.
		Item sword = player.getItem(1);
		assertSame(sword, player.equipped[1]);

		// Equipment: the weapon row names the sword; its list takes it off and puts it on.
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.SELECT);
		assertEquals(3, kind());
		Emulator.press(Emulator.DOWN);
		assertEquals(sword.name, Emulator.topMenu(world).getHint());
		Emulator.press(Emulator.SELECT);
		assertEquals(4, kind());
		assertEquals(GameState.text(3), Emulator.rowText(Emulator.topMenu(world), 1));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals(3, kind());
		assertNull(player.equipped[1]);
		assertEquals(GameState.text(140), Emulator.topMenu(world).getHint());
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		assertSame(sword, player.equipped[1]);
		assertEquals(sword.name, Emulator.topMenu(world).getHint());

		// Inventory: consuming a potion raises hp to its maximum at most (command 13, then 14).
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.SELECT);
		assertEquals(2, kind());
		Item potion = player.getItem(0);
		assertEquals(2, potion.count);
		player.hp = (short) (player.stats[0] - 5);
		Emulator.press(Emulator.SELECT);
		assertEquals(8, kind());
		assertEquals(GameState.text(56), Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.SELECT);
		assertEquals(player.stats[0], player.hp);
		Emulator.waitFor(3000, () -> potion.count == 1);
		assertEquals(2, kind());

		// Give to a sprite next to the player (command 12): the stand-in takes the potion.
		Emulator.deliver(WorldTest.spawn(920, "", player.position.x + 1, player.position.y, 0, 0));
		Emulator.press(Emulator.SELECT);
		assertEquals(GameState.text(54), Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(3000, () -> player.findItem(potion.id) == null);
		Emulator.remove(920);

		// Drop after the confirmation (command 13).
		assertSame(sword, player.getItem(0));
		Emulator.press(Emulator.SELECT);
		assertEquals(GameState.text(117), Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals(1, kind());
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(3000, () -> player.findItem(sword.id) == null);
		assertNull(player.equipped[1]);

		// A potion above the player's level is not drunk: text 53 asks before command 13.
		Item strong = EquipRulesTest.item(98, 8, 9);
		strong.bonuses[0] = 30;
		Event got = new Event();
		got.type = 13;
		got.item = strong;
		got.quiet = true;
		Emulator.deliver(got);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		assertEquals(8, kind());
		assertEquals(GameState.text(53), Emulator.rowText(Emulator.topMenu(world), 0));
		player.hp = (short) (player.stats[0] - 5);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.SELECT);
		assertEquals(1, kind());
		assertEquals(player.stats[0] - 5, player.hp);
		Emulator.press(Emulator.SELECT);

		// An item that leaves while a slot's list is open rebuilds that list.
		Emulator.press(Emulator.RIGHT_SOFT, 2);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals(4, kind());
		Event gone = new Event();
		gone.type = 14;
		gone.itemId = strong.id;
		gone.count = 1;
		gone.quiet = true;
		Emulator.deliver(gone);
		assertEquals(4, kind());
	}
}
