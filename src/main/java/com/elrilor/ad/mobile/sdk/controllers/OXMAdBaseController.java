package com.elrilor.ad.mobile.sdk.controllers;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;

import com.elrilor.ad.mobile.sdk.OXMEvent;
import com.elrilor.ad.mobile.sdk.OXMUtils;
import com.elrilor.ad.mobile.sdk.errors.OXMAndroidSDKVersionNotSupported;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventListener;
import com.elrilor.ad.mobile.sdk.managers.OXMManagersResolver;
import com.elrilor.ad.mobile.sdk.views.OXMAdViewFactory;

import java.util.Hashtable;

/**
 * Base of the ad controllers: loads ads through its core for the host activity.
 */
public abstract class OXMAdBaseController {

	/**
	 * How a controller's ads are placed.
	 */
	public static enum OXMAdControllerType { INLINE, INTERSTITIAL }

	/**
	 * Lets the in-app browser, which gets only an int through the Intent, find its controller.
	 * This table holds the controller strongly until dispose.
	 */
	private static final Hashtable<Integer, OXMAdBaseController> msControllers = new Hashtable<Integer, OXMAdBaseController>();

	private Activity mActivity;
	private OXMAdControllerCore mCore;
	private OXMEventListener mActionHasDoneListener;
	private ComponentCallbacks mConfigurationCallbacks;
	private int mOrientation;

	/**
	 * @param context the host activity
	 * @param domain the ad server's domain
	 * @throws OXMAndroidSDKVersionNotSupported below Android 2.2 (API 8)
	 */
	public OXMAdBaseController(Activity context, String domain) throws OXMAndroidSDKVersionNotSupported {
		// Checked before any state is set or registered, so a rejected controller leaves nothing
		// behind.
		if (Build.VERSION.SDK_INT < 8) {
			throw new OXMAndroidSDKVersionNotSupported();
		}
		mActivity = context;
		OXMManagersResolver.getInstance().setContext(context);
		// Sets the shared density that the in-app browser's toPixels uses.
		OXMUtils.DENSITY = context.getResources().getDisplayMetrics().density;
		mCore = new OXMAdControllerCore(this, context, domain);
		msControllers.put(System.identityHashCode(this), this);

		mActionHasDoneListener = new OXMEventListener() {
			@Override
			public void onPerform(OXMEvent event) {
				// Every controller's listener receives every ACTION_HAS_DONE, so the core filters
				// out the events of other controllers.
				if (getCore().isCurrentControllerEvent(event)) {
					onActionHasDone(event);
				}
			}
		};
		OXMManagersResolver.getInstance().getEventsManager().registerEventListener(OXMEvent.OXMEventType.ACTION_HAS_DONE, mActionHasDoneListener);

		// The orientation is stored so that only real orientation changes fire
		// CONFIGURATION_CHANGED. Other configuration changes are ignored.
		mOrientation = context.getResources().getConfiguration().orientation;
		mConfigurationCallbacks = new ComponentCallbacks() {
			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				if (newConfig.orientation != mOrientation) {
					mOrientation = newConfig.orientation;
					// Anything other than landscape, including undefined, counts as portrait.
					OXMAdViewFactory.OXMViewOrientation orientation = mOrientation == Configuration.ORIENTATION_LANDSCAPE
							? OXMAdViewFactory.OXMViewOrientation.LANDSCAPE : OXMAdViewFactory.OXMViewOrientation.PORTRAIT;
					OXMManagersResolver.getInstance().getEventsManager().fireEvent(
							new OXMEvent(OXMEvent.OXMEventType.CONFIGURATION_CHANGED, OXMAdBaseController.this, orientation));
				}
			}

			@Override
			public void onLowMemory() {
			}
		};
		// Registered on the application context. It must be unregistered in dispose, or the
		// callbacks keep firing for this controller.
		context.getApplicationContext().registerComponentCallbacks(mConfigurationCallbacks);
	}

	/**
	 * @param id the controller's System.identityHashCode
	 * @return the live controller with that id, null when none
	 */
	public static OXMAdBaseController getControllerById(int id) {
		return msControllers.get(id);
	}

	/**
	 * @return the core that does the controller's work
	 */
	public OXMAdControllerCore getCore() {
		return mCore;
	}

	/**
	 * Loads ads now, and again after each change interval.
	 */
	public void startLoading() {
		getCore().startLoading();
	}

	/**
	 * Stops the running load and the scheduled ones.
	 */
	public void stopLoading() {
		getCore().stopLoading();
	}

	/**
	 * Stops loading, removes the controller's views and lets go of its listeners.
	 */
	public void dispose() {
		// Removed from the table first, so a browser opened from now on finds no controller.
		msControllers.remove(System.identityHashCode(this));
		OXMManagersResolver.getInstance().getEventsManager().unregisterEventListener(OXMEvent.OXMEventType.ACTION_HAS_DONE, mActionHasDoneListener);
		mActivity.getApplicationContext().unregisterComponentCallbacks(mConfigurationCallbacks);
		getCore().dispose();
	}

	/**
	 * Runs the task on the host activity's UI thread.
	 */
	public void queueUIThreadTask(Runnable task) {
		// runOnUiThread runs the task at once when called on the UI thread; otherwise it posts the
		// task.
		mActivity.runOnUiThread(task);
	}

	/**
	 * @return the visible display frame of the host activity's window
	 */
	public Rect getWindowVisibleRect() {
		Rect rect = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect;
	}

	/**
	 * @return the context dialogs are shown in
	 */
	public Context getDialogContext() {
		return mActivity;
	}

	/**
	 * Called when an action of this controller's ad has finished.
	 */
	public void onActionHasDone(OXMEvent evt) {
	}

	/**
	 * @return how this controller's ads are placed
	 */
	public abstract OXMAdControllerType getControllerType();
}
