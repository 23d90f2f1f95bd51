package unnamed;

/**
 * A tile of the location.
 */
public final class Point {
	public short x;
	public short y;

	public Point(short x, short y) {
		this.x = x;
		this.y = y;
	}

	public short getX() {
		return x;
	}

	public short getY() {
		return y;
	}

	/** The same tile or one of the eight around it. */
	public static boolean near(Point a, Point b) {
		return Math.abs(a.x - b.x) <= 1 && Math.abs(a.y - b.y) <= 1;
	}

	/** Next to each other in a row or a column. */
	public static boolean adjacent(Point a, Point b) {
		return Math.abs(a.x - b.x) + Math.abs(a.y - b.y) == 1;
	}
}
