/*
 * Acts as a process-wide registry for the SDK's manager implementations, which are package-private
 * and reached only through its getters. setContext must run before the getters, since until then
 * each returns null; each time it receives a different application context it replaces all six
 * managers together. getInstance and setContext are synchronized, while the getters read the
 * fields without locking.
 */
package com.elrilor.ad.mobile.sdk.managers;

import android.content.Context;

import com.elrilor.ad.mobile.sdk.interfaces.OXMAdTruthManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMDeviceManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventsManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMLocationManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMNetworkManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMPreferencesManager;

/**
 * Holds one of each of the SDK's managers for the application context it is handed.
 */
public class OXMManagersResolver {

	private static OXMManagersResolver msInstance;

	private Context mContext;
	private OXMDeviceManager mDeviceManager;
	private OXMLocationManager mLocationManager;
	private OXMNetworkManager mNetworkManager;
	private OXMPreferencesManager mPreferencesManager;
	private OXMAdTruthManager mAdTruthManager;
	private OXMEventsManager mEventsManager;

	private OXMManagersResolver() { }

	/**
	 * @return the single resolver
	 */
	public static synchronized OXMManagersResolver getInstance() {
		if (msInstance == null) {
			msInstance = new OXMManagersResolver();
		}
		return msInstance;
	}

	/**
	 * Hands the resolver the application's context; the managers are made anew when it changes.
	 * @param context any context of the application
	 */
	public synchronized void setContext(Context context) {
		// Keeping the application context rather than the given activity stops the managers from
		// holding an activity after it is destroyed, and lets calls from different activities of
		// one app match the stored context.
		Context appContext = context.getApplicationContext();
		// Reference comparison: repeated calls for the same app leave the managers, including the
		// events manager's registered listeners, untouched, whereas a new context discards those
		// listeners with the old events manager.
		if (appContext != getContext()) {
			mContext = appContext;
			mDeviceManager = new OXMDeviceManagerImpl(appContext);
			mLocationManager = new OXMLocationManagerImpl(appContext);
			mNetworkManager = new OXMNetworkManagerImpl(appContext);
			mPreferencesManager = new OXMPreferencesManagerImpl(appContext);
			mAdTruthManager = new OXMAdTruthManagerImpl(appContext);
			mEventsManager = new OXMEventsManagerImpl();
		}
	}

	private Context getContext() {
		return mContext;
	}

	public OXMDeviceManager getDeviceManager() {
		return mDeviceManager;
	}

	public OXMLocationManager getLocationManager() {
		return mLocationManager;
	}

	public OXMNetworkManager getNetworkManager() {
		return mNetworkManager;
	}

	public OXMPreferencesManager getPreferencesManager() {
		return mPreferencesManager;
	}

	public OXMAdTruthManager getAdTruthManager() {
		return mAdTruthManager;
	}

	public OXMEventsManager getEventsManager() {
		return mEventsManager;
	}
}
