package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class QuestTest {
	private TextEntryScreen world;

	private void rootRow3() throws Exception {
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.DOWN, 3);
		Emulator.press(Emulator.SELECT);
	}

	@Test
	public void questFromTheGiverListProgressTextAndRemoval() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("hero");
		world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Hashtable sprites = (Hashtable) Emulator.field(world, "sprites");
		Emulator.standAlone();
		// No quest yet: text 60.
		rootRow3();
		assertEquals(GameState.text(60), Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(-1, Emulator.topKind(world));

		// Select beside the quest giver (9, 3): command 9, then event 24.
		Emulator.press(Emulator.RIGHT, 7);
		Emulator.press(Emulator.UP, 2);
		assertEquals(4, player.position.y);
		Emulator.press(Emulator.SELECT);
		// The detail opens by itself; the unnamed tracks of the quest's type show '+'.
		Emulator.waitFor(3000, () -> Emulator.topKind(world) == 15);
		String title = Emulator.rowText(Emulator.topMenu(world), 0);
		assertFalse(Emulator.rowText(Emulator.topMenu(world), 1).startsWith("1:"));
		Monster tracks = (Monster) sprites.get(new Integer(10));
		assertEquals("+", tracks.name);
		Emulator.press(Emulator.SELECT);
		assertEquals(GameState.line("[HINTS]", 1), Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.SELECT);

		// Root row 3 lists it with its progress; a row opens its detail.
		rootRow3();
		assertEquals(11, Emulator.topKind(world));
		assertEquals(title + " 0/3", Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.SELECT);
		assertEquals(10, Emulator.topKind(world));
		Emulator.press(Emulator.RIGHT_SOFT);

		// 25: the count, "label n/goal" for three seconds on the current screen; '+' goes.
		Event progress = new Event();
		progress.type = 25;
		progress.questId = 1;
		progress.progress = 1;
		progress.giverType = 21;
		Emulator.deliver(progress);
		String shown = (String) Emulator.superField(world, GameScreen2.class, "hintText");
		assertTrue(shown.endsWith(" 1/3"));
		assertEquals("", tracks.name);
		// 28: the quest's text over the list, which comes back after it.
		Event text = new Event();
		text.type = 28;
		text.questId = 1;
		text.text = "Ещё двое";
		Emulator.deliver(text);
		assertEquals(14, Emulator.topKind(world));
		MenuPanel list = ((MenuPanel[]) Emulator.field(world, "menuStack"))[1];
		assertFalse(list.visible);
		Emulator.press(Emulator.SELECT);
		assertTrue(list.visible);
		assertSame(list, Emulator.topMenu(world));
		// Opened again, the list has the new count.
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.SELECT);
		assertEquals(title + " 1/3", Emulator.rowText(Emulator.topMenu(world), 0));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);

		// 26 removes it.
		Event removed = new Event();
		removed.type = 26;
		removed.questId = 1;
		Emulator.deliver(removed);
		rootRow3();
		assertEquals(GameState.text(60), Emulator.rowText(Emulator.topMenu(world), 0));
	}
}
