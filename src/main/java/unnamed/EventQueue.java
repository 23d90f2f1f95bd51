package unnamed;

import game.EntisAge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The server connection. Wire format, both ways: each message is a 2-byte unsigned length, then
 * that many bytes: a type byte and the type's fields (Event.read, Command.write).
 */
public final class EventQueue {
	private static final Object lock = new Object();
	private static final Object writeLock = new Object();
	private static final Vector events = new Vector();
	private static final Vector outgoing = new Vector();
	private static StreamConnection connection;
	private static DataInputStream in;
	private static DataOutputStream out;
	private static boolean connected;
	/** Bumped by every connect and stop, so old threads know they are stale. */
	private static int generation;

	private EventQueue() {
	}

	public static boolean connect(String address) {
		stop();
		StreamConnection c = null;
		DataInputStream i = null;
		DataOutputStream o = null;
		try {
			c = (StreamConnection) Connector.open(address);
			i = c.openDataInputStream();
			o = c.openDataOutputStream();
		} catch (SecurityException e) {
			closeAll(c, i, o);
			EntisAge.instance.gameThread.showNetworkWarning();
			return false;
		} catch (IOException e) {
			closeAll(c, i, o);
			return false;
		} catch (RuntimeException e) {
			// A malformed address or a connection that is no stream.
			closeAll(c, i, o);
			return false;
		}
		final int gen;
		synchronized (lock) {
			connection = c;
			in = i;
			out = o;
			connected = true;
			gen = ++generation;
		}
		final DataInputStream input = i;
		new Thread() {
			public void run() {
				readLoop(input, gen);
			}
		}.start();
		new Thread() {
			public void run() {
				writeLoop(gen);
			}
		}.start();
		return true;
	}

	public static boolean isConnected() {
		synchronized (lock) {
			return connected;
		}
	}

	private static void readLoop(DataInputStream input, int gen) {
		try {
			while (true) {
				byte[] body = new byte[input.readUnsignedShort()];
				input.readFully(body);
				Event e = Event.read(new DataInputStream(new ByteArrayInputStream(body)));
				synchronized (lock) {
					if (gen != generation) {
						return;
					}
					events.addElement(e);
				}
			}
		} catch (IOException ex) {
			// End of stream or a broken socket.
		} catch (RuntimeException ex) {
		}
		synchronized (lock) {
			if (gen != generation) {
				return;
			}
			Event lost = new Event();
			lost.type = 2;
			events.addElement(lost);
		}
		close(gen);
	}

	private static void writeLoop(int gen) {
		while (true) {
			synchronized (outgoing) {
				while (outgoing.isEmpty()) {
					synchronized (lock) {
						if (gen != generation) {
							return;
						}
					}
					try {
						outgoing.wait(1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			flush();
		}
	}

	/**
	 * Writes the queued commands and this one, then flushes.
	 */
	public static void send(Command command) {
		synchronized (outgoing) {
			outgoing.addElement(command);
		}
		flush();
	}

	/**
	 * Queues a command; the writer thread or flush() sends it.
	 */
	public static void post(Command command) {
		synchronized (outgoing) {
			if (!isConnected()) {
				return;
			}
			outgoing.addElement(command);
			outgoing.notify();
		}
	}

	public static void flush() {
		synchronized (writeLock) {
			writeQueued();
			DataOutputStream o = out;
			if (o == null) {
				return;
			}
			try {
				o.flush();
			} catch (IOException e) {
			}
		}
	}

	private static void writeQueued() {
		DataOutputStream o = out;
		while (true) {
			Command c;
			synchronized (outgoing) {
				if (outgoing.isEmpty()) {
					return;
				}
				c = (Command) outgoing.elementAt(0);
				outgoing.removeElementAt(0);
			}
			if (o == null) {
				continue;
			}
			try {
				writeFrame(o, c);
			} catch (IOException e) {
			}
		}
	}

	private static void writeFrame(DataOutputStream o, Command command) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		command.write(new DataOutputStream(bytes));
		byte[] body = bytes.toByteArray();
		o.writeShort(body.length);
		o.write(body);
	}

	public static boolean hasMessages() {
		synchronized (lock) {
			return !events.isEmpty();
		}
	}

	/**
	 * The oldest queued event, or null.
	 */
	public static Event poll() {
		synchronized (lock) {
			if (events.isEmpty()) {
				return null;
			}
			Event e = (Event) events.elementAt(0);
			events.removeElementAt(0);
			return e;
		}
	}

	/**
	 * Closes the connection without queuing a type 2 event.
	 */
	public static void stop() {
		close(-1);
	}

	/**
	 * Closes the connection of generation gen, or any when gen is -1.
	 */
	private static void close(int gen) {
		StreamConnection c;
		DataInputStream i;
		DataOutputStream o;
		synchronized (lock) {
			if (gen != -1 && gen != generation) {
				return;
			}
			generation++;
			connected = false;
			c = connection;
			i = in;
			o = out;
			connection = null;
			in = null;
			out = null;
		}
		synchronized (outgoing) {
			outgoing.notifyAll();
		}
		closeAll(c, i, o);
	}

	/**
	 * Drops queued events and commands.
	 */
	public static void clear() {
		synchronized (lock) {
			events.removeAllElements();
		}
		synchronized (outgoing) {
			outgoing.removeAllElements();
		}
	}

	private static void closeAll(StreamConnection c, DataInputStream i, DataOutputStream o) {
		try {
			if (o != null) {
				o.close();
			}
		} catch (IOException e) {
		}
		try {
			if (i != null) {
				i.close();
			}
		} catch (IOException e) {
		}
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}
}
