/*
 * Checks that a game session ends on the login screen's connection-lost message in two ways: by
 * confirming the leave menu, and by the server stopping. It also checks that a fresh login in
 * between opens a new play screen. The helper holds the shared assertions for both endings and
 * returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LeaveTest {
	private static void lostConnectionMessage(GameThread thread) throws Exception {
		// The session ends asynchronously, so this polls for up to ten seconds; the null check
		// keeps state() away from startScreen while it is null during play.
		Emulator.waitFor(10000, () -> thread.startScreen != null && Emulator.state(thread.startScreen) == 8);
		String[] lines = (String[]) Emulator.field(thread.startScreen, "lines");
		assertEquals(GameState.text(24), lines[1]);
		assertEquals(GameState.text(25), lines[2]);
		assertFalse(GameThread.sessionActive);
		assertSame(thread.startScreen, thread.currentScreen);
		// The right soft key dismisses the message; state 2 is the main menu.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(thread.startScreen));
	}

	@Test
	public void leaveAfterConfirmingThenLoginAgainThenServerStops() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("leaver");
		TextEntryScreen first = thread.playScreen;
		Emulator.press(Emulator.SELECT);
		// Back with no menu open asks; the default row stays.
		Emulator.press(Emulator.RIGHT_SOFT);
		// Back opens one menu on the play screen, so stackDepth goes from 0 to 1, and select on
		// its default row closes it again.
		assertEquals(1, ((Integer) Emulator.field(first, "stackDepth")).intValue());
		Emulator.press(Emulator.SELECT);
		assertEquals(0, ((Integer) Emulator.field(first, "stackDepth")).intValue());
		assertTrue(EventQueue.isConnected());
		// Confirming sends request 3; the stand-in ends the session.
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		lostConnectionMessage(thread);

		// A new login starts a new session.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(10000, () -> thread.startScreen == null && thread.currentScreen == thread.playScreen);
		// A new TextEntryScreen object is expected, not the first one reused.
		assertNotSame(first, thread.playScreen);
		assertTrue(GameThread.sessionActive);

		// The stand-in stops while playing.
		Emulator.server.destroy();
		lostConnectionMessage(thread);
	}
}
