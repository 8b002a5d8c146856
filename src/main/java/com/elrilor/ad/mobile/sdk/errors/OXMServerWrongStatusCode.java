package com.elrilor.ad.mobile.sdk.errors;

/**
 * The ad server answered with a status other than 200.
 */
public class OXMServerWrongStatusCode extends OXMError {

	private static final long serialVersionUID = 1L;

	/**
	 * @param statusCode the HTTP status of the answer
	 */
	public OXMServerWrongStatusCode(int statusCode) {
		// For example, 404 gives "Server returned a wrong status code: 404".
		super("Server returned a wrong status code: " + statusCode);
	}
}
