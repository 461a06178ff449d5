/*
 * Checks the history that ConnectionStatus keeps: it grows to MAX_COUNT entries and the next one
 * replaces the whole list, and exceptions are turned into status values before being added.
 */
package com.velmemex.as400.connector.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmemex.as400.connector.core.enums.ConnectionStatusEnum;

import java.net.ConnectException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ConnectionStatusTest {

	@Test
	void entryAfterFiftyStartsNewHistory() {
		ConnectionStatus status = new ConnectionStatus();
		for (int i = 0; i < ConnectionStatus.MAX_COUNT; i++) {
			status.addConnectionStatus(ConnectionStatusEnum.BAD_CONNECTION);
		}
		assertEquals(ConnectionStatus.MAX_COUNT, status.getConnectionStatus().size());
		// The entry past MAX_COUNT clears the list instead of dropping the oldest, so only it
		// remains.
		status.addConnectionStatus(ConnectionStatusEnum.IS_CONNECTED);
		assertEquals(Collections.singletonList(ConnectionStatusEnum.IS_CONNECTED), status.getConnectionStatus());
	}

	@Test
	void exceptionsMapToStatuses() {
		ConnectionStatus status = new ConnectionStatus();
		status.addConnectionStatus(new ConnectException("refused"));
		assertEquals(ConnectionStatusEnum.BAD_CONNECTION, status.getLastConnectionStatus());
		status.addConnectionStatus(new NullPointerException());
		assertEquals(ConnectionStatusEnum.PROPERTY_IS_NULL, status.getLastConnectionStatus());
		// IllegalArgumentException adds no entry: the size stays at the two added above, and a new
		// status starts with none.
		status.addConnectionStatus(new IllegalArgumentException());
		assertEquals(2, status.getConnectionStatus().size());
		assertTrue(new ConnectionStatus().getConnectionStatus().isEmpty());
	}
}
