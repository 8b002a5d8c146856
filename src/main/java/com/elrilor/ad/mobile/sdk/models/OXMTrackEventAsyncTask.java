/*
 * Sends one tracking GET request in the background to the URL in the first params entry, adding a
 * User-Agent header when one is given. Any exception is caught and stored in the result so the
 * base class reports it through failed.
 */
package com.elrilor.ad.mobile.sdk.models;

import com.elrilor.ad.mobile.sdk.OXMUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class OXMTrackEventAsyncTask extends OXMBaseAsyncTask<OXMTrackEventAsyncTask.TrackEventParams, OXMExceptionHolder> {

    public static class TrackEventParams{

        public String name;
        public String url;
        public String userAgent;

    }

    public static class TrackEventResult extends OXMExceptionHolder {

    }

    @Override
    public TrackEventResult inBackground(TrackEventParams... params) {
        // Without params the task returns null, which the base class delivers as success(null).
        if (params == null || params.length == 0) {
            return null;
        }
        TrackEventParams param = params[0];
        TrackEventResult result = new TrackEventResult();
        HttpGet httpget;

        try {
            DefaultHttpClient httpclient = OXMUtils.getThreadSafeClient();

            // A null URL sends nothing and returns a result with no exception, so it counts as
            // success.
            if (param.url != null) {
                httpget = new HttpGet(param.url);

                if (param.userAgent != null) {
                    httpget.setHeader("User-Agent" , param.userAgent);
                }

                // The response status is not checked, so any HTTP reply, including an error
                // status, counts as success; only exceptions mark failure.
                httpclient.execute(httpget);
                // The client is this event's own: shutting it down releases its connection.
                httpclient.getConnectionManager().shutdown();
            }

        } catch (Exception e) {
            // The exception is stored rather than rethrown so that onPostExecute routes it to
            // failed.
            result.setException(e);
        }

        return result;
    }
}
