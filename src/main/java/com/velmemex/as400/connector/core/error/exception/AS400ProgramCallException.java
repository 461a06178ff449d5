package com.velmemex.as400.connector.core.error.exception;

/**
 * Raised when a program or service program call fails or its arguments are not valid.
 */
public class AS400ProgramCallException extends AS400ConnectionException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("UnnecessaryCallToSuper")
	public AS400ProgramCallException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AS400ProgramCallException(final String message) {
		super(message);
	}
}
