package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SplashExitTest {
	@Test
	public void rightSoftKeyDuringTheSplashLeavesTheProgram() throws Exception {
		GameThread thread = Emulator.start();
		Thread.sleep(300);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(GameThread.exitRequested);
		// The MIDlet is destroyed: the emulator has gone back to its launcher.
		Emulator.waitFor(2000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game.EntisAge.instance);
		assertFalse(GameState.isLoaded());
	}
}
