package com.elrilor.ad.mobile.sdk.views;

import android.content.Context;

import com.elrilor.ad.mobile.sdk.interfaces.OXMAdBannerView;

/**
 * Makes the banner views the controllers show their ads in.
 */
public class OXMAdViewFactory {

	/**
	 * The screen orientation a banner view is meant for.
	 */
	public static enum OXMViewOrientation { UNDEFINED, PORTRAIT, LANDSCAPE, BOTH }

	/**
	 * Only the static factory method is used.
	 */
	private OXMAdViewFactory() { }

	/**
	 * @param context the host activity
	 * @param placementType "inline" or "interstitial"
	 * @param creator the object the view is made for
	 * @param orientation the orientation the view is meant for
	 * @return a new banner view
	 */
	public static OXMAdBannerView createAdBannerView(Context context, String placementType, Object creator, OXMViewOrientation orientation) {
		// Each call makes a new view.
		return new OXMAdBannerViewImpl(context, placementType, creator, orientation);
	}
}
