/*
 * Checked exception built from a message alone, which always records a stack trace, or with a
 * cause, which records one only under debug logging.
 */
package com.velmemex.as400.connector.core.error.exception;

public class AS400LicenseException extends AS400ConnectionException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("UnnecessaryCallToSuper")
	public AS400LicenseException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AS400LicenseException(final String message) {
		super(message);
	}
}
