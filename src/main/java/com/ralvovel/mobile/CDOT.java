/*
 * Hosts a web app in a WebView, backed by a bound location service and an ad banner. onCreate
 * picks a cache directory, starts and binds LocationService, whose updates arrive through
 * locationListener, and opens CDOTLoginActivity; the login result starts a BundleDownloader into
 * that directory, from which showWebApp loads the page and exposes CDOTJavascriptInterface as
 * "CDOT". The package-private methods such as loadBannerForInterface, setVariables, logOut and
 * reload are not called within this class.
 */
package com.ralvovel.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import com.elrilor.ad.mobile.sdk.controllers.OXMAdBaseController;
import com.elrilor.ad.mobile.sdk.controllers.OXMAdController;
import com.elrilor.ad.mobile.sdk.errors.OXMAndroidSDKVersionNotSupported;
import com.elrilor.ad.mobile.sdk.errors.OXMError;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdBannerView;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdControllerEventsListener;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class CDOT extends Activity {
	static final String[] locationProjection = {"_ID", "Lat", "Lon", "Acc"};
	private static final int LOGIN_REQUEST = 1;

	/**
	 * Starts empty; showWebApp persists it as savedSession only when it is non-empty.
	 */
	String sessionCookie = "";
	/**
	 * Gates updateLocation: until this is true, location updates are not pushed into the page.
	 */
	boolean mapsApiLoaded = false;
	GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

	private SharedPreferences prefs;
	private File sdCache;
	private WebView webView;
	private ViewGroup bannerContainer;
	private OXMAdController adController;
	private LocationListenerApi locationApi;

	/**
	 * The service calls this stub on a binder thread, so the update is reposted to the UI thread,
	 * where the WebView must be used.
	 */
	private final LocationListener.Stub locationListener = new LocationListener.Stub() {
		@Override
		public void handleLocationUpdated() {
			runOnUiThread(new Runnable() {
				public void run() {
					updateLocation();
				}
			});
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface gives the local object or a proxy, depending on whether the service runs
			// in this process.
			locationApi = LocationListenerApi.Stub.asInterface(service);
			try {
				locationApi.addListener(locationListener);
			} catch (RemoteException e) {
				Log.d("CDOT", e.toString());
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Cleared so the null checks elsewhere skip remote calls once the service is gone.
			locationApi = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		webView = (WebView) findViewById(R.id.webView);
		bannerContainer = (ViewGroup) findViewById(R.id.bannerContainer);

		prefs = getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE);
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache directory is the fallback; the chosen path is stored under sdCache.
		sdCache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		prefs.edit().putString("sdCache", sdCache.getAbsolutePath()).commit();

		// The service is started as well as bound, so it keeps running after onDestroy unbinds it.
		Intent service = new Intent(LocationService.class.getName()).setClass(this, LocationService.class);
		startService(service);
		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

		// Login comes before any content loads; onActivityResult carries on with its result.
		startActivityForResult(new Intent(this, CDOTLoginActivity.class), LOGIN_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code is accepted as long as an Intent came back; its "result" extra goes to
		// BundleDownloader in the same position where reload passes the stored
		// CDOT_PREFS_SESSION_ID.
		if (requestCode == LOGIN_REQUEST && data != null) {
			new BundleDownloader(sdCache, this, data.getStringExtra("result")).execute();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// lastQuit is -1 while the activity is started and holds the time of the last stop in
		// milliseconds otherwise.
		prefs.edit().putLong("lastQuit", -1).commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		prefs.edit().putLong("lastQuit", System.currentTimeMillis()).commit();
	}

	@Override
	protected void onDestroy() {
		// The listener is removed while the binder is still bound, before unbindService below.
		if (locationApi != null) {
			try {
				locationApi.removeListener(locationListener);
			} catch (RemoteException e) {
				Log.d("CDOT", e.toString());
			}
		}
		// Runs whether or not the connection was ever made, matching the bindService call in
		// onCreate.
		unbindService(serviceConnection);
		if (adController != null) {
			adController.dispose();
		}
		super.onDestroy();
	}

	void showWebApp() {
		// The session is saved only when one exists and the BundleError flag is not set.
		if (sessionCookie != null && sessionCookie.length() > 0 && !prefs.getBoolean("BundleError", false)) {
			prefs.edit().putString("savedSession", sessionCookie).commit();
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new CDOTJavascriptInterface(this), "CDOT");
		// Loads the bundle's entry page from the cache directory chosen in onCreate.
		webView.loadUrl("file://" + sdCache.getAbsolutePath() + "/Files/webBundle/web-bundle.html");
	}

	void loadBannerForInterface() {
		// the web app calls this from its JavaScript thread; the ad views belong to the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				// Disposes any earlier controller so repeated calls leave only one banner
				// controller alive.
				if (adController != null) {
					adController.dispose();
					adController = null;
				}
				try {
					adController = new OXMAdController(CDOT.this, getString(R.string.ad_domain));
				} catch (OXMAndroidSDKVersionNotSupported e) {
					Log.d("CDOT", "no banner: " + e.getMessage());
					return;
				}
				// The same unit id serves portrait and landscape; parseLong throws
				// NumberFormatException when the resource is not a whole number.
				long adUnitId = Long.parseLong(getString(R.string.ad_unit_id));
				adController.initForAdUnitIds(adUnitId, adUnitId);
				adController.setAdControllerEventsListener(new OXMAdControllerEventsListener() {
					public void adControllerWillLoadAd(OXMAdBaseController controller) {
					}

					public void adControllerDidLoadAd(OXMAdBaseController controller) {
						OXMAdBannerView view = ((OXMAdController) controller).getAdBannerView();
						if (view != null) {
							// The banner goes into bannerContainer only once its ad has loaded.
							view.presentAdInViewGroup(bannerContainer);
						}
					}

					public boolean adControllerActionShouldBegin(OXMAdBaseController controller, boolean willLeaveApp) {
						// Every ad action may begin, including one that leaves the app.
						return true;
					}

					public void adControllerActionDidFinish(OXMAdBaseController controller) {
					}

					public void adControllerActionUnableToBegin(OXMAdBaseController controller) {
					}

					public void adControllerDidFailToReceiveAdWithError(OXMAdBaseController controller, Throwable err) {
						Log.d("CDOT", "no banner: " + err);
					}

					public void adControllerDidFailWithNonCriticalError(OXMAdBaseController controller, OXMError err) {
						Log.d("CDOT", "banner: " + err);
					}
				});
				// The listener is attached before loading starts, so the load callbacks have a
				// receiver.
				adController.startLoading();
			}
		});
	}

	void setVariables(int kqready, int kqreload, int gainterval) {
		// gainterval is only stored; the other two values also reach the location service.
		prefs.edit().putInt("gainterval", gainterval).commit();
		setVariables(kqready, kqreload);
	}

	void setVariables(int kqready, int kqreload) {
		// The intervals arrive in seconds and are stored in milliseconds, so kqready 30 is saved
		// as 30000, while the service receives the seconds unchanged.
		prefs.edit().putInt("oldGpsInterval", kqready * 1000).putInt("oldReloadInterval", kqreload * 1000).commit();
		// Without a bound service the values are only stored.
		if (locationApi != null) {
			try {
				locationApi.setVariables(kqready, kqreload);
			} catch (RemoteException e) {
				Log.d("CDOT", e.toString());
			}
		}
	}

	void logOut() {
		// Clears both stored session values and sets invalidateSession before reopening login,
		// whose result runs the bundle download again.
		prefs.edit().remove("savedSession").remove("CDOT_PREFS_SESSION_ID").putBoolean("invalidateSession", true).commit();
		startActivityForResult(new Intent(this, CDOTLoginActivity.class), LOGIN_REQUEST);
	}

	void reload() {
		// Downloads the bundle again with the stored session id, or with an empty string when none
		// is stored.
		new BundleDownloader(sdCache, this, prefs.getString("CDOT_PREFS_SESSION_ID", "")).execute();
	}

	void updateLocation() {
		// Nothing is sent until mapsApiLoaded is true and the service is bound.
		if (mapsApiLoaded && locationApi != null) {
			try {
				LocationResult r = locationApi.getLatestLocationResult();
				// Calls the page's update_location function with the latest latitude, longitude
				// and accuracy concatenated into the JavaScript as number arguments.
				webView.loadUrl("javascript:update_location(" + r.getLat() + ", " + r.getLon() + ", " + r.getAcc() + ")");
			} catch (RemoteException e) {
				Log.d("CDOT", e.toString());
			}
		}
	}
}
