/*
 * Holds one item record read from a DataInputStream and builds its display texts: name with count,
 * price line, and a stats line from the bonuses. Category numbers decide whether an item is
 * equippable, consumable, two-handed or blocking.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Item {
	public static final short[] nameIds = new short[] {
		1488, 1490,
		1489, 1495,
		-1, -1, -1, -1, -1,
		1492, 1487, 1491,
		1493, -1, -1, -1, -1, -1};
	public int id;
	public String name;
	public short category;
	public byte quality;
	public short[] bonuses;
	public Material material;
	public int price;
	public int count; 
	
	/**
	 * Equal when the ids match, whatever the other fields hold.
	 */
	public final boolean equals(Object obj) {
		if (id == ((Item)obj).id) {
			return true;
		}
		return false;
	}

	/**
	 * Fields must be read in exactly this order; category, quality and count each come from one
	 * signed byte.
	 */
	public static Item read(DataInputStream in) throws IOException {
		Item i = new Item();
		i.id = in.readInt();
		i.name = in.readUTF();
		i.bonuses = Event.readShorts(in);
		i.material = Material.read(in);
		i.category = in.readByte();
		i.quality = in.readByte();
		i.price = in.readInt();
		i.count = in.readByte();
		// An empty description is sent for none.
		i.description = in.readUTF();
		if (i.description.length() == 0) {
			i.description = null;
		}
		i.level = in.readShort();
		return i;
	}

	public final String getNameText(boolean equipped) {
		String s = name;
		// An equipped item leaves one out: count 3 shows "(2)". A count of exactly one shows the
		// bare name.
		int c = equipped ? count - 1 : count;
		if (c != 1) {
			s = s + " (" + c + ")";
		}
		return s;
	}

	public final String getPriceText() {
		String s = name;
		if (count > 1) {
			s = s + "(" + count + ")";
		}
		s = s + ": $" + price * count;
		return s;
	}

	/**
	 * Lists each of nine stats with a non-zero bonus. For stat 2 it appends reqScore + bonuses[3]
	 * in thousands and hundreds: 2350 gives "/2,3" and 2050 gives "/2". With no stats it falls
	 * back to the name or the price text.
	 */
	public final String getDescription(int reqScore, boolean nameOnly) {
		String stats = "";

		for (int i = 0; i < 9; i++) {
			int stat = bonuses[Event.statIndex(i)];
			if (stat != 0) {
				stats = stats + Resources.getText(27 + i) + " +" + stat;
				if (category == 8) {
					// two 16-bit values packed per stat
					long caps = TextEntryScreen.packState();
					// For stat 0 the two values are the 16-bit fields at bits 48 and 32 of the
					// packed state; for stat 1 they are at bits 16 and 0.
					stats = stats + "      " + (caps >> 48 - 32 * i & 0xFFFFL) + " / " + (caps >> (1 - i) * 32 & 0xFFFFL);
				}

				if (i == 2) {
					stat = reqScore + bonuses[3];
					int rank = stat / 1000;
					int sub = stat / 100 % 10;
					stats = stats + "/" + rank;
					if (sub > 0) {
						stats = stats + "," + sub;
					}

					stats = stats + Resources.getText(100);
				} else {
					stats = stats + ". ";
				}
			}
		}

		if (stats.length() > 0) {
			return stats;
		} else if (nameOnly) {
			return name;
		} else {
			return getPriceText();
		}
	}

	public final boolean isEquippable() {
		if (category != 11 && category != 12 && category != 10 && category != 3) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean isConsumable() {
		if (category == 1) {
			return true;
		} else {
			return false;
		}
	}

	public String description;
	/** Level the item is meant for. */
	public int level;

	/** Category 11 is a two-handed weapon. */
	public final boolean isTwoHanded() {
		return category == 11;
	}

	/** Category 12 blocks (a shield). */
	public final boolean isBlocking() {
		return category == 12;
	}
}
