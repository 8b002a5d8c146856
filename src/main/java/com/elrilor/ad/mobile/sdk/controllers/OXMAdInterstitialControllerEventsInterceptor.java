/*
 * Forwards each interstitial controller callback to a wrapped listener, skipping the call when no
 * listener was given. The interstitial controller installs an anonymous subclass of this class as
 * the core's listener, overriding the did-load callback to also raise the interstitial-loaded
 * callback once per loading cycle. It also tests for this type before raising the unload callback
 * when its interstitial window closes.
 */
package com.elrilor.ad.mobile.sdk.controllers;

import com.elrilor.ad.mobile.sdk.errors.OXMError;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdInterstitialControllerEventsListener;

class OXMAdInterstitialControllerEventsInterceptor implements OXMAdInterstitialControllerEventsListener
{

	/**
	 * Wrapped listener; may be null, and is set only through the constructor.
	 */
	private OXMAdInterstitialControllerEventsListener mListener;
	
	private void setAdInterstitialControllerEventsListener(OXMAdInterstitialControllerEventsListener value)
	{ 
		mListener = value;
	}
	
	private OXMAdInterstitialControllerEventsListener getAdInterstitialControllerEventsListener() 
	{ 
		return mListener; 
	}
	
	/**
	 * A null cb is accepted: every void callback then does nothing and the action check answers
	 * true.
	 */
	public OXMAdInterstitialControllerEventsInterceptor(OXMAdInterstitialControllerEventsListener cb)
	{
		this.setAdInterstitialControllerEventsListener(cb);
	}
	
	@Override
	public void adControllerWillLoadAd(OXMAdBaseController controller) {
		if(getAdInterstitialControllerEventsListener() != null) {
			getAdInterstitialControllerEventsListener().adControllerWillLoadAd(controller);
		}	
	}

	@Override
	public void adControllerDidLoadAd(OXMAdBaseController controller) {
		if(getAdInterstitialControllerEventsListener() != null) {
			getAdInterstitialControllerEventsListener().adControllerDidLoadAd(controller);
		}	
	}

	@Override
	public boolean adControllerActionShouldBegin(OXMAdBaseController controller, boolean willLeaveApp) {
		// With no listener the answer defaults to true, so the action goes ahead unless a listener
		// refuses it.
		return (getAdInterstitialControllerEventsListener() != null) ? getAdInterstitialControllerEventsListener().adControllerActionShouldBegin(controller, willLeaveApp) : true;
	}

	@Override
	public void adControllerActionDidFinish(OXMAdBaseController controller) {
		if(getAdInterstitialControllerEventsListener() != null) {
			getAdInterstitialControllerEventsListener().adControllerActionDidFinish(controller);
		}			
	}

	@Override
	public void adControllerActionUnableToBegin(OXMAdBaseController controller) {
		if(getAdInterstitialControllerEventsListener() != null) {
			getAdInterstitialControllerEventsListener().adControllerActionUnableToBegin(controller);
		}					
	}

	@Override
	public void adControllerDidFailToReceiveAdWithError(
			OXMAdBaseController controller, Throwable err) {
		if(getAdInterstitialControllerEventsListener() != null) {
			getAdInterstitialControllerEventsListener().adControllerDidFailToReceiveAdWithError(controller, err);
		}			
	}

	@Override
	public void adControllerDidFailWithNonCriticalError(
			OXMAdBaseController controller, OXMError err) {
		if(getAdInterstitialControllerEventsListener() != null) {
			getAdInterstitialControllerEventsListener().adControllerDidFailWithNonCriticalError(controller, err);
		}			
	}
	
	@Override
	public void adControllerInterstitialDidLoadAd(OXMAdBaseController controller) {
		if(getAdInterstitialControllerEventsListener() != null) {
			getAdInterstitialControllerEventsListener().adControllerInterstitialDidLoadAd(controller);
		}			
	}

	@Override
	public void adControllerInterstitialDidUnloadAd(OXMAdBaseController controller) {
		if(getAdInterstitialControllerEventsListener() != null) {
			getAdInterstitialControllerEventsListener().adControllerInterstitialDidUnloadAd(controller);
		}		
	}
}
