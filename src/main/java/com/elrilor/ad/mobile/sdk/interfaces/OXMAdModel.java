package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.OXMAdCallParams;

/**
 * Loads ads from the ad server and tracks their events.
 */
public interface OXMAdModel {

	/**
	 * Requests ads for the ids; the result reaches the listener.
	 */
	public void processData();

	/**
	 * Calls a tracking URL.
	 * @param name the event's name
	 * @param url the tracking URL
	 */
	public void trackEvent(String name, String url);

	/**
	 * This listener receives the results of processData and of failed tracking.
	 */
	public void setAsyncCallbacksListener(OXMAdModelEventsListener asyncCallbacksListener);

	/**
	 * Parameters sent with each ad request.
	 */
	public void setAdCallParams(OXMAdCallParams clParams);

	public OXMAdCallParams getAdCallParams();

	/**
	 * processData requests ads for these ids; setIsGroupIds says which kind of id they are.
	 */
	public void setPortraitId(String id);

	public String getPortraitId();

	public void setLandscapeId(String id);

	public String getLandscapeId();

	/**
	 * @param isGroupIds true when the ids are ad unit group ids
	 */
	public void setIsGroupIds(boolean isGroupIds);

	public boolean isGroupIds();

	/**
	 * The ad server the requests go to.
	 */
	public void setAdDomain(String domain);

	/**
	 * Cancels the running request.
	 */
	public void stopLoading();

	/**
	 * @return false while a request runs
	 */
	public boolean isLoaded();
}
