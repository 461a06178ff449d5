/*
 * Checked exception wrapping a cause; its stack trace is kept only when the parent's verbose check
 * passes.
 */
package com.velmemex.as400.connector.core.error.exception;

public class AS400TransportException extends AS400ConnectionException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("UnnecessaryCallToSuper")
	public AS400TransportException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
