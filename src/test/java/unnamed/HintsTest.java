package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class HintsTest {
	@Test
	public void locationMessageNamedSpriteTextAndHintsOncePerId() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("seer");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		// The stand-in's wanderer and fight character stay out of the way.
		Emulator.remove(3);
		Emulator.remove(6);
		// Hint 0 at the start, once.
		assertEquals(GameState.line("[HINTS]", 0), Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.SELECT);
		Thread.sleep(600);
		assertNull(Emulator.topMenu(world));

		// Root menu row 4: the location's message for three seconds.
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.DOWN, 4);
		Emulator.press(Emulator.SELECT);
		ViewState view = (ViewState) Emulator.field(world, "view");
		assertTrue(view.messageText.length() > 0);
		assertEquals(view.messageText, world.toastText);
		assertTrue(world.toastExpireTime - GameScreen2.currentTime > 2000);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull(Emulator.topMenu(world));
		Emulator.waitFor(4000, () -> world.toastText == null);

		// An unnamed sprite two tiles away: hint 7 on the next step, and only once.
		Emulator.deliver(WorldTest.spawn(901, "", player.position.x - 2, player.position.y - 1, 0, 0));
		Emulator.press(Emulator.RIGHT);
		assertEquals(GameState.line("[HINTS]", 7), Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.SELECT);
		Thread.sleep(600);
		Emulator.press(Emulator.RIGHT);
		assertNull(Emulator.topMenu(world));
		Emulator.remove(901);

		// Next to a named sprite (the merchant at 5, 4): text 148.
		while (player.position.x < 5) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.UP);
		assertEquals(5, player.position.y);
		Emulator.waitFor(3000, () -> GameState.text(148).equals(world.toastText));
	}
}
