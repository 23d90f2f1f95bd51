package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DialogTest {
	private static Event log(String sender, String text) {
		Event e = new Event();
		e.type = 40;
		e.sender = sender;
		e.text = text;
		return e;
	}

	@Test
	public void dialogModeLogScrollsTypingStaysAndLeavingAsks() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("talk");
		TextEntryScreen world = thread.playScreen;
		Emulator.standAlone();
		// Root row 5: dialog mode (command 21), typing open; the stand-in logs our own "|",
		// which is not shown.
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.DOWN, 5);
		Emulator.press(Emulator.SELECT);
		assertTrue(world.dialogMode);
		assertTrue(world.textInputEnabled);
		Emulator.waitFor(3000, () -> Emulator.serverLog.contains("command 21 from talk"));
		assertEquals(-1, Emulator.topKind(world));
		// What is sent comes back as a log line (40) and typing stays open.
		Emulator.type("55555555");
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(world.textInputEnabled);
		Emulator.waitFor(3000, () -> world.chatLog != null && world.chatLog.itemCount() == 2);
		assertEquals("привет всем", Emulator.rowText(world.chatLog, 1));
		// "|" from another player shows as text 168; a long log scrolls with the arrows.
		Emulator.deliver(log("ann", "|"));
		assertEquals(GameState.text(168), Emulator.rowText(world.chatLog, 3));
		for (int i = 0; i < 8; i++) {
			Emulator.deliver(log("ann", "строка " + i));
		}
		assertTrue(world.chatLog.canScroll(true));
		assertFalse(world.chatLog.canScroll(false));
		Emulator.press(Emulator.UP);
		assertTrue(world.chatLog.canScroll(false));

		// The right soft key asks (texts 113 and 112); confirming leaves (command 22).
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(1, Emulator.topKind(world));
		assertEquals(GameState.text(112), Emulator.rowText(Emulator.topMenu(world), 1));
		assertEquals(GameState.text(113), Emulator.rowText(Emulator.topMenu(world), 2));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertFalse(world.dialogMode);
		Emulator.waitFor(3000, () -> Emulator.serverLog.contains("command 22 from talk"));
	}
}
