package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChatTest {
	@Test
	public void typeCompletePublicPrivateIncomingAndTheLengthLimit() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("t");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Emulator.standAlone();

		// '0' starts typing; 'п' (key 5, eighth letter) completes from [WORDS] on select.
		Emulator.press('0');
		assertTrue(world.textInputEnabled);
		Emulator.type("55555555");
		assertEquals("п", world.inputText);
		assertEquals("привет всем", world.suggestion);
		Emulator.press(Emulator.SELECT);
		assertEquals("привет всем", world.inputText);
		// The left soft key sends it in public (command 7); it shows over the player.
		Emulator.press(Emulator.LEFT_SOFT);
		assertFalse(world.textInputEnabled);
		Emulator.waitFor(3000, () -> Emulator.serverLog.contains("command 7 from t"));
		assertEquals("привет всем", Emulator.superField(player, Sprite.class, "speech"));

		// "name:text" is private (command 8); the stand-in delivers it to that player, here the
		// player himself (12), shown as "sender: text" for five seconds.
		Emulator.press('0');
		Emulator.type("8.11111.3");
		assertEquals("t", world.speaker);
		assertEquals("d", world.inputText);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(3000, () -> Emulator.serverLog.contains("command 8 from t"));
		assertEquals("t: d", Emulator.superField(world, GameScreen2.class, "hintText"));

		// 11: a sprite says something, over its head.
		Event said = new Event();
		said.type = 11;
		said.objectId = 1;
		said.text = "Добро пожаловать";
		Emulator.deliver(said);
		Object merchant = ((java.util.Hashtable) Emulator.field(world, "sprites")).get(new Integer(1));
		assertEquals("Добро пожаловать", Emulator.superField(merchant, Sprite.class, "speech"));
		if (Emulator.topMenu(world) != null) {
			Emulator.press(Emulator.SELECT);
		}

		// Past 60 characters a key adds nothing.
		Emulator.press('0');
		world.inputText = "0123456789012345678901234567890123456789012345678901234567890";
		Emulator.press('3');
		assertEquals(61, world.inputText.length());
	}
}
