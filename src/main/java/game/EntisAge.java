package game;

import javax.microedition.midlet.MIDlet;

import unnamed.GameThread;

/**
 * The MIDlet: starts the game loop thread and gives access to the application properties.
 */
public class EntisAge extends MIDlet {
	public static EntisAge instance;
	/** Sent with every login so the server can tell client builds apart. */
	public static String clientId;
	public GameThread gameThread;

	public EntisAge() {
		instance = this;
	}

	protected void startApp() {
		if (gameThread == null) {
			clientId = getAppProperty("MIDlet-Version");
			gameThread = new GameThread();
			gameThread.start();
		}
		gameThread.paused = false;
	}

	protected void pauseApp() {
		gameThread.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		GameThread.exitRequested = true;
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/**
	 * The address of the game server from the Game-Server property; every account uses the
	 * same one.
	 */
	public static String getServerAddress(String name) {
		return instance.getAppProperty("Game-Server");
	}
}
