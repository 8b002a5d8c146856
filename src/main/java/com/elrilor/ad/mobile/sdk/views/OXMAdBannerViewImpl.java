/*
 * Shows one HTML ad in a single child WebView, sizes itself from the ad's first creative and, when
 * the ad's markup has an mraid.js script tag, talks to the page's mraid object through the inner
 * OXMJSBridge class. loadAd wraps the markup, writes it to a private file named after the ad id
 * and loads that file; for MRAID ads, page finish then readies the bridge and starts viewability
 * checks. Calls from Java to the page go through evaluateJavaScript on the main looper. Replies
 * come back later: a Handler is stored under its identity hash, and the page calls
 * javaScriptCallback with that key. Actions such as resize, expand, opening links and playing
 * video first ask the host listener's adViewActionShouldBegin. The ACTION_HAS_DONE and
 * CONFIGURATION_CHANGED listeners are registered in the constructor and removed in dispose.
 */
package com.elrilor.ad.mobile.sdk.views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.elrilor.ad.mobile.sdk.OXMAdBrowser;
import com.elrilor.ad.mobile.sdk.OXMEvent;
import com.elrilor.ad.mobile.sdk.OXMUtils;
import com.elrilor.ad.mobile.sdk.controllers.OXMAdBaseController;
import com.elrilor.ad.mobile.sdk.entity.OXMCalendarEvent;
import com.elrilor.ad.mobile.sdk.errors.OXMError;
import com.elrilor.ad.mobile.sdk.errors.OXMUnknownError;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAd;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdBannerView;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdCreative;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdTracking;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdViewEventsListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMDeviceManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventsManager;
import com.elrilor.ad.mobile.sdk.managers.OXMManagersResolver;
import com.elrilor.ad.mobile.sdk.models.OXMBaseAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class OXMAdBannerViewImpl 
					extends		ViewGroup 
					implements	OXMAdBannerView {
	
	/**
	 * Bundle keys for replies that javaScriptCallback and callJavaScriptMethodWithResult hand to a
	 * Handler; the handlers in this class read only the value key.
	 */
	private static final String	JSON_VALUE								= "value";
	
	private static final String	JSON_METHOD								= "method";

	/**
	 * JSON keys used in the sizes and positions returned to the page and when reading the page's
	 * expand properties.
	 */
	private static final String	JSON_WIDTH								= "width";

	private static final String	JSON_HEIGHT								= "height";

	private static final String JSON_X									= "x";

	private static final String JSON_Y									= "y";
	
	private static final String ACTION_GET_MAX_SIZE						= "getMaxSize";

	private static final String ACTION_GET_SCREEN_SIZE					= "getScreenSize";

	private static final String ACTION_GET_DEFAULT_POSITION				= "getDefaultPosition";

	private static final String ACTION_GET_CURRENT_POSITION				= "getCurrentPosition";

	private static final String ACTION_GET_PLACEMENT_TYPE				= "getPlacementType";

	private static final String ACTION_CLOSE							= "close";

	/**
	 * Action names given to processAction, which forwards them to the host listener, and to
	 * onError, which quotes them in the page's mraid.onError.
	 */
	private static final String ACTION_RESIZE							= "resize";

	private static final String ACTION_EXPAND							= "expand";

	private static final String ACTION_OPEN								= "open";

	private static final String ACTION_CREATE_CALENDAR_EVENT			= "createCalendarEvent";

	private static final String ACTION_STORE_PICTURE					= "storePicture";

	private static final String ACTION_PLAY_VIDEO						= "playVideo";
	
	/**
	 * State strings as the page's mraid.getState() returns them; replies from getState are
	 * compared against them, and onStateChange pushes new ones to the page.
	 */
	private static final String STATE_LOADING							= "loading";

	private static final String STATE_DEFAULT							= "default";

	private static final String STATE_HIDDEN							= "hidden";

	private static final String STATE_RESIZED							= "resized";

	private static final String STATE_EXPANDED							= "expanded";
	
	/**
	 * User agent of the first WebView passed to setWebView, shared by every instance because it is
	 * static; followToOriginalUrl sends it with each redirect lookup.
	 */
	private static String		msUserAgent								= null;
	
	/**
	 * Owner object supplied at construction; it goes into CLOSE_ACTIVE_INTERNAL_WINDOW events and
	 * decides EXTRA_LONG_CLOSING_CYCLE when the in-app browser is started.
	 */
	private Object							mCreator;
	
	/**
	 * Size last reported to the page; onLayout sends mraid.onSizeChange only when the measured
	 * size differs from this pair.
	 */
	private int								mLastMeasuredWidth;
	
	private int								mLastMeasuredHeight;
	
	/**
	 * Pixel rectangle of the view on screen, captured once by onReady; getDefaultPosition and the
	 * resize placement are computed from it.
	 */
	private Rect 							mDefaultPosition;
	
	/**
	 * Layout params saved before resize or expand, so presentInOriginalParentView can re-add the
	 * view the way it was.
	 */
	private ViewGroup.LayoutParams			mDefaultLayoutParams;
	
	/**
	 * First ViewGroup the view was presented in; the resize popup is anchored to it and collapsing
	 * returns the view to it. dispose clears it.
	 */
	private ViewGroup						mDefaultParentView;
	
	private WebView							mWebView;
	
	private OXMAd							mAd;
	
	/**
	 * Set once the impression has been reported from onLayout and cleared by each loadAd, so each
	 * loaded ad reports one impression.
	 */
	private boolean							mImpressionTracked;
	
	/**
	 * Runs checkViewable repeatedly for inline controllers; the getter creates it lazily, and
	 * stopCheckingViewableTimer cancels and drops it.
	 */
	private Timer 							mCheckViewableTimer;
	
	/**
	 * Delay before the first viewability check and period between checks, in milliseconds.
	 */
	private int 							mCheckViewableInterval = 1000;
	
	/**
	 * Orientation this view is meant for. On a configuration change the ad reloads when the new
	 * orientation matches this one or is undefined, and hides otherwise; BOTH ignores orientation
	 * changes.
	 */
	private OXMAdViewFactory.OXMViewOrientation	mViewOrientation = OXMAdViewFactory.OXMViewOrientation.UNDEFINED;

	/**
	 * Returned to the page by getPlacementType; the value inline also makes loadAd skip loading
	 * while the screen is off or locked.
	 */
	private String 							mPlacementType;

	/**
	 * Recomputed by every loadAd from the markup; it gates result requests to the page,
	 * viewability polling and size reports.
	 */
	private boolean 						mIsMRAID;
	
	/**
	 * Host listener, possibly null; this class reaches it only through
	 * mAlternativeAdViewEventsListener.
	 */
	private OXMAdViewEventsListener			mAdViewEventsListener;
	
	/**
	 * Exposed to the page as jsBridge unless OXMUtils.avoidJSC_MOB273() holds; it also mirrors the
	 * state and viewable value last sent to the page.
	 */
	private OXMJSBridge						mBridge;
	
	/**
	 * Both listener fields keep the instances registered in the constructor, so dispose can
	 * unregister the same objects.
	 */
	private OXMEventListener				mConfChangedListener;
	
	private OXMEventListener				mActionHasDoneListener;
	
	/**
	 * Null-safe forwarder to the host listener. With no host listener set, every action is
	 * allowed, isCurrentControllerEvent is false, getController is null and notifications are
	 * dropped.
	 */
	private final OXMAdViewEventsListener	mAlternativeAdViewEventsListener = new OXMAdViewEventsListener() {

		@Override
		public boolean adViewActionShouldBegin(String actionName,
				boolean willLeaveApp) {
			return getAdViewEventsListener() != null ? getAdViewEventsListener().adViewActionShouldBegin(actionName, willLeaveApp) : true;
		}

		@Override
		public void adViewActionDidFinish(String actionName) {
			if (getAdViewEventsListener() != null) {
				getAdViewEventsListener().adViewActionDidFinish(actionName);
			}
		}

		@Override
		public void adViewOnTrackingEvent(String eventCode, String urlString) {
			if (getAdViewEventsListener() != null) {
				getAdViewEventsListener().adViewOnTrackingEvent(eventCode, urlString);
			}
		}

		@Override
		public void adViewActionUnableToBegin(String actionName) {
			if (getAdViewEventsListener() != null) {
				getAdViewEventsListener().adViewActionUnableToBegin(actionName);
			}
		}

		@Override
		public void adViewNonCriticalError(OXMError error) {
			if (getAdViewEventsListener() != null) {
				getAdViewEventsListener().adViewNonCriticalError(error);
			}
		}

		@Override
		public void adViewDidLoad() {
			if (getAdViewEventsListener() != null) {
				getAdViewEventsListener().adViewDidLoad();
			}
		}

		@Override
		public void adViewOnRemove(OXMAdBannerView adView) {
			if (getAdViewEventsListener() != null) {
				getAdViewEventsListener().adViewOnRemove(adView);
			}
		}
		
		@Override
		public boolean isCurrentControllerEvent(OXMEvent event) {
			return getAdViewEventsListener() != null ? getAdViewEventsListener().isCurrentControllerEvent(event) : false;
		}
		
		@Override
		public OXMAdBaseController getController() {
			return getAdViewEventsListener() != null ? getAdViewEventsListener().getController() : null;
		}
		
	};
	
	/**
	 * Standard constuctor for initializing <code>OXMAdBannerViewImpl</code> instance
	 * @param context application's context
	 */
	public OXMAdBannerViewImpl(Context context, String placementType, Object creator, OXMAdViewFactory.OXMViewOrientation viewOrientation) {
		super(context);
		setCreator(creator);
		setViewOrientation(viewOrientation);
		// The WebView must exist before the bridge is attached to it and before it is added as the
		// only child, which onLayout treats as child 0.
		setWebView(new LiveWebView(context));
		setJSBridge(new OXMJSBridge());
		// Without this interface the page cannot call jsBridge, so requests made through
		// callJavaScriptMethodWithResult get no reply.
		if (!OXMUtils.avoidJSC_MOB273()) {
			getWebView().addJavascriptInterface(getJSBridge(), "jsBridge");
		} else {
			Log.d("OXMSDK", "Avoid adding OXMJSBridge due to JSC");
		}
		setPlacementType(placementType);
		addView(getWebView());
			
		// Both listeners below stay registered until dispose unregisters them.
		OXMEventsManager eventsManager = OXMManagersResolver.getInstance().getEventsManager();
			
		OXMEventListener actionHasDoneListener = new OXMEventListener() {
				
			@Override
			public void onPerform(final OXMEvent event) {
				// When an action finishes for this view's controller, MRAID ads restart the
				// viewability checks that viewBecameInvisible stopped during expand or the
				// browser.
				boolean isCurrentControllerEvent = getAlternativeAdViewEventsListener().isCurrentControllerEvent(event); 
				if (isCurrentControllerEvent && getIsMRAID()
						) {
					startCheckingViewableTimer();
				}
			}
		};
		setActionHasDoneListener(actionHasDoneListener);
		eventsManager.registerEventListener(OXMEvent.OXMEventType.ACTION_HAS_DONE, getActionHasDoneListener());
		
		OXMEventListener confChangedListener = new OXMEventListener() {

			@Override
			public void onPerform(OXMEvent event) {
		        // A configuration change first dismisses any resize popup with restore off, so the
		        // dismiss listener closes through the page without moving the view back.
		        if ( getJSBridge() != null ) {
		        	getJSBridge().closeResizedAdWindow(false);
		        }
		        // The event's args carry the new orientation; a missing or non-orientation value
		        // counts as UNDEFINED and reloads. A view built for one orientation that receives
		        // a different one is hidden.
		        if (getViewOrientation() != OXMAdViewFactory.OXMViewOrientation.BOTH) {
					Object args = event.getArgs();
					OXMAdViewFactory.OXMViewOrientation orientation = (args != null && args instanceof OXMAdViewFactory.OXMViewOrientation)
										? (OXMAdViewFactory.OXMViewOrientation)args
										: OXMAdViewFactory.OXMViewOrientation.UNDEFINED;
					if (orientation == OXMAdViewFactory.OXMViewOrientation.UNDEFINED || orientation == getViewOrientation()) {
						loadAd();
					} else {
						hideAd();
					}
		        }
			}
			
		};
		setConfigurationChangedListener(confChangedListener);
		eventsManager.registerEventListener(OXMEvent.OXMEventType.CONFIGURATION_CHANGED, getConfigurationChangedListener());
		
		setBackgroundColor(Color.WHITE);
	}
		
	private int getLastMeasuredWidth() {
		return mLastMeasuredWidth;
	}
	
	private void setLastMeasuredWidth(int width) {
		mLastMeasuredWidth = width;
	}
	
	private int getLastMeasuredHeight() {
		return mLastMeasuredHeight;
	}
	
	private void setLastMeasuredHeight(int height) {
		mLastMeasuredHeight = height;
	}
	
	private void setDefaultPosition(Rect position) {
		mDefaultPosition = position;
	}
	
	private Rect getDefaultPosition() {
		return mDefaultPosition;
	}
	
	private void setDefaultLayoutParams(ViewGroup.LayoutParams originalParentLayoutParams) {
		mDefaultLayoutParams = originalParentLayoutParams;
	}
	
	private ViewGroup.LayoutParams getDefaultLayoutParams() {
		return mDefaultLayoutParams;
	}
	
	private void setDefaultParentView(ViewGroup originalParentView) {
		mDefaultParentView = originalParentView;
	}
	
	private ViewGroup getDefaultParentView() {
		return mDefaultParentView;
	}
	
	private void setViewOrientation( OXMAdViewFactory.OXMViewOrientation orientation ) {
		mViewOrientation = orientation;
	}
	
	@Override
	public OXMAdViewFactory.OXMViewOrientation getViewOrientation() {
		return mViewOrientation;
	}
	
	private void setCreator(Object creator) {
		mCreator = creator;
	}
	
	@Override
	public Object getCreator() {
		return mCreator;
	}
	
	private int getCheckViewableInterval() {
		return mCheckViewableInterval ;
	}
	
	private void setPlacementType(String val) {
		mPlacementType = val;
	}
	
	private String getPlacementType() {
		return mPlacementType;
	}
	
	private void setJSBridge(OXMJSBridge bridge) {
		mBridge = bridge;
	}
	
	private OXMJSBridge getJSBridge() {
		return mBridge;
	}
	
	private void setWebView(WebView webview) {
		mWebView = webview;
		// Only the first user agent is kept; later calls, including setWebView(null) from dispose,
		// leave it unchanged.
		if ( msUserAgent == null ) {
			msUserAgent = webview.getSettings().getUserAgentString();
		}
	}
	
	private WebView getWebView() {
		return mWebView;
	}
	
	private void setCheckViewableTimer(Timer timer) {
		mCheckViewableTimer = timer;
	}
	
	private Timer getCheckViewableTimer() {
		// A cancelled java.util.Timer cannot schedule new tasks, so a new one is built here after
		// stopCheckingViewableTimer drops the old one.
		if ( mCheckViewableTimer == null ) {
			mCheckViewableTimer = new Timer();
		}	
		return mCheckViewableTimer;
	}
	
	private void startCheckingViewableTimer() {
		// Only inline controllers poll; other controller types get a single check. clearFlags
		// first forgets the state and viewable value last sent, so the next values are not dropped
		// as repeats.
		if (hasViewableStateChecking()) {
			getJSBridge().clearFlags();
			// The first check runs after one interval and then every interval on the Timer thread;
			// checkViewable moves its work to the UI thread. Each call adds another repeating task
			// to the same timer.
			getCheckViewableTimer().schedule(
										new TimerTask() {
											@Override
											public void run() {
												checkViewable();
											}
										}, 
										getCheckViewableInterval(), 
										getCheckViewableInterval());
		} else {
			checkViewable();
		}
	}
	
	private boolean hasViewableStateChecking() {
		// Dereferences the controller, so a controller must be available through the host listener
		// whenever this runs.
		return getParentController().getControllerType() == OXMAdBaseController.OXMAdControllerType.INLINE;
	}
	
	private void stopCheckingViewableTimer() {
		// For inline controllers the timer is cancelled, purged and dropped; for other types this
		// instead runs one more check.
		if (hasViewableStateChecking()) {
			if( getCheckViewableTimer() != null ) {
				getCheckViewableTimer().cancel();
				getCheckViewableTimer().purge();
			}
			setCheckViewableTimer(null);
		} else {
			checkViewable();
		}
	}
	
	@Override
	public void isExpanded(final Handler handler) {
		// Replies asynchronously: the handler gets the page's mraid state under the value key, or
		// an empty string for non-MRAID ads.
		getJSBridge().getState(handler);
	}
	
	private void closeInternalWindow(final Object creator) {
		// Fires CLOSE_ACTIVE_INTERNAL_WINDOW on the UI thread with the controller and the given
		// creator; nothing is sent when there is no controller.
		if (getParentController() != null) {
			getParentController().queueUIThreadTask(new Runnable() {

				@Override
				public void run() {
					OXMEventsManager eventsManager = OXMManagersResolver.getInstance().getEventsManager();
					OXMEvent event = new OXMEvent(OXMEvent.OXMEventType.CLOSE_ACTIVE_INTERNAL_WINDOW, getParentController(), creator);
					eventsManager.fireEvent(event);
				}
				
			});
		}
	}
	
	private void downgradeViewState() {
		// Takes the same path as the page's close: collapses a resized or expanded ad with
		// restore, or hides a default one.
		if (getIsMRAID() && getJSBridge()!=null) {
			getJSBridge().close();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a creative, an AT_MOST or UNSPECIFIED spec takes the creative size times
		// densityScalingFactor, while EXACTLY keeps the given size. Example: a 320x50 creative at
		// density 2.0 measures 640x100 with scaling on and 320x50 with scaling off.
		if (getAd() != null && getAd().getCreatives() != null && getAd().getCreatives().size() > 0) {
			OXMAdCreative creative = getCreative();
			
			int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSpecSize =	MeasureSpec.getSize(widthMeasureSpec);
	
			int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
			double densityScalingFactor = this.densityScalingFactor();
			
	        if (widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.UNSPECIFIED) {
	            widthSpecSize = (int) (creative != null ? Math.round(densityScalingFactor * creative.getWidth()) : 0);
	        } 
	
	        if (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.UNSPECIFIED) {
	            heightSpecSize = (int) (creative != null ? Math.round(densityScalingFactor * creative.getHeight()) : 0);
	        }
	
			setMeasuredDimension(widthSpecSize, heightSpecSize);
		} else {
			// Without creatives, ViewGroup's default measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }
	
	private void setConfigurationChangedListener(OXMEventListener listener) {
		mConfChangedListener = listener;
	}
	
	private OXMEventListener getConfigurationChangedListener() {
		return mConfChangedListener;
	}
	
	private void setActionHasDoneListener(OXMEventListener listener) {
		mActionHasDoneListener = listener;
	}
	
	private OXMEventListener getActionHasDoneListener() {
		return mActionHasDoneListener;
	}
	
	private void setViewable(final boolean newState) {
		// Compares with the page's own isViewable reply rather than the cached value, and calls
		// onViewableChange only when they differ. Non-MRAID ads reply with an empty string, which
		// reads as false.
		getJSBridge().isViewable(new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				boolean previousState = msg.getData().getString("value").equals("true");
				if (newState != previousState) {
					getJSBridge().onViewableChange(newState);
				}
			}
		});
	}
	
	private void checkViewable() {
		if (getParentController() != null) {
			getParentController().queueUIThreadTask( new Runnable() {
				public void run() {
					OXMDeviceManager deviceManager = OXMManagersResolver.getInstance().getDeviceManager();
					boolean isScreenOn	= deviceManager.isScreenOn();
					boolean isScreenLocked	= deviceManager.isScreenLocked();
					// Not viewable when the view is GONE or the screen is off or locked; otherwise
					// viewable exactly when getGlobalVisibleRect reports some part of the view on
					// screen.
					if (getVisibility() == View.GONE || !isScreenOn || (isScreenOn && isScreenLocked)) {
						setViewable(false);
					}
					else {
						Rect currentRect = new Rect();
						boolean newState = getGlobalVisibleRect(currentRect);
						setViewable(newState);
					}
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only child 0, the WebView, is laid out, filling the measured size. The first layout with
		// a visible child after each loadAd counts as the impression.
		int childrenCount = getChildCount();
		if (childrenCount > 0) {
			View child = getChildAt(0);
	    	if (child.getVisibility() != View.GONE) {
	    	    child.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	    	    if (!getImpressionTracked()) {
	        		trackImpressionEvent();
	        		setImpressionTracked(true);
	    	    }
	    	    // Only MRAID ads are told of size changes, and only when the measured size differs
	    	    // from the last one reported. The first layout after construction compares with
	    	    // 0x0.
	    	    if (getIsMRAID() && (getLastMeasuredWidth() != getMeasuredWidth() || getLastMeasuredHeight() != getMeasuredHeight())) {
	    	    	setLastMeasuredWidth(getMeasuredWidth());
	    	    	setLastMeasuredHeight(getMeasuredHeight());
	    	    	getJSBridge().onSizeChange();
	    	    }
	    	}
		}
	}
	
	private void trackImpressionEvent() {
		// Needs a host listener and an ad; the URL comes from the first creative's tracking and is
		// reported with the event code impression.
		if (getAdViewEventsListener() != null && getAd() != null) {
			String impressionURL = null;
			OXMAdCreative creative = getCreative();
			if (creative != null && creative.getTracking() != null) {
				impressionURL = creative.getTracking().getImpressionURL();
			}
			if (impressionURL != null) {
				getAlternativeAdViewEventsListener().adViewOnTrackingEvent("impression", impressionURL);
			}
		}
	}
	
	@Override
	public void setAd( OXMAd ad ) {
		mAd = ad;
	}
	
	@Override
	public OXMAd getAd() {
		return mAd;
	}
	
	@Override
	public OXMAdCreative getCreative() {
		// Only the first creative counts; sizing, tracking and the browser size extras all use it.
		// Returns null when there is no ad or the ad has no creatives.
		OXMAdCreative retVal = null;
		OXMAd ad = getAd();
		if ( ad != null && ad.getCreatives() != null && ad.getCreatives().size() > 0 ) {
			retVal = ad.getCreatives().elementAt(0);
		}
		return retVal;
	}
	
	@Override
	public OXMAdTracking getTracking() {
		OXMAdCreative creative = getCreative();
		return creative != null ? creative.getTracking() : null;
	}
	
	@Override
	public void showInterstitialModalAd() {
		// Passing no URL makes showModalAd show the ad itself in OXMAdBrowser rather than a link.
		if ( getJSBridge() != null ) {
			getJSBridge().showModalAd(getContext(), null);
		}
	}
	
	@Override
	public void showAd() {
		// Runs on the UI thread through the controller; without a controller nothing happens.
		// Bringing the view to the front lifts it above its siblings.
		if (getParentController() != null) {
			getParentController().queueUIThreadTask(
				new Runnable() {
					public void run() {
						setVisibility(View.VISIBLE);
						ViewGroup parent = getParentContainer();
						if ( parent != null ) {
							parent.bringChildToFront(OXMAdBannerViewImpl.this);
						}
					}
				}
			);
		}		
	}
	
	@Override
	public void hideAd() {
		// INVISIBLE, not GONE, so the view keeps its layout space; checkViewable treats only GONE
		// as not viewable.
		if (getParentController() != null) {
			getParentController().queueUIThreadTask(
				new Runnable() {
					public void run() {
						setVisibility(View.INVISIBLE);
					}
				}
			);
		}		
	}
	
	@Override
	public View getView() {
		return this;
	}

	@Override
	public void dispose() {
		// Steps run in order: the host hears of the removal, the page is closed without restore,
		// the listeners are unregistered, the cached HTML file is deleted, polling stops, and only
		// then is the view detached and its WebView destroyed and dropped.
		setDefaultLayoutParams(null);
		setDefaultParentView(null);
		getAlternativeAdViewEventsListener().adViewOnRemove(this);
		if( getJSBridge() != null ) {
			getJSBridge().closeThroughJS(false);
		}
		OXMEventsManager eventsManager = OXMManagersResolver.getInstance().getEventsManager();
		eventsManager.unregisterEventListener(OXMEvent.OXMEventType.ACTION_HAS_DONE, getActionHasDoneListener());
		eventsManager.unregisterEventListener(OXMEvent.OXMEventType.CONFIGURATION_CHANGED, getConfigurationChangedListener());
		if ( getAd() != null ) {
			// Same file name that loadAd writes: the ad id plus .html.
			String fileName = getAd().getAdId() + ".html";
			getContext().deleteFile(fileName);
		}
		if (getIsMRAID()) {
			stopCheckingViewableTimer();
		}
		ViewGroup	parentContainer	= getParentContainer();
		if( parentContainer != null ) {
			parentContainer.removeView(this);
		}
		// After this the view has no WebView, so dispose must be the last call made on it.
		getWebView().destroy();
		setWebView(null);
	}
	
	private OXMAdViewEventsListener getAlternativeAdViewEventsListener() {
		return mAlternativeAdViewEventsListener;
	}
	
	private OXMAdViewEventsListener getAdViewEventsListener() {
		return mAdViewEventsListener;
	}
	
	@Override
	public void setAdViewEventsListener( OXMAdViewEventsListener listener ) {
		mAdViewEventsListener = listener; 
	}
	
	private void setImpressionTracked(boolean val) {
		mImpressionTracked = val;
	}
	
	private boolean getImpressionTracked() {
		return mImpressionTracked;
	}
	
	private void setIsMRAID(boolean val) {
		mIsMRAID = val;
	}
	
	private boolean getIsMRAID() {
		return mIsMRAID;
	}
	
	private String buildViewportMetaTag() {
		String retVal = "";
		// Returns an empty string unless OXMUtils.atLeastGingerbread() holds and a scale was
		// recorded by LiveWebView. The recorded percent becomes a decimal used for the initial,
		// maximum and minimum scale: 150 gives 1.5 in all three. User scaling is off when
		// OXMUtils.atLeastICS() holds and on otherwise.
		if (OXMUtils.atLeastGingerbread() && getWebView() != null && getWebView() instanceof LiveWebView) {
			String value = ((LiveWebView)getWebView()).getInitialScaleValue();
			if  (!TextUtils.isEmpty(value)) {
				StringBuilder htmlMetaTagBuilder = new StringBuilder();
				htmlMetaTagBuilder	.append("<meta name='viewport' content='width=device-width; ")
									.append("initial-scale=%1$s; maximum-scale=%1$s; minimum-scale=%1$s; ")
				 					.append("user-scalable=");
				if (OXMUtils.atLeastICS()) {
					htmlMetaTagBuilder.append("no");
				} else {
					htmlMetaTagBuilder.append("yes");
				}
				htmlMetaTagBuilder.append("; target-densityDpi=device-dpi' />");
				retVal = String.format(htmlMetaTagBuilder.toString(), value);
			}
		}
		return retVal;
	}
	
	@Override
	public void loadAd() {
		OXMDeviceManager deviceManager = OXMManagersResolver.getInstance().getDeviceManager();
		boolean isScreenOn = deviceManager.isScreenOn();
		boolean isScreenLocked = deviceManager.isScreenLocked();
		// An inline placement with the screen off or locked only logs, and the current page stays
		// as it is.
		if ((getPlacementType().equals("inline") && (!isScreenOn || (isScreenOn && isScreenLocked)))) {
			OXMUtils.log(this, OXMUtils.getLogMessage("idle"));
		} else {
			// The previous ad's cached file is deleted, and the impression flag and polling are
			// reset before the new markup is processed.
			if ( getAd() != null ) {
				String fileName = getAd().getAdId() + ".html";
				getContext().deleteFile(fileName);
			}
			setImpressionTracked(false);
			if (getIsMRAID()) {
				stopCheckingViewableTimer();
			}
			// An ad must be set by now. Null or empty markup leaves the current page in place and
			// does not show the view.
			String adHTML = getAd().getHTML();
			if ( adHTML != null && !adHTML.equals("")) {
				OXMAdCreative creative = getCreative();
				// Every occurrence of the impression URL is cut from the markup, so the impression
				// is reported through trackImpressionEvent rather than by the page. Example:
				// markup that contains the URL twice loses both copies.
				if ( creative != null && creative.getTracking() != null && creative.getTracking().getImpressionURL() != null ) {
					String impressionURL = creative.getTracking().getImpressionURL();
					if ( impressionURL != null && !impressionURL.equals("") ) {
						int indexImpressionURL = adHTML.indexOf(impressionURL);
						while (indexImpressionURL >= 0) {
							adHTML = adHTML.replace(impressionURL, "");
							indexImpressionURL = adHTML.indexOf(impressionURL);
						}
					}
				}
				// An ad counts as MRAID when a script tag names mraid.js. The match ignores case
				// and, since the dot does not match newlines, the tag must sit on one line; a
				// one-line script tag whose src is mraid.js matches.
				String regExp = "<script\\s+.*mraid[.]{1}js.*>.*</script>";
				Pattern pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(adHTML);
				boolean isMRAID = matcher.find();
				setIsMRAID(isMRAID);
				String mraid = "";
				if (getIsMRAID()) {
					// The text from OXMUtils.loadJavaScriptFile("mraid") is placed inline in the
					// head, ahead of the ad's markup.
					mraid = OXMUtils.loadJavaScriptFile("mraid");
				}
				String meta = buildViewportMetaTag();
				// The markup is wrapped in a whole document with the viewport tag, the script and
				// a body without margin or padding.
				adHTML = "<html><head>"+meta+"<script type='text/javascript'>"+mraid+"</script><head><body style='margin: 0; padding: 0;'>" + adHTML + "</body></html>";
				
				// The page is written to app-private storage as UTF-8. Any failure while writing
				// reports a non-critical error and returns before anything is loaded or shown.
				FileOutputStream fosHTML = null;
				String fileName = getAd().getAdId() + ".html";
				try {
					if (getContext().getFileStreamPath(fileName).exists()) {
						getContext().deleteFile(fileName);
					}
					fosHTML = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
					fosHTML.write(adHTML.getBytes("utf-8"));
				}
				catch (Exception e) {
					OXMUtils.log(this, e.getMessage());
					getAlternativeAdViewEventsListener().adViewNonCriticalError(new OXMUnknownError(e.getMessage()));
					return;
				}
				finally {
					if (fosHTML != null) {
						try {
							fosHTML.close();
						} catch (IOException e) {
							OXMUtils.log(this, e.getMessage());
						}
					}
				}
				File f = getContext().getFileStreamPath(fileName);
				String filePath = f.getPath();
				// clearView blanks the old content before the file loads; onPageFinished then
				// continues the MRAID setup.
				getWebView().clearView();
				getWebView().loadUrl("file://" + filePath);
				ViewGroup.LayoutParams lParamsWebView;
				// With no creative the WebView gets 0x0 params, so nothing of the page shows.
				if ( creative != null  ) {
					lParamsWebView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				} else {
					lParamsWebView = new ViewGroup.LayoutParams(0, 0);
				}
				getWebView().setLayoutParams(lParamsWebView);
				showAd();
			}
		}
	}
	
	private OXMAdBaseController getParentController() {
		// The controller comes from the host listener, so it is null whenever no listener is set;
		// most UI work in this class is then skipped.
		return getAlternativeAdViewEventsListener().getController();
	}
	
	private ViewGroup getParentContainer() {
		ViewParent parent = getParent();
		// Null when the view is detached or its parent is not a ViewGroup.
		return (ViewGroup)(parent != null && parent instanceof ViewGroup ? parent : null);
	}
	
	private ViewGroup detachFromParent() {
		// Returns the former parent so the caller can re-add the view there, or null when it had
		// none.
		ViewGroup parent = getParentContainer();
		if ( parent != null ) {
			parent.removeView(this);
		}
		return parent;
	}

	@Override
	public void presentAdInViewGroup(ViewGroup viewGroup) {
		presentAdInViewGroup(viewGroup, null);
	}
	
	@Override
	public void presentAdInViewGroup(ViewGroup viewGroup, LayoutParams layoutParams) {
		ViewGroup parent = getParentContainer();
		
		// Presenting in the current parent does nothing, so new layout params would be ignored;
		// the overload that takes only params detaches first to get around this.
		if ( parent != viewGroup ) {
			if ( parent != null ) {
				parent.removeView(this);
			}
			if ( layoutParams != null ) {
				viewGroup.addView(this, layoutParams);
			} else {
				viewGroup.addView(this);
			}
			// The first group ever used becomes the default parent and stays so through later
			// moves until dispose.
			if ( getDefaultParentView() == null ) {
				setDefaultParentView(viewGroup);
			}
		}
	}
	
	@Override
	public void presentAdInViewGroup(ViewGroup.LayoutParams layoutParams) {
		ViewGroup viewGroup = detachFromParent();
		if ( viewGroup != null ) {
			presentAdInViewGroup(viewGroup, layoutParams);
		}
	}
	
	private void presentInOriginalParentView() {
		// Puts the view back into its default parent on the UI thread, using the saved layout
		// params when there are any.
		if (getParentController() != null) {
			getParentController().queueUIThreadTask(new Runnable() {
				public void run() {
					if ( getDefaultParentView() != null ) {
						if ( getDefaultLayoutParams() == null ) {
							presentAdInViewGroup(getDefaultParentView());
						} else {
							presentAdInViewGroup(getDefaultParentView(), getDefaultLayoutParams());
						}
					}
				}
			});
		}
	}

	@Override
	public void setDensityScalingEnabled(boolean densityScalingEnabled) {
		this.densityScalingEnabled = densityScalingEnabled;
		// The scale is the density as a percent: density 1.5 with scaling on gives 150, and
		// scaling off gives 100. LiveWebView only records this value for the viewport tag, so it
		// takes effect at the next loadAd.
		double densityScalingFactor = this.densityScalingFactor();
		WebView wv = getWebView();
		if (wv != null) {
			wv.setInitialScale((int)(100 * densityScalingFactor));
		}
	}
	
	@Override
	public boolean isDensityScalingEnabled() {
		return densityScalingEnabled;
	}
	
	private double densityScalingFactor(){
		// Used to measure the view and to size a resized popup; the sizes sent to the page use
		// OXMUtils.DENSITY instead.
		if( isDensityScalingEnabled() ) {
			return getContext().getResources().getDisplayMetrics().density;
		}
		else {
			return 1.0;
		}
	}
	
	/** Used to track if density scaling is enabled. Otherwise, initial-scale should be equal to 100 */
	private boolean densityScalingEnabled = false;

	/**
	 * WebView that records the scale passed to setInitialScale instead of handing it to WebView,
	 * so buildViewportMetaTag can put it in the page's viewport tag.
	 */
	private class LiveWebView 
					extends		WebView {
		
		/**
		 * Scale in percent; null until setInitialScale is first called.
		 */
		private Integer			mScale;
		
		public LiveWebView(Context context) {
			super(context);
			init();
		}
		
		@Override
		public void setInitialScale(int scaleInPercent) {
			mScale = scaleInPercent;
		}

		public String getInitialScaleValue() {
			// Percent as a decimal string: 150 gives "1.5" and 100 gives "1.0".
			return mScale != null ? String.valueOf(mScale.intValue() / 100f) : null;
		}
		
		private void init() {
			setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			setFocusable(true);
			requestFocus();
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
			WebSettings webSettings = getSettings();
			// When the outer constructor builds this view, scaling cannot have been turned on yet,
			// so the recorded scale always starts at 100.
			if( !OXMAdBannerViewImpl.this.isDensityScalingEnabled() ) {
				setInitialScale(100);
			}
			webSettings.setJavaScriptEnabled(true);
			if (OXMUtils.atLeastJellyBean()) {
				// the ad's page is a local file: its script may not read other local files
				webSettings.setAllowFileAccessFromFileURLs(false);
				webSettings.setAllowUniversalAccessFromFileURLs(false);
			}
			// No script-opened windows, no plugins, and no use of the cache, so resources are
			// fetched again on each load.
			webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
			webSettings.setPluginState(WebSettings.PluginState.OFF);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			setWebViewClient(new WebViewClient() {
				// URL of the page being loaded, so onLoadResource can tell the page itself from
				// the resources it requests.
				String mPageUrl = null;
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					mPageUrl = url;
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// For MRAID ads the page is told it is ready and viewability polling starts;
					// the host then hears adViewDidLoad for MRAID and other ads alike.
					if (getIsMRAID()) {
						getJSBridge().onReady();
						startCheckingViewableTimer();
					}
					getAlternativeAdViewEventsListener().adViewDidLoad();
					
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
				    // Every navigation the page starts is taken over and passed to the bridge's
				    // open, so the WebView stays on the ad page.
				    OXMUtils.log(this, String.format(OXMUtils.getLogMessage("opening_url"), url));
				    String clickURL = "";
				    OXMAdCreative creative = getCreative();
				    if (creative != null && creative.getTracking() != null) {
				    	clickURL = creative.getTracking().getClickURL();
				    }
				    // The click URL is cut at its first question mark. A navigation URL that
				    // contains the remaining part reports the click; an empty part or an empty URL
				    // also reports it, while a null click URL reports nothing.
				    String gottenDomain = clickURL;
				    if (!TextUtils.isEmpty(gottenDomain)) {
				    	int qmarkIndex = gottenDomain.indexOf("?");
				    	if (qmarkIndex != -1) {
				    		gottenDomain = gottenDomain.substring(0, qmarkIndex);
				    	}
				    }
				    
					if ((TextUtils.isEmpty(gottenDomain) || TextUtils.isEmpty(url) || url.indexOf(gottenDomain) != -1) 
							&& clickURL != null) {
						getAlternativeAdViewEventsListener().adViewOnTrackingEvent("click", clickURL);
					}
					if ( getJSBridge() != null ) {
						getJSBridge().open(url);
					}
				    // Returning true stops the WebView from loading the URL itself.
				    return true;
				}
				
				@Override
				public void onLoadResource(WebView view, String url) {
					// A request other than the page itself, made while the hit test shows a link
					// or linked image, is treated as navigation: loading stops and that URL is
					// loaded instead.
					if (!url.equals(mPageUrl) && view.getHitTestResult() != null && 
							(view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE 
							|| view.getHitTestResult().getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
					    view.stopLoading();
					    view.loadUrl(url);
					} 
				}
			});
		}
	}
	
	class OXMJSBridge {
		
		/**
		 * Handlers awaiting a page reply, keyed by identity hash as a string; javaScriptCallback
		 * removes an entry once it delivers the reply. Hashtable is synchronized, and replies
		 * arrive on the bridge thread.
		 */
		private Hashtable<String, Handler>	mHandlersQueue			= new Hashtable<String, Handler>();
		/**
		 * Last state sent through onStateChange; clearFlags sets it back to null, so the next
		 * state is sent.
		 */
		private String						mCurrentState			= null;
		/**
		 * Last viewable value sent through onViewableChange; null means none has been sent since
		 * clearFlags.
		 */
		private Boolean						mCurrentViewable		= null;
		/**
		 * Popup that holds the view while it is resized; set when the popup is built and cleared
		 * when it is dismissed.
		 */
		private PopupWindow					mResizedAdWindow;
		/**
		 * Last JSON strings read from the page's getResizeProperties, getExpandProperties and
		 * getOrientationProperties, or passed to onOrientationPropertiesChanged.
		 */
		private String						mResizeProperties        = null; 
		private String						mExpandProperties   	= null;
		private String						mOrientationProperties   = null;
		/**
		 * Restore choice for the next popup dismissal; null means restore, and reading it clears
		 * it.
		 */
		private Boolean						mRestoreState;
		/**
		 * URL for the in-app browser and whether one is set; expand and showModalAd write both
		 * just before they build the intent.
		 */
		private String						mURLForLaunching;
		/**
		 * Picture URL shown in the store-picture dialog and saved if the user confirms.
		 */
		private String						mUrlToStore				= null;
		private boolean						mLaunchedWithURL;
		
		@JavascriptInterface
		public String getMaxSize() {
			// Replies with the controller's visible window rectangle divided by OXMUtils.DENSITY,
			// as JSON; any failure, including no controller, gives {}. Example: 1080x1776 pixels
			// at density 3 gives width 360 and height 592.
			JSONObject json = new JSONObject();
			String result =  "{}";
			try {
				Rect parentRect = getParentController().getWindowVisibleRect();
				json.put(JSON_WIDTH, 	(int)(parentRect.width() / OXMUtils.DENSITY));
				json.put(JSON_HEIGHT, 	(int)(parentRect.height() / OXMUtils.DENSITY));
				result = json.toString();
			}
			catch (Exception e) {
				OXMUtils.log(this, e.getMessage());
			}
			return result;
		}
		
		@JavascriptInterface
		public String getScreenSize() {
			// Same conversion for the device screen: 720x1280 at density 2 gives 360x640.
			JSONObject json = new JSONObject();
			String result =  "{}";
			try {
				OXMDeviceManager deviceManager = OXMManagersResolver.getInstance().getDeviceManager();
				json.put(JSON_WIDTH, 	(int)(deviceManager.getScreenWidth() / OXMUtils.DENSITY));
				json.put(JSON_HEIGHT, 	(int)(deviceManager.getScreenHeight() / OXMUtils.DENSITY));
				result = json.toString();
			}
			catch (Exception e) {
				OXMUtils.log(this, e.getMessage());
			}
			return result;
		}
		
		@JavascriptInterface
		public String getDefaultPosition() {
			// Replies {} until onReady has captured the default position. Width and height are
			// differences of the divided edges, cut to int: left 30 and right 990 at density 3
			// give x 10 and width 320.
			JSONObject json = new JSONObject();
			String result =  "{}";
			try {
				Rect rect = OXMAdBannerViewImpl.this.getDefaultPosition();
				json.put(JSON_X, 		(int)(rect.left / OXMUtils.DENSITY));
				json.put(JSON_Y, 		(int)(rect.top / OXMUtils.DENSITY));
				json.put(JSON_WIDTH, 	(int)((rect.right / OXMUtils.DENSITY) - (rect.left / OXMUtils.DENSITY)));
				json.put(JSON_HEIGHT, 	(int)((rect.bottom / OXMUtils.DENSITY) - (rect.top / OXMUtils.DENSITY)));
				result = json.toString();
			}
			catch (Exception e) {
				OXMUtils.log(this, e.getMessage());
			}
			return result;
		}
		
		@JavascriptInterface
		public String getCurrentPosition() {
			// Uses the view's visible rectangle now, so a partly clipped view reports only the
			// part on screen.
			JSONObject json = new JSONObject();
			String result =  "{}";
			try {
				Rect rect = new Rect();
				getGlobalVisibleRect(rect);
				json.put(JSON_X, 		(int)(rect.left / OXMUtils.DENSITY));
				json.put(JSON_Y, 		(int)(rect.top / OXMUtils.DENSITY));
				json.put(JSON_WIDTH, 	(int)((rect.right / OXMUtils.DENSITY) - (rect.left / OXMUtils.DENSITY)));
				json.put(JSON_HEIGHT, 	(int)((rect.bottom / OXMUtils.DENSITY) - (rect.top / OXMUtils.DENSITY)));
				result = json.toString();
			}
			catch (Exception e) {
				OXMUtils.log(this, e.getMessage());
			}
			return result;
		}
		
		@JavascriptInterface
		public void onOrientationPropertiesChanged( final String properties ) {
			// The raw string is kept for later expand calls. Unparseable JSON keeps the defaults,
			// rotation allowed and no forced orientation, which are then sent as an
			// ORIENTATION_PROPERTIES_CHANGED event with this bridge as sender.
			setOrientationProperties(properties);
			boolean allowOrientationChange = true;
			String forceOrientation = "none";
			try {
				JSONObject props = new JSONObject(getOrientationProperties());
				allowOrientationChange = props.optBoolean("allowOrientationChange", true);
				forceOrientation = props.optString("forceOrientation", "none");
			}
			catch (JSONException e) {
				OXMUtils.log(this, e.getMessage());
			}
			OXMEventsManager eventsManager = OXMManagersResolver.getInstance().getEventsManager();
			Bundle bundle = new Bundle();
			bundle.putBoolean("EXTRA_ALLOW_ORIENTATION_CHANGES", allowOrientationChange);
			bundle.putString("EXTRA_FORCE_ORIENTATION", forceOrientation);
			OXMEvent event = new OXMEvent(OXMEvent.OXMEventType.ORIENTATION_PROPERTIES_CHANGED, this, bundle);
			eventsManager.fireEvent(event);
		}
		
		@JavascriptInterface
		public String getPlacementType() {
			return OXMAdBannerViewImpl.this.getPlacementType();
		}
		
		@JavascriptInterface
		public void close() {
			// A close from the page always moves the view back to its original parent when it
			// collapses.
			closeThroughJS(true);
		}
		
		@JavascriptInterface
		public void resize() {
			// Interstitials never resize. The page's state is read first: loading and hidden are
			// ignored, expanded sends an error to the page, and default or resized go on if the
			// host allows.
			if ( !isInterstitial() ) {
				getJSBridge().getState(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						String oldState = msg.getData().getString("value");
						if (!oldState.equals(STATE_LOADING) && !oldState.equals(STATE_HIDDEN)) {
							if (oldState.equals(STATE_EXPANDED)) {
								onError(OXMUtils.getMRAIDErrMessage("resize_when_expanded"), ACTION_RESIZE);
							} else if (processAction(ACTION_RESIZE, false)) {
								// Layout params are saved before the view moves into the popup, so
								// collapsing can restore them.
								setDefaultLayoutParams(getLayoutParams());
								getJSBridge().getResizeProperties(new Handler() {
									@Override
									public void handleMessage(Message msg) {
										super.handleMessage(msg);
										setResizeProperties(msg.getData().getString("value"));
										int width = 0;
										int height = 0;
										String customClosePosition = "top-right";
										int offsetX = 0;
										int offsetY = 0;
										boolean allowOffscreen = true;
										try {
											JSONObject props = new JSONObject(getResizeProperties());
											width = props.optInt("width", 0);
											height = props.optInt("height", 0);
											customClosePosition = props.optString("customClosePosition", "top-right");
											offsetX = props.optInt("offsetX", 0);
											offsetY = props.optInt("offsetY", 0);
											allowOffscreen = props.optBoolean("allowOffscreen", true);
										}
										catch (JSONException e) {
											OXMUtils.log(this, e.getMessage());
										}
										// Offsets are scaled by OXMUtils.DENSITY; width and height
										// by densityScalingFactor, at least 50 units each. The
										// popup is centered across the default position, so
										// offsetX only shifts it. Example: rect left 0, right 640,
										// top 100, density 2 with scaling on, size 300x250,
										// offsets 0: width 600, height 500, x = (640 - 600) / 2 =
										// 20, y = 100.
										Rect area = OXMAdBannerViewImpl.this.getDefaultPosition();
										int x = (int) (area.left + offsetX * OXMUtils.DENSITY);
										int y = (int) (area.top + offsetY * OXMUtils.DENSITY);
										width = (int) Math.max((width * densityScalingFactor()), (50 * densityScalingFactor()));
										height = (int) Math.max((height * densityScalingFactor()), (50 * densityScalingFactor()));
										
										x += (area.right - area.left - width) / 2;
										
										showExpandDialog(x, y, width, height, customClosePosition, allowOffscreen);
										// The state becomes resized as soon as the popup is
										// queued, before it appears on the UI thread.
										onStateChange(STATE_RESIZED);
									}
								});
							}
						}
					}
				});
			}
		}
		
		@JavascriptInterface 
		public void expand() {
			expand(null);
		}
		
		@JavascriptInterface 
		public void expand(final String urlParam) {
			// The URL is first resolved through redirects, and video content is played instead of
			// expanding. Only default or resized ads expand; a resized ad's popup is dismissed
			// first, with restore.
			if ( !isInterstitial() ) {
				followToOriginalUrl(urlParam, new OXMRedirectionListener() {
					
					@Override
					public void onSuccess(final String url, String contentType) {
						if ( OXMUtils.isVideoContent(contentType) ) {
							playVideo(url);
						} else {
							getJSBridge().getState(new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									String oldState = msg.getData().getString("value");
									if(	!oldState.equals(STATE_LOADING) && 
											!oldState.equals(STATE_HIDDEN) && 
											!oldState.equals(STATE_EXPANDED)) 
									{
										if (oldState.equals(STATE_RESIZED)) {
											closeResizedAdWindow(true);
										}
										// Once the host allows it, ACTION_HAS_BEGAN is fired and
										// the page's expand properties are read.
										if (processAction(ACTION_EXPAND, false)) {
											setDefaultLayoutParams(getLayoutParams());
											setLaunchWithURL(url != null);
											if (isLaunchWithURL()) {
												setURLForLaunching(url);
											}
											getJSBridge().getExpandProperties(new Handler() {
												@Override
												public void handleMessage(Message msg) {
													super.handleMessage(msg);
													// The banner is hidden, other internal windows are
													// told to close and the controller stops loading,
													// then the state becomes expanded, all before the
													// browser starts.
													hideAd();
													closeInternalWindow(getCreator());
													if (getParentController() != null) {
														getParentController().stopLoading();
													}
													onStateChange(STATE_EXPANDED);
													String jsonString = msg.getData().getString("value");
													setExpandProperties(jsonString);
													JSONObject json = null;
													int width = 0;
													int height = 0;
													try {
														json = new JSONObject(getExpandProperties());
														width = json.optInt(JSON_WIDTH);
														height = json.optInt(JSON_HEIGHT);
													}
													catch (JSONException e) {
														OXMUtils.log(this, e.getMessage());
													}
													// EXTRA_HAS_CLOSE_BUTTON carries the page's
													// useCustomClose flag, false when it is absent, and
													// is true only when the properties could not be
													// parsed.
													boolean hasCloseButton;
													if (json != null) {
														hasCloseButton = json.optBoolean("useCustomClose");
													}
													else {
														hasCloseButton = true;
													}
													final Intent intent = new Intent(getContext(), OXMAdBrowser.class);
													intent.putExtra("EXTRA_AD", getAd());
													if (isLaunchWithURL()) {
														intent.putExtra("EXTRA_URL", getURLForLaunching());
													}
													intent.putExtra(
														"EXTRA_CONTROLLER_ID", 
														getParentController() != null ? System.identityHashCode(getParentController()) : -1);
													intent.putExtra(
														"EXTRA_HAS_CLOSE_BUTTON", 
														hasCloseButton);
													// A zero width or height, whether missing or
													// unparseable, is left out of the intent.
													if (width != 0) {
														intent.putExtra("EXTRA_WIDTH", width);
													}
													if (height != 0) {
														intent.putExtra("EXTRA_HEIGHT", height);
													}
													intent.putExtra("EXTRA_IS_EXPANDED", true);
													getJSBridge().getOrientationProperties(new Handler() {
														@Override
														public void handleMessage(Message msg) {
															super.handleMessage(msg);
															String jsonString = msg.getData().getString("value");
															setOrientationProperties(jsonString);
															boolean allowOrientationChange = true;
															String forceOrientation = "none";
															try {
																JSONObject json = new JSONObject(getOrientationProperties());
																allowOrientationChange = json.optBoolean("allowOrientationChange", true);
																forceOrientation = json.optString("forceOrientation", "none");
															}
															catch (JSONException e) {
																OXMUtils.log(this, e.getMessage());
															}
															intent.putExtra("EXTRA_ALLOW_ORIENTATION_CHANGES", allowOrientationChange);
															intent.putExtra("EXTRA_FORCE_ORIENTATION", forceOrientation);
															// The page is told it is not viewable and polling
															// stops before the browser starts;
															// FLAG_ACTIVITY_NEW_TASK lets startActivity work
															// from a context that is not an Activity.
															viewBecameInvisible();
															intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															getContext().startActivity(intent);
														}
													});
												}
											});
										}
									}
								}
							});
						}
					}
					
					// When the URL cannot be resolved nothing is expanded.
					@Override
					public void onFailed() {
					}
				});
			}
		}
		
		@JavascriptInterface
		public void open(String urlParam) {
			// Resolves redirects, then chooses by the final URL. A URL that
			// OXMUtils.isRecognizedUrl accepts opens an external app through ACTION_VIEW if the
			// host allows; http or https plays video or opens the in-app browser, by content type;
			// anything else, null included, is reported as unable to begin.
			followToOriginalUrl(urlParam, new OXMRedirectionListener() {

				@Override
				public void onSuccess(String url, String contentType) {
					if (OXMUtils.isRecognizedUrl(url)) {
			            OXMUtils.log(this, OXMUtils.getLogMessage("check_perm_to_launch_ext_app"));
			            if ( processAction("openExternalApp", true) ) {
			            	OXMUtils.log(this, OXMUtils.getLogMessage("perm_granted"));
			            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			            	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                try {
				            	// The host hears the action finished only when an activity was
				            	// found for the intent.
				            	getContext().startActivity(i);
								getAlternativeAdViewEventsListener().adViewActionDidFinish("openExternalApp");
			                } catch (ActivityNotFoundException ex) {
								getAlternativeAdViewEventsListener().adViewActionUnableToBegin("openExternalApp");
			                    String errorMessage = OXMUtils.getLogMessage("could_not_handle_intent");
			                    errorMessage = String.format(errorMessage, url);
					            OXMUtils.log(this, errorMessage);
			                }
			            } 
					} else if (url != null && (url.startsWith("http:") || url.startsWith("https:"))) {
						if ( OXMUtils.isVideoContent(contentType) ) {
							playVideo(url);
						} else {
			           	 	showModalAd(getContext(), url);
						}
					} else {
						getAlternativeAdViewEventsListener().adViewActionUnableToBegin("openExternalApp");
	                    String errorMessage = OXMUtils.getLogMessage("could_not_handle_intent");
	                    errorMessage = String.format(errorMessage, url);
			            OXMUtils.log(this, errorMessage);
					}
				}
					
				@Override
				public void onFailed() {
				}
				
			});
		}
		
		@JavascriptInterface
		public void javaScriptCallback(String handlerHash, String method, String value) {
			// dispatchMessage runs handleMessage at once on this bridge thread, not on the
			// handler's looper. Unknown or empty keys are ignored, so a second reply under the
			// same key is dropped once the entry is removed.
			Handler handler = findHandler(handlerHash);
			if (handler != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString(JSON_METHOD, method);
				data.putString(JSON_VALUE, value);
				msg.setData(data);
				handler.dispatchMessage(msg);
				removeHandler(handlerHash);
			}
		}
		
		@JavascriptInterface
		public void createCalendarEvent(final String parametersJSONString) {	
			// The host is asked before the argument is checked. Any failure while parsing or
			// creating the event goes to the page through mraid.onError.
			if( processAction(ACTION_CREATE_CALENDAR_EVENT, true) &&
				parametersJSONString != null && !parametersJSONString.equals("")) 
			{
				try {
					JSONObject json = new JSONObject(parametersJSONString);
					OXMCalendarEvent calendarEvent = new OXMCalendarEvent(json);
					OXMManagersResolver.getInstance().getDeviceManager().createCalendarEvent(calendarEvent);
				}
				catch (Exception e) {
					OXMUtils.log(this, e.getMessage());
					onError(OXMUtils.getMRAIDErrMessage("create_calendar_event"), ACTION_CREATE_CALENDAR_EVENT);
				}
			}				
		}
		
		@JavascriptInterface
		public void storePicture(final String pictureURL) {
			// After the host allows it, the user confirms the URL in a dialog on the UI thread;
			// saving runs on a new thread, and a failure there is sent to the page as an error.
			if ( processAction(ACTION_STORE_PICTURE, true) && pictureURL != null && !pictureURL.equals("")) {
				setUrlToStore(pictureURL);
		        if (getParentController() != null) {
				    getParentController().queueUIThreadTask(
				        new Runnable() {
				            public void run() {
				                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getParentController().getDialogContext());
				                dlgAlert.setTitle(OXMUtils.getString("dialog_title_store_picture"));
				                dlgAlert.setMessage(getUrlToStore());
				                dlgAlert.setPositiveButton(OXMUtils.getString("general_save"), 
				                    new DialogInterface.OnClickListener() {
	
				                        public void onClick(DialogInterface dialog, int which) {
				                        	new Thread(new Runnable() {
				                        		@Override
				                        		public void run() {
							                    	try {
							                    		OXMManagersResolver.getInstance().getDeviceManager().storePicture(getUrlToStore());
			 					                	} catch (Exception e) {
							                        	OXMUtils.log(this, e.getMessage());
			 					                        onError(OXMUtils.getMRAIDErrMessage("store_picture"), ACTION_STORE_PICTURE);
			 					                    }
				                        		}
				                        	}).start();
				                        }
				                    });
				                dlgAlert.setNegativeButton(OXMUtils.getString("general_cancel"),
				                    new DialogInterface.OnClickListener() {
	
				                        public void onClick(DialogInterface dialog, int which) {
				                            // do nothing
				                        }
				                    });
				                AlertDialog dialog = dlgAlert.create();
				                dialog.show();
				            }
				        }
				    );
		        }
			}		
		}

		@JavascriptInterface
		public boolean supports(String feature) {
			// Names are compared case-insensitively: sms and tel depend on telephony, calendar is
			// always supported, storePicture asks the device manager, and inlineVideo needs
			// OXMUtils.atLeastHoneycomb() and a hardware-accelerated view. Null, empty and any
			// other name give false.
			boolean result = true;
			if ( feature == null || feature.equals("")) {
				result = false;
			} else if (feature.equalsIgnoreCase("sms")) {
				result = OXMManagersResolver.getInstance().getDeviceManager().hasTelephony();
			} else if (feature.equalsIgnoreCase("tel")) {
				result = OXMManagersResolver.getInstance().getDeviceManager().hasTelephony();
			} else if (feature.equalsIgnoreCase("calendar")) {
				result = true;
			} else if (feature.equalsIgnoreCase("storePicture")) {
				result = OXMManagersResolver.getInstance().getDeviceManager().canStorePicture();
			} else if (feature.equalsIgnoreCase("inlineVideo")) {
				result = OXMUtils.atLeastHoneycomb() && isHardwareAccelerated();
			} else {
				result = false;
			}
			return result;
		}
		
		@JavascriptInterface
		public void playVideo(String url) {
			// Counts as an action that leaves the app; an IOException from the device manager is
			// only logged and nothing is sent to the page.
			if(processAction(ACTION_PLAY_VIDEO, true) && url != null && !url.equals("") ) {
				try {
					OXMManagersResolver.getInstance().getDeviceManager().playVideo(url);
				} catch (IOException e) {
					OXMUtils.log(this, e.getMessage());
				}
			}
		}
		
		protected void onError(String message, String action) {
			// Like every evaluateJavaScript call, this reaches the page only when mraid exists and
			// its state is neither loading nor hidden.
			evaluateJavaScript(String.format("mraid.onError('%1$s', '%2$s');", message, action));
		}
		
		protected void onReady() {
			// The default position is captured only once, on the UI thread through the WebView's
			// queue; later onReady calls keep the first value.
			if (OXMAdBannerViewImpl.this.getDefaultPosition() == null) {
				getWebView().post(
					new Runnable() {
						@Override
						public void run() {
							Rect oldValue = new Rect();
							getGlobalVisibleRect(oldValue);
							setDefaultPosition(oldValue);
						}
					}
				);
			}
			if (getWebView() != null) {
				// Sent directly rather than through evaluateJavaScript, whose guard drops scripts
				// while the page's state is still loading.
				getWebView().loadUrl("javascript: if (window.mraid) { mraid.onReady(); }");
			}
		}
		
		protected void onSizeChange() {
			evaluateJavaScript("mraid.onSizeChange();");
		}
		
		protected void onStateChange(String newState) {
			// Sends only real changes: calling onStateChange("default") twice sends one event,
			// until clearFlags clears the stored state.
			if (newState != null && (getCurrentState() == null || !getCurrentState().equals(newState))) {
				setCurrentState(newState);
				evaluateJavaScript(String.format("mraid.onStateChange('%1$s');", newState));
			}
		}
		
		protected void onViewableChange(boolean newState) {
			// Comparing the Boolean with a boolean unboxes it, so values are compared; null means
			// nothing has been sent yet.
			if (getCurrentViewable() == null || getCurrentViewable() != newState) {
				setCurrentViewable(newState);
				evaluateJavaScript(String.format("mraid.onViewableChange(%1$b);", newState));
			}
		}
		
		protected void getResizeProperties(Handler handler) {
			callJavaScriptMethodWithResult("getResizeProperties", handler);
		}
		
		protected void getExpandProperties(Handler handler) {
			callJavaScriptMethodWithResult("getExpandProperties", handler);
		}
		
		protected void getOrientationProperties(Handler handler) {
			callJavaScriptMethodWithResult("getOrientationProperties", handler);
		}
		
		protected void getState(Handler handler) {
			callJavaScriptMethodWithResult("getState", handler);
		}
		
		protected void isViewable(Handler handler) {
			callJavaScriptMethodWithResult("isViewable", handler);
		}
		
		protected void clearFlags() {
			// Both memories are cleared, so the next state and viewable value reach the page even
			// if unchanged.
			setCurrentState(null);
			setCurrentViewable(null);
		}
	    
	    private void followToOriginalUrl(String url, final OXMRedirectionListener listener) {
	        // Getting the original redirect url by async task.
            OXMGetOriginalUrlAsyncTask asyncTask = new OXMGetOriginalUrlAsyncTask();
            // The lookup carries the shared user agent. The listener gets the final URL and
            // content type on success, or onFailed on a null result or an exception; an exception
            // is also passed to the host as a non-critical error.
            OXMGetOriginalUrlAsyncTask.GetRedirectedUrlParams callParams = new OXMGetOriginalUrlAsyncTask.GetRedirectedUrlParams();
            callParams.url = url;
            callParams.userAgent = OXMAdBannerViewImpl.msUserAgent;
            asyncTask.setResponseListener(new OXMBaseAsyncTask.ResponseListener<OXMGetOriginalUrlAsyncTask.GetRedirectedUrlResult>() {
                @Override
                public void success(OXMGetOriginalUrlAsyncTask.GetRedirectedUrlResult result) {
                    if (result != null) {
                        if (!TextUtils.isEmpty(result.originalUrl)) {
                	      String formattedMessage = String.format(OXMUtils.getLogMessage("server_redirected"), result.originalUrl); 
        	              OXMUtils.log(this, formattedMessage);
                        }
                        if (listener != null) {
                            listener.onSuccess(result.originalUrl, result.contentType);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed();
                        }
                        OXMUtils.log(this, OXMUtils.getLogMessage("server_redirected_to_incorrect_url")); 
                    }
                }
                @Override
                public void failed(Exception param) {
               		OXMUnknownError err = new OXMUnknownError(param.getMessage());
               		OXMUtils.log(this, err.getMessage());
               		getAlternativeAdViewEventsListener().adViewNonCriticalError(err);
               		if (listener != null) {
                            listener.onFailed();
               		}
                }
            });
            asyncTask.execute(callParams);
	    }
		
		private boolean processAction(String action, boolean willLeaveApp) {
			boolean result = true;
			// With no host listener every action is allowed. Allowed actions that stay in the app
			// also fire ACTION_HAS_BEGAN; refused ones notify adViewActionUnableToBegin and return
			// false.
			boolean isAllowed = getAlternativeAdViewEventsListener().adViewActionShouldBegin(action, willLeaveApp);
			if (isAllowed) {
				OXMUtils.log(this, OXMUtils.getLogMessage("perm_granted"));
				if( !willLeaveApp ) {
					actionHasBegan();
				}
			} else {
				OXMUtils.log(this, OXMUtils.getLogMessage("perm_denied"));
				getAlternativeAdViewEventsListener().adViewActionUnableToBegin(action);
				result = false;
			}
			return result;
		}
		
		private void showExpandDialog(final int x, final int y, final int width, final int height, final String customClosePosition, final boolean allowOffscreen) {
			if (getParentController() != null) {
				getParentController().queueUIThreadTask(new Runnable() {
					public void run() {
						// Needs a default parent to anchor to. An open popup is only moved and
						// resized; otherwise the view leaves its parent and fills a new frame
						// together with a close button.
						if ( getDefaultParentView() != null ) {
							if ( isResizedAdWindowOpened() ) {
								getResizedAdWindow().update(x, y, width, height);
							} else {
								detachFromParent();
								getParentController().stopLoading();
								FrameLayout modalAdLayout = new FrameLayout(getContext());
								FrameLayout.LayoutParams modalAdLayoutParams = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT);
								modalAdLayout.setLayoutParams(modalAdLayoutParams);
								FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT, 
										ViewGroup.LayoutParams.FILL_PARENT);
								modalAdLayout.addView(OXMAdBannerViewImpl.this, adLayoutParams);
								OXMAdCloseButton closeButton = new OXMAdCloseButton(getContext());
								
								// Top-right is used for top-right itself and for any unknown
								// value.
								int gravity = Gravity.TOP | Gravity.RIGHT;
								if ( customClosePosition.equalsIgnoreCase("top-left") ) {
									gravity = Gravity.TOP | Gravity.LEFT;
								} else if ( customClosePosition.equalsIgnoreCase("center") ) {
									gravity = Gravity.CENTER;
								} else if ( customClosePosition.equalsIgnoreCase("bottom-left") ) {
									gravity = Gravity.BOTTOM | Gravity.LEFT;
								} else if ( customClosePosition.equalsIgnoreCase("bottom-right") ) {
									gravity = Gravity.BOTTOM | Gravity.RIGHT;
								} else if ( customClosePosition.equalsIgnoreCase("top-center") ) {
									gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								} else if ( customClosePosition.equalsIgnoreCase("bottom-center") ) {
									gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
								}
								
								// The close button is 50 by 50 pixels, not scaled by density.
								FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(
										50,
										50,
										gravity);
								closeButton.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											closeResizedAdWindow(true);
										}									
									}
								);
								modalAdLayout.addView(closeButton, closeButtonParams);							
								PopupWindow popUp = new PopupWindow(modalAdLayout);
								setResizedAdWindow(popUp);
								getResizedAdWindow().setFocusable(true);
								// Clipping is turned off when the ad may go off screen, so the
								// popup can extend past the screen edges.
								getResizedAdWindow().setClippingEnabled(!allowOffscreen);
								getResizedAdWindow().setWidth(width);
								getResizedAdWindow().setHeight(height);
								getResizedAdWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
									
									@Override
									public void onDismiss() {
										// Any dismissal closes the ad through the page; restore is
										// the choice closeResizedAdWindow recorded, or true when
										// none was recorded.
										if (hasRestoreStateFlag()) {
											closeThroughJS(getRestoreStateOnPopupClose());
										} else {
											closeThroughJS(true);
										}
										setResizedAdWindow(null);
									}
									
								});
								getResizedAdWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
								// With a background set, touches outside the popup dismiss it,
								// which runs the listener above.
								getResizedAdWindow().setOutsideTouchable(true);
								// x and y are window coordinates in pixels, relative to the
								// default parent's window.
								getResizedAdWindow().showAtLocation(getDefaultParentView(), Gravity.NO_GRAVITY, x, y);
								modalAdLayout.bringChildToFront(closeButton);
							}
						}
					}
				});
			}
		}
		
		private boolean isInterstitial() {
			boolean result = false;
			// Only an INTERSTITIAL controller counts; without a controller resize and expand go
			// ahead.
			if (getParentController() != null && getParentController().getControllerType() == OXMAdBaseController.OXMAdControllerType.INTERSTITIAL) {
				result = true;
	            OXMUtils.log(this, OXMUtils.getLogMessage("operation_denied_interstitial"));
			}
			return result;
		}
		
		private void collapseAd(boolean restoreState) {
			// With restore, the view goes back to its default parent and is shown. In every case
			// ACTION_HAS_DONE is fired, which lets this view's own listener restart polling; the
			// state becomes default, and inline controllers get a fresh check.
			if (restoreState) {
				presentInOriginalParentView();
				showAd();
			}
			actionDidFinish();
			onStateChange(STATE_DEFAULT);
			if (hasViewableStateChecking()) {
				checkViewable();
			} 
		}
		
		private void closeThroughJS(final boolean restoreState) {
            OXMUtils.log(this, OXMUtils.getLogMessage("perm_granted"));
            // The action depends on the page's state: resized collapses and removes the popup,
            // expanded closes the browser window and collapses, and default hides an inline ad or
            // closes the internal window for other controller types. Loading, hidden and the empty
            // state of non-MRAID ads do nothing.
            getJSBridge().getState(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					String oldState = msg.getData().getString("value");
					if (!oldState.equals(STATE_LOADING) && !oldState.equals(STATE_HIDDEN)) {
						if (oldState.equals(STATE_RESIZED)) {
							collapseAd(restoreState);
							// The resize popup is then dismissed and cleared on the UI thread, without
							// its dismiss listener closing the ad again.
							if (getParentController() != null) {
								getParentController().queueUIThreadTask(new Runnable() {
									public void run() {
										if (isResizedAdWindowOpened()) {
											getResizedAdWindow().setOnDismissListener(null);
											getResizedAdWindow().dismiss();
											setResizedAdWindow(null);
										}
									}
								});
							}
						} else if (oldState.equals(STATE_EXPANDED)) {
							// An expanded ad was shown in the browser activity, so its window is
							// closed with this view's creator before collapsing.
							closeInternalWindow(getCreator());
							collapseAd(restoreState);
						} else if (oldState.equals(STATE_DEFAULT)) {
							onStateChange(STATE_HIDDEN);
							if (getParentController() != null && getParentController().getControllerType() == OXMAdBaseController.OXMAdControllerType.INLINE) {
								hideAd();
								viewBecameInvisible();
							} else { 
								closeInternalWindow(null);
							}
						}
					}
				}
			});
		}
		
		private void viewBecameInvisible() {
			// Stops polling, then reports not viewable; for controllers other than inline,
			// stopCheckingViewableTimer runs one check first.
			stopCheckingViewableTimer();
			setViewable(false);
		}
		
		private void actionHasBegan() {
			// Fired on the UI thread with the view as sender and the controller as argument;
			// nothing is sent without a controller.
			if (getParentController() != null) {
				getParentController().queueUIThreadTask(new Runnable() {
					@Override
					public void run() {
						OXMEventsManager eventsManager = OXMManagersResolver.getInstance().getEventsManager();
						OXMEvent event = new OXMEvent(OXMEvent.OXMEventType.ACTION_HAS_BEGAN, OXMAdBannerViewImpl.this, getParentController());
						eventsManager.fireEvent(event);
					}
				});		
			}
		}
		
		private void actionDidFinish() {
			if (getParentController() != null) {
				getParentController().queueUIThreadTask(new Runnable() {
					@Override
					public void run() {
						OXMEventsManager eventsManager = OXMManagersResolver.getInstance().getEventsManager();
						// Extras carry the ad and the controller's identity hash, the same value
						// browser intents get as EXTRA_CONTROLLER_ID.
						Hashtable<String, Object> extras = new Hashtable<String, Object>();
						extras.put("EXTRA_AD", getAd());
						extras.put("EXTRA_CONTROLLER_ID", System.identityHashCode(getParentController()));
						OXMEvent event = new OXMEvent(OXMEvent.OXMEventType.ACTION_HAS_DONE, OXMAdBannerViewImpl.this, extras);
						eventsManager.fireEvent(event);
					}
				});		
			}
		}	
		
		private boolean hasRestoreStateFlag() {
			return mRestoreState != null;
		}
		
		private void setRestoreStateOnPopupClose(boolean restore) {
			mRestoreState = restore;
		}
		
		private boolean getRestoreStateOnPopupClose() {
			// Reads and clears the flag, so each recorded choice applies to one dismissal; call it
			// only when hasRestoreStateFlag is true.
			boolean result = mRestoreState;
			mRestoreState = null;
			return result;
		}	
		
		private void setOrientationProperties(String props) {
			mOrientationProperties = props;
		}

		private String getOrientationProperties() {
			return mOrientationProperties;
		}
		
		private void setUrlToStore(String pictureURL) {
			mUrlToStore = pictureURL;
		}
		
		private String getUrlToStore() {
			return mUrlToStore;
		}
		
		private void setResizeProperties(String properties) {
			mResizeProperties = properties;
		}
		
		private String getResizeProperties() {
			return mResizeProperties;
		}
		
		private void setExpandProperties(String properties) {
			mExpandProperties = properties;
		}
		
		private String getExpandProperties() {
			return mExpandProperties;
		}
		
		private void setCurrentState( String state ) {
			mCurrentState = state;
		}
		
		private String getCurrentState() {
			return mCurrentState;
		}
		
		private void setCurrentViewable( Boolean value ) {
			mCurrentViewable = value;
		}
		
		private Boolean getCurrentViewable() {
			return mCurrentViewable;
		}
		
		private String getURLForLaunching() {
			// Returns an empty string instead of null.
			return mURLForLaunching == null ? "" : mURLForLaunching;
		}
		
		private void setURLForLaunching(String url) {
			mURLForLaunching = url;
		}
		
		private boolean isLaunchWithURL() {
			return mLaunchedWithURL;
		}
		
		private void setLaunchWithURL(boolean expandedWithURL) {
			mLaunchedWithURL = expandedWithURL;
		}
		
		private Hashtable<String, Handler> getHandlersQueue() {
			return mHandlersQueue;
		}
		
		private void setResizedAdWindow(PopupWindow popupWindow) {
			mResizedAdWindow = popupWindow;
		}
		
		private PopupWindow getResizedAdWindow() {
			return mResizedAdWindow;
		}
		
		private boolean isResizedAdWindowOpened() {
			return getResizedAdWindow() != null;
		}
		
		private void closeResizedAdWindow(boolean restoreState) {
			// Records the restore choice for the dismiss listener, then dismisses; does nothing
			// when no popup is open.
			if( getJSBridge() != null && getJSBridge().isResizedAdWindowOpened() ) {
				setRestoreStateOnPopupClose(restoreState);
				getResizedAdWindow().dismiss();
			}
		}
		
		private void callJavaScriptMethodWithResult(String method, Handler handler) {
			// For MRAID ads the page evaluates mraid.<method>(), turns an object result into JSON
			// text and passes it, with the handler's key, to jsBridge.javaScriptCallback. The
			// evaluateJavaScript guard means a request made while the page is loading or hidden
			// gets no reply. Non-MRAID ads get an empty value at once, on the caller's thread.
			if (getIsMRAID()) {
	            String handlerHash = queueHandler(handler);
				if( handlerHash != null ) {
					// Example: for getState with key 123 the page calls
					// jsBridge.javaScriptCallback('123', 'getState', state), and the handler then
					// receives that state, such as default.
					String script = "jsBridge.javaScriptCallback('" + handlerHash + "', '" + method + "', " + 
										   "(function() { var retVal = mraid." + method + "(); if (typeof retVal === 'object') { retVal = JSON.stringify(retVal); } return retVal; })())";
		            evaluateJavaScript(script);
				}
			} else {
				if (handler != null) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString(JSON_METHOD, method);
					data.putString(JSON_VALUE, "");
					msg.setData(data);
					handler.dispatchMessage(msg);
				}
			}
		}
		
		//call JS from android
		private class EvalJSRunnable implements Runnable {

            /**
             * Script to run in the page, set before the runnable is posted.
             */
            public String script;
            
			@Override
			public void run() {
				// Reads mWebView when it runs, so a view disposed in the meantime skips the
				// script. The guard runs the script only when the page defines mraid and its state
				// is neither loading nor hidden.
				if ( mWebView != null ) {
					mWebView.loadUrl("javascript: if (window.mraid && window.mraid.getState() !== 'loading' && window.mraid.getState() !== 'hidden') { " + script + " }");
				}
			}
		}
		
		private void evaluateJavaScript(String script) {
			EvalJSRunnable evalJSRunnable = new EvalJSRunnable();
		    evalJSRunnable.script = script;
		    // Posting to the main looper lets this be called from any thread, including the bridge
		    // thread and the viewability Timer.
		    new Handler(Looper.getMainLooper()).post(evalJSRunnable);
		}
		
		private String queueHandler(Handler handler) {
			String handlerHash;
			// The key is the handler's identity hash, so queuing the same handler again replaces
			// its entry. A null handler gets no key, and callJavaScriptMethodWithResult then sends
			// nothing.
			if(handler == null) {
				handlerHash = null;
			} else {
				handlerHash = String.valueOf(System.identityHashCode(handler));
				if( getHandlersQueue().containsKey(handlerHash) ) {
					getHandlersQueue().remove(handlerHash);
				}
				getHandlersQueue().put(handlerHash, handler);
			}
			return handlerHash;
		}
		
		private Handler findHandler(String handlerHash) {
			return handlerHash == null || handlerHash.equals("") || !getHandlersQueue().containsKey(handlerHash) ? null : getHandlersQueue().get(handlerHash);
		}
		
		private void removeHandler(String handlerHash) {
			if(handlerHash != null && !handlerHash.equals("") && getHandlersQueue().containsKey(handlerHash)) {
				getHandlersQueue().remove(handlerHash);
			}
		}
		
		// In-app browser
		
		private void showModalAd(final Context context, final String url) {
	        OXMUtils.getLogMessage("check_perm_to_proc_url");
			// The browser counts as staying in the app. With a URL the browser shows that page and
			// ACTION_HAS_BEGAN is fired; without one the ad itself is shown.
			if (getAlternativeAdViewEventsListener().adViewActionShouldBegin("openBrowser", false)) {
				OXMUtils.log(this, OXMUtils.getLogMessage("perm_granted"));
				setLaunchWithURL(url != null);
				
				if( isLaunchWithURL() ) {
                    setURLForLaunching(url);
                    OXMUtils.log(this, OXMUtils.getLogMessage("show_inapp_browser"));
                    actionHasBegan();
                } else {
                    OXMUtils.log(this, OXMUtils.getLogMessage("starting_interstitial"));
                }
				closeInternalWindow(getCreator());
				final Intent intent = new Intent(context, OXMAdBrowser.class);
				// Without a URL, non-MRAID ads pass the creative size; MRAID ads take their size
				// from the expand properties below.
				if (!isLaunchWithURL() && !getIsMRAID()) {
					OXMAdCreative creative = getCreative();
					if (creative != null) {
                        
						intent.putExtra("EXTRA_WIDTH", creative.getWidth());
		  				intent.putExtra("EXTRA_HEIGHT", creative.getHeight());
					}
				}
				// NO_HISTORY keeps the browser activity out of the history stack, so it finishes
				// once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("EXTRA_AD", getAd());
				if( isLaunchWithURL() ) {
					intent.putExtra("EXTRA_URL", getURLForLaunching());
				}
				intent.putExtra("EXTRA_CONTROLLER_ID", getParentController() != null ? System.identityHashCode(getParentController()) : -1);
				// True only when this view was created by an OXMAdBrowser.
				intent.putExtra("EXTRA_LONG_CLOSING_CYCLE", getCreator() == null ? false : getCreator() instanceof OXMAdBrowser);
				intent.putExtra("densityScalingEnabled", OXMAdBannerViewImpl.this.isDensityScalingEnabled());
				// For MRAID ads the intent is completed by three chained page reads (expand
				// properties, state, orientation properties) and started from the last reply;
				// other ads start the browser at once.
				if (getIsMRAID()) {
					getJSBridge().getExpandProperties(new Handler() {
		                @Override
		                public void handleMessage(Message msg) {
		                    super.handleMessage(msg);
		                    setExpandProperties(msg.getData().getString("value"));
		                    boolean useCustomClose = false;
		                    try {
								JSONObject json = new JSONObject(getExpandProperties());
								if (json != null) {
		 	                    	useCustomClose = json.optBoolean("useCustomClose");
			                    } else {
		 	                    	useCustomClose = true;
			                    }
								if (!isLaunchWithURL()) {
									intent.putExtra("EXTRA_WIDTH", json.optInt(JSON_WIDTH, 0));
			  						intent.putExtra("EXTRA_HEIGHT", json.optInt(JSON_HEIGHT, 0));
								}
							} catch (JSONException e) {
								OXMUtils.log(this, e.getMessage());
							}
		                    // A missing useCustomClose, or properties that fail to parse, leave
		                    // this at false.
		                    intent.putExtra("EXTRA_HAS_CLOSE_BUTTON", useCustomClose);
		                    getJSBridge().getState(new Handler() {
		                        @Override
		                        public void handleMessage(Message msg) {
		                            super.handleMessage(msg);
		                            String oldState = msg.getData().getString("value");
		                            // Records whether the page was expanded when the browser
		                            // opened.
		                            intent.putExtra("EXTRA_IS_EXPANDED", oldState.equals(STATE_EXPANDED));
		                            getJSBridge().getOrientationProperties(new Handler() {
		                            
		                                @Override
		                                public void handleMessage(Message msg) {
		                                    super.handleMessage(msg);
		                                    setOrientationProperties(msg.getData().getString("value"));
		                                    boolean allowOrientationChange = true;
		                                    String forceOrientation = "none";
		                                    try {
		                                        JSONObject json = new JSONObject(getOrientationProperties());
		                                        allowOrientationChange = json.optBoolean("allowOrientationChange", true);
		                                        forceOrientation = json.optString("forceOrientation", "none");
		                                    } catch (JSONException e) {
		                                        OXMUtils.log(this, e.getMessage());
		                                    }
		                                    // Orientation extras are set only when no URL is
		                                    // given.
		                                    if (!isLaunchWithURL()) {
		                                        intent.putExtra("EXTRA_ALLOW_ORIENTATION_CHANGES", allowOrientationChange);
		                                        intent.putExtra("EXTRA_FORCE_ORIENTATION", forceOrientation);
		                                    }
		                                    viewBecameInvisible();
		                                    context.startActivity(intent);
		                                }
		                            });
		                        }                                 
		                    });
		                }
					});			
				} else {
					context.startActivity(intent);
				}
				// The controller stops loading right after the request, even for MRAID ads whose
				// browser starts later from the page replies.
				if (getParentController() != null) {
					getParentController().stopLoading();
				}
			} else {
				OXMUtils.log(this, OXMUtils.getLogMessage("perm_denied"));
				getAlternativeAdViewEventsListener().adViewActionUnableToBegin("openBrowser");
			}
		}
		
	}
	
	/**
	 * Receives the result of following a URL to its final location.
	 */
	interface OXMRedirectionListener {
        /**
         * Receives the URL after redirects and its content type, which callers test with
         * OXMUtils.isVideoContent.
         */
        public void onSuccess(String url, String contentType);
        public void onFailed();
    }
	
}
