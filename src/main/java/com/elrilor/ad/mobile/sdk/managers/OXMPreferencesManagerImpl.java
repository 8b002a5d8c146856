/*
 * Stores SDK values in a private SharedPreferences file named by PREFS_NAME: the lcookie with its
 * expiry time and, through the static loadOrCreateId, the random ids used as OpenUDID and ad
 * truth. Every write uses commit, so it is written synchronously before the method returns.
 */
package com.elrilor.ad.mobile.sdk.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrilor.ad.mobile.sdk.entity.OXMPreference;
import com.elrilor.ad.mobile.sdk.interfaces.OXMPreferencesManager;

import java.util.UUID;

class OXMPreferencesManagerImpl implements OXMPreferencesManager {

	static final String PREFS_NAME = "OXMSDK_PREFS";

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long LCOOKIE_LIFETIME = 24 * 60 * 60 * 1000L;

	private Context mContext;

	OXMPreferencesManagerImpl(Context context) {
		mContext = context;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void saveLCookieValue(String value, boolean refreshExpiry) {
		SharedPreferences.Editor editor = getPreferences().edit().putString("lcookie", value);
		// Without a refresh the stored expiry is kept, so replacing the value does not extend its
		// life; a value never saved with a refresh has no expiry and loads with 0.
		if (refreshExpiry) {
			editor.putLong("lcookie_expiry", System.currentTimeMillis() + LCOOKIE_LIFETIME);
		}
		editor.commit();
	}

	@Override
	public OXMPreference loadLCookieValue() {
		// The expiry loads as 0 when none was ever stored.
		return new OXMPreference(getPreferences().getString("lcookie", ""), getPreferences().getLong("lcookie_expiry", 0));
	}

	/**
	 * The random id kept under key in the SDK's preferences, made on first use.
	 */
	static synchronized String loadOrCreateId(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
