/*
 * Runs the main in-world screen: it keeps the sprites named by server packets, turns each tick's
 * keys into player movement, interaction, chat text or menu navigation, and paints the world, a
 * stack of menu panels, the chat input line and, in dialog mode, a scrolling chat log. Menus sit
 * in a fixed 10-slot stack with a parallel array of kind codes, and the kind decides both how
 * handleMenuKey reacts to a selection and which soft keys drawMenu shows. Outgoing actions are
 * Command objects posted to EventQueue. Incoming Event packets go through handlePacket, which
 * updates the player Account, the quest vectors, the shop stock and the trade offers, and may push
 * notice menus. attach has to run before tick or paint, because it sets the static player and
 * creates the sprite table that both of them walk.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextEntryScreen extends GameScreen2 {
	/**
	 * Shared player record set by attach. It is static so that packState, activeNpc,
	 * refreshSlotRow and the static menu helpers can read it without an instance.
	 */
	public static Account game;
	private ViewState view;
	/**
	 * Maps an Integer object id to its Sprite. spawnSprite adds entries, removeSprite deletes
	 * them, and packets 30 and 32 clear the whole table after detaching every sprite.
	 */
	private Hashtable sprites;

	/**
	 * Set by removeQuest when quest 21 ends at stage 5. While it is set, updateSpriteLogic hides
	 * every sprite with typeId 317, and the next notice (kind 6) that closes shows hint 18 and
	 * clears it.
	 */
	private boolean hintPending;
	/**
	 * Name the next chat line is addressed to. When it is null the line is public (command 7);
	 * otherwise it is private (command 8) and is drawn as a "name: " prefix on the input line.
	 */
	public String speaker;

	/**
	 * Completion text drawn under the typed text. The empty string means there is no suggestion.
	 */
	public String suggestion = "";

	/**
	 * Chat completion lists, loaded from GameState on the first key in handleKey. Entries after
	 * the base counts are learned from sent lines and capped at 10 phrases and 15 words, with the
	 * oldest learned entry removed first.
	 */
	public Vector phrases;
	public Vector words;
	public int phraseBaseCount;
	public int wordBaseCount;

	public ScrollPanel chatLog;
	public boolean dialogMode;
	/**
	 * scrollStart is the row index of the oldest log row still kept, and rowCount is the next free
	 * row. Each message takes two rows, sender and text.
	 */
	private int scrollStart = 0;
	private int rowCount = 0;
	/**
	 * Time after which autoAdvanceLog may drop the oldest message. The value 0 turns expiry off.
	 */
	private long logExpireTime = 0;
	/**
	 * menuStack and menuKinds are parallel arrays. Entry stackDepth-1 is the top menu, so
	 * stackDepth is the number of open menus once a reset has set it to 0.
	 */
	private MenuPanel[] menuStack = new MenuPanel[10];
	private int[] menuKinds = new int[10];
	private int stackDepth = -1;
	/**
	 * Latches a back press so that a held back key closes only one menu. Any input that reaches
	 * handleMenuKey without the back key clears it.
	 */
	public static boolean backHandled = false;

	// UI state for the action menu.
	public Vector nearbySprites;
	public Item selectedItem;
	/**
	 * First equipment slot that can take selectedItem, found by openItemMenu. The value -1 means
	 * no equip row is offered.
	 */
	public byte selectedSlot = -1;
	/**
	 * Stock of merchant shopId, filled one item at a time by packet 18. It is emptied when a
	 * different merchant's shop opens. buyMode and sellMode are both false at the shop root menu.
	 */
	public Vector shopItems = new Vector();
	public int shopId;
	public boolean sellMode;
	public boolean buyMode;

	/**
	 * Six parallel vectors that share one index per quest. Entries in questGoals are null for
	 * quests without a positive goal, and every display of progress checks that null first.
	 */
	private Vector questIds;
	private Vector questTitles;
	private Vector questTexts;
	private Vector questLabels;
	private Vector questProgress;
	private Vector questGoals;

	/**
	 * Offers gathered from packet 29. popMenu drops the list when a kind 9 menu closes.
	 */
	private Vector tradeOffers = null;
	/**
	 * Item from the latest packet 13 notice. Packet 17 puts it into every empty equipment slot
	 * from 1 to 7 and then clears it.
	 */
	private Item lastItem = null;
	/**
	 * Object id of the last interaction request (command 9). sendTradeAccept reuses it as the
	 * trade partner.
	 */
	private int targetId;
	/**
	 * Index of a newly added quest. drawMenu opens its detail as kind 15 the next time no menu is
	 * open, then resets this to -1.
	 */
	private int focusIndex = -1;
	/**
	 * Emote selection state. 0 is off, and processInput sets 1 or 3 from digit keys. The mode
	 * picks the icon set in drawArrows and the text prefix in sendEmote.
	 */
	private int arrowMode;
	/**
	 * Set while an interaction request is pending. Many packets clear it, and processInput also
	 * drops it after 3000 ms. paint shows a loading bar once the wait exceeds 400 ms.
	 */
	private boolean awaitingReply = false;
	private long requestTime = 0L;
	/**
	 * Stays false until the first stats packet (15). Until then paint shows only the loading bar.
	 */
	private boolean ready = false;

	public TextEntryScreen(MainCanvas host) {
		super(host);
	}

	/**
	 * Attaches this screen to the shared view and player state.
	 */
	public final void attach(final ViewState view, final Account player) throws GameException {
		this.view = view;
		game = player;
		// The superclass overlay receives the player before any sprite is placed in it.
		super.overlay.attach(game);
		sprites = new Hashtable();
		// The value -1 makes setClipToPanel fall back to a 128-pixel-high clip on the next draw.
		visibleHeight = -1;
	}

	/**
	 * Packs four 16-bit values into one long: hp in bits 48 to 63, max hp (stats[0]) in bits 32 to
	 * 47, mp in bits 16 to 31 and max mp (stats[1]) in the low bits. For example, hp 30, max 50,
	 * mp 10 and max 20 give (30<<48)|(50<<32)|(10<<16)|20.
	 */
	public static long packState() {
		return (long) game.hp << 48
				| (long) game.stats[0] << 32
				| (long) game.mp << 16
				| game.stats[1];
	}

	/**
	 * Builds suggestion in two passes. The first phrase that starts with the whole input wins.
	 * Otherwise the last space-separated word is completed from words and the earlier text is
	 * kept, so "hi fr" with "friend" listed becomes "hi friend". When useCompletion is true the
	 * suggestion replaces inputText and is then cleared. When false it only sets suggestion, which
	 * drawInputLine shows.
	 */
	private void completeWord(final boolean useCompletion) {
		suggestion = "";
		for (int i = 0; i < phrases.size(); i++) {
			final String phrase = (String) phrases.elementAt(i);
			// The length test is needed because every phrase starts with the empty string and
			// would otherwise match an empty input.
			if (phrase.startsWith(inputText) && inputText.length() > 0) {
				suggestion = phrase;
				break;
			}
		}
		if (suggestion.length() == 0) {
			// The value 32 is the space character. When there is no space, lastIndexOf returns -1,
			// so start becomes 0 and the whole input is the partial word.
			int start = inputText.lastIndexOf(32) + 1;
			String partial = inputText.substring(start);
			if (partial.length() == 0) {
				return;
			}
			for (int i = 0; i < words.size(); i++) {
				String word = (String) words.elementAt(i);
				if (word.startsWith(partial)) {
					suggestion = word;
					break;
				}
			}
			if (suggestion.length() == 0) {
				return;
			}
			suggestion = inputText.substring(0, start) + suggestion;
			// Outside dialog mode, completions of 60 characters or more are dropped, in line with
			// the input length limit in acceptsText.
			if (!dialogMode && suggestion.length() >= 60) {
				suggestion = "";
				return;
			}
		}
		if (useCompletion) {
			inputText = suggestion;
			suggestion = "";
		}
	}

	/**
	 * Handles keys while text input is on. It scrolls the chat log, accepts a completion, or sends
	 * the typed line. On the first call it copies the phrase and word lists from GameState and
	 * records their sizes as base counts, so later learned entries can be told apart and trimmed.
	 */
	private void handleKey(final int actions, final int digits) throws GameException {
		if (phrases == null) {
			final String[] phraseLines = GameState.lines("[PHRASES]");
			phrases = new Vector();
			phrases.setSize(phraseLines.length);
			for (int i = 0; i < phraseLines.length; i++) {
				phrases.setElementAt(phraseLines[i], i);
			}
			final String[] wordLines = GameState.lines("[WORDS]");
			words = new Vector();
			words.setSize(wordLines.length);
			for (int i = 0; i < wordLines.length; i++) {
				words.setElementAt(wordLines[i], i);
			}
			phraseBaseCount = phrases.size();
			wordBaseCount = words.size();
		}
		// Actions bit 2 without digit bit 16 scrolls the log one way, but only while row 1 still
		// has a negative offset. Actions bit 64 without digit bit 1024 scrolls it the other way.
		if (chatLog != null
				&& (actions & 2) != 0
				&& (digits & 16) == 0
				&& chatLog.rowOffset(1) < 0) {
			chatLog.scroll(true);
		} else if (chatLog != null && (actions & 64) != 0 && (digits & 1024) == 0) {
			chatLog.scroll(false);
		}
		// Actions bit 8192 only accepts the current completion into the text. It sends nothing.
		if ((actions & 8192) == 8192 && inputText.length() > 0) {
			completeWord(true);
			return;
		}
		// A select key without digit bit 128 sends the line. It first applies any completion, so
		// the completed text is what gets sent and learned.
		if (MenuPanel.isSelectKey(digits, actions) && (digits & 128) == 0) {
			if (inputText.length() > 0) {
				completeWord(true);
				// Makes room before adding. Once 10 learned phrases exist, the oldest learned one
				// (at phraseBaseCount) is removed, even if the new line turns out to be a
				// duplicate.
				if (phrases.size() >= phraseBaseCount + 10) {
					phrases.removeElementAt(phraseBaseCount);
				}
				if (!phrases.contains(inputText)) {
					phrases.addElement(inputText);
					// Learns only words followed by a space, so the last word of a line is never
					// added. For example, "go to town" learns "go" and "to" but not "town".
					// One-letter words and words already listed are skipped, and the 15-word cap
					// is checked before each word.
					for (int i = 0, space = inputText.indexOf(32);
							space >= 0;
							i = space + 1, space = inputText.indexOf(32, i)) {
						if (words.size() >= wordBaseCount + 15) {
							words.removeElementAt(wordBaseCount);
						}
						String word = inputText.substring(i, space);
						if (word.length() > 1 && !words.contains(word)) {
							words.addElement(word);
						}
					}
				}

				// The command carries speaker as its target. It is null for public chat (command
				// 7) and the private name otherwise (command 8).
				final Command command = new Command(speaker == null ? (byte) 7 : (byte) 8);
				command.target = speaker;
				command.text = inputText;

				EventQueue.post(command);
				// Public lines outside dialog mode also appear above the player through game.say.
				// Private lines are echoed as a 5000 ms hint instead.
				if (speaker == null) {
					if (!dialogMode) {
						game.say(inputText);
					}
				} else {
					showHint(speaker + ": " + inputText, 0, 5000);
				}
				// In dialog mode each private line is one-off: the speaker is cleared, so the next
				// line is public unless a new prefix is typed.
				if (dialogMode) {
					speaker = null;
				}
				inputText = "";
			}
			// Outside dialog mode a select key always closes text input, even when nothing was
			// typed. In dialog mode input stays open for the next line.
			if (!dialogMode) {
				setTextInputMode(false, false);
			}
		}
	}

	/**
	 * Refuses further characters once the input is longer than 60 outside dialog mode. Dialog mode
	 * has no length limit.
	 */
	public final boolean acceptsText() {
		if (!dialogMode && inputText != null && inputText.length() > 60) {
			return false;
		}
		return true;
	}

	/**
	 * A backspace on an empty input drops the private speaker, which turns the next line back into
	 * public chat.
	 */
	public final void onBackspace() {
		if (inputText != null && speaker != null && inputText.length() == 0 && speaker.length() > 0) {
			speaker = null;
		}
	}

	/**
	 * When called with true, dialog mode switches text entry off and opens the kind 1 message menu
	 * built from texts 113 and 112, while world mode just leaves text entry. Key state is cleared
	 * either way so the key is not replayed. When called with false, a completion is computed for
	 * display only, and a "name:text" input is split so that "bob:hi" becomes speaker "bob" and
	 * text "hi".
	 */
	public final void onInputStateChanged(final boolean enabled) {
		if (enabled) {
			if (dialogMode) {
				textInputEnabled = false;
				pushMessageMenu(113, 112);
			} else {
				setTextInputMode(false, false);
			}
			clearKeyState();
			return;
		}
		completeWord(false);
		int colon;
		// The value 58 is ':'. The colon must be neither the first nor the last character, and an
		// already chosen speaker is kept.
		if (!dialogMode && (colon = inputText.indexOf(58)) > 0 && colon < inputText.length() - 1 && speaker == null) {
			speaker = inputText.substring(0, colon);
			inputText = inputText.substring(colon + 1);
		}
	}

	/**
	 * Draws the input box above image 394 and the soft keys. When the text is wider than the
	 * 118-pixel field, it shifts left so the end stays visible. For example, a width of 130 moves
	 * textX from 5 to -7. The typed text is drawn in style 0 over the style 1 suggestion at the
	 * same x, so the typed characters cover the start of the suggestion.
	 */
	private void drawInputLine(final Graphics g) {
		int boxHeight = Font2.capHeight() + 1;
		int y = 128 - GameState.imageHeight(394) - boxHeight - 9;
		int width = 0;
		int textX = 5;
		String prefix = "";
		if (suggestion.length() > 0) {
			width = Font2.width(suggestion);
		} else {
			width = Font2.width(inputText);
			if (speaker != null) {
				prefix = speaker + ": ";
				width += Font2.width(prefix);
			}
		}
		if (width > 118) {
			textX -= width - 118;
		}
		MenuPanel.drawPanel(g, 0, y - 2, 128, boxHeight + 1, true);
		g.setClip(5, y, 118, boxHeight + 1);
		if (speaker != null) {
			Font2.draw(g, prefix, 1, textX, y + 2);
			textX += Font2.width(prefix);
		}
		if (suggestion.length() > 0) {
			Font2.draw(g, suggestion, 1, textX, y + 2);
		}
		Font2.draw(g, inputText, 0, textX, y + 2);
		resetClip(g);

		int cursor = textX + Font2.width(inputText) + 1;
		g.setColor(0xffffff);
		// The cursor blinks in 500 ms halves and is drawn during the odd ones.
		if (currentTime / 500L % 2L == 1L) {
			g.drawLine(cursor, y + 2, cursor, y + 2 + Font2.height());
		}

		rightSoftKeyIndex = 1;
		leftSoftKeyIndex = 0;
	}

	/**
	 * Draws the player and all nearby sprites.
	 */
	private void drawAll(final Graphics g) throws GameException {
		drawHealthBar(game, g);
		for (final Enumeration e = sprites.elements(); e.hasMoreElements();) {
			final Sprite sprite = (Sprite) e.nextElement();
			if (sprite.state != 3 && !sprite.hidden) {
				if (sprite.position.x <= game.position.x - 6
						|| sprite.position.x >= game.position.x + 6) {
					sprite.detach();
					continue;
				}
				if (sprite.position.y <= game.position.y - 6
						|| sprite.position.y >= game.position.y + 6) {
					sprite.detach();
					continue;
				}
				if (sprite.position.x >= game.position.x - 2
						&& sprite.position.x <= game.position.x + 2
						&& sprite.position.y >= game.position.y - 2
						&& sprite.position.y <= game.position.y + 2) {
					drawHealthBar(sprite, g);
				}
				drawSprite(sprite, g);
			}
		}
		drawSprite(game, g);
		drawFrameNow(g);
	}

	/**
	 * Screen positions are offsets from the player, who sits at x 64. For the player, the hp bar
	 * uses stats[0] as its maximum, and an mp bar beside it is drawn only when stats[1] is above
	 * 0. Non-characters have their hp field drawn against a fixed maximum of 100. Other characters
	 * always show a full bar.
	 */
	private void drawHealthBar(final Sprite sprite, final Graphics g) throws GameException {
		int x = -game.x + sprite.x + 64;
		int y = -game.y + sprite.y + 64 - 11;
		short hp;
		short mp;
		short maxHp;
		short maxMp;
		if (sprite == game) {
			hp = game.hp;
			mp = game.mp;
			maxHp = game.stats[0];
			maxMp = game.stats[1];
		} else if (!sprite.isCharacter()) {
			maxMp = 100;
			maxHp = 100;
			hp = ((Monster) sprite).hp;
			mp = ((Monster) sprite).maxHp;
		} else {
			mp = 100;
			hp = 100;
			maxMp = 100;
			maxHp = 100;
		}
		setClipToPanel(g);
		if (sprite == game && maxMp > 0) {
			g.setColor(0, 0, 0);
			g.drawRect(x + 13, y - 1, 4, 21);
			drawFillBar(g, x + 14, y, 3, 20, mp, maxMp, 0xff, 0x80ffff);
		}
		g.setColor(0, 0, 0);
		g.drawRect(x + 8, y - 1, 4, 21);
		drawFillBar(g, x + 9, y, 3, 20, hp, maxHp, 0x8000, 0xc8ffc8);
		resetClip(g);
	}

	private void drawSprite(final Sprite sprite, final Graphics g) throws GameException {
		int x = -game.x + sprite.x + 64;
		int y = -game.y + sprite.y + 64 - 11;
		setClipToPanel(g);
		Font2.lineHeight();
		sprite.draw(g, x, y, game.level);
		resetClip(g);
	}

	/**
	 * Appends one message as two rows: the sender at x 2 and the text just after the sender's
	 * width. The log is created on first use, sized to end above the input area. At most 48 rows
	 * (24 messages) are kept. For example, the 25th message makes rowCount 50, which exceeds 48,
	 * so the oldest pair is removed and scrollStart becomes 2.
	 */
	private void addLogLine(final String sender, final String message, final int style) throws GameException {
		if (chatLog == null) {
			chatLog = new ScrollPanel(128, 128 - Font2.lineHeight() - 8 - GameState.imageHeight(394) - 5);
		}
		int height = chatLog.contentHeight();
		chatLog.setRow(rowCount, 2, height - 3, sender, 1, true, -1, false);
		chatLog.setRow(rowCount + 1, 8 + Font2.width(sender), height - 3, message, style, true, 2, false);
		chatLog.setRowColor(rowCount + 1, 0x303030);
		rowCount += 2;
		if (rowCount > scrollStart + 48) {
			chatLog.removeRow(scrollStart);
			chatLog.removeRow(scrollStart + 1);
			scrollStart += 2;
		}
	}

	/**
	 * Posts command 21 on entering and 22 on leaving. Entering sets logExpireTime to 0, which keeps
	 * every log line. Leaving discards the log, and the non-zero logExpireTime lets autoAdvanceLog
	 * expire lines once a new log panel is created.
	 */
	private void setDialogMode(final boolean enabled) throws GameException {
		EventQueue.post(new Command(enabled ? (byte) 21 : (byte) 22));
		dialogMode = enabled;
		if (enabled) {
			startDialog(null);
		} else {
			setTextInputMode(false, false);
		}
		if (enabled) {
			logExpireTime = 0;
			return;
		}
		chatLog = null;
		rowCount = 0;
		scrollStart = 0;
		logExpireTime = currentTime;
	}

	/**
	 * Runs every 10 frames through tickTimers. Each time the clock passes logExpireTime, one
	 * message pair is dropped and the deadline moves 5000 ms later, until scrollStart reaches
	 * rowCount.
	 */
	private void autoAdvanceLog() {
		if (logExpireTime <= 0 || chatLog == null) {
			return;
		}
		if (scrollStart < rowCount && currentTime > logExpireTime) {
			logExpireTime += 5000L;
			chatLog.removeRow(scrollStart);
			chatLog.removeRow(scrollStart + 1);
			scrollStart += 2;
		}
	}

	/**
	 * Kind 14 hides the menu underneath while it is open. popMenu makes that menu visible again.
	 */
	private void pushMenu(final MenuPanel panel, final int kind) {
		if (stackDepth >= 10) {
			return;
		}
		menuStack[stackDepth] = panel;
		menuKinds[stackDepth] = kind;
		if (kind == 14 && stackDepth - 1 >= 0 && menuStack[stackDepth - 1] != null) {
			menuStack[stackDepth - 1].visible = false;
		}
		stackDepth++;
	}

	/**
	 * The caller must have at least one menu open. Closing kind 15 shows hint 1, closing kind 14
	 * shows the menu underneath again, and closing kind 9 discards the queued trade offers.
	 */
	private void popMenu() throws GameException {
		stackDepth--;
		if (menuKinds[stackDepth] == 15) {
			showHint(1);
		}
		if (menuKinds[stackDepth] == 14 && stackDepth - 1 >= 0 && menuStack[stackDepth - 1] != null) {
			menuStack[stackDepth - 1].visible = true;
		}
		if (menuKinds[stackDepth] == 9) {
			tradeOffers = null;
		}
		menuStack[stackDepth] = null;
	}

	/**
	 * Returns true when the key was used by the menu layer, which stops processInput from moving
	 * the player. With no menu open, only the menu-open key is taken and every other key falls
	 * through.
	 */
	private boolean handleMenuKey(final int actions, final int digits) throws GameException {
		// Back works only while the right soft key is index 1. drawMenu sets it to -1 for notices
		// and quest texts, which cannot be closed this way.
		if (MenuPanel.isBackKey(digits, actions) && !dialogMode) {
			if (rightSoftKeyIndex == 1) {
				if (backHandled) {
					return true;
				}
				backHandled = true;
				// After closing the top menu, an equipment menu (kind 3) that becomes the top is
				// rebuilt so its slot rows are current. In shop buy or sell mode, backing out of
				// anything but kinds 13, 16 and 1 reopens the shop root.
				if (stackDepth > 0) {
					int kind = menuKinds[stackDepth - 1];
					popMenu();
					if (stackDepth > 0 && menuKinds[stackDepth - 1] == 3) {
						popMenu();
						pushEquipmentMenu();
					}
					if ((buyMode || sellMode)
							&& kind != 13
							&& kind != 16
							&& kind != 1) {
						pushShopMenu(shopId);
					}
				} else {
					// Back with no menu open asks for confirmation through a kind 1 menu. Choosing
					// row 2 there sends the start request (see case 1).
					pushMessageMenu(5, 6);
				}
			}
			return true;
		}
		backHandled = false;
		if (stackDepth == 0) {
			// The main menu opens on actions bit 0x8000 or digit bit 2, but never in dialog mode.
			if ((actions & 0x8000) == 0 && (digits & 2) == 0 || dialogMode) {
				return false;
			}
			MenuPanel menu = new MenuPanel(128, 128 - bottomMargin(), 7, true);
			menu.setStyle((byte) 0);
			menu.addItem(GameState.text(8));
			menu.addItem(GameState.text(9));
			if (game.usesMagic) {
				menu.addItem(GameState.text(10));
			} else {
				menu.addItem(GameState.text(130));
			}
			boolean hasItems = questIds != null && questIds.size() > 0;
			// The quest row gets flag 1 when there are no quests. Choosing it then shows text 60
			// instead of a list.
			menu.addItem(GameState.text(59), hasItems ? 0 : 1);
			menu.addItem(GameState.text(135));
			menu.addItem(GameState.text(11));
			menu.addItem(GameState.text(13));
			menu.moveTo(8, Math.max(
					0,
					128 - menu.getHeight() - bottomMargin() - 2));

			pushMenu(menu, 0);
			return true;
		}
		MenuPanel menu = menuStack[stackDepth - 1];
		int kind = menuKinds[stackDepth - 1];
		// Only notices, quest texts and the quest detail opened from the list can be closed by the
		// panel's own dismiss handling.
		menu.dismissible = kind == 15 || kind == 13
				|| kind == 10
				|| kind == 14;
		boolean selected = menu.handleInput(digits, actions);
		int choice = menu.selected;
		// While a key is only moving the highlight, the ability menu binds digit keys. Digit bit
		// (4 << i) binds the highlighted ability to hotkey i, using id + 11.
		if (!selected) {
			if (kind == 7) {
				for (int i = 0; i < 10; i++) {
					if ((digits & 4 << i) != 0 && choice < game.abilities.size()) {
						ShopEntry entry = (ShopEntry) game.abilities.elementAt(choice);
						game.bindHotkey((short) (entry.id + 11), i);
					}
				}
			}
			return true;
		}
		menuScan:
		switch (kind) {
			// Main menu rows, in the order added above: 0 equipment, 1 status, 2 abilities, 3
			// quests, 4 message, 5 dialog toggle and 6 close. Rows 5 and 6 break out of the inner
			// switch so that the main menu is popped.
			case 0:
				switch (choice) {
					case 0:
						pushEquipmentMenu();
						break menuScan;
					case 1:
						pushStatusMenu(0);
						break menuScan;
					case 2: {
						MenuPanel abilityMenu = new MenuPanel(128, 128 - bottomMargin(), 6 + Font2.width("9: "), true);
						game.fillAbilityMenu(abilityMenu, null);
						layoutMenu(abilityMenu);
						pushMenu(abilityMenu, 7);
						break menuScan;
					}
					case 3:
						if (questIds != null && questIds.size() != 0) {
							pushQuestList();
							break menuScan;
						}
						pushTextMenu(GameState.text(60), 13);
						break menuScan;
					case 4:
						view.showMessage = true;
						break menuScan;
					case 5:
						setDialogMode(!dialogMode);
						break;
					case 6:
						break;
					default:
						break menuScan;
				}
				popMenu();
				break;
			// Kind 1 confirmation menus are built by pushMessageMenu and pushItemConfirmation. Row
			// 1 cancels, and in dialog mode it turns text entry back on. Row 2 confirms, and its
			// action depends on the menu underneath.
			case 1:
				switch (choice) {
					case 1:
						popMenu();
						if (dialogMode) {
							textInputEnabled = true;
						}
						break;
					case 2: {
						if (dialogMode) {
							setDialogMode(false);
							popMenu();
							break;
						}
						// With nothing, or only the main menu, underneath, confirming sends the
						// start request and throws GameException to abandon the current frame.
						if (stackDepth == 1) {
							GameThread.sendStartRequest();
							throw new GameException();
						}
						int previousKind = menuKinds[stackDepth - 2];
						if (previousKind == 0) {
							GameThread.sendStartRequest();
							throw new GameException();
						}
						// A shop menu underneath means a buy or sell confirmation, and an item
						// menu (kind 8) means a confirmed command 13. Afterwards the inventory
						// list (kind 2) is closed as well when it is directly below.
						if (previousKind == 12) {
							sendShopTrade(menuStack[stackDepth - 2].selected);
						} else if (previousKind == 8) {
							sendDropItem();
						}
						popMenu();
						if (stackDepth > 1 && menuKinds[stackDepth - 2] == 2) {
							popMenu();
						}
						break;
					}
					default:
						break;
				}
				break;
			case 2:
				openItemMenu(choice);
				break;
			case 3:
				dispatchMenuAction(choice, 0);
				break;
			case 4:
				if (menu.itemCount() != 0) {
					applySlotChoice(choice);
				}
				break;
			case 5:
				if (menuStack[stackDepth - 1].isBackItem(choice)) {
					popMenu();
				}
				break;
			// Notices (kind 6) close on select. If the inventory list was underneath, it is
			// rebuilt from row 0 so it reflects the change the notice reported.
			case 6:
				popMenu();
				if (stackDepth > 0 && menuKinds[stackDepth - 1] == 2) {
					popMenu();
					pushInventoryMenu(0);
				}
				if (hintPending) {
					showHint(18);
					hintPending = false;
				}
				break;
			case 7:
				// Rows below the ability count open that ability's info, and the last row closes
				// the menu.
				if (choice < game.abilities.size()) {
					pushItemInfo((ShopEntry) game.abilities.elementAt(choice));
					break;
				}
				popMenu();
				break;
			case 8:
				chooseItemAction(choice);
				break;
			case 9:
				sendTradeAccept(choice);
				break;
			case 11:
				if (choice < questIds.size()) {
					pushQuestDetail(choice, 10);
					break;
				}
				popMenu();
				break;
			case 12:
				chooseShopCategory(menu);
				break;
			// An info text closes on select only when it is the single open menu. Otherwise the
			// break leaves it open. With one menu open, control falls through to the shared close
			// code.
			case 13:
				if (stackDepth > 1) {
					break;
				}
			case 14:
			case 15:
				if (kind == 14 && stackDepth - 2 >= 0 && menuStack[stackDepth - 2] != null) {
					menuStack[stackDepth - 2].visible = true;
				}
				popMenu();
				break;
			// Kind 16 is the confirmation for category 4 items in a shop. Row 2 trades, row 3
			// shows the item description, and the menu closes after any choice.
			case 16:
				switch (choice) {
					case 2:
						sendShopTrade(menuStack[stackDepth - 2].selected);
						break;
					case 3: {
						MenuPanel parent = menuStack[stackDepth - 2];
						Item item;
						if (sellMode) {
							item = game.getItem(parent.selected);
						} else {
							item = (Item) shopItems.elementAt(parent.selected);
						}
						if (item != null && item.description != null) {
							showHint(item.description, 0, 5000);
						}
						break;
					}
					default:
						break;
				}
				popMenu();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Rows are text 101 as a marked heading (row 0), rightText (row 1) and leftText (row 2). The
	 * highlight starts on row 1, so confirming needs a move to row 2, which is the row the kind 1
	 * handler acts on.
	 */
	private void pushMessageMenu(final int leftText, final int rightText) {
		MenuPanel menu = new MenuPanel(128, menuTop(), 6, true);
		menu.selected = 1;
		menu.addItem(GameState.text(101), 1);
		menu.addItem(GameState.text(rightText), 0);
		menu.addItem(GameState.text(leftText), 0);
		menu.setInfoRow(0);
		menu.setInfoRow(1);
		menu.setInfoRow(2);
		menu.markRow(0);
		menu.layout(128, 128, panelHeight(), bottomMargin());
		pushMenu(menu, 1);
	}

	/**
	 * Null or empty texts open nothing. Kind 13 texts are scrolled to their end before they are
	 * shown.
	 */
	private synchronized void pushTextMenu(final String text, final int kind) {
		if (text == null || text.length() == 0) {
			return;
		}
		MenuPanel menu = new MenuPanel(128, 128 - bottomMargin(), 6, true);
		pushMenu(menu, kind);
		menu.addItem(text);
		menu.layout(128, 128, 0, bottomMargin());
		if (kind == 13) {
			while (menu.canScroll(true)) {
				menu.scroll(true);
			}
		}
	}

	/**
	 * Shows a block of text in a closable menu.
	 */
	private void pushInfoText(final String text) throws GameException {
		if (text == null || text.length() == 0) {
			return;
		}
		MenuPanel menu = new MenuPanel(128, 128 - bottomMargin() - panelHeight(), 6, true);
		pushMenu(menu, 13);
		menu.addItem(text, 2);
		menu.layout(128, 128, 0, bottomMargin());
	}

	private void pushItemInfo(final ShopEntry entry) throws GameException {
		MenuPanel menu = new MenuPanel(128, 128, 6, true);
		pushMenu(menu, 13);
		menu.addItem(entry.name, 1);
		menu.markRow(0);
		menu.addItem(formatItemText(entry));
		menu.markRow(1);
		menu.setInfoRow(0);
		menu.layout(128, 128, 0, bottomMargin());
	}

	/**
	 * Lays the menu out above the hint panel and the soft keys.
	 */
	private static void layoutMenu(final MenuPanel menu) {
		menu.layout(128, 128, panelHeight(), bottomMargin());
	}

	/**
	 * The final row is text 0 when the inventory has items and text 1 when it is empty.
	 * openItemMenu treats a row without an item as that final row.
	 */
	private void pushInventoryMenu(final int selected) throws GameException {
		MenuPanel menu = new MenuPanel(128, menuTop(), 6, true);
		menu.setScrollable(true);
		menu.selected = selected;
		if (game.fillInventoryMenu(menu, false)) {
			menu.addItem(GameState.text(0));
		} else {
			menu.addItem(GameState.text(1));
		}
		layoutMenu(menu);
		pushMenu(menu, 2);
	}

	/**
	 * Rows for nearby sprites come first, so chooseItemAction maps indexes 0 to n-1 onto
	 * nearbySprites. Only sprites in state 0 within 2 tiles, without flags and not characters are
	 * listed. The item options follow in the order chooseItemAction expects.
	 */
	private boolean openItemMenu(final int index) throws GameException {
		if ((selectedItem = game.getItem(index)) != null) {
			MenuPanel menu = new MenuPanel(128, menuTop(), 6, true);
			nearbySprites = new Vector();
			selectedSlot = -1;
			for (final Enumeration e = sprites.elements(); e.hasMoreElements();) {
				Sprite sprite = (Sprite) e.nextElement();
				if (sprite.state != 0
						|| sprite.position.x > game.position.x + 2
						|| sprite.position.x < game.position.x - 2
						|| sprite.position.y > game.position.y + 2
						|| sprite.position.y < game.position.y - 2
						|| sprite.flags != 0
						|| sprite.isCharacter()) {
					continue;
				}
				menu.addItem(GameState.text(54) + sprite.name);
				nearbySprites.addElement(sprite);
			}
			if (selectedItem.category == 4) {
				menu.addItem(GameState.text(126));
				if (game.canUse(selectedItem)) {
					menu.addItem(GameState.text(55));
				}
			} else if (selectedItem.category == 8
					&& game.canUse(selectedItem)) {
				menu.addItem(GameState.text(56));
			} else {
				// Equipment items get one equip row when usable, followed by text 53.
				if (game.canUse(selectedItem)) {
					// Only the first slot that can take the item is offered, and it is remembered
					// in selectedSlot for chooseItemAction.
					for (byte i = 0; i < 8; i++) {
						if (game.canEquip(selectedItem, i)) {
							menu.addItem(GameState.text(117));
							selectedSlot = i;
							break;
						}
					}
				}
				menu.addItem(GameState.text(53));
				// With no equip row, the highlight starts on row 1 instead of row 0.
				if (selectedSlot < 0) {
					menu.selected = 1;
				}
			}
			menu.addItem(GameState.text(0));
			String price = game.getItemInfo(selectedItem);
			if (price != null) {
				menu.addItem(price, 1);
				menu.markRow(menu.itemCount() - 1);
			}
			layoutMenu(menu);
			pushMenu(menu, 8);
		} else {
			// No item on the chosen row means the final row was picked, so the list closes. An
			// equipment menu left on top is rebuilt.
			popMenu();
			if (menuKinds[stackDepth - 1] == 3) {
				popMenu();
				pushEquipmentMenu();
			}
		}
		return true;
	}

	/**
	 * Sends a request for the given skill.
	 */
	private static void sendSkill(final ShopEntry skill) {
		Command command = new Command((byte) 23);
		command.skillId = skill.id;
		command.amount = skill.rank;
		EventQueue.post(command);
	}

	/**
	 * Runs the chosen action for the selected item.
	 */
	private void chooseItemAction(final int index) throws GameException {
		// Indexes past the sprite rows depend on the item kind, matching the rows added by
		// openItemMenu. Kind 4 has description, then use (command 14). Kind 8 has consume when the
		// player can use it. Others have equip, then text 53, which asks for confirmation before
		// command 13.
		if (index < nearbySprites.size()) {
			final Sprite target = (Sprite) nearbySprites.elementAt(index);
			final Command command = new Command((byte) 12);
			command.itemId = selectedItem.id;
			command.target = target.name;

			EventQueue.post(command);
		} else if (selectedItem.category == 4) {
			if (index == nearbySprites.size()) {
				showHint(selectedItem.description, 0, 5000);
			} else if (index == nearbySprites.size() + 1 && game.canUse(selectedItem)) {
				Command command = new Command((byte) 14);
				command.itemId = selectedItem.id;
				EventQueue.post(command);
			}
		} else if (index == nearbySprites.size()) {
			// The first row after the sprites equips (or confirms with texts 53 and 118 when there
			// is no slot) for everything except usable category 8 items, which are consumed
			// instead.
			if (selectedItem.category != 8 || !game.canUse(selectedItem)) {
				if (selectedSlot >= 0) {
					// Equipping closes the item menu and the list, then reopens the inventory at
					// row 0 so the rows reflect the new state.
					game.equip(selectedSlot, selectedItem);
					popMenu();
					popMenu();
					pushInventoryMenu(0);
					return;
				}
				pushMessageMenu(53, 118);
				return;
			}
			// Consuming sends command 13 and adds the item's bonuses locally, clamped to the
			// maxima. For example, hp 40 with bonus 30 and max 60 ends at 60.
			sendDropItem();
			game.hp += selectedItem.bonuses[0];
			game.mp += selectedItem.bonuses[1];
			if (game.hp > game.stats[0]) {
				game.hp = game.stats[0];
			}
			if (game.mp > game.stats[1]) {
				game.mp = game.stats[1];
			}
			game.refreshStats();
		} else if (selectedSlot >= 0 && index == nearbySprites.size() + 1) {
			pushMessageMenu(53, 118);
			return;
		}
		popMenu();
	}

	/**
	 * Sends the selected item's id with command 13.
	 */
	private void sendDropItem() {
		Command command = new Command((byte) 13);
		command.itemId = selectedItem.id;
		EventQueue.post(command);
	}

	/**
	 * Builds the equipment slot menu.
	 */
	private void pushEquipmentMenu() throws GameException {
		MenuPanel menu = new
				MenuPanel(128, 128 - bottomMargin() - panelHeight(), 6, true);
		// Row 0 is a plain text 139 row and row 8 is the back row. Rows 1 to 7 show the slot names
		// (text 139 + i) with flag 1 when filled, 3 when the slot is not usable and 0 otherwise,
		// plus the equipped item name as subtext.
		for (int i = 0; i < 9; i++) {
			if (i == 8) {
				menu.addItem(GameState.text(0));
			} else if (i == 0) {
				menu.addItem(GameState.text(139));
			} else {
				int flags = !game.isSlotUsable(i, false) ? 3 : 0;
				if (game.equipped[i] != null) {
					flags = 1;
				}
				menu.addItem(GameState.text(139 + i), flags);
				if (game.equipped[i] != null
						&& game.equipped[i].name != null
						&& i != 0) {
					menu.addSubText(game.equipped[i].name);
				}
			}
		}
		layoutMenu(menu);
		pushMenu(menu, 3);
	}

	/**
	 * Maps an equipment menu row to an action: row 0 opens the inventory, row 8 closes, and any
	 * other row lists the items for that slot. The selected argument becomes the initial
	 * highlight.
	 */
	private boolean dispatchMenuAction(final int choice, final int selected) throws GameException {
		if (choice == 0) {
			pushInventoryMenu(selected);
		} else if (choice != 8) {
			pushSlotItems(choice, selected);
		} else {
			popMenu();
		}
		return true;
	}

	/**
	 * Opens inventory/equipment slot menus.
	 */
	private void pushSlotItems(final int slot, final int selected) throws GameException {
		MenuPanel menu = new MenuPanel(128, 128 - bottomMargin() - panelHeight(), 6, true);
		// When fillSlotMenu succeeds but the player has no items for the slot, the rows are
		// replaced by a single unselectable text 4 row, the same as when filling fails.
		if (game.fillSlotMenu(menu, slot)) {
			if (!game.hasItemsForSlot(slot)) {
				menu.clear();
				menu.selected = 1;
				menu.addItem(GameState.text(4), 1);
				menu.selectable = false;
				layoutMenu(menu);
				pushMenu(menu, 4);
				return;
			}
			menu.selected = selected;
			menu.addItem(GameState.text(3));
			menu.addItem(GameState.text(0));
		} else {
			menu.selected = 1;
			menu.addItem(GameState.text(4), 1);
			menu.selectable = false;
		}
		layoutMenu(menu);
		pushMenu(menu, 4);
	}

	/**
	 * Applies the chosen row unless it is the back row, then always closes the list. A non-zero
	 * result from useSlotChoice relabels the parent slot row: result 1 shows the equipped item
	 * name, and any other value restores the slot name. Two-handed items also refresh row 5, which
	 * shows text 144 when that slot is empty.
	 */
	private boolean applySlotChoice(final int option) throws GameException {
		if (!menuStack[stackDepth - 1].isBackItem(option)) {
			byte result = game.useSlotChoice(option, this);
			if (result != 0) {
				MenuPanel parent = menuStack[stackDepth - 2];
				String label = GameState.text(139 + parent.selected);
				if (result == 1) {
					label = game.equipped[parent.selected].name;
					if (game.equipped[parent.selected].isTwoHanded()) {
						if (game.equipped[5] == null) {
							parent.setSubText(5, GameState.text(144));
						} else if (game.equipped[5].isBlocking()) {
							label = game.equipped[parent.selected].name;
						}
						refreshSlotRow(parent, 5);
					}
				}
				parent.setSubText(parent.selected, label);
			}
			if (stackDepth > 1) {
				refreshSlotRow(menuStack[stackDepth - 2],
						menuStack[stackDepth - 2].selected);
			}
		}
		popMenu();
		return true;
	}

	/**
	 * Uses the same flag rule as pushEquipmentMenu. Flag 1 for a filled slot overrides flag 3.
	 */
	private static void refreshSlotRow(final MenuPanel menu, final int slot) {
		int flags;
		if (!game.isSlotUsable(slot, false)) {
			flags = 3;
		} else {
			flags = 0;
		}
		if (game.equipped[slot] != null) {
			flags = 1;
		}
		menu.setRowState(slot, flags);
	}

	/**
	 * Builds the player status menu.
	 */
	private void pushStatusMenu(final int selected) throws GameException {
		MenuPanel menu = new MenuPanel(128, 128, 6, true);
		menu.selected = selected;
		menu.addItem(GameState.text(27) + ": " + game.hp + "/" + game.stats[0], 0);
		menu.addItem(GameState.text(28) + ": " + game.mp + "/" + game.stats[1], 0);
		int level = game.level + 1;
		// The experience still needed is (level + 1)^3 × 50 minus current xp. For example, level 2
		// needs 27 × 50 = 1350 minus xp.
		long nextLevelXp = level * level * level * 50 - game.xp;
		// The value 0x7e is '~'. When text 114 contains it, the next level number is put in its
		// place.
		int markPos = GameState.text(114).lastIndexOf(0x7e);
		if (markPos < 0) {
			menu.addItem(GameState.text(114) + ": " + nextLevelXp, 0);
		} else {
			menu.addItem(GameState.text(114).substring(0, markPos)
					+ (game.level + 1)
					+ GameState.text(114).substring(markPos + 1)
					+ ": " + nextLevelXp, 0);
		}
		for (int i = 2; i < 9; i++) {
			menu.addItem(GameState.text(27 + i) + ": " + game.stats[Event.statIndex(i)], 0);
		}
		// Skill points become available after level 4. For example, level 7 gives 3 points, shown
		// as (3 - spent)/3. Owning item 28 switches the label to text 106.
		int available = game.level - 4;
		boolean hasSkillPoints = false;
		if (available > 0) {
			int bonusText = 105;
			if (game.findItem(28) != null) {
				bonusText = 106;
			}
			menu.addItem(GameState.text(bonusText)
					+ ": " + (available - game.spentPoints)
					+ "/" + available, 0);
			hasSkillPoints = true;
		}
		menu.setSubText(0, GameState.text(42));
		menu.setSubText(1, GameState.text(43));
		menu.setSubText(2, GameState.text(115));
		for (int j = 3; j < 10; j++) {
			menu.setSubText(j, GameState.text(j + 41));
		}
		menu.addItem(GameState.text(0));
		for (int j = 0; j < 11; j++) {
			menu.setInfoRow(j);
		}
		if (hasSkillPoints) {
			menu.setSubText(10, GameState.text(107));
			menu.setInfoRow(11);
		}
		layoutMenu(menu);
		pushMenu(menu, 5);
	}

	/**
	 * Builds the shop root menu, resetting cached category contents on merchant change.
	 */
	private void pushShopMenu(final int merchantId) throws GameException {
		// Cached stock is kept while the same merchant's shop is reopened and cleared when the
		// merchant changes. Either way the menu starts at the root with rows buy, sell and back.
		if (shopId != merchantId) {
			shopId = merchantId;
			shopItems.removeAllElements();
		}
		buyMode = false;
		sellMode = false;
		MenuPanel menu = new MenuPanel(128, 128, 6, true);
		menu.addItem(GameState.text(40));
		menu.addItem(GameState.text(41));
		menu.addItem(GameState.text(0));
		menu.layout(128, 128, panelHeight(), bottomMargin());
		pushMenu(menu, 12);
	}

	/**
	 * Sends a buy or sell command for the selected shop item.
	 */
	private void sendShopTrade(final int index) {
		// In buyMode the row indexes the merchant's items and command 10 carries the item's count
		// truncated to a byte. In sellMode the row indexes the player's inventory and command 11
		// sends one unit.
		if (buyMode) {
			Item item = null;
			if (index < shopItems.size()) {
				item = (Item) shopItems.elementAt(index);
			}
			if (item != null) {
				Command command = new Command((byte) 10);
				command.objectId = shopId;
				command.itemId = item.id;
				command.amount = (byte) item.count;

				EventQueue.post(command);
			}
			return;
		}
		Item item;
		if (sellMode && (item = game.getItem(index)) != null) {
			Command command = new Command((byte) 11);
			command.objectId = shopId;
			command.itemId = item.id;
			command.amount = 1;
			EventQueue.post(command);
		}
	}

	/**
	 * Refreshes the shop inventory list from cached items.
	 */
	private void refreshStockRows(final MenuPanel menu) throws GameException {
		// Rebuilds the merchant rows only in buyMode, so a gold update recomputes the flags. A
		// row is flagged 2 when the item cannot be used and 1 when price times count exceeds the
		// gold.
		if (!buyMode) {
			return;
		}
		menu.clear();
		menu.setStyle((byte) 3);
		menu.setScrollable(true);
		for (int i = 0; i < shopItems.size(); i++) {
			Item item = (Item) shopItems.elementAt(i);
			int flags = 0;
			if (!game.canUse(item)) {
				flags = 2;
			} else if (item.price * item.count > game.gold) {
				flags = 1;
			}
			menu.addItem(item.getPriceText(), flags);
			menu.setSubText(i, item.getDescription(game.stats[3], false));
		}
		// An empty stock still triggers a repaint so the list shows only the back row.
		if (shopItems.size() == 0) {
			repaint();
		}
		menu.addItem(GameState.text(0));
		layoutMenu(menu);
	}

	/**
	 * Builds the item confirmation menu.
	 */
	private void pushItemConfirmation(final Item item, final int label) {
		// Rows are heading 101, cancel 104, the confirm label and, for category 4 items, text 131
		// with kind 16 instead of 1. The price row comes last. For example, a category 4 item
		// moves the price from row 3 to row 4.
		MenuPanel menu = new MenuPanel(128, menuTop(), 6, true);
		menu.selected = 1;
		menu.addItem(GameState.text(101), 1);
		menu.addItem(GameState.text(104), 0);
		menu.addItem(GameState.text(label), 0);
		String price = game.getItemInfo(item);
		int priceRow = 3;
		int menuKind = 1;
		if (item.category == 4) {
			menu.addItem(GameState.text(131), 0);
			menuKind = 16;
			priceRow++;
		}
		if (price != null) {
			menu.addItem(price, 1);
			menu.markRow(priceRow);
			menu.setInfoRow(3);
			menu.setInfoRow(priceRow);
		}
		menu.markRow(0);
		menu.setInfoRow(0);
		menu.setInfoRow(1);
		menu.setInfoRow(2);
		menu.layout(128, 128, panelHeight(), bottomMargin());
		pushMenu(menu, menuKind);
	}

	private void chooseShopCategory(final MenuPanel menu) throws GameException {
		if (!sellMode && !buyMode) {
			// At the shop root, row 0 enters buyMode, row 1 enters sellMode, and the back row
			// closes.
			if (menu.selected == 0) {
				buyMode = true;
				refreshStockRows(menu);
				return;
			}
			if (menu.selected == 1) {
				sellMode = true;
				refreshInventoryRows();
				return;
			}
			popMenu();
			return;
		}
		// In buy mode, a stock row opens a confirmation (label 102), or notice text 61 when the
		// price times count exceeds the gold. The back row returns to the shop root.
		if (buyMode) {
			Item item = null;
			if (menu.selected < shopItems.size()) {
				item = (Item) shopItems.elementAt(menu.selected);
			}
			if (item != null) {
				if (item.price * item.count > game.gold) {
					pushTextMenu(GameState.text(61), 13);
				} else {
					pushItemConfirmation(item, 102);
				}
			} else {
				popMenu();
				pushShopMenu(shopId);
			}
		}
		if (sellMode) {
			Item item = game.getItem(menu.selected);
			if (item != null) {
				// In sellMode, unusable items of kind 8 are sent at once without a confirmation
				// menu.
				if (item.category == 8 && !game.canUse(item)) {
					sendShopTrade(menu.selected);
					return;
				}
				pushItemConfirmation(item, 103);
				return;
			}
			popMenu();
			pushShopMenu(shopId);
		}
	}

	/**
	 * Rebuilds the sell list in place, but only while the shop menu is on top.
	 */
	private void refreshInventoryRows() throws GameException {
		if (stackDepth != 0 && menuKinds[stackDepth - 1] == 12) {
			MenuPanel menu = menuStack[stackDepth - 1];
			// The highlighted row is kept in sellMode. The selection becomes -1 when the inventory
			// is empty.
			int selected = sellMode ? menu.selected : 0;
			menu.clear();
			menu.setStyle((byte) 3);
			menu.setScrollable(true);
			if (game.fillInventoryMenu(menu, true)) {
				menu.addItem(GameState.text(0));
				menu.selected = selected;
			} else {
				menu.addItem(GameState.text(1));
				menu.selected = -1;
			}
			layoutMenu(menu);
		}
	}

	/**
	 * Ignores null items, items more than 3 levels above the player and ids already listed. For
	 * example, at player level 5 an item of level 9 is skipped and one of level 8 is kept. The
	 * item is stored only while the shop menu is on top, and the buy rows are then rebuilt.
	 */
	private void addShopItem(final Item item) throws GameException {
		if (item == null) {
			return;
		}
		if (item.level > game.level + 3) {
			return;
		}
		for (int i = 0; i < shopItems.size(); i++) {
			if (((Item) shopItems.elementAt(i)).id == item.id) {
				return;
			}
		}
		if (stackDepth != 0 && menuKinds[stackDepth - 1] == 12) {
			MenuPanel menu = menuStack[stackDepth - 1];
			shopItems.size();
			shopItems.addElement(item);
			refreshStockRows(menu);
		}
	}

	/**
	 * Appends one quest across all six vectors. A non-quiet quest sets focusIndex so that its
	 * detail opens as soon as no menu is open.
	 */
	private void addQuest(final Event event) throws GameException {
		if (questIds == null) {
			questIds = new Vector();
			questTitles = new Vector();
			questTexts = new Vector();
			questLabels = new Vector();
			questProgress = new Vector();
			questGoals = new Vector();
		}
		questIds.addElement(new Integer(event.questId));
		questTitles.addElement(event.questTitle);
		questTexts.addElement(event.questText);
		questLabels.addElement(event.counterLabel);
		questProgress.addElement(String.valueOf(event.progress));
		if (event.goal > 0) {
			questGoals.addElement(String.valueOf(event.goal));
		} else {
			questGoals.addElement(null);
		}
		if (!event.quiet) {
			focusIndex = questIds.size() - 1;
		}
		// Monsters of the quest giver's type that have an empty name are renamed "+".
		if (event.giverType > 0) {
			for (final Enumeration e = sprites.elements(); e.hasMoreElements();) {
				Object entry = e.nextElement();
				if (entry instanceof Monster
						&& ((Monster) entry).typeId == event.giverType
						&& ((Monster) entry).name.equals("")) {
					((Monster) entry).name = "+";
				}
			}
		}
	}

	private int findQuest(final int questId) {
		if (questIds == null) {
			return -1;
		}
		for (int i = 0; i < questIds.size(); i++) {
			if (((Integer) questIds.elementAt(i)).intValue() == questId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Any progress report clears the pending-request flag. A non-negative giverType resets the
	 * names of monsters of that type to "" before the quest lookup, so this happens even for
	 * unknown quest ids.
	 */
	public final void updateQuestProgress(final int questId, final int progress, final GameScreen2 screen,
			final int giverType) throws GameException {
		awaitingReply = false;
		if (giverType >= 0) {
			for (final Enumeration e = sprites.elements(); e.hasMoreElements();) {
				Object entry = e.nextElement();
				if (entry instanceof Monster && ((Monster) entry).typeId == giverType) {
					((Monster) entry).name = "";
				}
			}
		}
		int index = findQuest(questId);
		if (index < 0) {
			return;
		}
		questProgress.setElementAt(String.valueOf(progress), index);
		Object goal = questGoals.elementAt(index);
		if (goal != null) {
			String label = (String) questLabels.elementAt(index);
			// The progress toast appears only for quests with a goal and lasts 3000 ms.
			screen.showHint(label + " " + questProgress.elementAt(index) + "/" + goal, 0, 3000);
		}
	}

	/**
	 * The low 16 bits hold the quest id and the bits above hold the stage. For example, 0x50015 is
	 * quest 21 at stage 5, which sets hintPending.
	 */
	private void removeQuest(final int packed) {
		int questId = packed & 0xffff;
		int stage = packed >> 16;
		int index = findQuest(questId);
		if (index < 0) {
			return;
		}
		questIds.removeElementAt(index);
		questTitles.removeElementAt(index);
		questLabels.removeElementAt(index);
		questProgress.removeElementAt(index);
		questGoals.removeElementAt(index);
		questTexts.removeElementAt(index);
		if (questId == 21 && stage == 5) {
			hintPending = true;
		}
	}

	/**
	 * Each title carries "progress/goal" when a goal exists. Row i matches quest i, so case 11
	 * opens the detail for any row below the quest count and closes on the back row.
	 */
	private void pushQuestList() throws GameException {
		MenuPanel menu = new MenuPanel(128, 128 - bottomMargin(), 6, true);
		for (int i = 0; i < questTitles.size(); i++) {
			String title = (String) questTitles.elementAt(i);
			Object goal = questGoals.elementAt(i);
			if (goal != null) {
				title = title + " " + questProgress.elementAt(i) + "/" + goal;
			}
			menu.addItem(title);
		}
		menu.addItem(GameState.text(0));
		menu.layout(128, 128, 0, bottomMargin());
		pushMenu(menu, 11);
	}

	private void pushQuestDetail(final int index, final int kind) throws GameException {
		MenuPanel menu = new MenuPanel(128, 128 - bottomMargin(), 6, false);
		menu.addItem((String) questTitles.elementAt(index), 1);
		String text = (String) questTexts.elementAt(index);
		// A colon at index 0 or 1 ends a prefix: the shown text starts two characters past it.
		final int colon = text.indexOf(":");
		if (colon >= 0 && colon < 2) {
			text = text.substring(Math.min(colon + 2, text.length()));
		}
		menu.addItem(text);
		String goal = (String) questGoals.elementAt(index);
		if (goal != null) {
			String label = (String) questLabels.elementAt(index);
			menu.addItem(label + " " + questProgress.elementAt(index) + "/" + goal, 1);
			menu.setInfoRow(2);
		}
		menu.setInfoRow(0);
		menu.layout(128, 128, 0, bottomMargin());
		pushMenu(menu, kind);
	}

	/**
	 * Shows text for a known quest as kind 14, which hides the menu underneath until closed.
	 * Unknown ids are ignored.
	 */
	private void pushQuestText(final int questId, final String text) throws GameException {
		int index = findQuest(questId);
		if (index < 0) {
			return;
		}
		MenuPanel menu = new MenuPanel(128, 128 - bottomMargin(), 6, false);
		menu.addItem((String) questTitles.elementAt(index), 1);
		menu.addItem(text);
		menu.setInfoRow(0);
		menu.layout(128, 128, panelHeight(), bottomMargin());
		pushMenu(menu, 14);
	}

	/**
	 * Queues an offered item and lists all queued offers in one menu.
	 */
	private void addTradeOffer(final Item item) throws GameException {
		// Offers with an id already queued are ignored.
		if (tradeOffers == null) {
			tradeOffers = new Vector();
		} else {
			for (int i = 0; i < tradeOffers.size(); i++) {
				if (((Item) tradeOffers.elementAt(i)).id == item.id) {
					return;
				}
			}
		}
		tradeOffers.addElement(item);
		MenuPanel pendingMenu = null;
		if (stackDepth > 0 && menuKinds[stackDepth - 1] == 9) {
			pendingMenu = menuStack[stackDepth - 1];
		}
		// A single offer with no menu open is only queued. The second offer opens a kind 9 menu
		// listing all of them below heading row 0, and later offers are appended to that menu
		// while it is on top.
		if (pendingMenu == null && tradeOffers.size() > 1) {
			MenuPanel menu = new MenuPanel(128, 128 - bottomMargin() - panelHeight(), 6, true);
			menu.addItem(GameState.text(62), 1);
			menu.markRow(0);
			menu.selected = 1;
			for (int i = 0; i < tradeOffers.size(); i++) {
				Item offer = (Item) tradeOffers.elementAt(i);
				menu.addItem(offer.getNameText(false));
				menu.addSubText(offer.getDescription(game.stats[3], false));
			}
			menu.setInfoRow(0);
			layoutMenu(menu);
			pushMenu(menu, 9);
			return;
		}
		if (pendingMenu != null) {
			pendingMenu.addItem(item.getNameText(false));
			pendingMenu.addSubText(item.getDescription(game.stats[3], false));
		}
	}

	/**
	 * Accepts one of the queued trade offers.
	 */
	private void sendTradeAccept(final int index) throws GameException {
		// Row 0 is the heading, so row n accepts offer n - 1.
		Item item = (Item) tradeOffers.elementAt(index - 1);
		lastItem = item;
		Command cmd = new Command((byte) 16);
		cmd.itemId = item.id;
		cmd.objectId = targetId;
		EventQueue.post(cmd);
		popMenu();
	}

	/**
	 * Sends the emote chosen with a number key.
	 */
	private void sendEmote(final int digits) {
		int buttonIndex = -1;
		// Takes the lowest digit bit from (4 << 1) to (4 << 9). Without one, nothing is sent and
		// arrowMode stays set.
		for (int i = 1; i <= 9; i++) {
			if ((digits & 4 << i) != 0) {
				buttonIndex = i;
				break;
			}
		}
		if (buttonIndex < 0) {
			return;
		}
		Command command = new Command((byte) 7);
		command.target = "";
		command.text = arrowMode == 1 ? ":)" : "->";
		// Appends the digit character for index - 1, so bit (4 << 3) yields '2'.
		command.text += (char) (48 + buttonIndex - 1);

		game.say(command.text);
		EventQueue.post(command);
		arrowMode = 0;
	}

	private void drawArrows(final Graphics g) {
		for (int i = 0; i < 9; i++) {
			// Lays the nine icons out as a 3 by 3 grid with 12-pixel spacing, starting at x 46 and
			// y 28.
			int x = 46 + i % 3 * 12;
			int y = 28 + i / 3 * 12;
			int iconIndex;
			if (arrowMode == 1) {
				iconIndex = 335 + i;
			} else {
				iconIndex = 344 + i;
			}
			GameState.drawIcon(g, iconIndex, false, x, y);
		}
	}

	/**
	 * Shows a contextual help text once per hint id.
	 */
	public final boolean showHint(final int hintId) {
		// Shown only when no menu is open and the player record allows the id. Returns whether it
		// was shown, which the packet 30 handler uses to choose a fallback notice.
		if (stackDepth == 0 && game.shouldShowHint(hintId)) {
			if (hintId == 16) {
				final int offset = game.usesMagic ? 10 : 130;
				pushTextMenu(GameState.text(offset)
						+ GameState.line("[HINTS]", hintId)
						+ GameState.text(offset)
						+ GameState.line("[HINTS]", hintId + 1),
						13);
			} else {
				pushTextMenu(GameState.line("[HINTS]", hintId), 13);
			}
			return true;
		}
		return false;
	}

	/**
	 * Level 3 with item 28 gives hint 9, and level 5 with item 25 gives hint 10.
	 */
	private void showTutorialHint() throws GameException {
		if (game.level == 3 && game.findItem(28) != null) {
			showHint(9);
			return;
		}
		if (game.level == 5 && game.findItem(25) != null) {
			showHint(10);
		}
	}

	/**
	 * Reads keys once per animated tick and routes them in priority order: emote selection, text
	 * input, menus, the chat key, then movement and interaction. game.update runs even when the
	 * keys were a repeat.
	 */
	private void processInput() throws GameException {
		if (requestTime + 3000L < currentTime && awaitingReply) {
			awaitingReply = false;
		}
		int actions = consumePressedKeys();
		int digits = consumeHeldKeys();
		boolean acceptInput = !isRepeatedPress(actions, digits);
		boolean interact = false;
		Sprite nearest = null;
		int nearestId = 0;
		if (acceptInput) {
			if (arrowMode > 0) {
				sendEmote(digits);
				// In emote mode the tick ends unless the press carried no digit but some action,
				// in which case that action still moves the player.
				if (digits != 0 || actions == 0) {
					return;
				}
			} else {
				if (textInputEnabled) {
					handleKey(actions, digits);
					return;
				}
				if (handleMenuKey(actions, digits)) {
					return;
				}
				if ((digits & 4) != 0) {
					startDialog(null);
				}
			}
			// Movement is blocked in dialog mode and while the player is in state 2. Each press
			// moves one tile on a single axis from the current position.
			if (game.state != 2 && !dialogMode) {
				short targetX = game.moveTarget.x;
				short targetY = game.moveTarget.y;
				if ((actions & 0x40) != 0) {
					targetY = (short) (game.position.y + 1);
				} else if ((actions & 2) != 0) {
					targetY = (short) (game.position.y - 1);
				} else if ((actions & 4) != 0) {
					targetX = (short) (game.position.x - 1);
				} else if ((actions & 0x20) != 0) {
					targetX = (short) (game.position.x + 1);
				}
				// Digit bits 8 and 0x20 enter emote mode 1 or 3.
				if ((digits & 8) != 0) {
					arrowMode = 1;
				} else if ((digits & 0x20) != 0) {
					arrowMode = 3;
				}
				// The scan runs only when the target tile changed. Sprites within 4 tiles raise
				// hints 2, 7 or 8 on the way.
				if (targetX != game.moveTarget.x || targetY != game.moveTarget.y) {
					boolean free = true;
					for (final Enumeration e = sprites.keys(); e.hasMoreElements();) {
						final Object spriteId = e.nextElement();
						final Sprite sprite = (Sprite) sprites.get(spriteId);
						int distX = Math.abs(sprite.x - game.x) / ViewState.tileSize;
						int distY = Math.abs(sprite.y - game.y) / ViewState.tileSize;
						if (distX < 4 && distY < 4) {
							if (sprite.isCharacter()) {
								showHint(2);
							} else if (sprite.flags == 0
									&& sprite.marker == 0) {
								if (distX < 2 && distY < 2) {
									showHint(8);
								} else {
									showHint(7);
								}
							}
						}
						// A sprite blocks the step when it stands on the target tile or isTargeted
						// matches it. Characters in that spot turn to face the tile.
						final boolean targeted = isTargeted(sprite, targetX, targetY);
						if ((sprite.position.x != targetX || sprite.position.y != targetY)
								&& !targeted) {
							continue;
						}
						if (sprite.isCharacter()) {
							((GameSave) sprite).faceTowards(targetX, targetY);
						}
						// Plain sprites, with no flags, no marker and not hidden, never block.
						if (sprite.flags == 0
								&& sprite.marker == 0
								&& !sprite.hidden) {
							continue;
						}
						free = false;
						// A blocking sprite with flag 8 becomes the interaction target instead of
						// stopping silently.
						if ((sprite.flags & 8) != 0) {
							interact = true;
							nearest = sprite;
							nearestId = ((Integer) spriteId).intValue();
						}
						break;
					}
					if (free) {
						game.moveTo(targetX, targetY, view);
					}
				}
				if (MenuPanel.isSelectKey(digits, actions)) {
					interact = true;
				}
				checkNearbyHint(nearest);
			}
		}
		game.update();
		// Without a target from the step, the scan looks at state 0 sprites near or adjacent to
		// the player. Flagged or marked ones become the target, with the last one found winning.
		// Plain non-character sprites are only remembered as someone to chat with.
		if (interact) {
			Sprite talker = null;
			if (nearest == null) {
				for (final Enumeration e = sprites.keys(); e.hasMoreElements();) {
					Object curId = e.nextElement();
					Sprite curSprite = (Sprite) sprites.get(curId);
					if (curSprite.state != 0
							|| !Point.near(curSprite.position, game.position)
									&& !Point.adjacent(curSprite.position, game.position)) {
						continue;
					}
					if (curSprite.flags == 0
							&& curSprite.marker == 0) {
						if (nearest == null && !curSprite.isCharacter()) {
							talker = curSprite;
							nearestId = ((Integer) curId).intValue();
						}
						continue;
					}
					nearest = curSprite;
					nearestId = ((Integer) curId).intValue();
				}
			}
			// Interaction sends command 9 and starts the reply wait. A target with flag 1 also
			// opens its shop.
			if (nearest != null) {
				final Command cmd = new Command((byte) 9);
				cmd.objectId = nearestId;
				targetId = nearestId;
				awaitingReply = true;
				requestTime = System.currentTimeMillis();
				EventQueue.post(cmd);
				if ((nearest.flags & 1) != 0) {
					pushShopMenu(nearestId);
				}
				return;
			}
			// With no interactive target, a plain sprite nearby opens text input addressed to its
			// name.
			if (talker != null) {
				startDialog(talker.name);
			}
		}
	}

	/**
	 * Detects non-walkable sprites that occupy the requested target tile.
	 */
	private boolean isTargeted(final Sprite target, final short x, final short y) {
		if ((target.flags & 8) != 0
				&& (target.position.y == y
						&& (x == -1
								|| x == ViewState.currentX()
								|| x == 37 && ViewState.screenId == 60)
						|| target.position.x == x && (y == -1 || y == ViewState.currentY()))) {
			return true;
		}
		return false;
	}

	/**
	 * Flags a hint when a named interactive sprite is next to the player.
	 */
	private void checkNearbyHint(Sprite target) {
		int named = 0;
		if (target == null) {
			Enumeration e = sprites.keys();
			while (e.hasMoreElements()) {
				Sprite sprite = (Sprite) sprites.get(e.nextElement());
				// Skips sprites that are not in state 0, hidden, too far away, or without flags
				// and marker. Any remaining one with flags other than 4 and a non-empty name
				// raises the flag.
				if (sprite.state != 0
						|| sprite.hidden
						|| !Point.near(sprite.position, game.position)
						&& !Point.adjacent(sprite.position, game.position)
						|| sprite.flags == 0
						&& sprite.marker == 0) {
					continue;
				}
				if (sprite.flags != 4
						&& !sprite.name.equals("")) {
					named = 1;
				}
				target = sprite;
			}
		}
		if (target != null && named != 0) {
			// paint turns this flag into a 500 ms text 148 toast once idleTime has passed.
			view.showHint = true;
		}
	}

	private void startDialog(final String sender) throws GameException {
		setTextInputMode(true, false);
		suggestion = "";
		speaker = sender;
	}

	private int drawMenuEntry(final Graphics g, final int menuIndex) throws GameException {
		MenuPanel menu = menuStack[menuIndex];
		// Returns the left soft key index. An info text below the top menu is not drawn at all.
		if (menuKinds[menuIndex] == 13 && menuIndex < stackDepth - 1) {
			return 0;
		}
		menu.paint(g);
		// The returned value is the left soft key index. A value of -1 hides that key for empty
		// slot lists, the status screen away from its back row, kind 10, and info texts that are
		// not alone.
		switch (menuKinds[menuIndex]) {
			case 4:
				if (menu.itemCount() == 0) {
					return -1;
				}
				break;
			case 5:
				if (menuStack[stackDepth - 1].isBackItem(menuStack[stackDepth - 1].selected)) {
					return 0;
				}
				return -1;
			case 7:
				game.drawAbilityMenu(g, menu, null);
				break;
			case 10:
				return -1;
			case 13:
				if (stackDepth == 1) {
					return 0;
				}
				return -1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Draws the world first, then exactly one foreground layer: the input line, the emote grid, or
	 * the top menu.
	 */
	private void drawMenu(final Graphics g) throws GameException {
		drawAll(g);
		if (textInputEnabled) {
			drawInputLine(g);
			return;
		}
		if (arrowMode > 0) {
			drawArrows(g);
			rightSoftKeyIndex = -1;
			leftSoftKeyIndex = -1;
			return;
		}
		// With no menu open, a quest waiting in focusIndex opens now as kind 15 and is then
		// cleared.
		if (stackDepth == 0) {
			if (focusIndex >= 0) {
				pushQuestDetail(focusIndex, 15);
				focusIndex = -1;
			}
			leftSoftKeyIndex = 2;
			rightSoftKeyIndex = 1;
			return;
		}
		leftSoftKeyIndex = drawMenuEntry(g, stackDepth - 1);
		MenuPanel menu = menuStack[stackDepth - 1];
		String hint = menu.getHint();
		// A menu hint takes the place of any toast.
		if (hint != null) {
			toastText = null;
		}
		drawTextField(g, hint);
		int kind = menuKinds[stackDepth - 1];
		// Notices, quest texts and lone info texts hide the right soft key, so they close only
		// through their own select handling.
		if (kind == 13 && stackDepth == 1
				|| kind == 15
				|| kind == 6
				|| kind == 14) {
			rightSoftKeyIndex = -1;
			return;
		}
		rightSoftKeyIndex = 1;
	}

	/**
	 * A visibleHeight of -1 means unset, and the clip then uses the full 128 pixels.
	 */
	private static void setClipToPanel(final Graphics g) {
		if (visibleHeight == -1) {
			visibleHeight = 128;
		}
		g.setClip(0, 0, 128, visibleHeight);
	}

	public final void paint(final Graphics g) throws GameException {
		expireTimedTexts();
		// Only the loading bar is drawn while a partner is active (player state 2), while assets
		// are below 100 percent, or before the first stats packet.
		if (activeNpc() != null
				|| GameState.loadProgress() < 100
				|| !ready) {
			drawLoadingBar(g);
			return;
		}
		if (!dialogMode) {
			centerOnPlayer();
			setClipToPanel(g);
			view.overlay.drawBack(g);
			super.paint(g);
			// A message toast lasts 3000 ms and pushes idleTime to its end, so the nearby-sprite
			// toast cannot replace it early.
			if (view.showMessage) {
				toastText = view.messageText;
				toastExpireTime = currentTime + 3000L;
				idleTime = toastExpireTime;
				view.showMessage = false;
			} else if (view.showHint && currentTime > idleTime) {
				toastText = GameState.text(148);
				toastExpireTime = currentTime + 500L;
				view.showHint = false;
			}
			view.overlay.drawFront(g);
			// The loading bar appears over the world only once a pending request is older than 400
			// ms.
			if (awaitingReply && requestTime + 400L < currentTime) {
				drawLoadingBar(g);
			}
			drawMenu(g);
			super.drawHint(g);
			if (toastText != null) {
				drawTextField(g, toastText);
			}
		} else {
			// Dialog mode paints a plain dark screen with the chat log instead of the world.
			g.setColor(0x303030);
			g.fillRect(0, 0, 128, 128);

			if (chatLog != null) {
				// The two arrows under the log turn blue when the log can scroll that way. The
				// second arrow also needs row 1 above the top, the same test handleKey uses before
				// scrolling.
				g.setColor(chatLog.canScroll(false) ? 0x3d90fc
						: 0x303030);
				int arrowSize = Font2.lineHeight() / 2;
				int arrowX = 64 - arrowSize / 4 + 1;
				g.fillTriangle(
						arrowX,
						128 - 7 - arrowSize,
						arrowX - arrowSize,
						128 - 7 - arrowSize,
						arrowX - arrowSize / 2,
						128 - 7);

				g.setColor(chatLog.canScroll(true)
						&& chatLog.rowOffset(1) < 0 ? 0x3d90fc : 0x303030);
				arrowX += 2;
				g.fillTriangle(arrowX,
						128 - 7 - arrowSize,
						arrowX - arrowSize / 2,
						128 - 7,
						arrowX + arrowSize / 2,
						128 - 7);
				// The log is clipped to end above the input line and image 394.
				g.setClip(0, 0, 128, 128 - Font2.height() - 8 - GameState.imageHeight(394) - 5);
				chatLog.paint(g);
				resetClip(g);
			}
			// A confirmation menu (kind 1) is drawn over the log with only the left soft key.
			if (dialogMode
					&& stackDepth > 0
					&& menuKinds[stackDepth - 1] == 1) {
				menuStack[stackDepth - 1].paint(g);
				rightSoftKeyIndex = -1;
				leftSoftKeyIndex = 0;
			}

			if (textInputEnabled) {
				drawInputLine(g);
			}
			super.drawHint(g);
		}
		drawSoftKeys(g);
		if (loadingVisible) {
			loadingVisible = false;
		}
	}

	/**
	 * Runs per-frame input, world updates and timers.
	 */
	public final void tick(final boolean animate) throws GameException {
		if (animate) {
			processInput();
			// Every 5 animated frames the overlay placement is refreshed and hint 0 is offered.
			if (frameCount % 5 == 0) {
				updateSprites();
				showHint(0);
			}
			update();
		}
		// Timers and sprite logic also run on frames that are not animated.
		if (frameCount % 10 == 0) {
			tickTimers();
		}
		updateSpriteLogic(animate);
	}

	private void tickTimers() throws GameException {
		autoAdvanceLog();
	}

	private void spawnSprite(final Event event) throws GameException {
		final int spriteId = event.objectId;
		final long link = event.link;
		final short x = event.x;
		final short y = event.y;
		// Graphic 55 is drawn as graphic 12.
		if (event.graphic == 55) {
			event.graphic = 12;
		}
		final Point position = new Point(x, y);
		final Integer key = new Integer(spriteId);
		// A known id is never replaced. It only revives a character (kind 1) that is in state 3.
		if (sprites.containsKey(key)) {
			GameSave npc;
			if (event.kind
					== 1
					&& (npc = (GameSave) sprites.
							get(key)).state
							== 3) {
				npc.revive();
			}
			return;
		}
		// New sprites are refused once the table holds more than 200 entries.
		if (sprites.size() > 200) {
			return;
		}
		final Sprite sprite;
		// Kind 3 creates nothing. Kinds other than 1 become Monsters, and kind 2 also gets flag 4.
		// Kind 1 becomes a character driven by its own think logic.
		if (event.kind != 1) {
			if (event.kind == 3) {
				return;
			}
			sprite = new Monster(position.getX(), position.getY(), event);
			if (event.kind == 2) {
				sprite.flags |= 4;
				sprite.updateFlags();
			}
		} else {
			sprite = new GameSave(
					spriteId,
					position.getX(),
					position.getY(),
					event,
					view,
					game,
					Event.nextSeed());
		}
		sprite.name = event.name;
		sprites.put(new Integer(spriteId), sprite);
		// A link of -1 means the sprite has no group.
		if (link
				!= -1L) {
			linkSprite(sprite, link);
		}
	}

	/**
	 * Returns null for ids not in the table, and every caller checks for that.
	 */
	private Sprite findSprite(final int spriteId) {
		final Object sprite;
		if ((sprite = sprites.get(new Integer(spriteId))) == null) {
			return null;
		}
		return (Sprite) sprite;
	}

	/**
	 * Links the sprite with the other sprites of the same group.
	 */
	private void linkSprite(final Sprite sprite, final long link) throws GameException {
		// The group id is bits 32 to 55 of link. Only character and non-character pairs are
		// linked, in both directions, so a sprite is never linked to itself.
		sprite.groupId = (int) (link >> 32
				& 0xffffffL);
		final boolean character = sprite.isCharacter();
		for (final Enumeration e = sprites.elements(); e.hasMoreElements();) {
			final Sprite other = (Sprite) e.nextElement();
			if ((int) (link >> 32
					& 0xffffffL) == other.groupId) {
				if (!character && other.isCharacter()) {
					sprite.link(other, link);
					other.link(sprite, link);
				} else if (character
						&& !other.isCharacter()) {
					sprite.link(other, link);
					other.link(sprite, link);
				}
			}
		}
	}

	/**
	 * Keeps only nearby sprites active in the overlay.
	 */
	private void updateSprites() {
		// Sprites are placed bucket by bucket from 0 to 19, which orders them by depth. The player
		// goes into bucket 9, the bucket of its own row.
		final Vector[] buckets = new Vector[20];
		bucketSprites(buckets);
		if (buckets[9] == null) {
			buckets[9] = new Vector();
		}
		buckets[9].addElement(game);
		// Sprites inside a square of half the screen height plus 16 pixels around the player are
		// placed, and the rest are removed. For example, a height of 128 gives a range of 80
		// pixels.
		final int range = (128 >= visibleHeight ? 128 : visibleHeight) / 2 + 16;
		for (int i = 0; i < 20; i++) {
			if (buckets[i] == null) {
				continue;
			}
			for (int j = buckets[i].size(); j > 0;) {
				j--;
				final Sprite sprite = (Sprite) buckets[i].elementAt(j);
				if (sprite.x - game.x
						< range
						&& sprite.x - game.x
								> -range
						&& sprite.y - game.y <
								range
						&& sprite.
								y - game.y
								> -range) {
					super.overlay.placeSprite(sprite, 0);
				} else {
					super.
							overlay.
							removeSpriteEntry(sprite);
				}
			}
		}
	}

	/**
	 * Groups sprites by vertical render depth.
	 */
	private void bucketSprites(final Vector[] target) {
		// The bucket is the vertical offset from the player divided by 5, plus 9, clamped to 19.
		// For example, -30 pixels gives bucket 3 and +100 gives 19. Unnamed sprites always go to
		// bucket 0 and named ones to at least bucket 1. Sprites with negative depth are left out.
		final int centerY = game.y;
		for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
			Sprite sprite = (Sprite) e.nextElement();
			if (sprite != null && sprite.depth >= 0) {
				int value = (sprite.y - centerY) / 5 + 9;
				if (sprite.name != null && sprite.name.length() != 0) {
					if (value < 1) {
						value = 1;
					}
				} else {
					value = 0;
				}
				if (value > 19) {
					value = 19;
				}
				if (target[value] == null) {
					target[value] = new Vector();
				}
				target[value].addElement(sprite);
			}
		}
	}

	private void moveSprite(final int spriteId, final short x, final short y) {
		final Sprite sprite = findSprite(spriteId);
		if (sprite == null) {
			return;
		}
		sprite.moveTo(x, y, view);
	}

	private void removeSprite(final int spriteId) {
		final Sprite sprite = findSprite(spriteId);
		if (sprite == null) {
			return;
		}
		sprite.detach();
		super.overlay.removeSpriteEntry(sprite);
		sprites.remove(new Integer(spriteId));
	}

	/**
	 * Applies world updates received from server.
	 */
	public final void handlePacket(final Event packet) throws GameException {
		Sprite sprite;
		switch (packet.type) {
			case 3:
				spawnSprite(packet);
				return;
			case 4:
				moveSprite(packet.objectId, packet.x, packet.y);
				return;
			case 5:
			case 33:
				awaitingReply = false;
				removeSprite(packet.objectId);
				return;
			case 7:
				// Packet 7 keeps characters in the table, invisible in state 3, so a later spawn
				// can revive them. Other sprites are removed.
				despawnSprite(packet.objectId);
				return;
			case 8:
				if ((sprite = findSprite(packet.objectId)) != null) {
					linkSprite(sprite, packet.link);
					return;
				}
				break;
			case 9:
				if ((sprite = findSprite(packet.objectId)) != null
						&& (sprite.state == 2 || sprite.state == 1)) {
					sprite.state = 0;
					return;
				}
				break;
			case 11:
				if ((sprite = findSprite(packet.objectId)) != null) {
					mapChatText(packet);
					sprite.say(packet.text);
					showHint(7);
					return;
				}
				break;
			// Packet 12 is a private message shown as a 5000 ms hint.
			case 12:
				showHint(packet.sender + ": " + packet.text, 0, 5000);
				showHint(8);
				return;
			// An item gain clears the reply wait. Unless quiet, it shows a kind 6 notice with the
			// count when above 1 and remembers the item for packet 17.
			case 13:
				awaitingReply = false;
				game.addItem(packet.item, stackDepth < 0);
				if (!packet.quiet) {
					showHint(3);
					String title = GameState.text(36) + packet.item.name;
					if (packet.item.count > 1) {
						title += " (" + packet.item.count + ")";
					}
					pushTextMenu(title, 6);
					lastItem = packet.item;
				}
				if (sellMode) {
					refreshInventoryRows();
					return;
				}
				break;
			case 14:
				awaitingReply = false;
				game.removeItem(packet.itemId, packet.count, packet.quiet);
				if (sellMode) {
					refreshInventoryRows();
				}
				// When the inventory list is on top, or an equipment menu is two below, the list
				// under the top is rebuilt from the top menu's highlighted row so it matches the
				// new contents.
				if (stackDepth > 0 && menuKinds[stackDepth - 1] == 2
						|| stackDepth > 1 && menuKinds[stackDepth - 2] == 3) {
					int choice = menuStack[stackDepth - 1].selected;
					popMenu();
					if (menuKinds[stackDepth - 1] == 3) {
						dispatchMenuAction(menuStack[stackDepth - 1].selected, choice);
					} else {
						pushInventoryMenu(choice);
					}
					menuStack[stackDepth - 1].restoreSelection(choice, 22712);
					return;
				}
				break;
			// For the player, the new stats replace the old ones, and each stat that rose gets a
			// "+gain" notice when the old stats[2] was at least -100. Any stats packet marks the
			// screen ready.
			case 15:
				if (game.objectId == packet.objectId) {
					short[] oldStats = game.stats;
					game.setStats(packet.stats);
					if (oldStats[2] >= -100) {
						for (int i = 0; i < 9; i++) {
							int gain = game.stats[Event.statIndex(i)] - oldStats[Event.statIndex(i)];
							if (gain > 0) {
								pushTextMenu(GameState.text(27 + i) + " +" + gain, 6);
							}
						}
					}
				} else if ((sprite = findSprite(packet.objectId)) != null && sprite.isCharacter()) {
					((GameSave) sprite).stats = packet.stats;
				}
				ready = true;
				return;
			case 16:
				if ((sprite = findSprite(packet.objectId)) != null) {
					sprite.level = packet.level;
					return;
				}
				break;
			// Unless quiet, a level gain or xp gain is announced, and lastItem is equipped into
			// every empty slot from 1 to 7. xp and spent points are always stored.
			case 17:
				if (!packet.quiet) {
					if (packet.level > game.level) {
						game.setLevel(packet.level);
						pushTextMenu(GameState.text(57) + packet.level + GameState.text(58), 6);
						showTutorialHint();
					} else if (packet.xp > game.xp) {
						pushTextMenu(GameState.text(39) + (packet.xp - game.xp), 6);
					}
					for (int i = 1; i < 8; i++) {
						if (game.equipped[i] == null) {
							game.equip(i, lastItem);
						}
					}
					lastItem = null;
				}
				game.xp = packet.xp;
				game.spentPoints = packet.spentPoints;
				return;
			case 18:
				addShopItem(packet.item);
				return;
			case 19:
				awaitingReply = false;
				return;
			case 20:
				awaitingReply = false;
				if (stackDepth == 0) {
					pushTextMenu(packet.text, 13);
					return;
				}
				break;
			case 21:
				// Unless quiet, a gold gain gets a notice. An open shop list is always rebuilt
				// because its affordability flags depend on gold.
				if (!packet.quiet) {
					String gain = null;
					// The gold gain is not announced during sellMode.
					if (packet.gold > game.gold && !sellMode) {
						gain = GameState.text(38) + (packet.gold - game.gold);
					}
					if (gain != null) {
						pushTextMenu(gain, 6);
					}
				}
				game.gold = packet.gold;
				if (stackDepth > 0 && menuKinds[stackDepth - 1] == 12) {
					refreshStockRows(menuStack[stackDepth - 1]);
				}
				return;
			case 22:
				game.addSkill(packet.skill);
				if (!packet.quiet) {
					pushTextMenu(GameState.text(66) + packet.skill.name, 6);
					if (packet.skill.special) {
						showHint(11);
						return;
					}
				}
				break;
			case 23:
				if ((sprite = findSprite(packet.objectId)) != null) {
					sprite.marker = packet.marker;
					return;
				}
				break;
			case 24:
				awaitingReply = false;
				addQuest(packet);
				return;
			case 26:
				awaitingReply = false;
				removeQuest(packet.questId);
				return;
			case 27:
				if ((sprite = findSprite(packet.objectId)) != null && !sprite.isCharacter()) {
					Monster monster = (Monster) sprite;
					monster.hp = packet.hp;
					monster.maxHp = packet.maxHp;
					return;
				}
				break;
			case 28:
				awaitingReply = false;
				pushQuestText(packet.questId, packet.text);
				return;
			case 29:
				awaitingReply = false;
				addTradeOffer(packet.item);
				return;
			// A new screen id replaces the view, then falls into the placement code below.
			// Repeating the current screen id is ignored.
			case 32:
				if (packet.screenId == ViewState.screenId) {
					return;
				}
				awaitingReply = false;
				repaint();
				view = null;
				view = new ViewState(packet.screenId, packet.text);
				// fall through to place the player on the new screen
			case 30: {
				// Tile coordinates become pixels at the tile's offset of 8 pixels.
				int x = packet.x * ViewState.tileSize + 8;
				int y = packet.y * ViewState.tileSize + 8;
				game.setPosition(x, y);
				game.state = 0;
				game.setPose((byte) 1);
				// Packet 30 also restores half of hp and mp plus 1. For example, a maximum of 50
				// gives 26. mp stays 0 when the maximum is 0. Text 63 is shown when hint 6 is not.
				if (packet.type == 30) {
					game.hp = (short) (game.stats[0] / 2 + 1);
					game.mp = game.stats[1] == 0 ? (short) 0 : (short) (game.stats[1] / 2 + 1);
					game.refreshStats();
					if (!showHint(6)) {
						pushTextMenu(GameState.text(63), 13);
					}
				}
				// Every old sprite is detached and removed from the overlay before the table is
				// cleared.
				for (final Enumeration e = sprites.elements(); e.hasMoreElements();) {
					Sprite old = (Sprite) e.nextElement();
					old.detach();
					super.overlay.removeSpriteEntry(old);
				}
				sprites.clear();
				return;
			}
			case 31:
				game.applyStatus(packet.status);
				return;
			// Packet 34 resets the player state and sets the menu stack depth to 0 without
			// clearing the stored entries.
			case 34:
				game.resetState();
				stackDepth = 0;
				break;
			case 40: {
				// A "|" line sent by the player's own name is not logged.
				if (packet.sender.equals(game.name) && packet.text.equals("|")) {
					break;
				}
				int style = mapChatText(packet);
				addLogLine(packet.sender, packet.text, style);
				return;
			}
			case 43:
				pushInfoText(packet.text);
				return;
			case 44: {
				pushInfoText(packet.text + GameState.text(129) + packet.detail + GameState.text(100));
				return;
			}
			case 45:
				sendSkill(packet.skill);
				return;
			default:
				break;
		}
	}

	/**
	 * Replaces the marker texts "|" and "^" with texts 168 and 169 in the packet itself. Returns 1
	 * when a replacement happened and 0 otherwise, and addLogLine uses that value as the row
	 * style.
	 */
	private static int mapChatText(final Event packet) {
		int mapped = 1;
		if (packet.text.equals("|")) {
			packet.text = GameState.text(168);
		} else if (packet.text.equals("^")) {
			packet.text = GameState.text(169);
		} else {
			mapped = 0;
		}
		return mapped;
	}

	private void despawnSprite(final int spriteId) {
		final Sprite sprite = findSprite(spriteId);
		if (sprite == null) {
			return;
		}
		if (sprite.isCharacter()) {
			sprite.state = 3;
			sprite.visible = false;
			return;
		}
		removeSprite(spriteId);
	}

	/**
	 * Advances sprite frames and active game logic.
	 */
	private void updateSpriteLogic(final boolean playFrame) throws GameException {
		// Each character thinks once every 8 frames, on the frame where frameCount & 7 equals its
		// running count & 7, which spreads the work across frames. Awake characters think every
		// frame. For example, the third character thinks on frames 3, 11, 19 and so on.
		int npcIndex = 0;
		for (final Enumeration e = sprites.elements(); e.hasMoreElements();) {
			final Sprite sprite = (Sprite) e.nextElement();
			if (playFrame && sprite.isCharacter()) {
				npcIndex++;
				final GameSave npc = (GameSave) sprite;
				if ((super.frameCount & 7)
						== (npcIndex & 7) || npc.awake) {
					npc.think();
				}
			}
			if (hintPending && sprite.typeId == 317) {
				sprite.visible = false;
			}
			sprite.update();
		}

		game.updateEffects();
	}

	private void centerOnPlayer() {
		// The offsets keep the player at the center of the 128-pixel screen, shifted 8 pixels up.
		super.overlay.centerOn(game.x - 64, game.y - 8 - 64);
		view.overlay.scrollTo(game.x - 64, game.y - 8 - 64);
	}

	/**
	 * Returns the player's partner while the player is in state 2, and null otherwise.
	 */
	public static GameSave activeNpc() {
		if (game.state != 2) {
			return null;
		}
		return game.partner;
	}

	/**
	 * Reason 1 leaves the player in state 3 with pose 6. Reason 3 defeats the partner, releases
	 * monsters of the player's group from state 2 and offers hints for low hp, low mp or a
	 * warning. Any other reason returns the player to state 0 with pose 1. In every case the group
	 * is cleared and a fresh overlay is attached.
	 */
	public final void resetWorld(final int reason) throws GameException {
		for (final Enumeration e = sprites.elements(); e.hasMoreElements();) {
			Sprite sprite = (Sprite) e.nextElement();
			sprite.setAnimation(sprite.defaultAnimation);
		}

		if (reason != 1) {
			game.state = 0;
			game.setPose((byte) 1);
		}
		if (reason == 3) {
			Sprite partner = game.partner;
			partner.state = 3;
			partner.setPose((byte) 6);
			partner.groupId = -1;
			for (final Enumeration e2 = sprites.elements(); e2.hasMoreElements();) {
				Sprite other;
				Monster monster;
				if (!(other = (Sprite) e2.nextElement()).isCharacter()
						&& other
						!= game
						&& !other.hidden
						&& (monster = (Monster) other).state == 2
						&& monster.groupId == game.groupId) {
					monster.state = 0;
				}
			}
			if (game.hp <= game.stats[0] / 2) {
				showHint(4);
			}
			if (game.mp < game.stats[1] / 2 && game.usesMagic) {
				showHint(5);
			}
			if (game.hasWarning()) {
				showHint(16);
			}
			showTutorialHint();
		} else if (reason == 1) {
			game.state = 3;
			game.setPose((byte) 6);
		}
		game.groupId = -1;
		super.clearKeyState();
		view.overlay = new Overlay();
		visibleHeight = -1;
		attach();
	}

	/**
	 * Clears world state before leaving the screen.
	 */
	public final void clearTexts() {
		view.overlay = null;
		for (final Enumeration e = sprites.elements(); e.hasMoreElements();) {
			final Sprite sprite = (Sprite) e.nextElement();
			sprite.detach();
			sprite.setFrame(-1);
		}

		if (!dialogMode) {
			for (int i = 0; i < stackDepth; i++) {
				menuStack[i] = null;
			}
			stackDepth = 0;
		}
		super.clearTexts();
	}

	// '~' starts a placeholder; "~t" shows the value as a percentage.
	private static String formatItemText(final ShopEntry entry) {
		final String format = entry.format;
		final StringBuffer description = new StringBuffer();
		for (int i = 0; i < format.length(); i++) {
			char token = format.charAt(i);
			if (token != '~') {
				description.append(token);
			} else {
				boolean percent = false;
				i++;
				// After "~t", the next character selects the value. Unknown selectors insert 0.
				// 'c' and 's' always print as percentages. For example, a format of "Hit ~c" with
				// chance 7 passes 700 to formatPercent.
				if ((token = format.charAt(i)) == 't') {
					percent = true;
					i++;
					token = format.charAt(i);
				}
				short value = 0;
				switch (token) {
					case '1':
						value = entry.value1;
						break;
					case '2':
						value = entry.value2;
						break;
					case 'c':
						value = entry.chance;
						percent = true;
						break;
					case 'm':
						value = entry.manaCost;
						break;
					case 's':
						value = entry.successRate;
						percent = true;
						break;
					default:
						break;
				}
				if (percent) {
					description.append(MenuPanel.formatPercent(value * 100));
				} else {
					description.append(value);
				}
			}
		}
		return description.toString();
	}

	/**
	 * Height of the hint panel: one text line plus 4 pixels.
	 */
	private static int panelHeight() {
		return Font2.lineHeight() + 4;
	}

	private static int bottomMargin() {
		return 2 + GameScreen2.getSoftKeyHeight();
	}

	/**
	 * Top edge for menus that sit above both the hint panel and the soft keys.
	 */
	private static int menuTop() {
		return 128 - bottomMargin() - panelHeight();
	}
}
