package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenLoadingThenFirstStartTextThenMainMenu() throws Exception {
		GameThread thread = Emulator.start();
		LoginScreen login = thread.startScreen;
		assertSame(login, thread.canvas.screen);
		Thread.sleep(1000);
		// The splash shows for two seconds before the rest is loaded.
		assertTrue(LoginScreen.splashStartTime > 0);
		assertFalse(GameState.isLoaded());
		Emulator.waitFor(10000, () -> GameState.isLoaded() && LoginScreen.splashStartTime == -1L);
		assertEquals(100, GameState.getLoadProgress());
		// No saved account: text 172 comes first, then the main menu.
		Emulator.waitFor(2000, () -> Emulator.state(login) == 8);
		String[] lines = (String[]) Emulator.field(login, "lines");
		assertEquals(GameState.text(172), lines[1]);
		assertTrue(lines[1].length() > 0);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));
	}
}
