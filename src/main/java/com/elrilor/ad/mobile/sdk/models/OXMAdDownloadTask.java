package com.elrilor.ad.mobile.sdk.models;

import android.os.AsyncTask;

import com.elrilor.ad.mobile.sdk.OXMUtils;
import com.elrilor.ad.mobile.sdk.errors.OXMError;
import com.elrilor.ad.mobile.sdk.errors.OXMServerWrongResponse;
import com.elrilor.ad.mobile.sdk.errors.OXMServerWrongStatusCode;
import com.elrilor.ad.mobile.sdk.errors.OXMUnknownError;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdModelEventsListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMPreferencesManager;
import com.elrilor.ad.mobile.sdk.managers.OXMManagersResolver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the ad response for one URL in the background, parses it into an OXMAdGroupImpl and,
 * when it parsed, saves its lcookie. It then reports success or failure to the listener on the UI
 * thread.
 */
class OXMAdDownloadTask extends AsyncTask<String, Void, String> {
	private transient OXMAdModelEventsListener mModelEventsListener;
	private boolean mIsLoaded;
	private transient DefaultHttpClient mDefHTTPClient = null;
	private transient OXMAdGroupImpl mAdGroup;
	private String mUserAgent;
	private transient OXMError mError;

	public OXMAdDownloadTask(OXMAdModelEventsListener listener) {
		setAsyncCallbacksListener(listener);
	}

	private void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	private String getUserAgent() {
		return mUserAgent;
	}

	private void setAdGroup(OXMAdGroupImpl adGroup) {
		mAdGroup = adGroup;
	}

	private OXMAdGroupImpl getAdGroup() {
		return mAdGroup;
	}

	private void setError(OXMError error) {
		mError = error;
	}

	private OXMError getError() {
		return mError;
	}

	private OXMAdModelEventsListener getAsyncCallbacksListener() {
		return mModelEventsListener;
	}

	private void setAsyncCallbacksListener(OXMAdModelEventsListener listener) {
		mModelEventsListener = listener;
	}

	private void setIsLoaded(boolean value) {
		this.mIsLoaded = value;
	}

	private void setHTTPClient(DefaultHttpClient defcl) {
		if (this.mDefHTTPClient != defcl) {
			this.mDefHTTPClient = defcl;
		}
	}

	private DefaultHttpClient getHTTPClient() {
		// The client is created on first use. Cancellation shuts it down and clears it, so a later
		// call creates a new one.
		if (this.mDefHTTPClient == null) {
			this.mDefHTTPClient = OXMUtils.getThreadSafeClient();
		}
		return this.mDefHTTPClient;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Marking the task as loaded on cancel makes onPostExecute skip the listener callbacks.
		setIsLoaded(true);
		if (getHTTPClient() != null) {
			getHTTPClient().getConnectionManager().shutdown();
			setHTTPClient(null);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		setIsLoaded(false);
		if (this.getAsyncCallbacksListener() != null) {
			// The user agent is read on the UI thread before the background work starts.
			this.setUserAgent(this.getAsyncCallbacksListener().getUserAgent());
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		StringBuilder result = new StringBuilder();

		// Only the first URL is used.
		HttpGet method = new HttpGet(urls[0]);

		String userAgent = this.getUserAgent();
		if ((userAgent != null) && (!userAgent.equals(""))) {
			method.setHeader("User-Agent", userAgent);
		}

        HttpResponse response;

        try {
            OXMUtils.log(this,
                    OXMUtils.getLogMessage("establish_connection"));

            response = getHTTPClient().execute(method);
            int statusCode = response.getStatusLine().getStatusCode();

            // Process response
            if (statusCode == HttpStatus.SC_OK) {

                OXMUtils.log(this,
                        OXMUtils.getLogMessage("obtain_data"));

                InputStream inputStream = response.getEntity().getContent();

                // Read input stream of response
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        inputStream));
                String line = null;
                // readLine strips line breaks, so the body is joined into a single line.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                OXMUtils.log(this,
                        OXMUtils.getLogMessage("data_obtaining_complete"));

            } else {
                // A non-200 status is kept and reported once, from onPostExecute.
                OXMServerWrongStatusCode err = new OXMServerWrongStatusCode(statusCode);
                OXMUtils.log(this, err.getMessage());
                this.setError(err);
            }

        } catch (Exception e) {
            // Any network or read error is kept the same way.
            OXMUnknownError err = new OXMUnknownError(e.getMessage());
            OXMUtils.log(this, err.getMessage());
            this.setError(err);
        }
        // The client is this task's own: shutting it down releases its connection on every path.
        getHTTPClient().getConnectionManager().shutdown();

        // The lcookie is saved only from a call without error whose response parsed, so a failed
        // call leaves the stored one as it was.
        String strResult = result.toString();
		OXMAdGroupImpl newEntry = new OXMAdGroupImpl();
		newEntry.parse(strResult);
		this.setAdGroup(newEntry);

		OXMPreferencesManager manager = OXMManagersResolver.getInstance()
				.getPreferencesManager();
        if ((this.getError() == null) && !newEntry.hasParseError()) {
        	manager.saveLCookieValue(newEntry.getLCookie(), true);
        }

        return strResult;
	}

	@Override
	protected void onPostExecute(String result) {
		OXMUtils.log(this,
		        OXMUtils.getLogMessage("data_post_processing"));

		// The listener callbacks fire at most once per task.
		if (!this.isLoaded()) {
			this.setIsLoaded(true);

			OXMUtils.log(this,
			        OXMUtils.getLogMessage("parsing_data_perform_callback"));

			if (this.getAsyncCallbacksListener() != null) {
				// A kept error is reported as it is. An empty body and a parse error are both
				// reported as a wrong server response.
				if (this.getError() != null) {
					this.getAsyncCallbacksListener().adModelLoadAdFail(this.getError());
				} else if (!result.equals("") && !this.getAdGroup().hasParseError()) {
					this.getAsyncCallbacksListener().adModelLoadAdSuccess(
					        this.getAdGroup());
				} else {
					OXMServerWrongResponse err = new OXMServerWrongResponse();
					OXMUtils.log(this, err.getMessage());
					this.getAsyncCallbacksListener().adModelLoadAdFail(err);
				}
			} else {
				OXMUtils.log(this,
				        OXMUtils
				                .getLogMessage("async_lst_notfnd_parsing_end"));
			}
        } else {
            OXMUtils.log(this,
                    OXMUtils.getLogMessage("loading_canceled"));
        }
	}

	public boolean isLoaded() {
		return mIsLoaded;
	}

}
