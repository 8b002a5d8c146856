package com.elrilor.ad.mobile.sdk.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elrilor.ad.mobile.sdk.OXMEvent;
import com.elrilor.ad.mobile.sdk.errors.OXMAndroidSDKVersionNotSupported;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAd;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdBannerView;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdControllerEventsListener;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * OXMAdController is a common complex controller which includes two mechanisms of ad loading.<br>
 * It supports loading by {@link #initForAdUnitIds(long, long) Ad Unit ID} or {@link #initForAdUnitGroupIds(long, long) Ad Unit Group ID}
 */
public final class OXMAdController extends OXMAdBaseController {
	/**
	 * Default c-tor  to use when user wants use all mechanisms of ad loading init(s).
	 * @param context: host activity
	 * @param domain: ad server domain
	 * @throws OXMAndroidSDKVersionNotSupported - unsupported Android SDK version
	 */
    public OXMAdController(Activity context, String domain) throws OXMAndroidSDKVersionNotSupported {
    	super(context, domain);
    	//By default for complex way of ads loading we supposed that users want to see new ads. 
    	getCore().setAdChangeInterval(30000);
    }
    
    /**
	 * Initialize ad controller with an Ad Unit ID and additional parameter - last loaded Ad Unit ID.<br> 
	 */
    public void initForAdUnitIds(long providedAdUnitId, long lastLoadedAdUnitId) {
    	getCore().initForAdUnitIds(providedAdUnitId, lastLoadedAdUnitId);
    }

    /**
	 * Initialize ad controller with an Ad Unit Group ID and additional parameter - last loaded Ad Unit Group ID.<br>
	 */
    public void initForAdUnitGroupIds(long providedAdUnitGroupId, long lastLoadedAdUnitGroupId) {
    	getCore().initForAdUnitGroupIds(providedAdUnitGroupId, lastLoadedAdUnitGroupId);
    }

	/**
	 * Set the {@link OXMAdControllerEventsListener} to receive ad controller event notifications.
	 */
    public void setAdControllerEventsListener(OXMAdControllerEventsListener adControllerEventsListener) {
    	getCore().setAdControllerEventsListener(adControllerEventsListener);
    }
		
	
	@Override
	public void onActionHasDone(OXMEvent evt)
	{		
		// The event args may be absent or of another type; every lookup below is gated on this
		// check so a bad payload yields a null ad and false instead of a cast failure.
		boolean isArgsValid = (evt.getArgs() != null && evt.getArgs() instanceof Hashtable<?,?>);
		Hashtable<String, Object> evtArgs = isArgsValid ? (Hashtable<String, Object>)evt.getArgs() : null;
		final OXMAd controllerAd = isArgsValid && evtArgs.containsKey("EXTRA_AD") ? (OXMAd)evtArgs.get("EXTRA_AD") : null;
		// A missing flag counts as not expanded, so the downgrade branch below cannot run for
		// events that do not say so.
		final boolean extraIsExpanded = isArgsValid && evtArgs.containsKey("EXTRA_IS_EXPANDED") ? (Boolean)evtArgs.get("EXTRA_IS_EXPANDED") : false;
		
		// With a null ad no banner is expected to match, and the event is then ignored.
		final OXMAdBannerView bannerView = getCore().findBannerViewByAd(controllerAd);
		if(bannerView != null)
		{
			// The expanded state arrives asynchronously through this handler, so the decision runs
			// later on the thread that created the Handler.
			bannerView.isExpanded(new Handler()
			{
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// An empty bundle is treated like a missing one, so a reply with no "value"
					// never reaches the string comparisons.
					Bundle data = (msg.getData() != null) ? (msg.getData().size() > 0 ? msg.getData() : null) : null;
					if(data != null)
					{
						String val = data.getString("value");
						//if user just closed expanded ad then downgrade view state to normal
						if(extraIsExpanded && val.equals("expanded"))
						{
							try { 
								// The downgrade method is found by reflection on the concrete
								// banner class; if it is absent or fails, the exception is printed
								// and the code falls through to the resume check.
								Method method = bannerView.getClass().getDeclaredMethod("downgradeViewState", null);
								method.setAccessible(true);
								method.invoke(bannerView, null);
								method.setAccessible(false);
								// After a successful downgrade loading is not resumed here.
								return;
							} catch (Exception e) {e.printStackTrace();}
						}
						
						//didn't do any action - then we resume controller activity
						if(!val.equals("expanded"))
						{
							getCore().resumeLoading();
						}						
					}					
				}
			});
		}
	}	
    
    public OXMAdBannerView getAdBannerView() {
    	return getCore().getAdBannerView();
    }
    
    public Vector<OXMAdBannerView> getAdBannerViews() {
    	return getCore().getAdBannerViews();
    }
    
    /**
	 * Sets the interval at which the ads will be updated / refreshed.
	 * Requeries the banner ad every X milliseconds.
	 *
	 */
    public void setAdChangeInterval(int milliseconds) {
    	getCore().setAdChangeInterval(milliseconds);
    }
    
	@Override
	public OXMAdControllerType getControllerType() {
		// This controller reports itself as inline even though it loads both by unit and by group.
		return OXMAdControllerType.INLINE;
	}
	
	public OXMAdBannerView findBannerViewByAd(OXMAd ad) {
		return getCore().findBannerViewByAd(ad);
	}
}
