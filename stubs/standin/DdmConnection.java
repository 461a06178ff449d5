/*
 * Stand-in for an IBM i host (test support, not a real IBM i): record level access (DDM). It knows
 * just what JTOpen's AS400FileRecordDescription.retrieveRecordFormat() sends: the DDM set-up with
 * the SHA-1 password substitute, DSPFFD and DSPFD *ACCPTH into QTEMP outfiles (snapshots kept per
 * socket), DLTF of those, and open, sequential read and close of the outfiles.
 */
package standin;

import static standin.IBMiHost.u16;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DdmConnection {

	/** DSS flags: type 2 a reply message, 3 an object; 0x40 chains the next DSS of the same reply. */
	private static final int REPLY = 0x02, OBJECT = 0x03, CHAINED = 0x40, SAME_CORRELATION = 0x10;
	private static final Pattern FILE = Pattern.compile("\\bFILE\\(([^/)]+)/([^)]+)\\)");
	private static final Pattern OUTFILE = Pattern.compile("\\bOUTFILE\\(QTEMP/([^)]+)\\)");
	/** Zoned (offset, length) fields of a QWHDRFFD record, all zero unless set. */
	private static final int[][] ZONED = {{28, 5}, {119, 5}, {124, 5}, {149, 5}, {154, 5}, {159, 5}, {164, 2}, {166, 2},
			{218, 3}, {357, 4}, {361, 5}, {366, 2}, {400, 2}, {402, 2}, {446, 3}, {449, 3}, {462, 3}, {466, 5}, {471, 5}, {586, 5}};
	private static final int[][] PACKED = {{488, 3}, {491, 3}, {500, 3}, {584, 2}};

	/** An outfile in this connection's QTEMP: its format, record length and records. */
	private static class Outfile {
		final String format;
		final int length;
		final List<byte[]> records;
		int next;

		Outfile(String format, int length, List<byte[]> records) {
			this.format = format;
			this.length = length;
			this.records = records;
		}
	}

	private final IBMiHost host;
	private final Socket socket;
	private InputStream in;
	private OutputStream out;
	private byte[] clientSeed;
	private byte[] serverSeed;
	private boolean signedOn;
	private final Map<String, Outfile> qtemp = new HashMap<>();
	/** Open files by declared name (DCLNAM); each has its own read position. */
	private final Map<String, Outfile> open = new HashMap<>();

	public DdmConnection(IBMiHost host, Socket socket) {
		this.host = host;
		this.socket = socket;
	}

	/** Answers requests one by one; a failed or skipped SECCHK ends the connection. */
	public void serve() throws IOException {
		in = socket.getInputStream();
		out = socket.getOutputStream();
		for (byte[] request; (request = read()) != null; ) {
			int correlation = u16(request, 4);
			int codePoint = u16(request, 8);
			if (codePoint == 0x1041) {
				String[] job = host.newJob("QRWTSRVR").split("/");
				String jobName = IBMiHost.pad(job[2], 10) + IBMiHost.pad(job[1], 10) + job[0];
				send(REPLY, correlation, new Out().object(0x1443, new Out().object(0x115E, jobName.getBytes(IBMiHost.EBCDIC)).toByteArray()));
			} else if (codePoint == 0x106D) {
				clientSeed = parameter(request, 0x11DC);
				serverSeed = host.seed();
				send(REPLY, correlation, new Out().object(0x14AC, new Out().object(0x11A2, parameter(request, 0x11A2))
						.object(0x11DC, serverSeed).toByteArray()));
			} else if (codePoint == 0x106E) {
				byte[] user = parameter(request, 0x11A0);
				byte[] substitute = parameter(request, 0x11A1);
				int rc = user == null || substitute == null || clientSeed == null || serverSeed == null ? IBMiHost.PASSWORD_INCORRECT
						: host.checkPassword(user, substitute, clientSeed, serverSeed);
				send(REPLY, correlation, new Out().object(0x1219, new Out().object(0x1149, new byte[2])
						.object(0x11A4, new byte[] {(byte) (rc == 0 ? 0 : rc == IBMiHost.USERID_UNKNOWN ? 0x13 : 0x0F)}).toByteArray()));
				signedOn = rc == 0;
				if (!signedOn) {
					return;
				}
			} else if (!signedOn) {
				return;
			} else if (codePoint == 0xD006) {
				byte[] command = parameter(request, 0xD103);
				send(REPLY, correlation, command(IBMiHost.text(command, 0, command.length)));
			} else if (codePoint == 0xD011) {
				openFile(correlation, request);
			} else if (codePoint == 0xD00C) {
				get(correlation, request);
			} else if (codePoint == 0xD004) {
				open.remove(IBMiHost.text(parameter(request, 0x1136), 0, 8));
				send(REPLY, correlation, message(0, "CPC0000", "File closed.")); // the client checks only severity 0
			}
		}
	}

	/** The next request DSS, whole; null at the end of the stream. */
	private byte[] read() throws IOException {
		byte[] header = new byte[6];
		if (in.read(header, 0, 1) < 1) {
			return null;
		}
		IBMiHost.readFully(in, header, 1);
		int length = u16(header, 0) & 0x7FFF;
		if (length < 10) {
			return null;
		}
		byte[] request = Arrays.copyOf(header, length);
		return IBMiHost.readFully(in, request, 6);
	}

	/** The data of a parameter of the request's command object (which starts at offset 6). */
	private static byte[] parameter(byte[] request, int codePoint) {
		for (int offset = 10; offset + 4 <= request.length && u16(request, offset) >= 4; offset += u16(request, offset)) {
			if (u16(request, offset + 2) == codePoint) {
				return IBMiHost.slice(request, offset + 4, u16(request, offset) - 4);
			}
		}
		return null;
	}

	/** Writes one DSS; the reply echoes the request's correlation ID. */
	private void send(int flags, int correlation, Out objects) throws IOException {
		out.write(new Out().u16(6 + objects.size()).u8(0xD0).u8(flags).u16(correlation).bytes(objects.toByteArray()).toByteArray());
		out.flush();
	}

	/** An S38MSGRM object: severity, message ID and text. */
	private static Out message(int severity, String id, String text) {
		byte[] textBytes = text.getBytes(IBMiHost.EBCDIC);
		return new Out().object(0xD201, new Out().object(0x1149, new Out().u16(severity).toByteArray())
				.object(0xD112, IBMiHost.ebcdic(id, 7)).object(0xD116, new Out().u16(textBytes.length).bytes(textBytes).toByteArray())
				.toByteArray());
	}

	/** S38CMD: DSPFFD and DSPFD TYPE(*ACCPTH) into a QTEMP outfile, or DLTF of such an outfile. */
	private Out command(String command) {
		command = command.trim().toUpperCase();
		String verb = command.replaceFirst("^QSYS/", "").split("[\\s(]", 2)[0];
		Matcher file = FILE.matcher(command);
		Matcher outfile = OUTFILE.matcher(command);
		boolean known = verb.equals("DLTF") || verb.equals("DSPFFD") || verb.equals("DSPFD") && command.contains("TYPE(*ACCPTH)");
		if (!known || !file.find()) {
			return message(30, "CPF0006", "Errors occurred in command.");
		}
		String library = file.group(1).trim();
		String name = file.group(2).trim();
		if (verb.equals("DLTF")) {
			return library.equals("QTEMP") && qtemp.remove(name) != null ? message(0, "CPC2191", "Object " + name + " in QTEMP type *FILE deleted.")
					: message(40, "CPF2105", "Object " + name + " in " + library + " type *FILE not found.");
		}
		HostState.DbFile dbFile = host.state.find(library, name, HostState.DbFile.class);
		if (dbFile == null) {
			return message(40, "CPF3012", "File " + name + " in library " + library + " not found.");
		}
		if (!outfile.find()) {
			return message(30, "CPF0006", "Errors occurred in command.");
		}
		qtemp.put(outfile.group(1).trim(), verb.equals("DSPFFD") ? fieldDescriptions(dbFile) : accessPath(dbFile));
		return message(0, "CPF9861", "Output file " + outfile.group(1).trim() + " created in library QTEMP.");
	}

	/** QWHDRFFD outfile: one 591-byte record per field, in buffer order. */
	private static Outfile fieldDescriptions(HostState.DbFile dbFile) {
		List<byte[]> records = new ArrayList<>();
		int recordLength = dbFile.fields.stream().mapToInt(f -> f.length).sum();
		int position = 0;
		for (HostState.Field field : dbFile.fields) {
			byte[] record = new byte[591];
			Arrays.fill(record, (byte) 0x40);
			for (int[] zoned : ZONED) {
				zoned(record, zoned[0], zoned[1], 0);
			}
			for (int[] packed : PACKED) {
				packed(record, packed[0], packed[1], 0);
			}
			put(record, 0, 10, dbFile.name);
			put(record, 10, 10, dbFile.library);
			put(record, 27, 1, "P");
			zoned(record, 28, 5, 1);
			put(record, 46, 10, dbFile.name);
			zoned(record, 119, 5, dbFile.fields.size());
			zoned(record, 124, 5, recordLength);
			put(record, 129, 10, field.name);
			put(record, 139, 10, field.name);
			zoned(record, 149, 5, position + 1);
			zoned(record, 154, 5, position + 1);
			zoned(record, 159, 5, field.length);
			zoned(record, 164, 2, field.type == 'A' ? 0 : field.digits);
			zoned(record, 166, 2, field.decimals);
			put(record, 321, 1, String.valueOf(field.type));
			put(record, 322, 1, "B");
			zoned(record, 361, 5, dbFile.fields.size());
			packed(record, 491, 3, field.type == 'A' ? 37 : 0);
			put(record, 499, 1, "N");
			put(record, 503, 1, "N");
			records.add(record);
			position += field.length;
		}
		return new Outfile("QWHDRFFD", 591, records);
	}

	/** QWHFDACP outfile: the stand-in's files have no keys, so one 119-byte record with 0 key fields. */
	private static Outfile accessPath(HostState.DbFile dbFile) {
		byte[] record = new byte[119];
		Arrays.fill(record, (byte) 0x40);
		put(record, 13, 10, dbFile.name);
		put(record, 23, 10, dbFile.library);
		put(record, 33, 1, "P");
		put(record, 65, 1, "A");
		for (int offset : new int[] {55, 66, 98, 114}) {
			packed(record, offset, 2, 0);
		}
		List<byte[]> records = new ArrayList<>();
		records.add(record);
		return new Outfile("QWHFDACP", 119, records);
	}

	private static void put(byte[] record, int offset, int length, String text) {
		System.arraycopy(IBMiHost.ebcdic(text, length), 0, record, offset, length);
	}

	/** Zoned decimal, positive: EBCDIC digits (sign F in the last byte). */
	private static void zoned(byte[] record, int offset, int length, int value) {
		put(record, offset, length, String.format("%0" + length + "d", value));
	}

	/** Packed decimal, positive: the digits as nibbles, then sign F. */
	private static void packed(byte[] record, int offset, int length, int value) {
		String nibbles = String.format("%0" + (2 * length - 1) + "dF", value);
		for (int i = 0; i < length; i++) {
			record[offset + i] = (byte) Integer.parseInt(nibbles.substring(2 * i, 2 * i + 2), 16);
		}
	}

	/** S38OPEN of a QTEMP outfile: remembers it under the DCLNAM and answers S38OPNFB. */
	private void openFile(int correlation, byte[] request) throws IOException {
		String declaredName = IBMiHost.text(parameter(request, 0x1136), 0, 8);
		byte[] ufcb = parameter(request, 0xD11F);
		String name = IBMiHost.text(ufcb, 0, 10).trim();
		String library = IBMiHost.text(ufcb, 12, 10).trim();
		Outfile file = library.equals("QTEMP") ? qtemp.get(name) : null;
		if (file == null) {
			send(REPLY, correlation, message(40, "CPF4101", "File " + name + " in library " + library + " not found."));
			return;
		}
		open.put(declaredName, new Outfile(file.format, file.length, file.records));
		// S38OPNFB, from DSS offset 10: open type, file, library, member, record length, buffer
		// lengths, record count, access type, flags, block size, record increment, CCSID at 98
		int increment = file.length + 6;
		Out feedback = new Out().u8(0x40).bytes(IBMiHost.ebcdic(name, 10)).bytes(IBMiHost.ebcdic("QTEMP", 10))
				.bytes(IBMiHost.ebcdic(name, 10)).u16(file.length).u16(0).u32(increment * 100).u32(increment * 100)
				.u32(file.records.size()).bytes(IBMiHost.ebcdic("AR", 2)).u8(0x40).u8(0xD5).bytes(new byte[10])
				.u16(100).u16(increment).bytes(new byte[7]).u16(file.length).bytes(new byte[14]).u16(37);
		// padded to 150 bytes: the client's trace reads up to DSS offset 103
		send(OBJECT, correlation, new Out().object(0xD404, Arrays.copyOf(feedback.toByteArray(), 150)));
	}

	/**
	 * S38GET FIRST or NEXT: as many records as fit in one DSS (S38BUF slots of record, 2 bytes,
	 * RRN, then S38IOFB), or at the end of file an S38IOFB DSS chained to a CPF5001 message DSS.
	 */
	private void get(int correlation, byte[] request) throws IOException {
		Outfile file = open.get(IBMiHost.text(parameter(request, 0x1136), 0, 8));
		byte[] options = parameter(request, 0xD119);
		if (file == null) {
			send(REPLY, correlation, message(40, "CPF5129", "File not open."));
			return;
		}
		if (options != null && options[0] == 0x01) {
			file.next = 0;
		}
		if (file.next >= file.records.size()) {
			send(OBJECT | CHAINED | SAME_CORRELATION, correlation, new Out().object(0xD402, new byte[64]));
			send(REPLY, correlation, message(0, "CPF5001", "End of file reached."));
			return;
		}
		int increment = file.length + 6;
		int count = Math.min(file.records.size() - file.next, (0x7FFF - 78) / increment);
		Out buffer = new Out();
		for (int i = 0; i < count; i++, file.next++) {
			buffer.bytes(file.records.get(file.next)).u16(0).u32(file.next + 1);
		}
		byte[] ioFeedback = new Out().bytes(IBMiHost.ebcdic(file.format, 10)).u32(file.length).u16(count).toByteArray();
		send(OBJECT, correlation, new Out().object(0xD405, buffer.toByteArray()).object(0xD402, Arrays.copyOf(ioFeedback, 64)));
	}
}
