package com.velmemex.as400.connector.core.error.exception;

/**
 * Raised when a CL command call fails; the message carries the server's message texts.
 */
public class AS400CommandCallException extends AS400ConnectionException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("UnnecessaryCallToSuper")
	public AS400CommandCallException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AS400CommandCallException(final String message) {
		super(message);
	}
}
