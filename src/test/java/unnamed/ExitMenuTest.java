/*
 * Walks the start screen's states with the soft keys: from state 8 two right soft presses reach
 * state 10 and select returns to 2, where two more leave it at 2, and the exit row ends the
 * program.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitMenuTest {
	@Test
	public void otherRowAndBackReturnExitRowEndsTheProgram() throws Exception {
		GameThread thread = Emulator.startLoaded();
		LoginScreen login = thread.startScreen;
		Emulator.waitFor(2000, () -> Emulator.state(login) == 8);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(10, Emulator.state(login));
		Emulator.press(Emulator.SELECT);
		assertEquals(2, Emulator.state(login));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.UP, 2);
		Emulator.press(Emulator.SELECT);
		assertTrue(GameThread.exitRequested);
		// The MIDlet is destroyed: the emulator has gone back to its launcher.
		Emulator.waitFor(2000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game.EntisAge.instance);
	}
}
