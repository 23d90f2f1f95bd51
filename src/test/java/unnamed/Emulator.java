package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import game.EntisAge;

/**
 * Starts the MIDlet in MicroEmulator's headless mode with app.jad, and presses its keys. Each
 * test class runs in a JVM of its own, as the MIDlet keeps its state in statics.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	static GameThread start() throws Exception {
		return start("app.jad");
	}

	static GameThread start(String jad) throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "game.EntisAge"});
		waitFor(10000, () -> EntisAge.instance != null && EntisAge.instance.gameThread != null && EntisAge.instance.gameThread.startScreen != null);
		return EntisAge.instance.gameThread;
	}

	/** Starts and waits for the end of the splash and the loading. */
	static GameThread startLoaded() throws Exception {
		GameThread thread = start();
		waitFor(10000, () -> LoginScreen.splashStartTime == -1L && GameState.isLoaded());
		return thread;
	}

	/** Waits for the condition, then for the frame that made it true to end. */
	/** A free port on this machine. */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/** app.jad with Game-Server pointed at port on this machine. */
	static String jadFor(int port) throws Exception {
		File jad = new File("target/test-" + port + ".jad");
		try (FileWriter out = new FileWriter(jad)) {
			for (String line : Files.readAllLines(new File("app.jad").toPath())) {
				out.write(line.startsWith("Game-Server:") ? "Game-Server: socket://127.0.0.1:" + port + "\n" : line + "\n");
			}
		}
		return jad.getPath();
	}

	/** The address and the process of the stand-in that startServer started. */
	static String serverAddress;
	static Process server;
	/** What the stand-in printed: a line for each command it got, "command N from name". */
	static final java.util.Vector serverLog = new java.util.Vector();

	/** Starts the game-server stand-in on a free port; returns a jad that points at it. */
	static String startServer() throws Exception {
		int port = freePort();
		serverAddress = "socket://127.0.0.1:" + port;
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		Process started = server;
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		for (String line = out.readLine(); line != null && !line.startsWith("stand-in game server"); line = out.readLine()) {
		}
		new Thread(() -> {
			try {
				for (String line = out.readLine(); line != null; line = out.readLine()) {
					serverLog.addElement(line);
				}
			} catch (Exception e) {
			}
		}).start();
		return jadFor(port);
	}

	/**
	 * Starts the stand-in with an account of that name (password "dp"), then the MIDlet with
	 * the account saved, and logs in from the main menu. Returns once the world is ready.
	 */
	static GameThread loginNewPlayer(String name) throws Exception {
		String jad = startServer();
		EventQueue.connect(serverAddress);
		Command register = new Command((byte) 18);
		register.userName = name;
		register.password = "dp";
		register.clientId = "";
		register.characterClass = 2;
		EventQueue.send(register);
		waitFor(5000, () -> EventQueue.hasMessages());
		EventQueue.stop();
		EventQueue.clear();
		final GameThread thread = start(jad);
		Account.save(name, "dp");
		waitFor(10000, () -> thread.startScreen != null && state(thread.startScreen) == 2);
		press(DOWN);
		press(SELECT);
		press(SELECT);
		waitFor(10000, () -> thread.playScreen != null && thread.currentScreen == thread.playScreen
				&& ((Boolean) field(thread.playScreen, "ready")).booleanValue() && ((Integer) field(thread.playScreen, "stackDepth")).intValue() >= 0);
		return thread;
	}

	/** The text of row index of a panel. */
	static String rowText(MenuPanel panel, int index) throws Exception {
		return (String) rowField(panel, index, "text");
	}

	/** The flags of row index of a panel: 1 too dear, 2 not usable. */
	static int rowFlags(MenuPanel panel, int index) throws Exception {
		return ((Integer) rowField(panel, index, "flags")).intValue();
	}

	private static Object rowField(MenuPanel panel, int index, String name) throws Exception {
		Object row = ((java.util.Vector) superField(panel, MenuPanel.class, "rows")).elementAt(index);
		Field f = row.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(row);
	}

	/** The kind of the menu on top of the world screen, -1 when none is open. */
	static int topKind(TextEntryScreen world) throws Exception {
		int depth = ((Integer) field(world, "stackDepth")).intValue();
		return depth <= 0 ? -1 : ((int[]) field(world, "menuKinds"))[depth - 1];
	}

	/** The menu on top of the world screen's stack, null when none is open. */
	static MenuPanel topMenu(TextEntryScreen world) throws Exception {
		int depth = ((Integer) field(world, "stackDepth")).intValue();
		return depth <= 0 ? null : ((MenuPanel[]) field(world, "menuStack"))[depth - 1];
	}

	/** Presses a key and returns the menu then on top. */
	static MenuPanel topMenuAfter(int keyCode, TextEntryScreen world) throws Exception {
		press(keyCode);
		return topMenu(world);
	}

	/** Takes a sprite off the world screen as the server's message 5 does. */
	static void remove(int id) throws Exception {
		Event gone = new Event();
		gone.type = 5;
		gone.objectId = id;
		deliver(gone);
	}

	/** Takes the stand-in's fight character (3) and wanderer (6) off the screen; closes hint 0. */
	static void standAlone() throws Exception {
		remove(3);
		remove(6);
		press(SELECT);
	}

	/** Queues a message as if the server had sent it; the game loop handles it. */
	static void deliver(Event event) throws Exception {
		Field f = EventQueue.class.getDeclaredField("events");
		f.setAccessible(true);
		((java.util.Vector) f.get(null)).addElement(event);
		waitFor(2000, () -> !EventQueue.hasMessages());
	}

	/** Types on the phone keys: each digit is one press, '.' waits for the letter to end. */
	static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			if (keys.charAt(i) == '.') {
				Thread.sleep(1100);
			} else {
				press(keys.charAt(i));
			}
		}
	}

	static void waitFor(long ms, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
		frames(1);
	}

	/** Waits until the current screen has begun n more frames. */
	static void frames(int n) throws Exception {
		GameThread thread = EntisAge.instance == null ? null : EntisAge.instance.gameThread;
		Object screen = thread == null || thread.canvas == null ? null : thread.canvas.screen;
		if (!(screen instanceof GameScreen2)) {
			Thread.sleep(60L * n);
			return;
		}
		GameScreen2 s = (GameScreen2) screen;
		long end = System.currentTimeMillis() + 5000;
		for (int f = s.frameCount + n; s.frameCount < f && thread.canvas.screen == s && !GameThread.exitRequested && System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
	}

	/**
	 * Presses a key between two frames and releases it once the game loop has seen it, then
	 * waits past the 300 ms in which the screens drop a repeat.
	 */
	static void press(int keyCode) throws Exception {
		MainCanvas canvas = EntisAge.instance.gameThread.canvas;
		long start = System.currentTimeMillis();
		frames(1);
		canvas.keyPressed(keyCode);
		frames(2);
		canvas.keyReleased(keyCode);
		frames(2);
		// After the left soft key the world screen drops input for 600 ms.
		Thread.sleep(Math.max(0, start + (keyCode == LEFT_SOFT ? 700 : 400) - System.currentTimeMillis()));
	}

	static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static Object superField(Object owner, Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static int state(LoginScreen screen) throws Exception {
		return ((Integer) field(screen, "state")).intValue();
	}
}
