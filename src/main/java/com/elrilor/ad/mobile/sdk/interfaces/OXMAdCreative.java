package com.elrilor.ad.mobile.sdk.interfaces;

/**
 * A creative of an ad: its size and tracking URLs.
 */
public interface OXMAdCreative {

	/**
	 * @return the width in pixels
	 */
	public int getWidth();

	/**
	 * @return the height in pixels
	 */
	public int getHeight();

	/**
	 * @return the creative's tracking URLs
	 */
	public OXMAdTracking getTracking();
}
