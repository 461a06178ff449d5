/*
 * Stand-in for an IBM i host (test support, not a real IBM i): the host's state in memory,
 * shared by every connection. Libraries, data queues and database files with their record
 * formats; nothing is kept after the stand-in stops.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostState {

	/** One field of a file's record format; type A char, S zoned, P packed, B binary. */
	public static class Field {
		public final String name;
		public final char type;
		/** Bytes in the record. */
		public final int length;
		/** Digits for S, P and B; characters for A. */
		public final int digits;
		public final int decimals;

		public Field(String name, char type, int length, int digits, int decimals) {
			this.name = name;
			this.type = type;
			this.length = length;
			this.digits = digits;
			this.decimals = decimals;
		}
	}

	/** A physical file with one record format, named after the file. */
	public static class DbFile {
		public final String library;
		public final String name;
		public final List<Field> fields;

		public DbFile(String library, String name, List<Field> fields) {
			this.library = library;
			this.name = name;
			this.fields = fields;
		}
	}

	/** A data queue entry: its key (null on a non-keyed queue) and data, stored as sent. */
	public static class Entry {
		public final byte[] key;
		public final byte[] data;

		public Entry(byte[] key, byte[] data) {
			this.key = key;
			this.data = data;
		}
	}

	public static class DataQueue {
		public final int maxLength;
		/** 0 for a FIFO queue. */
		public final int keyLength;
		/** Keyed queues keep entries in ascending key order, oldest first within a key. */
		public final List<Entry> entries = new ArrayList<>();

		public DataQueue(int maxLength, int keyLength) {
			this.maxLength = maxLength;
			this.keyLength = keyLength;
		}
	}

	/** Libraries in the order they were made; each holds its data queues and files by name. */
	private final Map<String, Map<String, Object>> libraries = new LinkedHashMap<>();

	public HostState() {
		for (String library : new String[] {"QSYS", "QGPL", "QTEMP"}) {
			libraries.put(library, new LinkedHashMap<>());
		}
	}

	public synchronized boolean libraryExists(String library) {
		return libraries.containsKey(library);
	}

	public synchronized boolean createLibrary(String library) {
		return libraries.putIfAbsent(library, new LinkedHashMap<>()) == null;
	}

	/** False when the library is missing or the name is taken. */
	public synchronized boolean createObject(String library, String name, Object object) {
		Map<String, Object> objects = libraries.get(library);
		return objects != null && objects.putIfAbsent(name, object) == null;
	}

	/** Finds an object of the given class; library *LIBL searches the libraries in order made. */
	public synchronized <T> T find(String library, String name, Class<T> type) {
		for (Map.Entry<String, Map<String, Object>> objects : libraries.entrySet()) {
			if (library.equals("*LIBL") || library.equals(objects.getKey())) {
				Object object = objects.getValue().get(name);
				if (type.isInstance(object)) {
					return type.cast(object);
				}
			}
		}
		return null;
	}
}
