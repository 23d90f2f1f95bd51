/*
 * Runs one fight. update turns the select key into an attack command (9) and each held digit with
 * a bound hotkey into an ability command (23), both aimed at the opponent's objectId. Either one
 * sets result to 2, and handleMessage sets it back when the server answers. paint reads the hp
 * values that handleMessage keeps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The fight screen: the player against the character that engaged him. Select attacks, a
 * digit uses the ability bound to it; the server answers each exchange (10), the mana spent
 * (36) and the end of the fight (39, its result in level).
 */
public final class LoadScreen extends GameScreen2 {
	private GameSave opponent;
	/** 0 fighting, 2 waiting for the server's answer, 1 the player lost, 3 the opponent is beaten. */
	private int result;
	private short opponentHp = 100;
	private short opponentMaxHp = 100;

	public LoadScreen(MainCanvas canvas, ViewState view, GameSave opponent) {
		super(canvas);
		this.opponent = opponent;
		if (opponent.stats != null && opponent.stats.length > 0) {
			// The opponent's first stat is both its starting and its maximum hp; with no stats,
			// both stay at 100.
			opponentHp = opponentMaxHp = opponent.stats[0];
		}
	}

	public int getResult() {
		return result;
	}

	public void update() throws GameException {
		int digits = consumeHeldKeys();
		int actions = consumePressedKeys();
		// Input counts only while result is 0, so once a command is sent, no other is sent until
		// message 10 answers it.
		if (result == 0 && !isRepeatedPress(actions, digits)) {
			Account player = TextEntryScreen.game;
			if (MenuPanel.isSelectKey(digits, actions)) {
				Command attack = new Command((byte) 9);
				attack.objectId = opponent.objectId;
				EventQueue.send(attack);
				result = 2;
			}
			for (int i = 0; i < 10; i++) {
				short code = player.getHotkey(i);
				// Hotkey i is tested against bit i + 2 of the held bits (4 << i binds first): i =
				// 3 tests 32.
				if ((digits & 4 << i) != 0 && code != 0) {
					Command use = new Command((byte) 23);
					// The skill id is the hotkey code less 11: code 15 sends skill 4.
					use.skillId = (short) (code - 11);
					use.objectId = opponent.objectId;
					EventQueue.send(use);
					result = 2;
				}
			}
		}
		expireTimedTexts();
		super.update();
	}

	public void handleMessage(Event event) {
		Account player = TextEntryScreen.game;
		if (event.type == 10) {
			if (event.objectId == player.objectId) {
				player.hp = event.hp;
			} else {
				opponentHp = event.hp;
				opponentMaxHp = event.maxHp;
			}
			if (event.text != null && event.text.length() > 0) {
				try {
					showHint(event.text, 0, 1500);
				} catch (GameException e) {
				}
			}
			// Any exchange answer, for either side, lets the player act again.
			result = 0;
		} else if (event.type == 36) {
			// Message 36 carries the player's new mana in its hp field.
			player.mp = event.hp;
		} else if (event.type == 39) {
			result = event.level;
		}
	}

	public void paint(Graphics g) throws GameException {
		Account player = TextEntryScreen.game;
		drawBackground(g);
		int lh = Font2.getHeight();
		Font2.drawText(g, player.name, 0, 4, 8);
		drawFillBar(g, 4, 10 + lh, 56, 5, player.hp, player.stats[0], 0x8000, 0xC8FFC8);
		if (player.stats[1] > 0) {
			drawFillBar(g, 4, 17 + lh, 56, 3, player.mp, player.stats[1], 0xFF, 0x80FFFF);
		}
		String name = opponent.name == null ? "" : opponent.name;
		Font2.drawText(g, name, 2, 124 - Font2.stringWidth(name), 8);
		drawFillBar(g, 68, 10 + lh, 56, 5, opponentHp, opponentMaxHp, 0x800000, 0xFFC8C8);
		player.drawImage(g, 32, 80);
		opponent.drawImage(g, 96, 80);
		drawHint(g);
		rightSoftKeyIndex = -1;
		// The left soft key is offered only while a command can be sent.
		leftSoftKeyIndex = result == 0 ? 2 : -1;
		drawSoftKeys(g);
	}
}
