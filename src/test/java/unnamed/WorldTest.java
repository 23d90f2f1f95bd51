/*
 * Logs a new player in and checks the play screen's world. It checks the start tile, the opening
 * hint, a step right and a sprite moved by the server. It also checks the health bar drawn beside
 * a near sprite, and a character that walks up and engages the player. spawn() builds the type-3
 * events used here and in WorldRulesTest.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {
	/**
	 * Coordinates are narrowed to short and kind and flags to byte, so larger values wrap; graphic
	 * is always 30.
	 */
	static Event spawn(int id, String name, int x, int y, int kind, int flags) {
		Event e = new Event();
		e.type = 3;
		e.objectId = id;
		e.name = name;
		e.x = (short) x;
		e.y = (short) y;
		e.kind = (byte) kind;
		e.flags = (byte) flags;
		e.graphic = 30;
		return e;
	}

	@Test
	public void playerWalksSpritesMoveAndCharactersThink() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("walker");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Hashtable sprites = (Hashtable) Emulator.field(world, "sprites");
		// The stand-in's merchant, quest giver, fight character and exit are there; the player
		// stands on his tile with full hp.
		assertTrue(sprites.containsKey(new Integer(1)) && sprites.containsKey(new Integer(3)) && sprites.containsKey(new Integer(4)));
		assertEquals(2, player.position.x);
		assertEquals(6, player.position.y);
		assertTrue(player.hp > 0 && player.hp == player.stats[0]);
		// Hint 0 shows first; select closes it.
		assertEquals(1, ((Integer) Emulator.field(world, "stackDepth")).intValue());
		Emulator.press(Emulator.SELECT);
		assertEquals(0, ((Integer) Emulator.field(world, "stackDepth")).intValue());

		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor(2000, () -> player.position.x == 3);
		// Pixel x is tile * 16 + 8, the tile's centre: 3 * 16 + 8 = 56.
		assertEquals(3 * 16 + 8, player.x);
		assertEquals(6, player.position.y);

		// The stand-in moves its wanderer.
		Sprite wanderer = null;
		for (java.util.Enumeration e = sprites.elements(); e.hasMoreElements();) {
			Sprite s = (Sprite) e.nextElement();
			// Picks a nameless, flagless sprite that is no character; if several match, the last
			// one enumerated is kept.
			if (s.name.length() == 0 && !s.isCharacter() && s.flags == 0) {
				wanderer = s;
			}
		}
		final Sprite moving = wanderer;
		final short x0 = moving.moveTarget.x, y0 = moving.moveTarget.y;
		// Only the server changes moveTarget here, so a changed target shows it moved the
		// wanderer.
		Emulator.waitFor(15000, () -> moving.moveTarget.x != x0 || moving.moveTarget.y != y0);

		// A sprite within two tiles gets its health bar beside it.
		Emulator.deliver(spawn(901, "", player.position.x + 1, player.position.y, 0, 0));
		Sprite near = (Sprite) sprites.get(new Integer(901));
		Image image = Image.createImage(128, 128);
		Method drawAll = TextEntryScreen.class.getDeclaredMethod("drawAll", Graphics.class);
		drawAll.setAccessible(true);
		// drawAll is private, so it is invoked by reflection onto an off-screen 128 by 128 image.
		drawAll.invoke(world, image.getGraphics());
		int[] pixel = new int[1];
		// The player is drawn at (64, 64), so the sampled pixel is the near sprite's offset from
		// the player plus (10, 10 - 11). Alpha is masked off, and either bar colour is accepted.
		image.getRGB(pixel, 0, 1, near.x - player.x + 64 + 10, near.y - player.y + 64 - 11 + 10, 1, 1);
		assertTrue((pixel[0] & 0xffffff) == 0x8000 || (pixel[0] & 0xffffff) == 0xc8ffc8);
		Emulator.remove(901);

		// A character three tiles away wakes, walks up and engages the player.
		Emulator.deliver(spawn(900, "Тень", 3, 3, 1, 0));
		final GameSave shadow = (GameSave) sprites.get(new Integer(900));
		Emulator.waitFor(3000, () -> shadow.awake);
		// Player state 2 with shadow as partner is what engaged means here.
		Emulator.waitFor(5000, () -> player.state == 2);
		assertSame(shadow, player.partner);
		assertTrue(Point.near(shadow.position, player.position));
	}
}
