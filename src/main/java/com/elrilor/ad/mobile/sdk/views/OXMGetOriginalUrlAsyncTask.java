/*
 * Finds where a link finally leads, off the UI thread, by requesting it with automatic redirects
 * off and following each 3xx Location header itself, up to MAX_REDIRECTS requests. The result
 * holds the last URL reached and the Content-Type of the last response, or the exception that
 * stopped the walk.
 */
package com.elrilor.ad.mobile.sdk.views;

import com.elrilor.ad.mobile.sdk.models.OXMBaseAsyncTask;
import com.elrilor.ad.mobile.sdk.models.OXMExceptionHolder;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows a URL's HTTP redirects to its final location and Content-Type.
 */
public class OXMGetOriginalUrlAsyncTask extends OXMBaseAsyncTask<OXMGetOriginalUrlAsyncTask.GetRedirectedUrlParams, OXMGetOriginalUrlAsyncTask.GetRedirectedUrlResult> {

	private static final int MAX_REDIRECTS = 10;

	public static class GetRedirectedUrlParams {
		public String url;
		public String userAgent;
	}

	public static class GetRedirectedUrlResult extends OXMExceptionHolder {
		public String originalUrl;
		public String contentType;
	}

	@Override
	public GetRedirectedUrlResult inBackground(GetRedirectedUrlParams... params) {
		GetRedirectedUrlResult result = new GetRedirectedUrlResult();
		String url = params[0].url;
		// A missing URL gives a result without one; a URL that is not http(s) is handed back unrequested.
		if (url == null || !(url.startsWith("http:") || url.startsWith("https:"))) {
			result.originalUrl = url;
			return result;
		}
		try {
			for (int i = 0; i < MAX_REDIRECTS; i++) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				// Following redirects by hand lets every hop be seen and sends the given
				// User-Agent on each request.
				connection.setInstanceFollowRedirects(false);
				if (params[0].userAgent != null) {
					connection.setRequestProperty("User-Agent", params[0].userAgent);
				}
				int status = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				result.contentType = connection.getContentType();
				connection.disconnect();
				// A status outside 3xx, or a 3xx without a Location header, ends the walk at the
				// current URL.
				if (status / 100 != 3 || location == null) {
					break;
				}
				// A relative Location is resolved against the current URL, so a path such as /next
				// gets the current scheme and host.
				url = new URL(new URL(url), location).toString();
			}
			// When all ten requests redirect, the loop ends and the tenth Location is returned
			// without being requested, alongside the previous response's content type.
			result.originalUrl = url;
		} catch (Exception e) {
			// On failure originalUrl stays null, while contentType may still hold the value from
			// an earlier hop.
			result.setException(e);
		}
		return result;
	}
}
