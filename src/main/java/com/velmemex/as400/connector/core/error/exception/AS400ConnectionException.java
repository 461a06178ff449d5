package com.velmemex.as400.connector.core.error.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AS400ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(AS400ConnectionException.class);
	/**
	 * Nothing in this class sets this to true, so only debug logging enables verbosity.
	 */
	private static boolean verboseExceptions = false;

	public AS400ConnectionException(final String message, final Throwable cause) {
		// The stack trace is recorded only when verbose, so it is skipped unless debug logging is
		// on.
		super(message, cause, true, isVerboseExceptions());
	}

	/**
	 * This constructor always records a stack trace, whatever the verbosity.
	 */
	public AS400ConnectionException(final String message) {
		super(message);
	}

	/**
	 * Verbose exceptions are enabled if log level is debug
	 *
	 * @return true if exceptions should be verbose
	 */
	public static boolean isVerboseExceptions() {
		return verboseExceptions || logger.isDebugEnabled();
	}

}
