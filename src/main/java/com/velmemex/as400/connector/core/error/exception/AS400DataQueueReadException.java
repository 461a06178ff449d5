package com.velmemex.as400.connector.core.error.exception;

/**
 * Raised when a data queue read fails or its arguments are not valid.
 */
public class AS400DataQueueReadException extends AS400ConnectionException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("UnnecessaryCallToSuper")
	public AS400DataQueueReadException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AS400DataQueueReadException(final String message) {
		super(message);
	}
}
