package com.elrilor.ad.mobile.sdk.errors;

/**
 * The device has no network connection.
 */
public class OXMDeviceIsOffline extends OXMError {

	private static final long serialVersionUID = 1L;

	public OXMDeviceIsOffline() {
		// A fixed message; the error carries no further detail.
		super("Device is offline");
	}
}
