/*
 * Holds the settings for one ad request (call params, portrait and landscape ids, group flag,
 * domain) and the listener that gets results, and starts that request. processData checks the
 * INTERNET permission and then connectivity. If both pass, it builds a URL from the stored
 * settings with OXMAdCallParamsWrapper and runs an OXMAdDownloadTask on it. If either check fails,
 * the listener gets a load failure instead. trackEvent fires a separate background GET whose
 * failures reach the listener as non-critical errors. stopLoading and isLoaded both act on the
 * download task that processData stored.
 */
package com.elrilor.ad.mobile.sdk.models;

import android.Manifest;

import com.elrilor.ad.mobile.sdk.OXMAdCallParams;
import com.elrilor.ad.mobile.sdk.OXMUtils;
import com.elrilor.ad.mobile.sdk.errors.OXMDeviceIsOffline;
import com.elrilor.ad.mobile.sdk.errors.OXMPermissionDeniedForApplication;
import com.elrilor.ad.mobile.sdk.errors.OXMUnknownError;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdModel;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdModelEventsListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMNetworkManager;
import com.elrilor.ad.mobile.sdk.managers.OXMManagersResolver;

import java.io.Serializable;

/**
 * Implementation of OXMAdModel.
 */
class OXMAdModelImpl implements OXMAdModel, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient fields (call params, listener, download task) are skipped by Java serialization,
	 * so a deserialized model has them null until they are set again; only the ids, group flag and
	 * domain are restored.
	 */
	private transient OXMAdCallParams mAdCallParams;
	private String mPortraitId;
	private String mLandscapeId;
	private boolean mIsGroupIds;
	private String mDomain;
	private transient OXMAdModelEventsListener mModelEventsListener;
	private transient OXMAdDownloadTask mDownloadTask = null;
	
	
	@Override
	public void processData() {

		OXMManagersResolver resolver = OXMManagersResolver.getInstance();
		OXMNetworkManager netMan = resolver.getNetworkManager();

		// Permission is checked before connectivity, so a device lacking the permission reports
		// the permission error even when it is offline.
		if(resolver.getDeviceManager().isPermissionGranted(Manifest.permission.INTERNET)){

			if (netMan.getConnectionType() != OXMAdCallParams.OXMConnectionType.OFFLINE) {
				
                OXMUtils.log(this, OXMUtils.getLogMessage("create_async_task"));
				
				// The task is stored before the URL exists, so it remains the current task even
				// when no URL is generated and it is never executed.
				OXMAdDownloadTask task  = new OXMAdDownloadTask(getAsyncCallbacksListener());
		        setCurrentDownloadTask(task);
		        
		        
		        OXMUtils.log(this, OXMUtils.getLogMessage("generating_url"));
		        // The URL comes from whatever the setters last stored, so they must be called
		        // before processData.
		        String url = new OXMAdCallParamsWrapper(
		        		getAdCallParams(),
		        		getAdDomain(),
		        		getPortraitId(),
		        		getLandscapeId(),
		        		isGroupIds(),
		                getAsyncCallbacksListener()
		                ).generateURL();

		        // A null or empty URL is only logged; the listener gets no failure callback on
		        // this path.
		        if((url == null) || (url.equals(""))) {
		        	OXMUtils.log(this, OXMUtils.getLogMessage("url_wasnot_generated"));
		        }else {
		        	OXMUtils.log(this, String.format(OXMUtils.getLogMessage("url_generated"), url));
		        	getCurrentDownloadTask().execute(url);
		        }
				
			} else {
	        	OXMDeviceIsOffline error = new OXMDeviceIsOffline();
	        	OXMUtils.log(this, error.getMessage());
				// Without a listener, failures are only logged.
				if(getAsyncCallbacksListener() != null) {
					getAsyncCallbacksListener().adModelLoadAdFail(error);
				}
	        }
			
		} else {
			OXMPermissionDeniedForApplication err = new OXMPermissionDeniedForApplication(Manifest.permission.INTERNET);
			OXMUtils.log(this, err.getMessage());
			if (getAsyncCallbacksListener() != null) {
				getAsyncCallbacksListener().adModelLoadAdFail(err);
			}
		}
	}
	
	
	
	@Override
	public void trackEvent(String name, String url) {
		// A new task is built on each call because an Android AsyncTask instance can be executed
		// only once.
		OXMTrackEventAsyncTask oxmTrackEventAsyncTask = new OXMTrackEventAsyncTask();
		OXMTrackEventAsyncTask.TrackEventParams params = new OXMTrackEventAsyncTask.TrackEventParams();
		params.name = name;
		params.url = url;
		
		// With no listener, userAgent stays null and the request goes out without a User-Agent
		// header.
		if (getAsyncCallbacksListener() != null) {
			params.userAgent = getAsyncCallbacksListener().getUserAgent();
		}

		oxmTrackEventAsyncTask.setResponseListener(new OXMBaseAsyncTask.ResponseListener<OXMExceptionHolder>() {
			// A successful tracking call needs no action.
			@Override
			public void success(OXMExceptionHolder response) {

			}

			@Override
			public void failed(Exception e) {
				// Tracking failures do not stop the ad, so they are reported as non-critical errors.
				OXMUnknownError err = new OXMUnknownError(e.getMessage());
				if (getAsyncCallbacksListener() != null) {
					getAsyncCallbacksListener().adModelNonCriticalError(err);
				}
			}
		});

		oxmTrackEventAsyncTask.execute(params);
	}
		
		
	private void setCurrentDownloadTask(OXMAdDownloadTask currentDownloadTask) {
		this.mDownloadTask = currentDownloadTask;
	}
	
	
	private OXMAdDownloadTask getCurrentDownloadTask() {
		return mDownloadTask;
	}
	
	
	private OXMAdModelEventsListener getAsyncCallbacksListener() {
		return mModelEventsListener;
	}


	private String getAdDomain() {
		return mDomain;
	}


	@Override
	public void setAsyncCallbacksListener(OXMAdModelEventsListener asyncCallbacksListener) {
		this.mModelEventsListener = asyncCallbacksListener;		
	}


	@Override
	public void setAdCallParams(OXMAdCallParams clParams) {
		this.mAdCallParams = clParams;
	}


	@Override
	public void setPortraitId(String id) {
		this.mPortraitId = id;
	}


	@Override
	public void setLandscapeId(String id) {
		this.mLandscapeId = id;
	}


	@Override
	public void setIsGroupIds(boolean isGroupIds) {
		this.mIsGroupIds = isGroupIds;
	}


	@Override
	public String getPortraitId() {
		return this.mPortraitId;
	}


	@Override
	public String getLandscapeId() {
		return this.mLandscapeId;
	}


	@Override
	public boolean isGroupIds() {
		return this.mIsGroupIds;
	}


	@Override
	public void setAdDomain(String domain) {
		this.mDomain = domain;
	}
	
	
	@Override
	public OXMAdCallParams getAdCallParams() {
		return this.mAdCallParams;
	}
	
	
	@Override
	public void stopLoading() {
		// cancel(true) may interrupt the background thread if it is already running. Clearing the
		// reference makes a second stopLoading do nothing and makes isLoaded return true.
		if (getCurrentDownloadTask() != null) {
			getCurrentDownloadTask().cancel(true);
			setCurrentDownloadTask(null);
		}
	}
	
	
	@Override
	public boolean isLoaded() {
		// With no current task (processData never ran, or stopLoading cleared it), the model
		// reports itself as loaded.
		return getCurrentDownloadTask() != null ? getCurrentDownloadTask().isLoaded() : true;
	}

}
