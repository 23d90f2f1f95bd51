/*
 * Delivers quest events straight to the play screen and reads the quest list through root-menu row
 * 3. quest() builds a type-24 event that adds a quest, and event() builds a type-25 progress or
 * type-26 removal event for a quest id.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuestRulesTest {
	private TextEntryScreen world;

	private static Event quest(int id, String title, int goal) {
		Event e = new Event();
		e.type = 24;
		e.questId = id;
		e.questTitle = title;
		e.questText = "1: " + title;
		e.counterLabel = "Счёт";
		e.goal = (short) goal;
		e.quiet = true;
		e.giverType = -1;
		return e;
	}

	private static Event event(int type, int questId, int progress) {
		Event e = new Event();
		e.type = type;
		e.questId = questId;
		e.progress = (short) progress;
		e.giverType = -1;
		return e;
	}

	private String[] list() throws Exception {
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.DOWN, 3);
		Emulator.press(Emulator.SELECT);
		MenuPanel menu = Emulator.topMenu(world);
		// The list is read without its last row, so rows holds one entry per quest.
		String[] rows = new String[menu.itemCount() - 1];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = Emulator.rowText(menu, i);
		}
		// Two backs close the list and the root menu, so each call starts and ends on the play
		// screen.
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		return rows;
	}

	@Test
	public void severalQuestsOneWithoutAGoalAndRemovalFromTheMiddle() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("scribe");
		world = thread.playScreen;
		Emulator.standAlone();
		Emulator.deliver(quest(5, "A", 2));
		Emulator.deliver(quest(6, "B", 0));
		Emulator.deliver(quest(7, "C", 4));
		// A row shows "title progress/goal"; goal 0 leaves the title alone, as with "B".
		assertArrayEquals(new String[] {"A 0/2", "B", "C 0/4"}, list());

		// A quest with no goal shows no counter, and its progress no timed text.
		Emulator.deliver(event(25, 6, 1));
		// Progress on quest 6, whose goal is 0, leaves hintText null.
		assertNull(Emulator.superField(world, GameScreen2.class, "hintText"));
		// Removing the middle one keeps the others found by id.
		Emulator.deliver(event(26, 6, 0));
		// Removing id 99, which no quest has, changes nothing.
		Emulator.deliver(event(26, 99, 0));
		Emulator.deliver(event(25, 7, 3));
		// Quest 7 was third before quest 6 was removed, yet progress 3 still reaches it:
		// counterLabel "Счёт" and goal 4 give "Счёт 3/4".
		assertEquals("Счёт 3/4", Emulator.superField(world, GameScreen2.class, "hintText"));
		assertArrayEquals(new String[] {"A 0/2", "C 3/4"}, list());
	}
}
