package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.errors.OXMError;

/**
 * Receives the results of an ad model.
 */
public interface OXMAdModelEventsListener {

	/**
	 * @param adGroup the ads the server answered
	 */
	public void adModelLoadAdSuccess(OXMAdGroup adGroup);

	/**
	 * @param error why no ad was loaded, or why tracking failed
	 */
	public void adModelLoadAdFail(OXMError error);

	/**
	 * @param error a problem that did not stop the loading
	 */
	public void adModelNonCriticalError(OXMError error);

	/**
	 * @return the user agent the model's requests carry
	 */
	public String getUserAgent();
}
