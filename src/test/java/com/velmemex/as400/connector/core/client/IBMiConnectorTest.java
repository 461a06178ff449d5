/*
 * Runs commands, program calls and service program procedure calls through one IBMiConnector
 * shared by all tests, against the host started by StandIn. That host's programs hand back each
 * in/out parameter as it was sent and each output parameter zero-filled, so every expected map
 * follows from the inputs alone. The parameter() and parameters() helpers build the lists the
 * calls take, and IBMiConnectionProviderTest reuses them.
 */
package com.velmemex.as400.connector.core.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmemex.as400.connector.core.enums.ProgramCallDataType;
import com.velmemex.as400.connector.core.enums.ProgramCallUsage;
import com.velmemex.as400.connector.core.error.exception.AS400CommandCallException;
import com.velmemex.as400.connector.core.error.exception.AS400ProgramCallException;
import com.velmemex.as400.connector.core.error.exception.AS400TransportException;
import com.velmemex.as400.connector.core.parms.ProgramCallParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IBMiConnectorTest {

	/**
	 * Built once in connect() and closed in disconnect(). Host state lasts for the whole test JVM
	 * and CRTLIB of an existing library fails, so the libraries created here must keep names that
	 * no other test class creates.
	 */
	private static IBMiConnector connector;

	@BeforeAll
	static void connect() throws Exception {
		connector = new IBMiConnector(StandIn.properties());
		connector.callCommand("CRTLIB LIB(PGMLIB)");
		connector.callCommand("CRTLIB LIB(PGM$LIB)");
	}

	@AfterAll
	static void disconnect() {
		connector.getIBMiConnectionProvider().disconnect();
	}

	/**
	 * Builds an in/out parameter with count 1 and no subfields, the shape most scalar cases need.
	 */
	static ProgramCallParameter parameter(String name, ProgramCallDataType type, int length, int decimals, Object value) {
		return new ProgramCallParameter(name, type, length, decimals, ProgramCallUsage.INOUT, 1, null, value);
	}

	/**
	 * Copies into an ArrayList so the list can grow, as the eight-parameter case needs when it
	 * adds to it.
	 */
	static List<ProgramCallParameter> parameters(ProgramCallParameter... parameters) {
		return new ArrayList<>(Arrays.asList(parameters));
	}

	@Test
	void programCallReturnsEveryTypeArrayAndStructure() throws Exception {
		LinkedHashMap<String, Object> customer = new LinkedHashMap<>();
		customer.put("NAME", "ACME");
		customer.put("CODES", new ArrayList<Object>(Arrays.asList(7, 8)));
		// Eighteen parameters go in: one per supported type, plus an array, a structure, an output
		// and an input. The input-only INPUT gets no entry back, which is why the result has
		// seventeen. ARRAY has count 3 but only two values, so its third element comes back as 0.
		// STATUS, being output only, comes back as 0 from its zero-filled bytes.
		Map<String, Object> result = connector.callProgram("ECHO", "PGMLIB", null, false, false, parameters(
				parameter("PACKED", ProgramCallDataType.PACKED, 7, 2, "-123.45"),
				parameter("ZONED", ProgramCallDataType.ZONED, 5, 1, "42.5"),
				parameter("TEXT", ProgramCallDataType.STRING, 10, 0, "hello"),
				parameter("INT", ProgramCallDataType.INTEGER, 4, 0, -7),
				parameter("SHORT", ProgramCallDataType.SHORT, 2, 0, 300),
				parameter("BIG", ProgramCallDataType.BIGINTEGER, 8, 0, 9000000000L),
				parameter("BIN", ProgramCallDataType.BINARY, 9, 0, 70000),
				parameter("UBIN", ProgramCallDataType.UNSIGNEDBINARY, 4, 0, 65535),
				parameter("FLOAT4", ProgramCallDataType.FLOAT, 4, 0, "1.5"),
				parameter("FLOAT8", ProgramCallDataType.FLOAT, 8, 0, "2.25"),
				parameter("BYTES", ProgramCallDataType.BYTEARRAY, 3, 0, "AB"),
				parameter("DATE", ProgramCallDataType.DATE, 10, 0, "2024-02-29"),
				parameter("TIME", ProgramCallDataType.TIME, 8, 0, "12:34:56"),
				parameter("STAMP", ProgramCallDataType.TIMESTAMP, 26, 0, "2024-02-29 12:34:56.123456"),
				new ProgramCallParameter("ARRAY", ProgramCallDataType.SHORT, 2, 0, ProgramCallUsage.INOUT, 3, null, new ArrayList<Object>(Arrays.asList(1, 2))),
				new ProgramCallParameter("CUSTOMER", ProgramCallDataType.STRUCTURE, 0, 0, ProgramCallUsage.INOUT, 1, Arrays.asList(
						parameter("NAME", ProgramCallDataType.STRING, 8, 0, null),
						new ProgramCallParameter("CODES", ProgramCallDataType.INTEGER, 4, 0, ProgramCallUsage.INOUT, 2, null, null)), customer),
				new ProgramCallParameter("STATUS", ProgramCallDataType.PACKED, 5, 0, ProgramCallUsage.OUT, 1, null, null),
				new ProgramCallParameter("INPUT", ProgramCallDataType.STRING, 4, 0, ProgramCallUsage.IN, 1, null, "in")));
		// Only the text up to BYTES= is compared because a byte array's toString shows no content;
		// the bytes are checked next.
		assertEquals("{PACKED=-123.45, ZONED=42.5, TEXT=hello, INT=-7, SHORT=300, BIG=9000000000, BIN=70000, UBIN=65535, FLOAT4=1.5, "
				+ "FLOAT8=2.25, BYTES=", result.toString().substring(0, result.toString().indexOf("BYTES=") + 6));
		// BYTES has length 3, so the two given bytes come back followed by one zero byte.
		assertArrayEquals(new byte[] {'A', 'B', 0}, (byte[]) result.get("BYTES"));
		assertEquals("2024-02-29 12:34:56 2024-02-29 12:34:56.123456", result.get("DATE") + " " + result.get("TIME") + " " + result.get("STAMP"));
		// The structure returns its subfield values by name, with CODES as a two-element list
		// because its count is 2.
		assertEquals("[1, 2, 0] {NAME=ACME, CODES=[7, 8]} 0", result.get("ARRAY") + " " + result.get("CUSTOMER") + " " + result.get("STATUS"));
		assertEquals(17, result.size());
		// A program and library whose names contain a dollar sign are reached and return the value
		// sent.
		assertEquals(Collections.singletonMap("VALUE", 7), connector.callProgram("ECHO$", "PGM$LIB", null, false, false,
				parameters(parameter("VALUE", ProgramCallDataType.INTEGER, 4, 0, 7))));
	}

	@Test
	void programCallErrorsRaiseProgramCallException() {
		// Each call breaks one rule: a blank program name, an empty library, three values for an
		// array of count 2, a non-numeric string for an INTEGER, and a structure whose value is
		// not a map. All of them fail as AS400ProgramCallException.
		assertThrows(AS400ProgramCallException.class, () -> connector.callProgram(" ", "PGMLIB", null, false, false, parameters()));
		assertThrows(AS400ProgramCallException.class, () -> connector.callProgram("ECHO", "", null, false, false, parameters()));
		assertThrows(AS400ProgramCallException.class, () -> connector.callProgram("ECHO", "PGMLIB", null, false, false, parameters(
				new ProgramCallParameter("ARRAY", ProgramCallDataType.SHORT, 2, 0, ProgramCallUsage.IN, 2, null, new ArrayList<Object>(Arrays.asList(1, 2, 3))))));
		assertThrows(AS400ProgramCallException.class, () -> connector.callProgram("ECHO", "PGMLIB", null, false, false, parameters(
				parameter("INT", ProgramCallDataType.INTEGER, 4, 0, "four"))));
		assertThrows(AS400ProgramCallException.class, () -> connector.callProgram("ECHO", "PGMLIB", null, false, false, parameters(
				new ProgramCallParameter("CUSTOMER", ProgramCallDataType.STRUCTURE, 0, 0, ProgramCallUsage.IN, 1,
						parameters(parameter("NAME", ProgramCallDataType.STRING, 8, 0, null)), "not a map"))));
		// When the library doesn't exist, the host's error reaches the message together with the
		// program's IFS path, /QSYS.LIB/NOLIB.LIB/ECHO.PGM.
		AS400ProgramCallException missing = assertThrows(AS400ProgramCallException.class,
				() -> connector.callProgram("ECHO", "NOLIB", null, false, false, parameters()));
		assertTrue(missing.getMessage().contains("/QSYS.LIB/NOLIB.LIB/ECHO.PGM: Library does not exist"), missing.getMessage());
	}

	@Test
	void programCallWithRefusedSignOnRaisesTransportException() throws Exception {
		IBMiConnector refused = new IBMiConnector(StandIn.properties());
		// The user id is changed only after the connector is built, so the refusal comes at call
		// time and surfaces as AS400TransportException rather than as a program-call error.
		refused.getIbMiConnectionProperties().setUserId("NOBODY");
		assertThrows(AS400TransportException.class, () -> refused.callProgram("ECHO", "PGMLIB", null, false, false, parameters()));
		refused.getIBMiConnectionProvider().disconnect();
	}

	@Test
	void procedureCallTurnsOutIntoInOutAndReturnsValue() throws Exception {
		// The procedure call changes the OUT parameter object itself to INOUT, so a parameter list
		// reused across calls keeps that change. The result drops the input-only ID, gives NAME as
		// an empty string from its zero-filled bytes, keeps COUNT as sent, and adds the return
		// value under srvpgm.returnValue.
		ProgramCallParameter out = new ProgramCallParameter("NAME", ProgramCallDataType.STRING, 6, 0, ProgramCallUsage.OUT, 1, null, null);
		Map<String, Object> result = connector.callProgram("SRVPGM", "PGMLIB", "getName", true, false, parameters(
				new ProgramCallParameter("ID", ProgramCallDataType.INTEGER, 4, 0, ProgramCallUsage.IN, 1, null, 12), out,
				parameter("COUNT", ProgramCallDataType.PACKED, 5, 0, 3)));
		assertEquals("{NAME=, COUNT=3, srvpgm.returnValue=0}", result.toString());
		assertEquals(ProgramCallUsage.INOUT, out.getUsage());
		// A procedure called with no parameters yields only the return value.
		assertEquals(Collections.singletonMap("srvpgm.returnValue", 0), connector.callProgram("SRV$PGM", "PGM$LIB", "getCount", true, false, parameters()));

		// Eight parameters are one more than the limit the expected message names, so the call is
		// refused.
		List<ProgramCallParameter> eight = parameters();
		for (int i = 0; i < 8; i++) {
			eight.add(parameter("P" + i, ProgramCallDataType.INTEGER, 4, 0, i));
		}
		AS400ProgramCallException e = assertThrows(AS400ProgramCallException.class,
				() -> connector.callProgram("SRVPGM", "PGMLIB", "getName", true, false, eight));
		assertTrue(e.getMessage().contains("max 7 parameters"), e.getMessage());
	}

	@Test
	void commandRunsWithLibraryListAndFailureCarriesServerMessages() throws Exception {
		// LISTLIB must exist before the library-list connector below is built, since adding a
		// library that doesn't exist fails.
		connector.callCommand("CRTLIB LIB(LISTLIB)");
		// An unknown command returns two messages, and the exception message carries each one as
		// an ERROR text line, the first ended by a newline.
		AS400CommandCallException failed = assertThrows(AS400CommandCallException.class, () -> connector.callCommand("NOSUCHCMD PARM(1)"));
		assertTrue(failed.getMessage().contains("ERROR text: Command NOSUCHCMD in library *LIBL not found.\n"), failed.getMessage());
		assertTrue(failed.getMessage().contains("ERROR text: Errors occurred in command."), failed.getMessage());

		// The library list is given with a space after the comma, yet LISTLIB still ends up in
		// that connection's job library list, so adding it again fails with the already-in-list
		// message.
		IBMiConnector withList = new IBMiConnector(StandIn.properties().setLibraryList("QGPL, LISTLIB"));
		AS400CommandCallException inList = assertThrows(AS400CommandCallException.class, () -> withList.callCommand("ADDLIBLE LIB(LISTLIB)"));
		assertTrue(inList.getMessage().contains("Library LISTLIB already exists in library list."), inList.getMessage());
		withList.getIBMiConnectionProvider().disconnect();
	}
}
