package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class AbilitiesTest {
	@Test
	public void abilityListInfoHotkeysAndUseOnRequest() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("mage");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Emulator.standAlone();
		ShopEntry strike = (ShopEntry) player.abilities.elementAt(0);

		// Root row 2 (magic for a class with mana): the abilities, then back.
		assertTrue(player.usesMagic);
		assertEquals(GameState.text(10), Emulator.rowText(Emulator.topMenuAfter(Emulator.LEFT_SOFT, world), 2));
		Emulator.press(Emulator.DOWN, 2);
		Emulator.press(Emulator.SELECT);
		MenuPanel abilities = Emulator.topMenu(world);
		assertEquals(strike.name, Emulator.rowText(abilities, 0));
		assertEquals(GameState.text(0), Emulator.rowText(abilities, 1));
		// Digit 3 binds the highlighted ability (its id + 11).
		Emulator.press('3');
		assertEquals(strike.id + 11, player.getHotkey(3));
		// Select shows its info, the format's placeholders filled in.
		Emulator.press(Emulator.SELECT);
		String info = Emulator.rowText(Emulator.topMenu(world), 1);
		assertTrue(info.indexOf("~") < 0);
		assertTrue(info.indexOf(String.valueOf(strike.value2)) >= 0);
		assertTrue(info.indexOf(String.valueOf(strike.manaCost)) >= 0);

		// 45: the server asks for an ability; the client sends command 23.
		Event use = new Event();
		use.type = 45;
		use.skill = strike;
		Emulator.deliver(use);
		Emulator.waitFor(3000, () -> Emulator.serverLog.contains("command 23 from mage"));
	}
}
