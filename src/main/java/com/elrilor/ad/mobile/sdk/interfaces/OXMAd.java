package com.elrilor.ad.mobile.sdk.interfaces;

import java.io.Serializable;
import java.util.Vector;

/**
 * One ad of the ad server's answer. It is Serializable because it travels in an Intent.
 */
public interface OXMAd extends Serializable {

	/**
	 * @return the ad's id
	 */
	public String getAdId();

	/**
	 * @return the ad's markup
	 */
	public String getHTML();

	/**
	 * @return the ad's creatives (OXMAdCreative)
	 */
	public Vector<OXMAdCreative> getCreatives();
}
