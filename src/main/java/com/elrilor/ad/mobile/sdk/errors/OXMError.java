package com.elrilor.ad.mobile.sdk.errors;

/**
 * Base of the errors the SDK reports to its listeners.
 */
public class OXMError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message a readable description of the error
	 */
	public OXMError(String message) {
		// A checked exception, so any method that throws it must declare it.
		super(message);
	}
}
