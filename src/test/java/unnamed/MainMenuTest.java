/*
 * Walks the login screen's five-row main menu and opens the help, credits and news texts, checking
 * their lines, scrolling and the return to the menu. Private fields are read by reflection through
 * the two helpers, which need login set first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class MainMenuTest {
	private LoginScreen login;

	private int menuIndex() throws Exception {
		return ((Integer) Emulator.field(login, "menuIndex")).intValue();
	}

	private DrawUtil view() throws Exception {
		// At the top of the help text canScroll(false) is true and canScroll(true) false; one DOWN
		// makes canScroll(true) true.
		return (DrawUtil) Emulator.field(login, "scrollMenu");
	}

	@Test
	public void rowsHelpCreditsAndNewsWithScrollingAndBack() throws Exception {
		login = Emulator.startLoaded().startScreen;
		Emulator.waitFor(2000, () -> Emulator.state(login) == 8);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));

		// Five rows; the cursor stops at both ends.
		Emulator.press(Emulator.DOWN, 6);
		assertEquals(4, menuIndex());
		Emulator.press(Emulator.UP, 6);
		assertEquals(0, menuIndex());

		// Help: the [HELP] section under text 151, longer than the view, scrolls.
		Emulator.press(Emulator.DOWN, 3);
		Emulator.press(Emulator.SELECT);
		assertEquals(8, Emulator.state(login));
		String[] lines = (String[]) Emulator.field(login, "lines");
		assertEquals(GameState.text(151), lines[0]);
		String[] help = GameState.getSection("[HELP]");
		assertEquals(help[0] + help[1], lines[1].substring(0, help[0].length() + help[1].length()));
		assertTrue(view().canScroll(false));
		assertFalse(view().canScroll(true));
		Emulator.press(Emulator.DOWN);
		assertTrue(view().canScroll(true));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));

		// Credits: MIDlet-Version from the jad, and the '@' line opens its address.
		final Vector opened = new Vector();
		// Collects the text of each message the emulator reports, which is where the opened
		// address appears.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> opened.addElement(text));
		// Back from a text the cursor starts at row 0 again.
		assertEquals(0, menuIndex());
		Emulator.press(Emulator.DOWN, 4);
		Emulator.press(Emulator.SELECT);
		lines = (String[]) Emulator.field(login, "lines");
		String version = game.EntisAge.instance.getAppProperty("MIDlet-Version");
		assertTrue(lines[3].endsWith(": " + version));
		assertEquals(3, view().getLineType(1));
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(2000, () -> opened.size() > 0);
		assertTrue(((String) opened.elementAt(0)).endsWith("http://" + GameState.getSection("[CREDITS]")[1].substring(1)));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));

		// News: texts 133 and 134.
		Emulator.press(Emulator.DOWN, 2);
		Emulator.press(Emulator.SELECT);
		lines = (String[]) Emulator.field(login, "lines");
		assertEquals(GameState.text(133), lines[0]);
		assertEquals(GameState.text(134), lines[1]);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));
	}
}
