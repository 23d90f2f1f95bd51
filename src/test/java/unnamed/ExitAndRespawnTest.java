package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitAndRespawnTest {
	@Test
	public void exitSpriteTakesThePlayerToTheOtherLocationAndRespawnRestoresHalf() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("rover");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Emulator.standAlone();
		assertEquals(1, ViewState.screenId);
		ViewState first = (ViewState) Emulator.field(world, "view");
		// The exit sprite stands at the east edge (15, 6) of the 16 columns; walking into it
		// sends command 9 and the stand-in places the player on location 2.
		while (player.position.x < 14) {
			Emulator.press(Emulator.RIGHT);
		}
		assertEquals(16, ViewState.currentX());
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor(5000, () -> ViewState.screenId == 2);
		assertNotSame(first, Emulator.field(world, "view"));
		assertEquals(12, ViewState.currentX());
		Emulator.waitFor(2000, () -> player.position.x == 1 && player.position.y == 6);

		// A respawn restores half of hp and mp plus one, and shows hint 6, then text 63.
		Event respawn = new Event();
		respawn.type = 30;
		respawn.x = 3;
		respawn.y = 4;
		player.hp = 1;
		player.mp = 0;
		Emulator.deliver(respawn);
		assertEquals(player.stats[0] / 2 + 1, player.hp);
		assertEquals(player.stats[1] == 0 ? 0 : player.stats[1] / 2 + 1, player.mp);
		assertEquals(3, player.position.x);
		assertEquals(GameState.line("[HINTS]", 6), Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.SELECT);
		Emulator.deliver(respawn);
		assertEquals(GameState.text(63), Emulator.rowText(Emulator.topMenu(world), 0));
	}
}
