/*
 * Builds a creative from one JSON object of an ad's creative array, reading its width, height and
 * an optional tracking object with impression and click URLs.
 */
package com.elrilor.ad.mobile.sdk.models;

import com.elrilor.ad.mobile.sdk.interfaces.OXMAdCreative;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdTracking;

import java.io.Serializable;

import org.json.JSONObject;

class OXMAdCreativeImpl implements OXMAdCreative, Serializable {

	private static final long serialVersionUID = 1L;

	private int mWidth;
	private int mHeight;
	private OXMAdTrackingImpl mTracking;

	OXMAdCreativeImpl(JSONObject json) {
		// optInt gives 0 for a missing or non-numeric value, so a creative without a size reads as
		// 0×0.
		mWidth = json.optInt("width");
		mHeight = json.optInt("height");
		JSONObject tracking = json.optJSONObject("tracking");
		// Without a tracking object getTracking returns null; inside one, a URL that is absent
		// stays null.
		if (tracking != null) {
			mTracking = new OXMAdTrackingImpl(tracking.optString("impression", null), tracking.optString("click", null));
		}
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public OXMAdTracking getTracking() {
		return mTracking;
	}
}
