package com.elrilor.ad.mobile.sdk;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Static helpers of the SDK: logging, messages, platform checks, digests and the HTTP client.
 */
public final class OXMUtils {

	private static final String LOG_TAG = "OXMSDK";

	private static final String SDK_VERSION = "1.0";

	/**
	 * Loaded once, on first use, under the class lock held by getLogMessage.
	 */
	private static Properties msMessages;

	/**
	 * Screen density; 1 until a controller sets it from the display metrics.
	 */
	public static float DENSITY = 1;

	private OXMUtils() { }

	/**
	 * Writes a debug message to the log under the SDK's tag.
	 * @param sender the object that logs
	 * @param msg the message
	 */
	public static void log(Object sender, String msg) {
		Log.d(LOG_TAG, (sender != null ? sender.getClass().getSimpleName() : "") + ": " + msg);
	}

	/**
	 * @param key a message key
	 * @return the log message for the key, or the key itself when there is none
	 */
	public static synchronized String getLogMessage(String key) {
		// If loading fails the table stays empty and is never retried, so every key maps to itself
		// from then on. A missing resource makes load throw, and that is caught here.
		if (msMessages == null) {
			msMessages = new Properties();
			try {
				InputStream in = OXMUtils.class.getResourceAsStream("messages.properties");
				msMessages.load(in);
				in.close();
			} catch (Exception e) {
				Log.e(LOG_TAG, "messages not loaded: " + e);
			}
		}
		return msMessages.getProperty(key, key);
	}

	/**
	 * @param key a message key
	 * @return the MRAID error message for the key
	 */
	public static String getMRAIDErrMessage(String key) {
		return getLogMessage(key);
	}

	/**
	 * @param key a text key
	 * @return the user-visible text for the key
	 */
	public static String getString(String key) {
		return getLogMessage(key);
	}

	/**
	 * @return true on Android 2.3.x, whose JavaScript bridge crashes
	 */
	public static boolean avoidJSC_MOB273() {
		// API 9 and 10 are Android 2.3.x.
		return Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10;
	}

	/**
	 * @return true from Android 2.3 on
	 */
	public static boolean atLeastGingerbread() {
		return Build.VERSION.SDK_INT >= 9;
	}

	/**
	 * @return true from Android 3.0 on
	 */
	public static boolean atLeastHoneycomb() {
		return Build.VERSION.SDK_INT >= 11;
	}

	/**
	 * @return true from Android 4.0 on
	 */
	public static boolean atLeastICS() {
		return Build.VERSION.SDK_INT >= 14;
	}

	/**
	 * @return true from Android 4.1 on
	 */
	public static boolean atLeastJellyBean() {
		return Build.VERSION.SDK_INT >= 16;
	}

	/**
	 * @param name the script's name without ".js"
	 * @return the text of the SDK's own script, or an empty string when it cannot be read
	 */
	public static String loadJavaScriptFile(String name) {
		try {
			InputStream in = OXMUtils.class.getResourceAsStream(name + ".js");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 at the end of the stream.
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The bytes are decoded only after all are read, so a multi-byte UTF-8 character split
			// across two buffers stays intact.
			return out.toString("utf-8");
		} catch (Exception e) {
			log(null, e.getMessage());
			// When the script is missing or unreadable, callers get an empty string rather than an
			// exception.
			return "";
		}
	}

	/**
	 * @param contentType a Content-Type header value
	 * @return true for a video type
	 */
	public static boolean isVideoContent(String contentType) {
		return contentType != null && contentType.toLowerCase().startsWith("video/");
	}

	/**
	 * @param url a URL
	 * @return true when another application handles the URL (phone, SMS, mail, market, maps)
	 */
	public static boolean isRecognizedUrl(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.toLowerCase();
		// Only the scheme prefix is checked, case-insensitively: "TEL:123" counts.
		return lower.startsWith("tel:") || lower.startsWith("sms:") || lower.startsWith("mailto:")
				|| lower.startsWith("market:") || lower.startsWith("geo:");
	}

	/**
	 * @return the SDK's version
	 */
	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	/**
	 * @return the MD5 digest of s as lowercase hex
	 */
	public static String md5(String s) {
		return digest("MD5", s);
	}

	/**
	 * @return the SHA-1 digest of s as lowercase hex
	 */
	public static String generateSHA1(String s) {
		return digest("SHA-1", s);
	}

	private static String digest(String algorithm, String s) {
		try {
			StringBuilder hex = new StringBuilder();
			// %02x turns a negative byte into its unsigned form (-1 becomes "ff"). This gives 32
			// hex characters for MD5 and 40 for SHA-1.
			for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes("utf-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			log(null, e.getMessage());
			// Returns null when the algorithm is unavailable or s is null, so callers must check
			// for null.
			return null;
		}
	}

	/**
	 * @return an HTTP client for http and https that may be used from several threads
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		// Both schemes share one pooled ThreadSafeClientConnManager on the default ports 80 and
		// 443.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}
