package com.elrilor.ad.mobile.sdk.interfaces;

/**
 * The device's last known location; each value is null when unknown.
 */
public interface OXMLocationManager {

	/**
	 * In degrees, taken from the last known location.
	 */
	public Double getLatitude();

	public Double getLongtitude();

	public String getCountry();

	public String getCity();

	public String getState();

	public String getZipCode();
}
