package com.elrilor.ad.mobile.sdk.interfaces;

/**
 * The tracking URLs of a creative.
 */
public interface OXMAdTracking {

	/**
	 * @return the URL called when the ad is shown
	 */
	public String getImpressionURL();

	/**
	 * @return the URL called when the ad is clicked
	 */
	public String getClickURL();
}
