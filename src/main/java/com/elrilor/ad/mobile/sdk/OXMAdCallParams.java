package com.elrilor.ad.mobile.sdk;

import java.util.Hashtable;

/**
 * Parameters of the ad call, filled by the SDK's caller. Values left unset are detected by the SDK.
 */
public class OXMAdCallParams {

	/**
	 * The kind of network connection the device has.
	 */
	public static enum OXMConnectionType { OFFLINE, WIFI, CELL }

	/**
	 * Hashtable rejects null keys and values, so setParameter with a null throws
	 * NullPointerException.
	 */
	private Hashtable<String, String> mParameters = new Hashtable<String, String>();
	private Hashtable<String, String> mCustomParameters = new Hashtable<String, String>();
	/**
	 * Defaults to plain http.
	 */
	private boolean mSSL = false;

	/**
	 * Sets a standard parameter of the ad call.
	 * @param key the parameter's name
	 * @param value the parameter's value
	 */
	public void setParameter(String key, String value) {
		getParameters().put(key, value);
	}

	/**
	 * @return the standard parameters of the ad call
	 */
	public Hashtable<String, String> getParameters() {
		// Returns the live table: changes the caller makes go into the ad call.
		return mParameters;
	}

	/**
	 * @return the custom parameters, sent after the standard ones
	 */
	public Hashtable<String, String> getCustomParameters() {
		return mCustomParameters;
	}

	/**
	 * @return true when the ad call goes over https
	 */
	public boolean isSSL() {
		return mSSL;
	}
}
