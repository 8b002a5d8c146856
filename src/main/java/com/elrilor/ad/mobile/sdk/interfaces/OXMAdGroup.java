package com.elrilor.ad.mobile.sdk.interfaces;

import java.util.Vector;

/**
 * The ads of one ad server answer.
 */
public interface OXMAdGroup {

	/**
	 * @return the ads, in the server's order
	 */
	public Vector<OXMAd> getAds();
}
