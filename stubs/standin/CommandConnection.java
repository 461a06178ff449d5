/*
 * Stand-in for an IBM i host (test support, not a real IBM i): the remote command server. It runs
 * the few CL commands that the library and its tests use against the stand-in's state, and calls
 * stand-in programs that leave their parameters as they are. QSYS/QWCRSVAL answers system values.
 */
package standin;

import static standin.IBMiHost.u16;
import static standin.IBMiHost.u32;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandConnection extends HostConnection {

	private static final Map<String, String> SYSTEM_VALUES = new LinkedHashMap<>();
	static {
		SYSTEM_VALUES.put("QSRLNBR", "10STAND ");
		SYSTEM_VALUES.put("QTIMZON", "Q0000UTC  ");
		SYSTEM_VALUES.put("QUTCOFFSET", "+0000");
	}

	/** This job's library list (user part), first library first. */
	private final LinkedList<String> libraryList = new LinkedList<>();

	public CommandConnection(IBMiHost host, Socket socket) throws IOException {
		super(host, socket, "QZRCSRVS");
	}

	@Override
	protected boolean handle(byte[] request, int requestId) throws IOException {
		switch (requestId) {
			case 0x1001:
				send(reply(request, 0x8001, 16, new Out().u16(0).u32(37).bytes("2924".getBytes(IBMiHost.EBCDIC))
						.u32(1).u16(10).toByteArray()));
				return true;
			case 0x1002:
				String command = new String(request, 31, u32(request, 21) - 10, StandardCharsets.UTF_16BE);
				List<byte[]> messages = runCommand(command.trim());
				send(reply(request, 0x8002, 4, messageBody(messages.isEmpty() ? 0 : 0x0400, messages)));
				return true;
			case 0x1003:
				send(reply(request, 0x8003, 4, callProgram(request)));
				return true;
			default:
				return false;
		}
	}

	/** Runs one CL command; returns no messages on success, else the failure's messages. */
	private List<byte[]> runCommand(String command) {
		Matcher matcher = Pattern.compile("(?:QSYS/)?(\\w+)\\s*(.*)", Pattern.DOTALL).matcher(command.toUpperCase());
		matcher.matches();
		String name = matcher.group(1);
		Map<String, String> parameters = parameters(command.substring(command.length() - matcher.group(2).length()));
		String library = parameters.getOrDefault("LIB", "").toUpperCase();
		switch (name) {
			// These three succeed here without doing anything, so CHGLIBL leaves libraryList
			// unchanged. On IBM i they change the job's attributes, replace its user library list
			// and set its ASP group.
			case "CHGJOB":
			case "CHGLIBL":
			case "SETASPGRP":
				return Collections.emptyList();
			case "CRTLIB":
				return host.state.createLibrary(library) ? Collections.emptyList()
						: escape("CPF2111", "Library " + library + " already exists.");
			case "ADDLIBLE":
				if (!host.state.libraryExists(library)) {
					return escape("CPF2110", "Library " + library + " not found.");
				}
				if (libraryList.contains(library)) {
					return escape("CPF2103", "Library " + library + " already exists in library list.");
				}
				libraryList.addFirst(library);
				return Collections.emptyList();
			case "CRTDTAQ":
				return createDataQueue(parameters);
			case "RUNSQL":
				return runSql(parameters.getOrDefault("SQL", ""));
			// Every command not handled above fails here with these two messages, even one that
			// exists on IBM i.
			default:
				return Arrays.asList(message("CPD0030", "02", "Command " + name + " in library *LIBL not found."),
						message("CPF0006", "15", "Errors occurred in command."));
		}
	}

	private List<byte[]> createDataQueue(Map<String, String> parameters) {
		String[] path = qualified(parameters.getOrDefault("DTAQ", ""));
		try {
			int keyLength = "*KEYED".equalsIgnoreCase(parameters.get("SEQ")) ? Integer.parseInt(parameters.get("KEYLEN")) : 0;
			HostState.DataQueue queue = new HostState.DataQueue(Integer.parseInt(parameters.get("MAXLEN")), keyLength);
			return create(path, queue);
		} catch (RuntimeException e) {
			return escape("CPF0001", "Errors found on CRTDTAQ command.");
		}
	}

	/** RUNSQL 'CREATE TABLE lib/name (column type, ...)': a file whose record format has those fields. */
	private List<byte[]> runSql(String sql) {
		Matcher matcher = Pattern.compile("'\\s*CREATE\\s+TABLE\\s+(\\S+?)\\s*\\((.*)\\)\\s*'", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
				.matcher(sql);
		// Only a quoted CREATE TABLE with the column types below is accepted; any other statement,
		// which RUNSQL on IBM i would run, fails here with SQL0104.
		if (!matcher.matches()) {
			return escape("SQL0104", "Token was not valid.");
		}
		List<HostState.Field> fields = new ArrayList<>();
		Pattern column = Pattern.compile("(\\w+)\\s+(CHAR|DECIMAL|NUMERIC|SMALLINT|INTEGER|BIGINT)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?",
				Pattern.CASE_INSENSITIVE);
		for (String definition : split(matcher.group(2), ',')) {
			Matcher field = column.matcher(definition.trim());
			if (!field.matches()) {
				return escape("SQL0104", "Token " + definition.trim() + " was not valid.");
			}
			String name = field.group(1).toUpperCase();
			int digits = field.group(3) == null ? 0 : Integer.parseInt(field.group(3));
			int decimals = field.group(4) == null ? 0 : Integer.parseInt(field.group(4));
			switch (field.group(2).toUpperCase()) {
				case "CHAR":
					fields.add(new HostState.Field(name, 'A', Math.max(digits, 1), Math.max(digits, 1), 0));
					break;
				case "DECIMAL":
					fields.add(new HostState.Field(name, 'P', (digits == 0 ? 5 : digits) / 2 + 1, digits == 0 ? 5 : digits, decimals));
					break;
				case "NUMERIC":
					fields.add(new HostState.Field(name, 'S', digits == 0 ? 5 : digits, digits == 0 ? 5 : digits, decimals));
					break;
				case "SMALLINT":
					fields.add(new HostState.Field(name, 'B', 2, 4, 0));
					break;
				case "INTEGER":
					fields.add(new HostState.Field(name, 'B', 4, 9, 0));
					break;
				default:
					fields.add(new HostState.Field(name, 'B', 8, 18, 0));
			}
		}
		String[] path = qualified(matcher.group(1).replace('.', '/'));
		return create(path, new HostState.DbFile(path[0], path[1], fields));
	}

	private List<byte[]> create(String[] path, Object object) {
		if (!host.state.libraryExists(path[0])) {
			return escape("CPF9810", "Library " + path[0] + " not found.");
		}
		return host.state.createObject(path[0], path[1], object) ? Collections.emptyList()
				: escape("CPF9870", "Object " + path[1] + " already exists in library " + path[0] + ".");
	}

	/** LIB/NAME, or NAME in the current library (QGPL). */
	private static String[] qualified(String value) {
		String[] parts = value.toUpperCase().split("/", 2);
		return parts.length == 2 && !parts[0].equals("*CURLIB") ? parts : new String[] {"QGPL", parts[parts.length - 1]};
	}

	/** KEYWORD(value) pairs; values keep nested parentheses and quoted text. */
	private static Map<String, String> parameters(String text) {
		Map<String, String> parameters = new LinkedHashMap<>();
		for (String parameter : split(text, ' ')) {
			int open = parameter.indexOf('(');
			if (open > 0 && parameter.endsWith(")")) {
				parameters.put(parameter.substring(0, open).trim().toUpperCase(), parameter.substring(open + 1, parameter.length() - 1).trim());
			}
		}
		return parameters;
	}

	/** Splits at a separator outside parentheses and quotes. */
	private static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		StringBuilder part = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			}
			if (c == separator && depth == 0 && !quoted) {
				if (part.toString().trim().length() > 0) {
					parts.add(part.toString());
				}
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		if (part.toString().trim().length() > 0) {
			parts.add(part.toString());
		}
		return parts;
	}

	/**
	 * Call program: a stand-in program returns each in/out parameter as it came and each output
	 * parameter zero-filled (so a procedure returns 0). A missing library fails with MCH3401.
	 */
	private byte[] callProgram(byte[] request) {
		String program = IBMiHost.text(request, 20, 10).trim();
		String library = IBMiHost.text(request, 30, 10).trim();
		List<int[]> usages = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		for (int i = 0, offset = 43; i < u16(request, 41); i++, offset += u32(request, offset)) {
			int max = u32(request, offset + 6);
			int usage = u16(request, offset + 10);
			byte[] data = IBMiHost.slice(request, offset + 12, u32(request, offset) - 12);
			values.add(usage == 21 || usage == 23 ? decompress(data, max) : Arrays.copyOf(data, max));
			usages.add(new int[] {usage, max});
		}
		if (library.equals("QSYS") && program.equals("QZRUCLSP")) {
			library = IBMiHost.text(values.get(0), 10, 10).trim();
		} else if (library.equals("QSYS") && program.equals("QWCRSVAL")) {
			values.set(0, systemValues(values.get(0).length, u32(values.get(2), 0), values.get(3)));
		}
		// Only the library is checked here: a program that exists nowhere still runs and echoes
		// its parameters, where IBM i fails to find it, and with *LIBL not even the library is
		// checked.
		if (!library.equals("*LIBL") && !host.state.libraryExists(library)) {
			byte[] substitution = new Out().u8(4).u8(1).bytes(IBMiHost.ebcdic(library, 30)).toByteArray();
			return messageBody(0x0500, Collections.singletonList(message("MCH3401", "15",
					"Cannot resolve to object " + library + ". Type and Subtype X'0401' Authority X'0000'.", substitution)));
		}
		Out body = new Out().u16(0).u16(0);
		for (int i = 0; i < usages.size(); i++) {
			int usage = usages.get(i)[0];
			if (usage == 22 || usage == 23 || usage == 33 || usage == 13) {
				body.u32(12 + values.get(i).length).u16(0x1103).u32(usages.get(i)[1]).u16(usage == 22 ? 12 : 13).bytes(values.get(i));
			}
		}
		return body.toByteArray();
	}

	/** QWCRSVAL receiver: count, offsets, then name, type, status, length and data per value. */
	private static byte[] systemValues(int length, int count, byte[] names) {
		Out values = new Out();
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			String name = IBMiHost.text(names, i * 10, 10).trim();
			String value = SYSTEM_VALUES.getOrDefault(name, "");
			offsets.add(4 + 4 * count + values.size());
			values.bytes(IBMiHost.ebcdic(name, 10)).u8(0xC3).u8(0x40).u32(value.length()).bytes(value.getBytes(IBMiHost.EBCDIC));
		}
		Out receiver = new Out().u32(count);
		offsets.forEach(receiver::u32);
		return Arrays.copyOf(receiver.bytes(values.toByteArray()).toByteArray(), length);
	}

	/** Run-length decoding: 1B 1B is one 1B; 1B p q count repeats the pair p q count times. */
	private static byte[] decompress(byte[] data, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0x1B && data[i + 1] == 0x1B) {
				out.write(0x1B);
				i++;
			} else if (data[i] == 0x1B) {
				for (int n = u16(data, i + 3); n > 0; n--) {
					out.write(data, i + 1, 2);
				}
				i += 4;
			} else {
				out.write(data[i]);
			}
		}
		return Arrays.copyOf(out.toByteArray(), length);
	}

	private static byte[] messageBody(int rc, List<byte[]> messages) {
		Out body = new Out().u16(rc).u16(messages.size());
		messages.forEach(body::bytes);
		return body.toByteArray();
	}

	private static List<byte[]> escape(String id, String text) {
		return Collections.singletonList(message(id, "15", text));
	}

	private static byte[] message(String id, String type, String text) {
		return message(id, type, text, new byte[0]);
	}

	/** A message item (code point 0x1106) with no message file, so the client loads nothing more. */
	private static byte[] message(String id, String type, String text, byte[] substitution) {
		Out fields = new Out();
		for (byte[] field : new byte[][] {type.getBytes(IBMiHost.EBCDIC), id.getBytes(IBMiHost.EBCDIC), new byte[0], new byte[0],
				text.getBytes(IBMiHost.EBCDIC), substitution, new byte[0]}) {
			fields.u32(field.length).bytes(field);
		}
		byte[] data = fields.toByteArray();
		return new Out().u32(16 + data.length).u16(0x1106).u32(37).u32(37).u16(30).bytes(data).toByteArray();
	}
}
