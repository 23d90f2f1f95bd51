package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One request to the server. write() puts the type byte and the fields of that type; EventQueue
 * frames it.
 */
public final class Command {
	public final byte type;
	public String userName;
	public String password;
	public String clientId;
	public byte characterClass;
	public String target;
	public String text;
	public int itemId;
	public int objectId;
	public int amount;
	public int skillId;

	public Command(byte type) {
		this.type = type;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(type);
		switch (type) {
			case 0:
			case 18:
				out.writeUTF(str(userName));
				out.writeUTF(str(password));
				out.writeUTF(str(clientId));
				if (type == 18) {
					out.writeByte(characterClass);
				}
				break;
			case 7:
				out.writeUTF(str(text));
				break;
			case 8:
				out.writeUTF(str(target));
				out.writeUTF(str(text));
				break;
			case 9:
				out.writeInt(objectId);
				break;
			case 10:
			case 11:
				out.writeInt(objectId);
				out.writeInt(itemId);
				out.writeByte(amount);
				break;
			case 12:
				out.writeInt(itemId);
				out.writeUTF(str(target));
				break;
			case 13:
			case 14:
				out.writeInt(itemId);
				break;
			case 16:
				out.writeInt(objectId);
				out.writeInt(itemId);
				break;
			case 23:
				// objectId is the opponent when used in a fight, else 0.
				out.writeShort(skillId);
				out.writeByte(amount);
				out.writeInt(objectId);
				break;
			default:
				// 3, 21, 22 carry nothing.
				break;
		}
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}
}
