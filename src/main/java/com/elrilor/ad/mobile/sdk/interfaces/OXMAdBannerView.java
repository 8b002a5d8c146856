package com.elrilor.ad.mobile.sdk.interfaces;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.elrilor.ad.mobile.sdk.views.OXMAdViewFactory;

/**
 * A view that shows one ad.
 */
public interface OXMAdBannerView {

	/**
	 * OXMAdControllerCore.getAdBannerView returns a BOTH view for either orientation.
	 */
	public OXMAdViewFactory.OXMViewOrientation getViewOrientation();

	/**
	 * @return the object the view was made for
	 */
	public Object getCreator();

	/**
	 * Asks the ad for its MRAID state; the handler receives it under "value".
	 */
	public void isExpanded(Handler handler);

	/**
	 * The core calls setAd and then loadAd, so loadAd works on the ad just set.
	 */
	public void setAd(OXMAd ad);

	public OXMAd getAd();

	public OXMAdCreative getCreative();

	public OXMAdTracking getTracking();

	/**
	 * Shows the ad in the in-app browser, full screen.
	 */
	public void showInterstitialModalAd();

	public void showAd();

	public void hideAd();

	public View getView();

	/**
	 * OXMAdControllerCore's dispose calls this for each of its views.
	 */
	public void dispose();

	public void setAdViewEventsListener(OXMAdViewEventsListener listener);

	/**
	 * Loads the ad's markup into the view.
	 */
	public void loadAd();

	/**
	 * Moves the view into the view group.
	 */
	public void presentAdInViewGroup(ViewGroup viewGroup);

	/**
	 * The in-app browser passes params sized from EXTRA_WIDTH and EXTRA_HEIGHT, centred.
	 */
	public void presentAdInViewGroup(ViewGroup viewGroup, ViewGroup.LayoutParams layoutParams);

	/**
	 * Lays the view out anew in its present parent.
	 */
	public void presentAdInViewGroup(ViewGroup.LayoutParams layoutParams);

	/**
	 * The in-app browser sets this before presenting the view.
	 */
	public void setDensityScalingEnabled(boolean densityScalingEnabled);

	public boolean isDensityScalingEnabled();
}
