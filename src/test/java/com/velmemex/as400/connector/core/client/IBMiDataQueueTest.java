/*
 * Writes and reads entries on data queues and a table format created once in connect(): a FIFO
 * queue, a keyed queue with 4-byte keys, and a queue whose entries are mapped through the ORDERFMT
 * record format. readDataQueueProcessor returns the key and the entry as a pair, with an empty key
 * for a non-keyed queue, or null when nothing is found in time.
 */
package com.velmemex.as400.connector.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmemex.as400.connector.core.enums.SearchType;
import com.velmemex.as400.connector.core.error.exception.AS400DataQueueReadException;
import com.velmemex.as400.connector.core.error.exception.AS400DataQueueWriteException;

import java.util.AbstractMap.SimpleEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IBMiDataQueueTest {

	private static IBMiConnector connector;

	@BeforeAll
	static void connect() throws Exception {
		connector = new IBMiConnector(StandIn.properties().setPreStartCountDataQueue(1));
		connector.callCommand("CRTLIB LIB(DQLIB)");
		connector.callCommand("CRTDTAQ DTAQ(DQLIB/FIFO) MAXLEN(64)");
		connector.callCommand("CRTDTAQ DTAQ(DQLIB/KEYED) MAXLEN(64) SEQ(*KEYED) KEYLEN(4)");
		connector.callCommand("CRTDTAQ DTAQ(DQLIB/RECORDS) MAXLEN(64)");
		connector.callCommand("RUNSQL SQL('CREATE TABLE DQLIB/ORDERFMT (ITEM CHAR(6), PRICE DECIMAL(7,2), QTY NUMERIC(4,0), LINE SMALLINT)')");
	}

	@AfterAll
	static void disconnect() {
		connector.getIBMiConnectionProvider().disconnect();
	}

	@Test
	void fifoEntriesComeBackInOrderTrimmed() throws Exception {
		connector.writeDataQueue("FIFO", "DQLIB", "  first  ", null, null, null);
		connector.writeDataQueue("FIFO", "DQLIB", "second", null, null, null);
		// Passing true leaves the entry on the queue, so the next read with false gets the same
		// first entry and removes it; the blanks written around it are trimmed off.
		assertEquals(new SimpleEntry<>("", "first"), connector.readDataQueueProcessor("FIFO", "DQLIB", null, null, 0, true, null, null));
		assertEquals(new SimpleEntry<>("", "first"), connector.readDataQueueProcessor("FIFO", "DQLIB", null, null, 0, false, null, null));
		assertEquals(new SimpleEntry<>("", "second"), connector.readDataQueueProcessor("FIFO", "DQLIB", null, null, 0, false, null, null));
		// A wait of 1 returns null once the queue is empty, after roughly a second; the 900 ms
		// bound leaves slack for timing.
		long start = System.currentTimeMillis();
		assertNull(connector.readDataQueueProcessor("FIFO", "DQLIB", null, null, 1, false, null, null));
		assertTrue(System.currentTimeMillis() - start >= 900);

		// The writer adds an entry 300 ms after the read starts waiting up to 10 seconds, so the
		// read returns that entry rather than null.
		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(300);
				connector.writeDataQueue("FIFO", "DQLIB", "late", null, null, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		writer.start();
		assertEquals(new SimpleEntry<>("", "late"), connector.readDataQueueProcessor("FIFO", "DQLIB", null, null, 10, false, null, null));
		writer.join();
	}

	@Test
	void keyedEntriesAreFoundByPaddedKeyAndSearchType() throws Exception {
		// Keys are 4 bytes long: BB and CC are padded to that length and AAAAAA is cut to AAAA,
		// which is why an EQ search for AAAAZZ finds it. The BB read only peeks, and GE from BC
		// skips BB and takes CC. Once CC and AAAA are removed only BB is left, so NE on BB finds
		// nothing.
		connector.writeDataQueue("KEYED", "DQLIB", "bee", "BB", null, null);
		connector.writeDataQueue("KEYED", "DQLIB", "ay", "AAAAAA", null, null);
		connector.writeDataQueue("KEYED", "DQLIB", "sea", "CC", null, null);
		assertEquals(new SimpleEntry<>("BB", "bee"), connector.readDataQueueProcessor("KEYED", "DQLIB", "BB", SearchType.EQ, 0, true, null, null));
		assertEquals(new SimpleEntry<>("CC", "sea"), connector.readDataQueueProcessor("KEYED", "DQLIB", "BC", SearchType.GE, 0, false, null, null));
		assertEquals(new SimpleEntry<>("AAAA", "ay"), connector.readDataQueueProcessor("KEYED", "DQLIB", "AAAAZZ", SearchType.EQ, 0, false, null, null));
		assertNull(connector.readDataQueueProcessor("KEYED", "DQLIB", "BB", SearchType.NE, 0, false, null, null));
	}

	@Test
	void formatEntriesMapToAndFromFields() throws Exception {
		// Field values can come in any order, and unknown names such as OTHER are ignored. Fields
		// left out, as in the NUT entry, come back as zero, and ITEM is returned padded to its six
		// characters.
		connector.writeDataQueue("RECORDS", "DQLIB", "{\"QTY\":\"12\",\"ITEM\":\"BOLT\",\"PRICE\":\"-4.25\",\"OTHER\":\"x\"}", null, "ORDERFMT", "DQLIB");
		// A blank format library on write and a null one on read still resolve ORDERFMT, as the
		// reads below assert.
		connector.writeDataQueue("RECORDS", "DQLIB", "{\"ITEM\":\"NUT\"}", null, "ORDERFMT", " ");
		assertEquals("{ITEM=BOLT  , PRICE=-4.25, QTY=12, LINE=0}",
				connector.readDataQueueProcessor("RECORDS", "DQLIB", null, null, 0, false, "ORDERFMT", "DQLIB").getValue().toString());
		assertEquals("{ITEM=NUT   , PRICE=0.00, QTY=0, LINE=0}",
				connector.readDataQueueProcessor("RECORDS", "DQLIB", null, null, 0, false, "ORDERFMT", null).getValue().toString());

		// With a format given, an entry that isn't JSON is refused on write, and a format that
		// doesn't exist fails on read.
		assertThrows(AS400DataQueueWriteException.class, () -> connector.writeDataQueue("RECORDS", "DQLIB", "not json", null, "ORDERFMT", "DQLIB"));
		connector.writeDataQueue("RECORDS", "DQLIB", "plain", null, null, null);
		assertThrows(AS400DataQueueReadException.class, () -> connector.readDataQueueProcessor("RECORDS", "DQLIB", null, null, 0, false, "NOFMT", "DQLIB"));
	}

	@Test
	void badNamesAndMissingQueuesAreRejected() {
		// A blank queue name and a null library are refused, a missing queue fails with the host's
		// Object does not exist text, and writing to it fails too.
		assertThrows(AS400DataQueueReadException.class, () -> connector.readDataQueueProcessor(" ", "DQLIB", null, null, 0, false, null, null));
		assertThrows(AS400DataQueueReadException.class, () -> connector.readDataQueueProcessor("FIFO", null, null, null, 0, false, null, null));
		AS400DataQueueReadException read = assertThrows(AS400DataQueueReadException.class,
				() -> connector.readDataQueueProcessor("NOQUEUE", "DQLIB", null, null, 0, false, null, null));
		assertTrue(read.getMessage().contains("Object does not exist"), read.getMessage());
		assertThrows(AS400DataQueueWriteException.class, () -> connector.writeDataQueue("NOQUEUE", "DQLIB", "x", null, null, null));
	}
}
