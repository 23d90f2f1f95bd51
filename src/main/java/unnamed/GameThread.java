package unnamed;

import game.EntisAge;

import javax.microedition.lcdui.Display;

/**
 * Main game loop thread.
 * Manages screen state machine and controls the game fps loop.
 */
public final class GameThread extends Thread {
	public boolean paused;
	public boolean stopRequested;
	public static boolean sessionActive;
	public TextEntryScreen playScreen;
	public LoadScreen fightScreen;
	public LoginScreen startScreen;
	public GameScreen currentScreen;
	public static boolean exitRequested = false;
	public MainCanvas canvas;
	public static final Object screenLock = new Object();
	private ViewState view;

	/**
	 * Creates game session: switches from start to play screen.
	 */
	public final void startSession(Event msg) throws GameException {
		// Runs once per session; sessionActive is static, and restart and LoginScreen.showMessage
		// clear it. Setting startScreen to null makes the loop tick playScreen from then on.
		if (!sessionActive) {
			startScreen.saveCredentials();
			startScreen = null;
			playScreen = new TextEntryScreen(canvas);

			view = new ViewState(msg);
			Account profile;
			if (msg != null) {
				profile = new Account(msg.objectId, msg.name);
			} else {
				// Without a message, the profile gets id 0 and a one-space name.
				profile = new Account(0, " ");
			}
			playScreen.attach(view, profile);
			sessionActive = true;
			currentScreen = playScreen;
			playScreen.activate();
		}
	}

	/**
	 * Network permission warning.
	 */
	public final void showNetworkWarning() {
		if (currentScreen != null && canvas != null) {
			String message = "\u0414\u043b\u044f \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0439 \u0440\u0430\u0431\u043e\u0442\u044b "
					+ "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f "
					+ "\u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e "
					+ "\u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c "
					+ "\u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0441\u0435\u0442\u0438.";
			Fonts.setFont(0);
			currentScreen.onAlert(null, message, -1);
		}
	}

	/**
	 * Main game loop.
	 */
	public final void run() {
		try {
			Resources.load();
			canvas = new MainCanvas();
			Display.getDisplay(EntisAge.instance).setCurrent(canvas);
			currentScreen = startScreen = new LoginScreen(canvas);
			startScreen.activate();
			stopRequested = false;
			paused = false;
		} catch (GameException e) {
			// If setup fails, the thread ends without entering the loop.
			return;
		}
		while (!exitRequested) {
			if (stopRequested) {
				return;
			}
			try {
				long time = System.currentTimeMillis();
				if (startScreen == null) {
					playScreen.tick(currentScreen == playScreen && !paused);
				} else {
					startScreen.update();
				}
				if (EventQueue.hasMessages()) {
					// Restarting the clock here counts the 50 ms budget from event handling, so
					// tick time is not deducted from the sleep.
					time = System.currentTimeMillis();
					processEvents();
				}
				if (fightScreen != null && !paused) {
					fightScreen.update();
				}
				// Screen switches happen under screenLock, so other holders of the lock never see
				// a half-changed set of screens.
				if (playScreen == currentScreen && TextEntryScreen.activeNpc() != null) {
					synchronized (screenLock) {
						GameSave opponent = TextEntryScreen.activeNpc();
						playScreen.clearTexts();
						currentScreen = fightScreen = new LoadScreen(canvas, view, opponent);
						fightScreen.activate();
					}
				} else {
					int fightResult;
					// Results 0 and 2 leave the fight open; any other result closes it and returns
					// to playScreen.
					if (fightScreen == currentScreen && (fightResult = fightScreen.getResult()) != 0 && fightResult != 2) {
						synchronized (screenLock) {
							fightScreen = null;
							canvas.screen = null;
							currentScreen = playScreen;
							playScreen.resetWorld(fightResult);
						}
					}
				}
				try {
					// Aims at one pass per 50 ms. A pass that overruns still sleeps 5 ms so other
					// threads get time.
					long now = System.currentTimeMillis();
					if (now < time + 50L) {
						Thread.sleep(time + 50L - now);
					} else {
						Thread.sleep(5L);
					}
					Thread.yield();
				} catch (InterruptedException e) {
					// An interrupt ends the loop on the next pass; other exceptions are dropped so
					// the loop keeps running.
					stopRequested = true;
				}
			} catch (GameException e) {
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Event processing loop.
	 */
	private void processEvents() throws GameException {
		// Drains every queued message in one call.
		for (Event msg = EventQueue.poll(); msg != null; msg = EventQueue.poll()) {
			// Type 2 during a session resets to a fresh start screen with an alert.
			if (msg.type == 2 && startScreen == null) {
				playScreen = new TextEntryScreen(canvas);
				fightScreen = null;
				currentScreen = startScreen = new LoginScreen(canvas);
				startScreen.activate();
				startScreen.onAlert(Resources.getText(24), Resources.getText(25), 2);
			} else if (msg.type == 25 && playScreen != null) {
				playScreen.updateQuestProgress(msg.questId, msg.progress, (GameScreen2) currentScreen, msg.giverType);
			} else if (startScreen != null) {
				startScreen.onEvent(msg);
			} else {
				// Some message types go to the open fight; all but three go to the play screen
				boolean ownedByPlay = msg.type != 10 && msg.type != 36 && msg.type != 39;
				boolean ownedByFight = msg.type == 10
						|| msg.type == 15 || msg.type == 36
						|| msg.type == 13 || msg.type == 21
						|| msg.type == 17 || msg.type == 39;
				// Types 10, 36 and 39 reach only the fight and are lost when no fight is open; 13,
				// 15, 17 and 21 reach both screens.
				if (ownedByFight && fightScreen != null) {
					fightScreen.handleMessage(msg);
				}
				if (ownedByPlay) {
					playScreen.handlePacket(msg);
				}
			}
		}
	}

	/**
	 * Queues a start request and sends it.
	 */
	public static void sendStartRequest() throws GameException {
		EventQueue.send(new Command((byte) 3));
		EventQueue.flush();
	}

	/**
	 * Resets to start screen.
	 */
	public final void restart() throws GameException {
		sessionActive = false;
		// The connection is stopped before its state is reset.
		EventQueue.stop();
		EventQueue.clear();
		GameState.loadFailed = false;
		playScreen = null;
		fightScreen = null;
		currentScreen = startScreen = new LoginScreen(canvas);
		startScreen.activate();
	}
}
