/*
 * Decodes the server's messages into flat Event records. read() takes the type byte, then reads
 * only the fields that type carries. Every other field keeps its default, so link stays -1 and the
 * strings and objects stay null unless the message sends them. EventQueue's reader thread passes
 * read() a buffer holding exactly one message body. If a case reads more fields than the body
 * holds, read() throws EOFException, and that loop treats it as a lost connection. readShorts
 * decodes counted lists of shorts, and nextSeed hands out random seeds from one shared generator.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * One message from the server. read() fills only the fields its type carries.
 */
public final class Event {
	private static final Random random = new Random();

	public int type;
	public String title;
	public String message;
	public int objectId;
	public String name;
	public short x;
	public short y;
	/** Group link; -1 means no group. */
	public long link = -1L;
	public short graphic;
	public byte kind;
	public byte flags;
	public String text;
	public String sender;
	public String detail;
	public Item item;
	public int itemId;
	public byte count;
	public boolean quiet;
	public short[] stats;
	public byte level;
	public int xp;
	public byte spentPoints;
	public int gold;
	public ShopEntry skill;
	public byte marker;
	/** Type 26: low 16 bits are the quest id, the bits above the stage. */
	public int questId;
	public String questTitle;
	public String questText;
	public String counterLabel;
	public short goal;
	public short progress;
	public short giverType;
	public short hp;
	public short maxHp;
	public short screenId;
	public byte status;

	/**
	 * Reads one message body: the type byte, then the fields of that type in order.
	 */
	public static Event read(DataInputStream in) throws IOException {
		Event e = new Event();
		// The type is read unsigned, so a type byte of 0x80 or above stays positive. A type that
		// no case names returns an Event with only this field set.
		e.type = in.readUnsignedByte();
		switch (e.type) {
			case 0:
			case 1:
			case 37:
				// Each case must read its fields in the exact order the server writes them; one
				// wrong read shifts every later field of this message.
				e.title = in.readUTF();
				e.message = in.readUTF();
				break;
			case 35:
				e.message = in.readUTF();
				break;
			case 6:
				e.objectId = in.readInt();
				e.name = in.readUTF();
				e.screenId = in.readShort();
				e.text = in.readUTF();
				e.kind = in.readByte();
				break;
			case 3:
				e.objectId = in.readInt();
				e.name = in.readUTF();
				e.x = in.readShort();
				e.y = in.readShort();
				e.graphic = in.readShort();
				e.kind = in.readByte();
				e.flags = in.readByte();
				// This overwrites the -1 default; types 3 and 8 are the only ones that send a
				// link.
				e.link = in.readLong();
				e.hp = in.readShort();
				e.maxHp = in.readShort();
				e.level = in.readByte();
				break;
			case 4:
				e.objectId = in.readInt();
				e.x = in.readShort();
				e.y = in.readShort();
				break;
			case 5:
			case 7:
			case 9:
			case 33:
				e.objectId = in.readInt();
				break;
			case 8:
				e.objectId = in.readInt();
				e.link = in.readLong();
				break;
			case 11:
				e.objectId = in.readInt();
				e.text = in.readUTF();
				break;
			case 12:
			case 40:
				e.sender = in.readUTF();
				e.text = in.readUTF();
				break;
			case 13:
				// Item.read consumes the item's own fields first, so quiet is the byte that
				// follows them.
				e.item = Item.read(in);
				e.quiet = in.readBoolean();
				break;
			case 14:
				e.itemId = in.readInt();
				e.count = in.readByte();
				e.quiet = in.readBoolean();
				break;
			case 15:
				e.objectId = in.readInt();
				e.stats = readShorts(in);
				break;
			case 16:
				e.objectId = in.readInt();
				e.level = in.readByte();
				break;
			case 17:
				e.quiet = in.readBoolean();
				e.level = in.readByte();
				e.xp = in.readInt();
				e.spentPoints = in.readByte();
				break;
			case 18:
			case 29:
				e.item = Item.read(in);
				break;
			case 20:
			case 43:
				e.text = in.readUTF();
				break;
			case 44:
				e.text = in.readUTF();
				e.detail = in.readUTF();
				break;
			case 21:
				e.quiet = in.readBoolean();
				e.gold = in.readInt();
				break;
			case 22:
				e.skill = ShopEntry.read(in);
				e.quiet = in.readBoolean();
				break;
			case 45:
				e.skill = ShopEntry.read(in);
				break;
			case 23:
				e.objectId = in.readInt();
				e.marker = in.readByte();
				break;
			case 24:
				e.questId = in.readInt();
				e.questTitle = in.readUTF();
				e.questText = in.readUTF();
				e.counterLabel = in.readUTF();
				// On the wire, progress comes before goal.
				e.progress = in.readShort();
				e.goal = in.readShort();
				e.quiet = in.readBoolean();
				e.giverType = in.readShort();
				break;
			case 25:
				e.questId = in.readInt();
				e.progress = in.readShort();
				e.giverType = in.readShort();
				break;
			case 26:
				e.questId = in.readInt();
				break;
			case 27:
				e.objectId = in.readInt();
				e.hp = in.readShort();
				e.maxHp = in.readShort();
				break;
			case 28:
				e.questId = in.readInt();
				e.text = in.readUTF();
				break;
			case 30:
				e.x = in.readShort();
				e.y = in.readShort();
				break;
			case 31:
				e.status = in.readByte();
				break;
			case 32:
				e.screenId = in.readShort();
				e.text = in.readUTF();
				e.x = in.readShort();
				e.y = in.readShort();
				break;
			case 10:
			case 36:
			case 39:
				// Fight: 10 a side's hp after a move, 36 the player's mp in hp, 39 the end with
				// the result in level (3 won, 1 lost).
				e.objectId = in.readInt();
				e.hp = in.readShort();
				e.maxHp = in.readShort();
				e.level = in.readByte();
				e.text = in.readUTF();
				break;
			default:
				// 2, 19, 34, 41, 42, 50 and unknown types carry nothing.
				break;
		}
		return e;
	}

	/**
	 * A short count followed by that many shorts.
	 */
	public static short[] readShorts(DataInputStream in) throws IOException {
		// readShort is signed, so a count of 0x8000 or more, such as 0xFFFF read as -1, is clamped
		// to 0. The result is then empty and the rest of the body is left unread.
		int n = in.readShort();
		if (n < 0) {
			n = 0;
		}
		short[] values = new short[n];
		for (int i = 0; i < n; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	/**
	 * Index of stat number i (0..8) in a stats or bonuses array.
	 */
	public static int statIndex(int i) {
		// Stats are laid out in stat-number order, so stat 3 maps to index 3.
		return i;
	}

	public static int nextSeed() {
		// Locks the one shared generator so that concurrent callers take turns.
		synchronized (random) {
			return random.nextInt();
		}
	}
}
