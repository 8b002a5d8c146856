// Stands in for the tracker of Google Analytics for Mobile (libGoogleAnalytics), which no registry serves:
// it sends nothing and keeps the hits it would send.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> mHits = new ArrayList<String>();
	private String mAccount = "";
	private String mVersion = "";
	private boolean mAnonymizeIp = false;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * dispatchPeriod and context go unused here, unlike in the real tracker, which dispatches on
	 * that period.
	 */
	public synchronized void startNewSession(String account, int dispatchPeriod, Context context) {
		mAccount = account;
	}

	public synchronized void setProductVersion(String product, String version) {
		mVersion = product + " " + version;
	}

	public synchronized void setAnonymizeIp(boolean anonymizeIp) {
		mAnonymizeIp = anonymizeIp;
	}

	public void trackEvent(String category, String action, String label, int value) {
		hit("event", category + "/" + action + "/" + label + "/" + value);
	}

	public void trackPageView(String page) {
		hit("page", page);
	}

	/**
	 * @return the hits it would have sent, oldest first
	 */
	public synchronized List<String> hits() {
		return new ArrayList<String>(mHits);
	}

	private synchronized void hit(String type, String data) {
		mHits.add(type + " account=" + mAccount + " version=" + mVersion + " anonymizeIp=" + mAnonymizeIp + " " + data);
	}
}
