/*
 * Checked exception thrown when converting program call parameters fails; the message-only form
 * always records a stack trace, while the cause form does so only under debug logging.
 */
package com.velmemex.as400.connector.core.error.exception;

public class AS400ProgramParameterException extends AS400ConnectionException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("UnnecessaryCallToSuper")
	public AS400ProgramParameterException(final String message, final Throwable cause) {
		super(message, cause);
	}

	@SuppressWarnings("UnnecessaryCallToSuper")
	public AS400ProgramParameterException(final String message) {
		super(message);
	}
}
