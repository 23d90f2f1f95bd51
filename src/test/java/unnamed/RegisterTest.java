package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class RegisterTest {
	@Test
	public void registerWithClassNameAndPasswordOpensTheWorld() throws Exception {
		GameThread thread = Emulator.start(Emulator.startServer());
		LoginScreen login = thread.startScreen;
		Emulator.waitFor(10000, () -> Emulator.state(login) == 8);
		Emulator.press(Emulator.RIGHT_SOFT);
		// Row 0, the second of the four classes, a name and a password.
		Emulator.press(Emulator.SELECT);
		assertEquals(3, Emulator.state(login));
		Emulator.press(Emulator.DOWN, 4);
		assertEquals(3, login.selectedIndex);
		Emulator.press(Emulator.UP, 2);
		Emulator.press(Emulator.SELECT);
		assertEquals(4, Emulator.state(login));
		// Nine presses of 2 run through its eight letters and wrap to the first.
		Emulator.type("379.99.222222222");
		assertEquals("dpwxa", Emulator.field(login, "userName"));
		Emulator.press(Emulator.DOWN);
		assertEquals(5, Emulator.state(login));
		Emulator.type("33");
		assertEquals("e", Emulator.field(login, "password"));
		Emulator.press(Emulator.SELECT);
		// Command 18: the stand-in creates the account and accepts it.
		Emulator.waitFor(10000, () -> thread.startScreen == null && thread.currentScreen == thread.playScreen);
		assertTrue(GameThread.sessionActive);
		assertEquals("dpwxa", Account.getUserName());
		assertEquals("e", Account.getPassword());
		assertEquals("dpwxa", TextEntryScreen.game.name);
		assertSame(thread.playScreen, thread.canvas.screen);

	}
}
