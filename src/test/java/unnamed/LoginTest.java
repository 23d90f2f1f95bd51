package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LoginTest {
	private LoginScreen login;

	private String[] message() throws Exception {
		Emulator.waitFor(10000, () -> Emulator.state(login) == 8);
		return (String[]) Emulator.field(login, "lines");
	}

	@Test
	public void savedAccountTakenNameWrongPasswordEmptyNameThenLogin() throws Exception {
		String jad = Emulator.startServer();
		// An account that the stand-in already holds.
		assertTrue(EventQueue.connect(Emulator.serverAddress));
		Command register = new Command((byte) 18);
		register.userName = "dpw";
		register.password = "dp";
		register.clientId = "";
		register.characterClass = 1;
		EventQueue.send(register);
		Emulator.waitFor(5000, () -> EventQueue.hasMessages());
		assertEquals(6, EventQueue.poll().type);
		EventQueue.stop();
		EventQueue.clear();

		GameThread thread = Emulator.start(jad);
		login = thread.startScreen;
		Account.save("dpw", "dp");
		Emulator.waitFor(10000, () -> Emulator.state(login) == 2);

		// Registering a name that is taken: error 1 in the message view.
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		Emulator.type("379");
		Emulator.press(Emulator.DOWN);
		Emulator.type("3");
		Emulator.press(Emulator.SELECT);
		assertTrue(message()[2].indexOf("dpw") >= 0);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));

		// Row 1: name and password from the saved account.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals(4, Emulator.state(login));
		assertEquals("dpw", Emulator.field(login, "userName"));
		assertEquals("dp", Emulator.field(login, "password"));
		Emulator.type("3");
		assertEquals("dpwd", Emulator.field(login, "userName"));
		assertEquals("", Emulator.field(login, "password"));
		Emulator.press(Emulator.LEFT);
		assertEquals("dpw", Emulator.field(login, "userName"));
		assertEquals("dp", Emulator.field(login, "password"));

		// A wrong password: error 0, and back to the name field.
		Emulator.press(Emulator.DOWN);
		Emulator.type("3");
		Emulator.press(Emulator.SELECT);
		assertTrue(message()[2].length() > 0);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(4, Emulator.state(login));

		// An empty name is not sent.
		Emulator.press(Emulator.LEFT, 3);
		assertEquals("", Emulator.field(login, "userName"));
		Emulator.press(Emulator.SELECT);
		assertEquals(4, Emulator.state(login));
		assertFalse(EventQueue.isConnected());

		// The saved name typed back brings its password: command 0 logs in.
		Emulator.type("379");
		assertEquals("dp", Emulator.field(login, "password"));
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(10000, () -> thread.currentScreen == thread.playScreen && thread.playScreen != null);
		assertEquals("dpw", TextEntryScreen.game.name);
		// The stand-in places the player on its start tile (2, 6).
		Emulator.waitFor(5000, () -> TextEntryScreen.game.position.x == 2 && TextEntryScreen.game.position.y == 6);
	}
}
