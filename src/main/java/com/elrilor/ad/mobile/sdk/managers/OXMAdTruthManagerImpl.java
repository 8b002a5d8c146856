/*
 * Supplies the per-device id from a random UUID that OXMPreferencesManagerImpl.loadOrCreateId
 * stores under the "adtruth" key, so every call after the first returns the same value.
 */
package com.elrilor.ad.mobile.sdk.managers;

import android.content.Context;

import com.elrilor.ad.mobile.sdk.interfaces.OXMAdTruthManager;

class OXMAdTruthManagerImpl implements OXMAdTruthManager {

	private Context mContext;
	private String mDomain;

	OXMAdTruthManagerImpl(Context context) {
		mContext = context;
	}

	@Override
	public void setDomain(String url) {
		mDomain = url;
	}

	@Override
	public String readAdTruth() {
		return OXMPreferencesManagerImpl.loadOrCreateId(mContext, "adtruth");
	}
}
