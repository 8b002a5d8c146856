package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.controllers.OXMAdBaseController;

/**
 * Receives what happens to an interstitial controller's ad.
 */
public interface OXMAdInterstitialControllerEventsListener extends OXMAdControllerEventsListener {

	/**
	 * The interstitial is loaded and may be shown.
	 */
	public void adControllerInterstitialDidLoadAd(OXMAdBaseController controller);

	/**
	 * The interstitial's window was closed.
	 */
	public void adControllerInterstitialDidUnloadAd(OXMAdBaseController controller);
}
