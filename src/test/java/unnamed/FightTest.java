package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {
	@Test
	public void meetingTheCharacterOpensTheFightAndWinningClosesIt() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("duel");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Emulator.remove(6);
		Emulator.press(Emulator.SELECT);
		ShopEntry strike = (ShopEntry) player.abilities.elementAt(0);
		player.bindHotkey((short) (strike.id + 11), 3);
		int gold = player.gold;

		// Walking towards the fight character (11, 8): it wakes, comes up and engages.
		for (int i = 0; i < 12 && thread.fightScreen == null; i++) {
			Emulator.press(Emulator.topMenu(world) == null ? Emulator.RIGHT : Emulator.SELECT);
		}
		Emulator.waitFor(5000, () -> thread.fightScreen != null);
		LoadScreen fight = thread.fightScreen;
		assertSame(fight, thread.currentScreen);
		assertSame(fight, thread.canvas.screen);
		assertEquals(2, player.state);
		assertEquals(3, ((GameSave) player.partner).objectId);

		// A digit uses the ability bound to it (command 23): mana spent (36).
		Emulator.press('3');
		Emulator.waitFor(3000, () -> player.mp == player.stats[1] - strike.manaCost);
		// Select attacks (command 9) until the stand-in ends the fight (39, won).
		for (int i = 0; i < 20 && thread.fightScreen != null; i++) {
			Emulator.waitFor(3000, () -> fight.getResult() != 2);
			Emulator.press(Emulator.SELECT);
		}
		Emulator.waitFor(3000, () -> thread.fightScreen == null);
		assertEquals(3, fight.getResult());
		// Back in the world: the opponent lies dead, the player is free and gets the keys again.
		assertSame(world, thread.currentScreen);
		assertSame(world, thread.canvas.screen);
		assertEquals(3, player.partner.state);
		assertEquals(0, player.state);
		// What follows the result (rewards, a respawn) comes after the screen has closed.
		assertEquals(gold, player.gold);
		Emulator.waitFor(3000, () -> player.gold > gold);
		assertTrue(Emulator.serverLog.contains("command 23 from duel"));
	}
}
