package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An item's material: one id byte on the wire.
 */
public final class Material {
	public byte id;

	public static Material read(DataInputStream in) throws IOException {
		Material m = new Material();
		m.id = in.readByte();
		return m;
	}
}
