/*
 * Connects one controller's model to its banner views. startLoading asks the model for ads, and
 * the model answers through the callbacks below. On success, one banner view per ad is reused or
 * created, loaded, and the next load is scheduled after the change interval on a main-looper
 * Handler. Model and view callbacks go on to the controller's events listener when one is set, and
 * tracking goes back to the model. OXMAdBrowser reads the shared view list to find a view by ad
 * id, and views leave it through adViewOnRemove.
 */
package com.elrilor.ad.mobile.sdk.controllers;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.elrilor.ad.mobile.sdk.OXMEvent;
import com.elrilor.ad.mobile.sdk.errors.OXMError;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAd;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdBannerView;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdControllerEventsListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdGroup;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdModel;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdModelEventsListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdViewEventsListener;
import com.elrilor.ad.mobile.sdk.models.OXMAdModelFactory;
import com.elrilor.ad.mobile.sdk.views.OXMAdViewFactory;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The work of an ad controller: loads ads through its model, shows each in a banner view and passes
 * what happens on to the controller's listener.
 */
public class OXMAdControllerCore implements OXMAdModelEventsListener, OXMAdViewEventsListener {

	private OXMAdBaseController mController;
	private Activity mActivity;
	private OXMAdModel mModel;
	/**
	 * In milliseconds; the default 0 (or any negative value) means no automatic reloads.
	 */
	private int mAdChangeInterval;
	private OXMAdControllerEventsListener mAdControllerEventsListener;
	/**
	 * Kept by position across loads: view i is reused for ad i of the next answer.
	 */
	private Vector<OXMAdBannerView> mAdBannerViews = new Vector<OXMAdBannerView>();
	/**
	 * Bound to the main looper, so mLoadTask runs on the UI thread whichever thread schedules it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private String mUserAgent;

	private final Runnable mLoadTask = new Runnable() {
		@Override
		public void run() {
			startLoading();
		}
	};

	/**
	 * Registers itself as the model's callbacks listener, which is how load results reach
	 * adModelLoadAdSuccess and adModelLoadAdFail.
	 */
	OXMAdControllerCore(OXMAdBaseController controller, Activity activity, String domain) {
		mController = controller;
		mActivity = activity;
		mModel = OXMAdModelFactory.getInstance().createNewModel();
		mModel.setAsyncCallbacksListener(this);
		mModel.setAdDomain(domain);
	}

	private OXMAdModel getModel() {
		return mModel;
	}

	void setAdChangeInterval(int milliseconds) {
		mAdChangeInterval = milliseconds;
	}

	private int getAdChangeInterval() {
		return mAdChangeInterval;
	}

	void initForAdUnitIds(long portraitId, long landscapeId) {
		initIds(portraitId, landscapeId, false);
	}

	void initForAdUnitGroupIds(long portraitGroupId, long landscapeGroupId) {
		initIds(portraitGroupId, landscapeGroupId, true);
	}

	/**
	 * Stored as strings; adModelLoadAdSuccess compares them to pick view orientations. Example:
	 * initForAdUnitIds(5, 5) stores "5" twice, so new views get BOTH.
	 */
	private void initIds(long portraitId, long landscapeId, boolean isGroupIds) {
		getModel().setPortraitId(String.valueOf(portraitId));
		getModel().setLandscapeId(String.valueOf(landscapeId));
		getModel().setIsGroupIds(isGroupIds);
	}

	void setAdControllerEventsListener(OXMAdControllerEventsListener listener) {
		mAdControllerEventsListener = listener;
	}

	/**
	 * @return the controller's listener, null when none
	 */
	public OXMAdControllerEventsListener getAdControllerEventsListener() {
		return mAdControllerEventsListener;
	}

	void startLoading() {
		// Dropping any pending timed load keeps a manual start from being followed by a second,
		// duplicate load.
		mHandler.removeCallbacks(mLoadTask);
		if (getAdControllerEventsListener() != null) {
			getAdControllerEventsListener().adControllerWillLoadAd(mController);
		}
		// Returns before the result is known; it arrives through the model callbacks.
		getModel().processData();
	}

	void stopLoading() {
		mHandler.removeCallbacks(mLoadTask);
		// Cancels both the scheduled reload and the model's running request.
		getModel().stopLoading();
	}

	/**
	 * Schedules the next load after the change interval.
	 */
	public void resumeLoading() {
		// Removing before posting keeps at most one reload pending.
		mHandler.removeCallbacks(mLoadTask);
		if (getAdChangeInterval() > 0) {
			mHandler.postDelayed(mLoadTask, getAdChangeInterval());
		}
	}

	void dispose() {
		stopLoading();
		// Loops over a snapshot array, so views leaving the vector through adViewOnRemove while
		// they are disposed do not disturb the loop.
		for (Object view : getAdBannerViews().toArray()) {
			((OXMAdBannerView) view).dispose();
		}
		// With no listener left, later callbacks are no longer forwarded.
		setAdControllerEventsListener(null);
	}

	/**
	 * @return the banner views of the last load
	 */
	public Vector<OXMAdBannerView> getAdBannerViews() {
		return mAdBannerViews;
	}

	/**
	 * @return the banner view for the current orientation, null when none
	 */
	public OXMAdBannerView getAdBannerView() {
		// Any configuration other than landscape, including undefined, counts as portrait.
		OXMAdViewFactory.OXMViewOrientation current = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? OXMAdViewFactory.OXMViewOrientation.LANDSCAPE : OXMAdViewFactory.OXMViewOrientation.PORTRAIT;
		for (OXMAdBannerView view : getAdBannerViews()) {
			// The first match in list order wins; a BOTH view fits either orientation.
			if (view.getViewOrientation() == current || view.getViewOrientation() == OXMAdViewFactory.OXMViewOrientation.BOTH) {
				return view;
			}
		}
		return null;
	}

	/**
	 * @param ad an ad, possibly a deserialized copy
	 * @return the banner view showing the ad with the same id, null when none
	 */
	public OXMAdBannerView findBannerViewByAd(OXMAd ad) {
		if (ad != null) {
			for (OXMAdBannerView view : getAdBannerViews()) {
				// Compares ids with equals, which also matches the deserialized copy OXMAdBrowser
				// holds.
				if (view.getAd() != null && view.getAd().getAdId().equals(ad.getAdId())) {
					return view;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isCurrentControllerEvent(OXMEvent event) {
		Object args = event.getArgs();
		// Matches when the controller sent the event, is its payload, or its id is in a Hashtable
		// payload such as the one OXMAdBrowser.finish fires. Example: identity hash 12345 is
		// stored as an autoboxed Integer 12345, which equals Integer.valueOf(12345); a Long would
		// not match.
		return event.getSender() == mController || args == mController
				|| (args instanceof Hashtable && Integer.valueOf(System.identityHashCode(mController)).equals(((Hashtable<?, ?>) args).get("EXTRA_CONTROLLER_ID")));
	}

	@Override
	public OXMAdBaseController getController() {
		return mController;
	}

	@Override
	public void adModelLoadAdSuccess(OXMAdGroup adGroup) {
		Vector<OXMAd> ads = adGroup.getAds();
		// Equal portrait and landscape ids mean one ad serves both orientations.
		boolean sameIds = getModel().getPortraitId().equals(getModel().getLandscapeId());
		String placementType = mController.getControllerType() == OXMAdBaseController.OXMAdControllerType.INTERSTITIAL ? "interstitial" : "inline";
		for (int i = 0; i < ads.size(); i++) {
			OXMAdBannerView view;
			// Views beyond the new ad count stay in the list with their previous ads.
			if (i < getAdBannerViews().size()) {
				view = getAdBannerViews().get(i);
			} else {
				// Example: ids "10" and "11" with two ads give view 0 PORTRAIT and view 1
				// LANDSCAPE; every later index is LANDSCAPE too. With equal ids, each new view is
				// BOTH.
				OXMAdViewFactory.OXMViewOrientation orientation = sameIds ? OXMAdViewFactory.OXMViewOrientation.BOTH
						: (i == 0 ? OXMAdViewFactory.OXMViewOrientation.PORTRAIT : OXMAdViewFactory.OXMViewOrientation.LANDSCAPE);
				view = OXMAdViewFactory.createAdBannerView(mActivity, placementType, mController, orientation);
				view.setAdViewEventsListener(this);
				getAdBannerViews().add(view);
			}
			view.setAd(ads.get(i));
			view.loadAd();
		}
		// Only a successful load schedules the next one; after adModelLoadAdFail nothing is
		// posted, so reloads resume only when startLoading is called again.
		resumeLoading();
	}

	@Override
	public void adModelLoadAdFail(OXMError error) {
		if (getAdControllerEventsListener() != null) {
			getAdControllerEventsListener().adControllerDidFailToReceiveAdWithError(mController, error);
		}
	}

	@Override
	public void adModelNonCriticalError(OXMError error) {
		// Model and view non-critical errors reach the listener by the same path.
		adViewNonCriticalError(error);
	}

	@Override
	public String getUserAgent() {
		// Cached, so a throwaway WebView is created only on the first call.
		if (mUserAgent == null) {
			mUserAgent = new WebView(mActivity).getSettings().getUserAgentString();
		}
		return mUserAgent;
	}

	@Override
	public boolean adViewActionShouldBegin(String actionName, boolean willLeaveApp) {
		// With no listener set, every action is allowed to begin.
		return getAdControllerEventsListener() == null || getAdControllerEventsListener().adControllerActionShouldBegin(mController, willLeaveApp);
	}

	@Override
	public void adViewActionDidFinish(String actionName) {
		if (getAdControllerEventsListener() != null) {
			getAdControllerEventsListener().adControllerActionDidFinish(mController);
		}
	}

	@Override
	public void adViewActionUnableToBegin(String actionName) {
		if (getAdControllerEventsListener() != null) {
			getAdControllerEventsListener().adControllerActionUnableToBegin(mController);
		}
	}

	@Override
	public void adViewOnTrackingEvent(String eventCode, String urlString) {
		getModel().trackEvent(eventCode, urlString);
	}

	@Override
	public void adViewNonCriticalError(OXMError error) {
		if (getAdControllerEventsListener() != null) {
			getAdControllerEventsListener().adControllerDidFailWithNonCriticalError(mController, error);
		}
	}

	@Override
	public void adViewDidLoad() {
		if (getAdControllerEventsListener() != null) {
			getAdControllerEventsListener().adControllerDidLoadAd(mController);
		}
	}

	@Override
	public void adViewOnRemove(OXMAdBannerView adView) {
		// Removal is by reference; later views shift down one index, which changes which view the
		// next load reuses for each ad.
		getAdBannerViews().remove(adView);
	}
}
