/*
 * Reads one ability from a DataInputStream in a fixed order: id, rank, name, special flag, format,
 * the two values, chance, mana cost and success rate. Each field is read right after the one
 * before, so reading one out of order or with the wrong width misreads every field after it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An ability. format is its description, with '~' placeholders for the values below.
 */
public final class ShopEntry {
	public short id;
	public byte rank;
	public String name;
	public boolean special;
	public String format;
	public short value1;
	public short value2;
	public short chance;
	public short manaCost;
	public short successRate;

	public static ShopEntry read(DataInputStream in) throws IOException {
		ShopEntry e = new ShopEntry();
		e.id = in.readShort();
		e.rank = in.readByte();
		e.name = in.readUTF();
		e.special = in.readBoolean();
		e.format = in.readUTF();
		e.value1 = in.readShort();
		e.value2 = in.readShort();
		e.chance = in.readShort();
		e.manaCost = in.readShort();
		e.successRate = in.readShort();
		return e;
	}
}
