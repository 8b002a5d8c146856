package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.controllers.OXMAdBaseController;
import com.elrilor.ad.mobile.sdk.errors.OXMError;

/**
 * Receives what happens to an ad controller's ads.
 */
public interface OXMAdControllerEventsListener {

	/**
	 * Called as the controller begins loading an ad.
	 */
	public void adControllerWillLoadAd(OXMAdBaseController controller);

	public void adControllerDidLoadAd(OXMAdBaseController controller);

	/**
	 * @param willLeaveApp true when the action opens another application
	 * @return true to let the action begin
	 */
	public boolean adControllerActionShouldBegin(OXMAdBaseController controller, boolean willLeaveApp);

	public void adControllerActionDidFinish(OXMAdBaseController controller);

	public void adControllerActionUnableToBegin(OXMAdBaseController controller);

	/**
	 * No ad was received; err holds the cause.
	 */
	public void adControllerDidFailToReceiveAdWithError(OXMAdBaseController controller, Throwable err);

	/**
	 * err describes a problem that did not stop the controller.
	 */
	public void adControllerDidFailWithNonCriticalError(OXMAdBaseController controller, OXMError err);
}
