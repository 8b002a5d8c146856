package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.entity.OXMPreference;

/**
 * The SDK's stored values.
 */
public interface OXMPreferencesManager {

	/**
	 * Keeps the ad server's lcookie.
	 * @param value the lcookie
	 * @param refreshExpiry true to give it a fresh expiry time
	 */
	public void saveLCookieValue(String value, boolean refreshExpiry);

	/**
	 * @return the kept lcookie, with an empty value when none
	 */
	public OXMPreference loadLCookieValue();
}
