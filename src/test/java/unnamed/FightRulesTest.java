/*
 * Checks how fight messages depend on an open fight screen: an exchange (10) arriving with none
 * open leaves hp unchanged, while one arriving after a sprite beside the player has opened the
 * fight sets hp. A loss then closes the screen and keeps the player dead until a respawn brings
 * back the world screen.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FightRulesTest {
	/**
	 * maxHp is fixed at 50 and text left empty, so only type, target, hp and level vary.
	 */
	private static Event fightMessage(int type, int id, int hp, int level) {
		Event e = new Event();
		e.type = type;
		e.objectId = id;
		e.hp = (short) hp;
		e.maxHp = 50;
		e.level = (byte) level;
		e.text = "";
		return e;
	}

	@Test
	public void messageWithNoFightOpenIsLostAndALostFightKillsThePlayer() throws Exception {
		GameThread thread = Emulator.loginNewPlayer("loser");
		TextEntryScreen world = thread.playScreen;
		Account player = TextEntryScreen.game;
		Emulator.standAlone();
		short hp = player.hp;
		// hp 1 would show if this were applied; no fight screen exists yet, so it is dropped.
		Emulator.deliver(fightMessage(10, player.objectId, 1, 0));
		assertEquals(hp, player.hp);

		Emulator.deliver(WorldTest.spawn(930, "Враг", player.position.x + 1, player.position.y, 1, 0));
		Emulator.waitFor(5000, () -> thread.fightScreen != null);
		LoadScreen fight = thread.fightScreen;
		// An exchange keeps the screen open (result 0).
		Emulator.deliver(fightMessage(10, player.objectId, 5, 0));
		assertEquals(5, player.hp);
		assertSame(fight, thread.fightScreen);
		// Lost (39 with 1): the screen closes and the player lies dead until the respawn (30).
		Emulator.deliver(fightMessage(39, 930, 0, 1));
		Emulator.waitFor(3000, () -> thread.fightScreen == null);
		assertEquals(3, player.state);
		assertEquals(2, player.partner.state);
		Event respawn = new Event();
		respawn.type = 30;
		respawn.x = 2;
		respawn.y = 6;
		Emulator.deliver(respawn);
		assertEquals(0, player.state);
		// Half of the maximum plus one, as on any respawn.
		assertEquals(player.stats[0] / 2 + 1, player.hp);
		assertSame(world, thread.canvas.screen);
	}
}
