package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.OXMEvent;
import com.elrilor.ad.mobile.sdk.controllers.OXMAdBaseController;
import com.elrilor.ad.mobile.sdk.errors.OXMError;

/**
 * Receives what happens in a banner view.
 */
public interface OXMAdViewEventsListener {

	/**
	 * @return true when the action may begin
	 */
	public boolean adViewActionShouldBegin(String actionName, boolean willLeaveApp);

	/**
	 * Called when an action that was allowed to begin has ended.
	 */
	public void adViewActionDidFinish(String actionName);

	/**
	 * @param eventCode "impression" or "click"
	 * @param urlString the tracking URL
	 */
	public void adViewOnTrackingEvent(String eventCode, String urlString);

	/**
	 * Called when an action was allowed but could not start.
	 */
	public void adViewActionUnableToBegin(String actionName);

	public void adViewNonCriticalError(OXMError error);

	/**
	 * The ad's page has finished loading.
	 */
	public void adViewDidLoad();

	/**
	 * Called as adView is taken off the screen.
	 */
	public void adViewOnRemove(OXMAdBannerView adView);

	/**
	 * @return true when the event is about the view's controller
	 */
	public boolean isCurrentControllerEvent(OXMEvent event);

	public OXMAdBaseController getController();
}
