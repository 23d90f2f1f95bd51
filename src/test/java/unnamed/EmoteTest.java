/*
 * Checks the emote keys on the world screen: key 1 and key 3 each switch arrowMode to a grid, and
 * a following digit returns it to 0, shows an emote as the player's speech and sends it as public
 * chat (command 7).
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EmoteTest {
	@Test
	public void keys1And3OpenTheGridsAndADigitSendsTheEmote() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("smile");
		TextEntryScreen world = thread.playScreen;
		Emulator.standAlone();
		Emulator.press('1');
		assertEquals(1, ((Integer) Emulator.field(world, "arrowMode")).intValue());
		Emulator.press('5');
		assertEquals(0, ((Integer) Emulator.field(world, "arrowMode")).intValue());
		assertEquals(":)4", Emulator.superField(TextEntryScreen.game, Sprite.class, "speech"));
		Emulator.press('3');
		assertEquals(3, ((Integer) Emulator.field(world, "arrowMode")).intValue());
		Emulator.press('2');
		assertEquals("->1", Emulator.superField(TextEntryScreen.game, Sprite.class, "speech"));
		Emulator.waitFor(3000, () -> Emulator.serverLog.indexOf("command 7 from smile") != Emulator.serverLog.lastIndexOf("command 7 from smile"));
	}
}
