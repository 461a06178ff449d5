/*
 * Stand-in for an IBM i host (test support, not a real IBM i): the data queue server. FIFO and
 * keyed queues made by CRTDTAQ; read, peek and write, with reads that wait for an entry. Requests
 * on one socket may overlap, so a waiting read runs on its own thread.
 */
package standin;

import static standin.IBMiHost.u16;
import static standin.IBMiHost.u32;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class DataQueueConnection extends HostConnection {

	public DataQueueConnection(IBMiHost host, Socket socket) throws IOException {
		super(host, socket, "QZHQSSRV");
	}

	@Override
	protected boolean handle(byte[] request, int requestId) throws IOException {
		if (requestId == 0x0000) {
			send(reply(request, 0x8000, 6, new Out().u32(1).u16(0).toByteArray()));
			return true;
		}
		String name = IBMiHost.text(request, 20, 10).trim();
		String library = IBMiHost.text(request, 30, 10).trim();
		HostState.DataQueue queue = host.state.find(library, name, HostState.DataQueue.class);
		if (queue == null) {
			boolean libraryFound = library.equals("*LIBL") || host.state.libraryExists(library);
			send(error(request, libraryFound ? "CPF9801" : "CPF9810", libraryFound
					? "Object " + name + " in library " + library + " not found." : "Library " + library + " not found."));
			return true;
		}
		boolean keyed = request.length > 40 && (request[40] & 0xFF) == 0xF1;
		switch (requestId) {
			case 0x0001:
				send(reply(request, 0x8001, 61, new Out().u16(0).u32(queue.maxLength).u8(0xF0).u8(queue.keyLength > 0 ? 0xF2 : 0xF0)
						.u16(queue.keyLength).u8(0xF0).bytes(IBMiHost.ebcdic("", 50)).toByteArray()));
				return true;
			case 0x0002:
				byte[] key = keyed ? find(request, 48, 0x5002) : null;
				if (!checkKey(request, queue, key)) {
					return true;
				}
				int wait = u32(request, 43);
				if (wait == 0) {
					answerRead(request, queue, key, 0);
				} else {
					Thread reader = new Thread(() -> {
						try {
							answerRead(request, queue, key, wait);
						} catch (IOException e) {
							// the client went away
						}
					}, "data queue read");
					reader.setDaemon(true);
					reader.start();
				}
				return true;
			case 0x0005:
				byte[] data = find(request, 42, 0x5001);
				byte[] entryKey = keyed ? find(request, 42, 0x5002) : null;
				if (checkKey(request, queue, entryKey)) {
					if (data.length > queue.maxLength) {
						send(error(request, "CPF2498", "Invalid length. MAXLEN for data queue " + name + " in " + library + " is " + queue.maxLength + "."));
					} else {
						write(queue, new HostState.Entry(entryKey, data));
						send(reply(request, 0x8002, 2, new Out().u16(0xF000).toByteArray()));
					}
				}
				return true;
			default:
				return false;
		}
	}

	/** A keyed queue needs a key of its key length; a non-keyed queue takes none. */
	private boolean checkKey(byte[] request, HostState.DataQueue queue, byte[] key) throws IOException {
		if (queue.keyLength > 0 && (key == null || key.length != queue.keyLength)) {
			send(error(request, "CPF9506", "Key length not valid for data queue."));
			return false;
		}
		if (queue.keyLength == 0 && key != null) {
			send(error(request, "CPF9502", "Data queue is not a keyed data queue."));
			return false;
		}
		return true;
	}

	private void write(HostState.DataQueue queue, HostState.Entry entry) {
		synchronized (host.state) {
			int index = queue.entries.size();
			while (entry.key != null && index > 0 && Arrays.compareUnsigned(queue.entries.get(index - 1).key, entry.key) > 0) {
				index--;
			}
			queue.entries.add(index, entry);
			host.state.notifyAll();
		}
	}

	/** Waits up to wait seconds (negative: forever) for a matching entry, then answers. */
	private void answerRead(byte[] request, HostState.DataQueue queue, byte[] key, int wait) throws IOException {
		boolean peek = (request[47] & 0xFF) == 0xF1;
		String search = key == null ? "" : IBMiHost.text(request, 41, 2);
		long deadline = System.currentTimeMillis() + wait * 1000L;
		HostState.Entry entry = null;
		int index = -1;
		synchronized (host.state) {
			while (!closed) {
				index = match(queue.entries, search, key);
				long left = deadline - System.currentTimeMillis();
				if (index >= 0 || (wait >= 0 && left <= 0)) {
					break;
				}
				try {
					host.state.wait(wait < 0 ? 0 : left);
				} catch (InterruptedException e) {
					return;
				}
			}
			if (index >= 0 && !closed) {
				entry = peek ? queue.entries.get(index) : queue.entries.remove(index);
			}
		}
		if (entry == null) {
			send(reply(request, 0x8002, 2, new Out().u16(0xF006).toByteArray()));
			return;
		}
		Out body = new Out().u16(0).bytes(IBMiHost.ebcdic("", 36)).item(0x5001, entry.data);
		if (entry.key != null || entry.data.length == 0) {
			body.item(0x5002, entry.key == null ? new byte[0] : entry.key);
		}
		try {
			send(reply(request, 0x8003, 38, body.toByteArray()));
		} catch (IOException e) {
			if (!peek) {
				synchronized (host.state) {
					queue.entries.add(Math.min(index, queue.entries.size()), entry);
				}
			}
			throw e;
		}
	}

	/** The first entry that qualifies: the oldest on a FIFO queue, the lowest key on a keyed one. */
	private static int match(List<HostState.Entry> entries, String search, byte[] key) {
		for (int i = 0; i < entries.size(); i++) {
			int order = key == null ? 0 : Arrays.compareUnsigned(entries.get(i).key, key);
			boolean qualifies;
			switch (search) {
				case "NE": qualifies = order != 0; break;
				case "LT": qualifies = order < 0; break;
				case "LE": qualifies = order <= 0; break;
				case "GT": qualifies = order > 0; break;
				case "GE": qualifies = order >= 0; break;
				default: qualifies = order == 0;
			}
			if (qualifies) {
				return i;
			}
		}
		return -1;
	}

	/** A common reply (0x8002) that failed with a message: ID, two blanks, text. */
	private static byte[] error(byte[] request, String id, String text) {
		byte[] message = (id + "  " + text).getBytes(IBMiHost.EBCDIC);
		return reply(request, 0x8002, 2, new Out().u16(0xF001).u32(6 + message.length).u16(0x5003).bytes(message).toByteArray());
	}
}
