package com.elrilor.ad.mobile.sdk.errors;

/**
 * The ad server's answer is empty or holds no ad.
 */
public class OXMServerWrongResponse extends OXMError {

	private static final long serialVersionUID = 1L;

	public OXMServerWrongResponse() {
		// A fixed message; the answer itself is not included.
		super("Server returned a wrong response");
	}
}
