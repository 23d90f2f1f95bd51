package unnamed;

/**
 * Something placed on the screen: a panel or a sprite.
 */
public class Npc {
	public int x;
	public int y;
	public boolean visible = true;
}
