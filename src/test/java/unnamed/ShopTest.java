package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyAndSellWithTheMerchantThroughTheConfirmation() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("buyer");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Emulator.standAlone();
		assertEquals(50, player.gold);
		// Walking into the merchant (5, 4) sends command 9 and opens the shop root.
		Emulator.press(Emulator.RIGHT, 3);
		Emulator.press(Emulator.UP, 2);
		assertEquals(12, Emulator.topKind(world));
		assertEquals(GameState.text(40), Emulator.rowText(Emulator.topMenu(world), 0));
		Vector stock = world.shopItems;
		// Event 18: the rune sword (level 6) is more than three levels above the player.
		Emulator.waitFor(3000, () -> stock.size() == 6);
		for (int i = 0; i < stock.size(); i++) {
			assertTrue(((Item) stock.elementAt(i)).level <= 4);
		}

		// The merchant's list: prices; the shield (level 2) can't be used yet.
		Emulator.press(Emulator.SELECT);
		MenuPanel list = Emulator.topMenu(world);
		assertEquals(((Item) stock.elementAt(1)).getPriceText(), Emulator.rowText(list, 1));
		assertEquals(0, Emulator.rowFlags(list, 0));
		assertEquals(2, Emulator.rowFlags(list, 3));
		// Buying the sword: confirmation, command 10, then 21 and 13 from the stand-in.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals(1, Emulator.topKind(world));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(3000, () -> player.gold == 10 && player.findItem(2).count == 2);
		Emulator.waitFor(3000, () -> Emulator.topKind(world) == 6);
		Emulator.press(Emulator.SELECT);
		// The rows follow the gold: the potions (3 x 10) are too dear now.
		assertEquals(1, Emulator.rowFlags(Emulator.topMenu(world), 0));
		// Gold that comes while the list is open is announced over it; the list stays below.
		Event gold = new Event();
		gold.type = 21;
		gold.gold = 15;
		Emulator.deliver(gold);
		assertEquals(6, Emulator.topKind(world));
		assertEquals(GameState.text(38) + 5, Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.SELECT);
		assertEquals(12, Emulator.topKind(world));
		assertEquals(((Item) stock.elementAt(0)).getPriceText(), Emulator.rowText(Emulator.topMenu(world), 0));
		// Closing the list returns to the shop root.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(12, Emulator.topKind(world));
		assertFalse(world.buyMode || world.sellMode);

		// Selling one sword from the inventory (command 11): 14 and 21 come back.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertTrue(world.sellMode);
		// The highlighted row is kept: row 1, the sword.
		assertEquals(1, Emulator.topMenu(world).selected);
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(3000, () -> player.gold == 30 && player.findItem(2).count == 1);
		Emulator.press(Emulator.RIGHT_SOFT);

		// A kind-4 item (the map) offers its description, shown for five seconds.
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.DOWN, 5);
		Emulator.press(Emulator.SELECT);
		assertEquals(16, Emulator.topKind(world));
		Emulator.press(Emulator.DOWN, 2);
		Emulator.press(Emulator.SELECT);
		assertEquals(((Item) stock.elementAt(5)).description, Emulator.superField(world, GameScreen2.class, "hintText"));
		assertEquals(12, Emulator.topKind(world));
	}
}
