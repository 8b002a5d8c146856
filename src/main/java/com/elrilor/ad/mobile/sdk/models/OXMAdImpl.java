/*
 * Parses one entry of the server's ad array into its id, HTML markup and creatives, which
 * OXMAdGroupImpl collects in the server's order.
 */
package com.elrilor.ad.mobile.sdk.models;

import com.elrilor.ad.mobile.sdk.interfaces.OXMAd;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdCreative;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OXMAdImpl implements OXMAd {

	private static final long serialVersionUID = 1L;

	private String mAdId;
	private String mHTML;
	private Vector<OXMAdCreative> mCreatives = new Vector<OXMAdCreative>();

	OXMAdImpl(JSONObject json) throws JSONException {
		// adid is the one required field: getString throws JSONException when it is absent, and
		// OXMAdGroupImpl.parse then treats the whole answer as a parse error.
		mAdId = json.getString("adid");
		// A missing html field reads as an empty string, not null.
		mHTML = json.optString("html");
		JSONArray creatives = json.optJSONArray("creative");
		// A missing creative array leaves the list empty, while an entry that is not an object
		// throws JSONException.
		for (int i = 0; creatives != null && i < creatives.length(); i++) {
			mCreatives.add(new OXMAdCreativeImpl(creatives.getJSONObject(i)));
		}
	}

	@Override
	public String getAdId() {
		return mAdId;
	}

	@Override
	public String getHTML() {
		return mHTML;
	}

	@Override
	public Vector<OXMAdCreative> getCreatives() {
		return mCreatives;
	}
}
