/*
 * Runs the game against a local socket that accepts connections but never replies. It checks that
 * the login attempt times out into texts 83 and 84 with the connection dropped. It then checks
 * that back during a second attempt cancels it at once.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

public class LoginWaitTest {
	@Test
	public void noAnswerIn30SecondsShowsTexts83And84AndBackCancels() throws Exception {
		// A server that takes connections and never answers.
		final ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Every accepted socket is recorded, so the end of the test can count how many connection
		// attempts reached the server.
		final Vector accepted = new Vector();
		new Thread(() -> {
			try {
				// The loop ends only when accept throws; that exception is swallowed, which ends
				// the thread.
				while (true) {
					Socket s = silent.accept();
					accepted.addElement(s);
				}
			} catch (Exception e) {
			}
		}).start();
		GameThread thread = Emulator.start(Emulator.jadFor(silent.getLocalPort()));
		LoginScreen login = thread.startScreen;
		Account.save("dpw", "dp");
		Emulator.waitFor(10000, () -> Emulator.state(login) == 2);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		assertEquals(6, Emulator.state(login));
		assertTrue(EventQueue.isConnected());
		// The 35 s limit leaves a margin over the client's 30-second wait.
		Emulator.waitFor(35000, () -> Emulator.state(login) == 8);
		String[] lines = (String[]) Emulator.field(login, "lines");
		assertEquals(GameState.text(83), lines[1]);
		assertEquals(GameState.text(84), lines[2]);
		assertFalse(EventQueue.isConnected());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));

		// Back while waiting cancels the attempt and stops the connection.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals(4, Emulator.state(login));
		Emulator.press(Emulator.SELECT);
		assertEquals(6, Emulator.state(login));
		assertTrue(EventQueue.isConnected());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));
		assertFalse(EventQueue.isConnected());
		// One accepted socket per login attempt: the timed-out one and the cancelled one.
		assertEquals(2, accepted.size());
	}
}
