package com.elrilor.ad.mobile.sdk.errors;

/**
 * An unexpected failure, carrying the message of its cause.
 */
public class OXMUnknownError extends OXMError {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the cause's message
	 */
	public OXMUnknownError(String message) {
		// A null message shows as "Unknown error: null".
		super("Unknown error: " + message);
	}
}
