package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class ChatRulesTest {
	private TextEntryScreen chat;

	private void typed(String text) throws Exception {
		chat.inputText = text;
		chat.onInputStateChanged(false);
	}

	@Test
	public void completionSplitAndLearnedListLimits() throws Exception {
		GameThread thread = Emulator.startLoaded();
		chat = new TextEntryScreen(thread.canvas);
		TextEntryScreen.game = new Account(1, "me");
		Method handleKey = TextEntryScreen.class.getDeclaredMethod("handleKey", int.class, int.class);
		handleKey.setAccessible(true);
		chat.setTextInputMode(true, false);
		handleKey.invoke(chat, 0, 0);

		// The whole input against the phrases first, then the last word against the words.
		typed("при");
		assertEquals("привет всем", chat.suggestion);
		typed("идём за");
		assertEquals("идём задание", chat.suggestion);
		typed("как ж");
		assertEquals("", chat.suggestion);
		// "name:text" splits only with the colon inside and no speaker yet.
		typed(":hi");
		assertNull(chat.speaker);
		typed("ann:");
		assertNull(chat.speaker);
		typed("ann:hi");
		assertEquals("ann", chat.speaker);
		assertEquals("hi", chat.inputText);
		typed("bob:x");
		assertEquals("ann", chat.speaker);
		chat.speaker = null;

		// Sent text is learned: at most 10 phrases and 15 words past the loaded ones, the
		// oldest learned going first; the last word of a text is not learned.
		int phrases = chat.phraseBaseCount, words = chat.wordBaseCount;
		for (int i = 0; i < 12; i++) {
			chat.setTextInputMode(true, false);
			chat.inputText = "фраза" + i + " слово" + i + " ещё" + i;
			handleKey.invoke(chat, 0x8000, 0);
		}
		Vector learned = chat.phrases;
		assertEquals(phrases + 10, learned.size());
		assertEquals("фраза2 слово2 ещё2", learned.elementAt(phrases));
		assertEquals(words + 15, chat.words.size());
		assertEquals("слово4", chat.words.elementAt(words));
		assertFalse(chat.words.contains("ещё11"));
	}
}
