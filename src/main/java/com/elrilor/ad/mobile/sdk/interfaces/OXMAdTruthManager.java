package com.elrilor.ad.mobile.sdk.interfaces;

/**
 * The per-device id sent to the ad server.
 */
public interface OXMAdTruthManager {

	/**
	 * @param url the ad server the id is sent to
	 */
	public void setDomain(String url);

	/**
	 * @return the per-device id, made once and kept
	 */
	public String readAdTruth();
}
