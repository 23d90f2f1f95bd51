/*
 * Opens the status menu on the play screen and delivers events of types 17, 15, 21, 22, 31, 44 and
 * 20. It checks the notice each one puts on top of the menu stack and the player fields it
 * changes. notice() reads row 0 of the top menu and then closes it with select, so each check
 * leaves the stack as it found it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StatusTest {
	private TextEntryScreen world;

	private String notice() throws Exception {
		// The text is read before select, because select closes the notice.
		String text = Emulator.rowText(Emulator.topMenu(world), 0);
		Emulator.press(Emulator.SELECT);
		return text;
	}

	private static Event event(int type) {
		Event e = new Event();
		e.type = type;
		return e;
	}

	@Test
	public void statusRowsAndTheEventsThatChangeThem() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("sage");
		world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Emulator.standAlone();

		// Status: hp, mp, the experience to level 2 ((1 + 1)^3 * 50 - 0), seven stats, back.
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		MenuPanel status = Emulator.topMenu(world);
		assertEquals(GameState.text(27) + ": " + player.hp + "/" + player.stats[0], Emulator.rowText(status, 0));
		String xp = GameState.text(114);
		// The '~' in text 114 is replaced by the next level, 2; with 0 xp at level 1 the need is
		// (1 + 1)^3 * 50 - 0 = 400.
		assertEquals(xp.substring(0, xp.indexOf('~')) + "2" + xp.substring(xp.indexOf('~') + 1) + ": 400", Emulator.rowText(status, 2));
		// Rows 3 to 9 hold the seven stats, ending with stats[8]; row 10 is the one checked again
		// after the level-up.
		assertEquals(GameState.text(35) + ": " + player.stats[8], Emulator.rowText(status, 9));
		assertEquals(11, status.itemCount());
		assertEquals(GameState.text(42), status.getHint());
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);

		// 17: experience gained, then a level up to 5 that brings a skill point.
		Event xpEvent = event(17);
		xpEvent.level = 1;
		xpEvent.xp = 150;
		Emulator.deliver(xpEvent);
		// At level 1, gaining 150 xp gives text 39 followed by the amount.
		assertEquals(GameState.text(39) + 150, notice());
		xpEvent.level = 5;
		xpEvent.xp = 6000;
		Emulator.deliver(xpEvent);
		// Reaching level 5 gives text 57, the level and text 58, and sets player.level.
		assertEquals(GameState.text(57) + 5 + GameState.text(58), notice());
		assertEquals(5, player.level);
		// 15: each stat that rose.
		short[] stats = (short[]) player.stats.clone();
		stats[4] += 2;
		Event statsEvent = event(15);
		statsEvent.objectId = player.objectId;
		statsEvent.stats = stats;
		Emulator.deliver(statsEvent);
		assertEquals(GameState.text(31) + " +2", notice());
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals(GameState.text(105) + ": 1/1", Emulator.rowText(Emulator.topMenu(world), 10));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);

		// 21 gold, 22 a new ability, 31 a status, 20, 43 and 44 info texts.
		Event gold = event(21);
		// The event carries the new total; the notice shows the difference, 30.
		gold.gold = player.gold + 30;
		Emulator.deliver(gold);
		assertEquals(GameState.text(38) + 30, notice());
		Event ability = event(22);
		ability.skill = new ShopEntry();
		ability.skill.name = "Огненный шар";
		ability.skill.format = "";
		Emulator.deliver(ability);
		assertEquals(GameState.text(66) + "Огненный шар", notice());
		// The player's one starting ability plus the new one.
		assertEquals(2, player.abilities.size());
		Event state = event(31);
		state.status = 3;
		Emulator.deliver(state);
		assertEquals(3, player.status);
		Event info = event(44);
		info.text = "Сундук";
		info.detail = "пуст";
		Emulator.deliver(info);
		// Type 44 joins text, text 129, detail and text 100; the same event as type 20 shows only
		// text.
		assertEquals("Сундук" + GameState.text(129) + "пуст" + GameState.text(100), notice());
		info.type = 20;
		Emulator.deliver(info);
		assertEquals("Сундук", notice());
		// The last notice closed leaves nothing on the menu stack.
		assertNull(Emulator.topMenu(world));
	}
}
