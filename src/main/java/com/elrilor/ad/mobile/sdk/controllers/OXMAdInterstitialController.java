package com.elrilor.ad.mobile.sdk.controllers;

import android.app.Activity;

import com.elrilor.ad.mobile.sdk.OXMEvent;
import com.elrilor.ad.mobile.sdk.errors.OXMAndroidSDKVersionNotSupported;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdBannerView;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdInterstitialControllerEventsListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventsManager;
import com.elrilor.ad.mobile.sdk.managers.OXMManagersResolver;

/**
 * OXMAdInterstitialController is a single interstitial Ad Unit controller.<br>
 * It supports loading by {@link #initForAdUnitIds(long, long) Ad Unit ID}
 *
 */
public final class OXMAdInterstitialController extends OXMAdBaseController {
	/**
	 * Where the close control is placed, relative to the ad or to the screen.
	 */
	public static enum ClosePosition { AD_TOP_LEFT, AD_TOP_RIGHT, SCREEN_TOP_LEFT, SCREEN_TOP_RIGHT }
	private ClosePosition mClosePosition = ClosePosition.SCREEN_TOP_RIGHT;
	private boolean densityScalingEnabled;
	private boolean mFullyLoaded;
	/**
	 * Default dim of the background behind the interstitial; the value is only stored here.
	 */
	private float dimAmount = 0.6f;
	
	/**
	 * Default c-tor to use when user wants using the interstitial ad controller.
	 * @param context is the host activity
	 * @param domain is the ad server domain
	 * @throws OXMAndroidSDKVersionNotSupported - unsupported Android SDK version
	 */
	public OXMAdInterstitialController(Activity context, String domain) throws OXMAndroidSDKVersionNotSupported  {
		super(context, domain);
		
		// The window-closed listener is registered with the shared events manager, so it must be
		// unregistered in dispose or it outlives this controller.
		OXMEventsManager evtMgr = OXMManagersResolver.getInstance().getEventsManager();
		OXMEventListener evtListener = new OXMEventListener() {
			public void onPerform(OXMEvent evt) {
				//if we did get event from our ad container we should handle this otherwise ignore
				if(getCore().isCurrentControllerEvent(evt)) { 
					//good we are here - so now we have to expose onAdInterstitialUnloaded event listener...
					if(getCore().getAdControllerEventsListener() != null && getCore().getAdControllerEventsListener() instanceof OXMAdInterstitialControllerEventsInterceptor) {
						((OXMAdInterstitialControllerEventsInterceptor)getCore().getAdControllerEventsListener()).adControllerInterstitialDidUnloadAd(OXMAdInterstitialController.this);
					}
				}
			}
		};
		// The same listener instance is kept so dispose can pass it to unregister.
		this.setInterstitialWindowClosedListener(evtListener);
		evtMgr.registerEventListener(OXMEvent.OXMEventType.INTERSTITIAL_WINDOW_CLOSED, evtListener);
	}
	
	public ClosePosition getClosePosition() {
		return mClosePosition;
	}
	
	public void setClosePosition(ClosePosition value) {
		mClosePosition = value;
	}
	

	public float getDimAmount() {
		return this.dimAmount;
	}
	
	public void setDimAmount(float amount) {
		this.dimAmount = amount;
	}
	
	private void setInterstitialWindowClosedListener(OXMEventListener value) {
		mInterstitialWindowClosedListener = value ;
	}
	
	private OXMEventListener getInterstitialWindowClosedListener() { 
		return mInterstitialWindowClosedListener;
	}
	
	private OXMEventListener mInterstitialWindowClosedListener;
	
	public void initForAdUnitIds(long providedAdUnitId, long lastLoadedAdUnitId) {
		getCore().initForAdUnitIds(providedAdUnitId, lastLoadedAdUnitId);
	}
	
	/**
	 * Set the {@link OXMAdInterstitialControllerEventsListener} to receive {@link OXMAdInterstitialControllerEventsListener#adControllerDidLoadAd(OXMAdBaseController)}, {@link OXMAdInterstitialControllerEventsListener#adControllerWillLoadAd(OXMAdBaseController)}, {@link OXMAdInterstitialControllerEventsListener#adControllerActionShouldBegin(OXMAdBaseController, boolean)}, {@link OXMAdInterstitialControllerEventsListener#adControllerActionDidFinish(OXMAdBaseController)},
	 * {@link OXMAdInterstitialControllerEventsListener#adControllerInterstitialDidLoadAd(OXMAdBaseController)}, {@link OXMAdInterstitialControllerEventsListener#adControllerDidFailWithNonCriticalError(OXMAdBaseController, OXMError)} and {@link OXMAdInterstitialControllerEventsListener#adControllerDidFailToReceiveAdWithError(OXMAdBaseController, Throwable)} notifications.
	 */	
	public void setAdControllerEventsListener(OXMAdInterstitialControllerEventsListener adInterstitialControllerEventsListener) {
		// The caller's listener is wrapped so the first load after each startLoading also raises
		// adControllerInterstitialDidLoadAd.
		getCore().setAdControllerEventsListener(new OXMAdInterstitialControllerEventsInterceptor(adInterstitialControllerEventsListener) {				
			@Override
			public void adControllerDidLoadAd(OXMAdBaseController controller) {
				super.adControllerDidLoadAd(controller);
				// The flag makes the interstitial-loaded callback fire at most once per load cycle
				// even if several did-load events arrive.
				if(!getIsFullyLoaded()) {
					setIsFullyLoaded(true);
	    			if(getCore().getAdControllerEventsListener() != null) {
	    				((OXMAdInterstitialControllerEventsInterceptor)getCore().getAdControllerEventsListener()).adControllerInterstitialDidLoadAd(OXMAdInterstitialController.this);
	    			}
				}
			}
		});
	}
	
	/**
	 * Starts / Loads the interstitial Ad Unit ad.
	 * Use {@link #showInterstitialModalAd()} to display the Ad Unit modal banner / interstitial ad controller.
	 */
	@Override
	public void startLoading() {
		// Reset before loading starts so the next did-load event triggers the interstitial-loaded
		// callback again.
		setIsFullyLoaded(false);
		super.startLoading();
	}
	
    public OXMAdBannerView getAdBannerView() {
    	return getCore().getAdBannerView();
    }

	@Override
	public OXMAdControllerType getControllerType() {
		return OXMAdControllerType.INTERSTITIAL;
	}
	
	@Override
	public void dispose() {
		OXMEventsManager evtMgr = OXMManagersResolver.getInstance().getEventsManager();
		// Unregistering before the base dispose stops window-closed events from reaching a
		// disposed controller.
		evtMgr.unregisterEventListener(OXMEvent.OXMEventType.INTERSTITIAL_WINDOW_CLOSED, getInterstitialWindowClosedListener());		
		super.dispose();
	}
	
	/**
	 * Showing modal interstitial banner ad. Before call this method - interstitial Ad Unit must be loaded (see: {@link #startLoading()})
	 */
	public void showInterstitialModalAd() {
		OXMAdBannerView bannerView = getAdBannerView();
		// Nothing is shown when no banner has been loaded yet.
		if(bannerView != null){
			// The scaling flag is copied onto the banner just before display, so changes after
			// showing do not affect the current ad.
			bannerView.setDensityScalingEnabled(this.isDensityScalingEnabled());
			bannerView.showInterstitialModalAd();
		}		
	}
	
	public boolean isDensityScalingEnabled() {
		return densityScalingEnabled;
	}

	public void setDensityScalingEnabled(boolean densityScalingEnabled) { 
		this.densityScalingEnabled = densityScalingEnabled;
	}
	
	private void setIsFullyLoaded(boolean value) {
		mFullyLoaded = value;
	}
	
	private boolean getIsFullyLoaded() {
		return mFullyLoaded;
	}
}
