package com.elrilor.ad.mobile.sdk.entity;

/**
 * A stored value with the time it expires.
 */
public class OXMPreference {

	private String mValue;
	private long mExpiryTime;

	/**
	 * @param value the stored value, empty when none
	 * @param expiryTime when the value expires, in milliseconds since the epoch
	 */
	public OXMPreference(String value, long expiryTime) {
		setValue(value);
		setExpiryTime(expiryTime);
	}

	/**
	 * @return the stored value, empty when none
	 */
	public String getValue() {
		return mValue;
	}

	private void setValue(String value) {
		mValue = value;
	}

	private long getExpiryTime() {
		return mExpiryTime;
	}

	private void setExpiryTime(long expiryTime) {
		mExpiryTime = expiryTime;
	}

	/**
	 * @return true once the expiry time has passed
	 */
	public boolean isExpired() {
		// Strictly after: with an expiry of 1000, the value is still valid at 1000 and expired at
		// 1001.
		return System.currentTimeMillis() > getExpiryTime();
	}
}
