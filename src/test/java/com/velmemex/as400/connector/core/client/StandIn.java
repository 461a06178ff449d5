package com.velmemex.as400.connector.core.client;

import standin.IBMiHost;

/**
 * The stand-in IBM i host of stubs/, started once per test JVM, and settings that reach it.
 */
final class StandIn {
	static final String USER = "TESTUSER";
	static final String PASSWORD = "Secret1";
	static final IBMiHost HOST;

	static {
		try {
			HOST = IBMiHost.start(USER, PASSWORD);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private StandIn() {
	}

	static IBMiConnectionProperties properties() {
		return new IBMiConnectionProperties().setEndpoint("localhost").setUserId(USER).setPassword(PASSWORD);
	}
}
