package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TradeTest {
	private static Event offer(int id, String name) {
		Event e = new Event();
		e.type = 29;
		e.item = new Item();
		e.item.id = id;
		e.item.name = name;
		e.item.count = 1;
		e.item.bonuses = new short[9];
		return e;
	}

	@Test
	public void secondOfferOpensTheMenuAndAcceptingBuysFromTheTrader() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("guest");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Emulator.standAlone();

		// One offer is only kept; the second opens the offers menu; the third is added to it.
		Emulator.deliver(offer(71, "Кольцо"));
		assertEquals(-1, Emulator.topKind(world));
		Emulator.deliver(offer(72, "Плащ"));
		assertEquals(9, Emulator.topKind(world));
		MenuPanel offers = Emulator.topMenu(world);
		assertTrue(offers.visible);
		assertEquals(GameState.text(62), Emulator.rowText(offers, 0));
		assertEquals("Кольцо", Emulator.rowText(offers, 1));
		Emulator.deliver(offer(73, "Посох"));
		assertEquals("Посох", Emulator.rowText(offers, 3));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull(Emulator.field(world, "tradeOffers"));

		// The stand-in's trader (3, 9) offers three items; taking the first (command 16 to it)
		// costs its price.
		Emulator.press(Emulator.DOWN, 2);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.DOWN);
		Emulator.waitFor(3000, () -> Emulator.topKind(world) == 9);
		assertEquals(4, Emulator.topMenu(world).itemCount());
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(3000, () -> player.findItem(3) != null && player.gold == 20);
		assertTrue(Emulator.serverLog.contains("command 16 from guest"));
	}
}
