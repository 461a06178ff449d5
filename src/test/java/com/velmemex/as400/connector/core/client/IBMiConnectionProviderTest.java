/*
 * Exercises IBMiConnectionProvider against the test host that StandIn starts. The tests cover
 * connecting with default and with fully set properties, refusing a bad password, and reconnecting
 * through validateOrReconnect after the user or endpoint changes. They also cover refilling an
 * exhausted pool, giving up when interrupted, and connecting over TLS. Each test builds its own
 * provider and disconnects it at the end, so pooled connections don't carry over. Several tests
 * change the provider's properties in place, and the next reconnect picks up the new values.
 */
package com.velmemex.as400.connector.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SecureAS400;
import com.velmemex.as400.connector.core.enums.ConnectionStatusEnum;
import com.velmemex.as400.connector.core.error.exception.AS400TransportException;
import com.velmemex.as400.connector.core.license.LicenseValidation;

import java.time.Duration;
import java.util.Collections;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class IBMiConnectionProviderTest {

	@Test
	void connectsWithDefaultsAndWithEverySetting() throws Exception {
		// The three-argument constructor is fed from the same properties to check the path with
		// every other setting left at its default.
		IBMiConnectionProperties defaults = StandIn.properties();
		IBMiConnector plain = new IBMiConnector(defaults.getEndpoint(), defaults.getUserId(), defaults.getPassword());
		plain.callCommand("CHGJOB INQMSGRPY(*DFT)");
		plain.getIBMiConnectionProvider().disconnect();

		IBMiConnectionProvider provider = new IBMiConnectionProvider(StandIn.properties().setPreStartCountCommand(2)
				.setPreStartCountDataQueue(1).setCCSID(37).setLibraryList("QGPL").setIASP("IASP1").setKeepalive(true)
				.setTcpNoDelay(true).setReceiveBufferSize(65536).setSendBufferSize(65536));
		// With two command connections pre-started, the pool already holds at least two for this
		// host and user before anything is borrowed.
		assertTrue(provider.getConnectionPool().getAvailableConnectionCount("localhost", StandIn.USER) >= 2);
		// A connection taken from the pool already has the data queue service connected and the
		// CCSID 37 set above; it is returned before a connector reuses the provider.
		AS400 system = provider.getConnection(AS400.DATAQUEUE);
		assertTrue(system.isConnected(AS400.DATAQUEUE));
		assertEquals(37, system.getCcsid());
		provider.returnConnection(system);
		new IBMiConnector(provider).callCommand("CHGJOB INQMSGRPY(*DFT)");
		// disconnect() empties the pool, so no connection stays available for this host and user.
		provider.disconnect();
		assertEquals(0, provider.getConnectionPool().getAvailableConnectionCount("localhost", StandIn.USER));
	}

	@Test
	void wrongPasswordIsRefused() {
		// The password differs from StandIn.PASSWORD only in case, and the host's refusal reaches
		// the caller from the constructor as AS400TransportException with the host's text.
		AS400TransportException e = assertThrows(AS400TransportException.class,
				() -> new IBMiConnectionProvider(StandIn.properties().setPassword("secret1")));
		assertTrue(e.getMessage().contains("Password is incorrect"), e.getMessage());
	}

	@Test
	void noLicenseStillConnectsInsideTheGraceWindow() throws Exception {
		IBMiConnectionProvider provider = new IBMiConnectionProvider(StandIn.properties());
		AS400 system = provider.getConnection(AS400.COMMAND);
		// No license file is present, so validation returns false, yet the provider keeps
		// reporting the command service as connected.
		assertFalse(LicenseValidation.getInstance().validateLicense(system, "as400-license.lic"));
		provider.returnConnection(system);
		assertTrue(provider.isConnected(AS400.COMMAND));
		provider.disconnect();
	}

	@Test
	void validateOrReconnectReportsLiveAndRefusedConnections() throws Exception {
		IBMiConnectionProvider provider = new IBMiConnectionProvider(StandIn.properties());
		// On a live connection nothing is retried: the attempt count is zero and no status has
		// been recorded.
		ConnectionStatus live = provider.validateOrReconnect(AS400.COMMAND, 3, 0, "test");
		assertTrue(live.isConnected());
		assertEquals(0, live.getAttemptCount());
		assertTrue(live.getConnectionStatus().isEmpty());

		// The user id is changed on the provider's own properties, so the reconnect signs on as
		// NOBODY; both allowed attempts are used and the last status is USERID_UNKNOWN.
		provider.getIbMiConnectionProperties().setUserId("NOBODY");
		ConnectionStatus refused = provider.validateOrReconnect(AS400.COMMAND, 2, 0, "test");
		assertFalse(refused.isConnected());
		assertEquals(2, refused.getAttemptCount());
		assertEquals(ConnectionStatusEnum.USERID_UNKNOWN, refused.getLastConnectionStatus());

		provider.getIbMiConnectionProperties().setUserId(StandIn.USER).setEndpoint("127.0.0.2");
		assertEquals(ConnectionStatusEnum.BAD_CONNECTION, provider.validateOrReconnect(AS400.COMMAND, 1, 0, "test").getLastConnectionStatus());

		provider.getIbMiConnectionProperties().setEndpoint("localhost");
		// After the endpoint is restored, a call with -1 attempts connects again.
		ConnectionStatus restored = provider.validateOrReconnect(AS400.COMMAND, -1, 0, "test");
		assertTrue(restored.isConnected());
		provider.disconnect();
	}

	@Test
	void reconnectAfterAFailedCheckRestartsAndRefillsThePool() throws Exception {
		IBMiConnectionProvider provider = new IBMiConnectionProvider(StandIn.properties().setPreStartCountCommand(3).setMaxConnections(3));
		// All three connections the pool may hold are taken and never returned, so none can be
		// borrowed for the check. validateOrReconnect still reports connected, and the pool then
		// has three available again, the pre-start count.
		for (int i = 0; i < 3; i++) {
			provider.getConnection(AS400.COMMAND);
		}
		assertTrue(provider.validateOrReconnect(AS400.COMMAND, 1, 0, "test").isConnected());
		assertEquals(3, provider.getConnectionPool().getAvailableConnectionCount("localhost", StandIn.USER));
		provider.disconnect();
	}

	@Test
	void interruptedReconnectStopsRetrying() throws Exception {
		IBMiConnectionProvider provider = new IBMiConnectionProvider(StandIn.properties());
		provider.getIbMiConnectionProperties().setEndpoint("127.0.0.2");
		ConnectionStatus status = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			Thread caller = Thread.currentThread();
			new Thread(() -> {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
				caller.interrupt();
			}).start();
			return provider.validateOrReconnect(AS400.COMMAND, -1, 60000, "test");
		});
		assertFalse(status.isConnected());
		provider.disconnect();
	}

	@Test
	void secureConnectionUsesTls() throws Exception {
		// Sets the JVM-wide default SSLContext to the one HOST.clientContext() builds, before the
		// secure connector connects; it stays in effect for any test that runs later in the same
		// JVM.
		SSLContext.setDefault(StandIn.HOST.clientContext());
		IBMiConnector connector = new IBMiConnector(StandIn.properties().setSecureConnection(true));
		connector.callCommand("CHGJOB INQMSGRPY(*DFT)");
		// A program call over the secure connection gets the in/out value 7 back unchanged.
		assertEquals(Collections.singletonMap("VALUE", 7), connector.callProgram("TLSPGM", "QGPL", null, false, false,
				IBMiConnectorTest.parameters(IBMiConnectorTest.parameter("VALUE", com.velmemex.as400.connector.core.enums.ProgramCallDataType.INTEGER, 4, 0, 7))));
		AS400 system = connector.getIBMiConnectionProvider().getConnection(AS400.COMMAND);
		// With secure connection set, the pool hands out SecureAS400 objects.
		assertInstanceOf(SecureAS400.class, system);
		assertTrue(system.isConnected(AS400.COMMAND));
		connector.getIBMiConnectionProvider().returnConnection(system);
		connector.getIBMiConnectionProvider().disconnect();
	}
}
