/*
 * Checked exception with a message and cause; the parent records a stack trace only when debug
 * logging or verbose mode is on.
 */
package com.velmemex.as400.connector.core.error.exception;

public class AS400DataQueueWriteException extends AS400ConnectionException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("UnnecessaryCallToSuper")
	public AS400DataQueueWriteException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
