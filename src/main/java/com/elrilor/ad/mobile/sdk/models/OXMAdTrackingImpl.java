/*
 * Holds a creative's impression and click tracking URLs as OXMAdCreativeImpl read them from the
 * JSON; either one is null when the JSON left it out.
 */
package com.elrilor.ad.mobile.sdk.models;

import com.elrilor.ad.mobile.sdk.interfaces.OXMAdTracking;

import java.io.Serializable;

class OXMAdTrackingImpl implements OXMAdTracking, Serializable {

	private static final long serialVersionUID = 1L;

	private String mImpressionURL;
	private String mClickURL;

	OXMAdTrackingImpl(String impressionURL, String clickURL) {
		mImpressionURL = impressionURL;
		mClickURL = clickURL;
	}

	@Override
	public String getImpressionURL() {
		return mImpressionURL;
	}

	@Override
	public String getClickURL() {
		return mClickURL;
	}
}
