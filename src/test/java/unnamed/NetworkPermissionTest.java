/*
 * Installs a security manager that refuses socket permissions for the game's port. It checks that
 * a login attempt then shows a warning in the message view instead of connecting, and that back
 * returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.SocketPermission;
import java.security.Permission;

import org.junit.Test;

public class NetworkPermissionTest {
	@Test
	@SuppressWarnings("removal")
	public void refusedPermissionShowsTheWarningOnTheCurrentScreen() throws Exception {
		final int port = Emulator.freePort();
		GameThread thread = Emulator.start(Emulator.jadFor(port));
		LoginScreen login = thread.startScreen;
		Account.save("dpw", "dp");
		Emulator.waitFor(10000, () -> Emulator.state(login) == 2);
		// The phone's user said no to network access.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
				// Only socket permissions whose name ends in this port are refused;
				// checkPermission returns normally for everything else, so other code keeps
				// running.
				if (p instanceof SocketPermission && p.getName().endsWith(":" + port)) {
					throw new SecurityException(p.toString());
				}
			}
		});
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(5000, () -> Emulator.state(login) == 8);
		String[] lines = (String[]) Emulator.field(login, "lines");
		// Only the start of the warning line is compared, against a fixed prefix.
		assertTrue(lines[2].startsWith("\u0414\u043b\u044f \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0439"));
		assertFalse(EventQueue.isConnected());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.state(login));
	}
}
