package com.elrilor.ad.mobile.sdk.models;

import com.elrilor.ad.mobile.sdk.OXMUtils;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAd;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdGroup;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads of one ad server answer, parsed from its JSON ({"ads": {"lcookie": …, "ad": […]}}).
 */
class OXMAdGroupImpl implements OXMAdGroup {

	private Vector<OXMAd> mAds = new Vector<OXMAd>();
	private String mLCookie;
	/**
	 * Starts true so that a group that was never parsed counts as failed.
	 */
	private boolean mParseError = true;

	/**
	 * Reads the answer; one that is not the expected JSON, or holds no ad, is a parse error.
	 */
	public void parse(String response) {
		try {
			JSONObject ads = new JSONObject(response).getJSONObject("ads");
			// Read before the ad list, so the cookie is kept even when the list then fails to
			// parse.
			setLCookie(ads.optString("lcookie", null));
			JSONArray adList = ads.getJSONArray("ad");
			for (int i = 0; i < adList.length(); i++) {
				// An ad without "adid" throws and fails the whole answer. Ads added before that
				// stay in getAds.
				getAds().add(new OXMAdImpl(adList.getJSONObject(i)));
			}
			// A well-formed answer with an empty "ad" array is still a failure.
			setParseError(getAds().isEmpty());
		} catch (JSONException e) {
			OXMUtils.log(this, e.getMessage());
			setParseError(true);
		}
	}

	public boolean hasParseError() {
		return mParseError;
	}

	private void setParseError(boolean value) {
		mParseError = value;
	}

	/**
	 * @return the lcookie the server issued, null when none
	 */
	public String getLCookie() {
		return mLCookie;
	}

	private void setLCookie(String lcookie) {
		mLCookie = lcookie;
	}

	@Override
	public Vector<OXMAd> getAds() {
		return mAds;
	}
}
