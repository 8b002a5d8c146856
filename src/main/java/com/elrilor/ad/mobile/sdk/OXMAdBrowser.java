/*
 * Shows either the page named by the Intent's URL in a JavaScript-enabled WebView or, with no URL,
 * the live controller's banner view for the passed ad, centred in its own FrameLayout. Unless the
 * extras say the content brings a close button, it adds one on top. It applies the requested
 * orientation at start and again on each ORIENTATION_PROPERTIES_CHANGED event, and closes itself
 * when its own controller sends CLOSE_ACTIVE_INTERNAL_WINDOW. The first call to finish reports the
 * closing with the ad and controller id, and onDestroy unregisters both listeners.
 */
package com.elrilor.ad.mobile.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elrilor.ad.mobile.sdk.controllers.OXMAdBaseController;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAd;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdBannerView;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventsManager;
import com.elrilor.ad.mobile.sdk.managers.OXMManagersResolver;
import com.elrilor.ad.mobile.sdk.views.OXMAdCloseButton;

import java.util.Hashtable;

/**
 * The in-app browser: shows a page the ad opens (EXTRA_URL), or else the controller's banner view of
 * EXTRA_AD, which is how interstitials and expanded ads are shown.
 */
public class OXMAdBrowser extends Activity {

	/**
	 * Looked up by id from the extras; null when no registered controller has that id, because
	 * dispose removes controllers from the registry.
	 */
	private OXMAdBaseController mController;
	/**
	 * A deserialized copy, so the banner view is matched by ad id rather than by identity.
	 */
	private OXMAd mAd;
	private OXMEventListener mCloseListener;
	private OXMEventListener mOrientationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);
		mAd = (OXMAd) extras.getSerializable("EXTRA_AD");
		mController = OXMAdBaseController.getControllerById(extras.getInt("EXTRA_CONTROLLER_ID", -1));
		String url = extras.getString("EXTRA_URL");
		// A URL wins: when both a URL and an ad are passed, the ad's banner view is not shown.
		if (url != null) {
			WebView webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// it to another browser app.
			webView.setWebViewClient(new WebViewClient());
			layout.addView(webView);
			webView.loadUrl(url);
		} else if (mController != null) {
			OXMAdBannerView bannerView = mController.getCore().findBannerViewByAd(mAd);
			if (bannerView != null) {
				bannerView.setDensityScalingEnabled(extras.getBoolean("densityScalingEnabled", false));
				// Width and height are scaled by toPixels; a missing or zero size fills the
				// layout.
				bannerView.presentAdInViewGroup(layout, new FrameLayout.LayoutParams(
						toPixels(extras.getInt("EXTRA_WIDTH", 0)), toPixels(extras.getInt("EXTRA_HEIGHT", 0)), Gravity.CENTER));
				bannerView.showAd();
			}
		}
		// The button is added after the content, so the FrameLayout draws it on top.
		if (!extras.getBoolean("EXTRA_HAS_CLOSE_BUTTON", false)) {
			OXMAdCloseButton closeButton = new OXMAdCloseButton(this);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// 50 scaled by density, e.g. 75 px at density 1.5.
			int size = toPixels(50);
			layout.addView(closeButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
		}
		applyOrientation(extras.getBoolean("EXTRA_ALLOW_ORIENTATION_CHANGES", true), extras.getString("EXTRA_FORCE_ORIENTATION"));

		OXMEventsManager eventsManager = OXMManagersResolver.getInstance().getEventsManager();
		mCloseListener = new OXMEventListener() {
			@Override
			public void onPerform(OXMEvent event) {
				// Only events from this browser's own controller close it, so browsers opened by
				// other controllers stay open.
				if (mController != null && event.getSender() == mController) {
					finish();
				}
			}
		};
		eventsManager.registerEventListener(OXMEvent.OXMEventType.CLOSE_ACTIVE_INTERNAL_WINDOW, mCloseListener);
		mOrientationListener = new OXMEventListener() {
			@Override
			public void onPerform(OXMEvent event) {
				// The payload must be a Bundle with the same keys as the Intent extras.
				Bundle args = (Bundle) event.getArgs();
				applyOrientation(args.getBoolean("EXTRA_ALLOW_ORIENTATION_CHANGES", true), args.getString("EXTRA_FORCE_ORIENTATION"));
			}
		};
		eventsManager.registerEventListener(OXMEvent.OXMEventType.ORIENTATION_PROPERTIES_CHANGED, mOrientationListener);
	}

	private int toPixels(int size) {
		// Example: 320 at DENSITY 2.0 gives 640 px; 0 or less gives MATCH_PARENT (-1).
		return size > 0 ? (int) (size * OXMUtils.DENSITY) : ViewGroup.LayoutParams.MATCH_PARENT;
	}

	private void applyOrientation(boolean allowOrientationChange, String forceOrientation) {
		// A forced orientation overrides the allow flag; null or any other value leaves the choice
		// to the flag, where NOSENSOR stops the device sensor from rotating the screen.
		if ("portrait".equals(forceOrientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if ("landscape".equals(forceOrientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(allowOrientationChange ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	/**
	 * Closes the browser; the first call tells the controller, while the ad's view is still attached.
	 */
	@Override
	public void finish() {
		// The guard fires the events only once, even when the close button and a close event both
		// call finish.
		if (!isFinishing()) {
			OXMEventsManager eventsManager = OXMManagersResolver.getInstance().getEventsManager();
			Hashtable<String, Object> extras = new Hashtable<String, Object>();
			if (mAd != null) {
				extras.put("EXTRA_AD", mAd);
			}
			extras.put("EXTRA_IS_EXPANDED", getIntent().getBooleanExtra("EXTRA_IS_EXPANDED", false));
			// Read from the Intent, so the id is sent even if the lookup found no controller; the
			// core matches it against the controller's identity hash.
			extras.put("EXTRA_CONTROLLER_ID", getIntent().getIntExtra("EXTRA_CONTROLLER_ID", -1));
			eventsManager.fireEvent(new OXMEvent(OXMEvent.OXMEventType.INTERSTITIAL_WINDOW_CLOSED, this, extras));
			eventsManager.fireEvent(new OXMEvent(OXMEvent.OXMEventType.ACTION_HAS_DONE, this, extras));
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		OXMEventsManager eventsManager = OXMManagersResolver.getInstance().getEventsManager();
		// Stops the events manager from calling into this destroyed activity.
		eventsManager.unregisterEventListener(OXMEvent.OXMEventType.CLOSE_ACTIVE_INTERNAL_WINDOW, mCloseListener);
		eventsManager.unregisterEventListener(OXMEvent.OXMEventType.ORIENTATION_PROPERTIES_CHANGED, mOrientationListener);
		super.onDestroy();
	}
}
