package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class WorldRulesTest {
	private static Event move(int id, int x, int y) {
		Event e = new Event();
		e.type = 4;
		e.objectId = id;
		e.x = (short) x;
		e.y = (short) y;
		return e;
	}

	@Test
	public void blockingFarSpritesAndSpawnOfAKnownId() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("rules");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Hashtable sprites = (Hashtable) Emulator.field(world, "sprites");
		Emulator.standAlone();
		int px = player.position.x, py = player.position.y;

		// A monster (flag 4) blocks the step; a sprite with no flags and no marker does not.
		Emulator.deliver(WorldTest.spawn(910, "", px, py + 1, 2, 0));
		Emulator.deliver(WorldTest.spawn(911, "", px + 1, py, 0, 0));
		Emulator.press(Emulator.DOWN);
		Emulator.frames(6);
		assertEquals(py, player.position.y);
		if (Emulator.topMenu(world) != null) {
			Emulator.press(Emulator.SELECT);
		}
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor(2000, () -> player.position.x == px + 1);

		// A walking sprite six tiles away or more is stopped on its target tile at once; a near
		// one walks on.
		Emulator.deliver(WorldTest.spawn(912, "Далёкий", px + 8, py, 0, 4));
		Emulator.deliver(WorldTest.spawn(913, "Близкий", px + 1, py + 2, 0, 4));
		Sprite far = (Sprite) sprites.get(new Integer(912));
		Sprite near = (Sprite) sprites.get(new Integer(913));
		Emulator.deliver(move(912, px + 8, py + 1));
		Emulator.deliver(move(913, px + 1, py + 3));
		Emulator.frames(2);
		assertEquals((py + 1) * 16 + 8, far.y);
		assertTrue(near.y < (py + 3) * 16 + 8);

		// A known id revives a dead character; for anything else it is ignored.
		Emulator.deliver(WorldTest.spawn(914, "Тень", px + 5, py + 5, 1, 0));
		GameSave shadow = (GameSave) sprites.get(new Integer(914));
		Event despawn = new Event();
		despawn.type = 7;
		despawn.objectId = 914;
		Emulator.deliver(despawn);
		assertEquals(3, shadow.state);
		assertFalse(shadow.visible);
		Emulator.deliver(WorldTest.spawn(914, "Тень", px + 5, py + 5, 1, 0));
		assertSame(shadow, sprites.get(new Integer(914)));
		assertEquals(0, shadow.state);
		assertTrue(shadow.visible);
		Emulator.deliver(WorldTest.spawn(913, "Другой", px, py, 0, 0));
		assertEquals("Близкий", near.name);
		// A despawned sprite that is no character is removed.
		despawn.objectId = 913;
		Emulator.deliver(despawn);
		assertNull(sprites.get(new Integer(913)));
	}
}
