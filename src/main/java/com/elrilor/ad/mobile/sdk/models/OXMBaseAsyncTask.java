/*
 * Base for AsyncTasks whose result can carry an exception. Subclasses do their work in
 * inBackground on the background thread. onPostExecute, on the UI thread, then passes the result
 * to the single ResponseListener as success or failure.
 */
package com.elrilor.ad.mobile.sdk.models;

import android.os.AsyncTask;

public abstract class OXMBaseAsyncTask<P, S extends OXMExceptionProvider> extends AsyncTask <P, Void, S> {

    private ResponseListener<S> mListener;

    public void setResponseListener(ResponseListener<S> listener){
        this.mListener = listener;
    }

    public ResponseListener<S> getResponseListener(){
        return mListener;
    }

    @Override
    protected S doInBackground(P... params) {
        return inBackground(params);
    }

    @Override
    protected void onPostExecute(S result) {
        super.onPostExecute(result);
        if (getResponseListener() != null) {

            // A null result is delivered as success(null), not as a failure.
            if (result != null) {

                if (result.getException() != null) {
                    getResponseListener().failed(result.getException());
                } else {
                    getResponseListener().success(result);
                }

            } else {
                getResponseListener().success(null);
            }

            // The listener is cleared after one delivery, so it must be set again before the task
            // object is reused.
            setResponseListener(null);
        }
    }

    public abstract S inBackground(P... params);

    public interface ResponseListener<T>{
        void success(T response);
        void failed(Exception e);
    }

}
