/*
 * Tests the ad model directly against an AdServer started once for the class. Each model comes
 * from the factory with the shared listener, which files load results and failures in order into
 * results and non-critical errors into nonCritical. The listener also gives the user agent
 * ModelTest/1.0. load calls processData and waits for a cumulative result count, returning the
 * newest result, so each test numbers its loads 1, 2, 3 and so on. setUp resets the server status,
 * grants three permissions and points the managers resolver at the application before any model is
 * built.
 */
package com.elrilor.ad.mobile.sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrilor.ad.mobile.sdk.OXMAdCallParams;
import com.elrilor.ad.mobile.sdk.errors.OXMDeviceIsOffline;
import com.elrilor.ad.mobile.sdk.errors.OXMError;
import com.elrilor.ad.mobile.sdk.errors.OXMPermissionDeniedForApplication;
import com.elrilor.ad.mobile.sdk.errors.OXMServerWrongResponse;
import com.elrilor.ad.mobile.sdk.errors.OXMServerWrongStatusCode;
import com.elrilor.ad.mobile.sdk.errors.OXMUnknownError;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAd;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdGroup;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdModel;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdModelEventsListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdTracking;
import com.elrilor.ad.mobile.sdk.interfaces.OXMPreferencesManager;
import com.elrilor.ad.mobile.sdk.managers.OXMManagersResolver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AdServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class OXMAdModelTest {

	private static AdServer server;

	/**
	 * Thread-safe lists, so the listener can append to them while Await polls and the test reads
	 * them.
	 */
	private final List<Object> results = new CopyOnWriteArrayList<Object>();
	private final List<OXMError> nonCritical = new CopyOnWriteArrayList<OXMError>();
	private Application app;

	private final OXMAdModelEventsListener listener = new OXMAdModelEventsListener() {
		public void adModelLoadAdSuccess(OXMAdGroup adGroup) { results.add(adGroup); }
		public void adModelLoadAdFail(OXMError error) { results.add(error); }
		public void adModelNonCriticalError(OXMError error) { nonCritical.add(error); }
		public String getUserAgent() { return "ModelTest/1.0"; }
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = AdServer.start(80);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Reset before every test, so a status set by another test does not carry over.
		server.setStatus(0);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		OXMManagersResolver.getInstance().setContext(app);
	}

	private OXMAdModel model(String portraitId, String landscapeId, boolean isGroupIds) {
		OXMAdModel model = OXMAdModelFactory.getInstance().createNewModel();
		model.setAsyncCallbacksListener(listener);
		model.setAdDomain("ads.cdot.example");
		model.setPortraitId(portraitId);
		model.setLandscapeId(landscapeId);
		model.setIsGroupIds(isGroupIds);
		return model;
	}

	/**
	 * expectedResults counts every result of the test so far; the third load of a test waits for
	 * 3.
	 */
	private Object load(OXMAdModel model, int expectedResults) {
		model.processData();
		Await.until(() -> results.size() >= expectedResults);
		return results.get(results.size() - 1);
	}

	/** The device's last known location moves to this fix. */
	private void locate(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// simulateLocation makes this fix the last known one, which the next load sends as lat and
		// lon.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	private String lastRequest() {
		return server.requests().get(server.requests().size() - 1);
	}

	@Test
	public void processDataLoadsTheAdsAndSendsBackTheLCookie() {
		OXMAdModel model = model("11", "12", false);
		OXMAdCallParams params = new OXMAdCallParams();
		params.setParameter("sp", "Caller");
		model.setAdCallParams(params);
		locate(40.42, -3.7);
		OXMAdGroupImpl group = (OXMAdGroupImpl) load(model, 1);
		String request = lastRequest();
		// Portrait and landscape unit IDs are joined with a comma after auid=, and the caller's sp
		// is sent along with the SDK's own parameters. For net, did.oi and tp.at.i, only the keys
		// are checked, not their values.
		assertTrue(request, request.startsWith("auid=11,12&"));
		for (String param : new String[] {"sp=Caller", "lat=40.42", "lon=-3.7", "sv=1.0", "af=3,5", "net=", "did.oi=", "tp.at.i="}) {
			assertTrue(request, request.contains("&" + param));
		}
		// A first request has no lcookie yet.
		assertFalse(request, request.contains("lcookie"));

		OXMAd ad = group.getAds().get(0);
		assertEquals("901", ad.getAdId());
		assertTrue(ad.getHTML().contains("Banner 11"));
		assertEquals(320, ad.getCreatives().get(0).getWidth());
		assertEquals(50, ad.getCreatives().get(0).getHeight());
		OXMAdTracking tracking = ad.getCreatives().get(0).getTracking();
		// Tracking URLs are built from the ad domain, ad ID 901 and ad unit 11.
		assertEquals("http://ads.cdot.example/ma/1.0/ri?adid=901&auid=11", tracking.getImpressionURL());
		assertEquals("http://ads.cdot.example/ma/1.0/rc?adid=901&auid=11", tracking.getClickURL());
		assertEquals("902", group.getAds().get(1).getAdId());

		locate(35.68, 139.69);
		load(model, 2);
		// The second load sends the lcookie from the first reply together with the newer fix, so
		// the location is read again for each load.
		assertTrue(lastRequest(), lastRequest().contains("&lcookie=" + group.getLCookie()));
		assertTrue(lastRequest(), lastRequest().contains("&lat=35.68"));
		// The model adds its parameters to the request without writing them into the caller's
		// params object.
		assertEquals(Map.of("sp", "Caller"), params.getParameters());

		load(model("5", "5", true), 3);
		// Group IDs are sent as pgid= instead of auid=.
		assertTrue(lastRequest(), lastRequest().startsWith("pgid=5&"));
		assertTrue(nonCritical.isEmpty());
	}

	@Test
	public void processDataReportsItsFailures() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network fails the load with OXMDeviceIsOffline. A connected Wi-Fi network is
		// then restored for the rest of the test.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertTrue(load(model("11", "11", false), 1) instanceof OXMDeviceIsOffline);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
		// A denied INTERNET permission fails the load with OXMPermissionDeniedForApplication.
		assertTrue(load(model("11", "11", false), 2) instanceof OXMPermissionDeniedForApplication);
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

		OXMPreferencesManager preferences = OXMManagersResolver.getInstance().getPreferencesManager();
		// A saved lcookie must survive the failures that follow. Status 500 gives
		// OXMServerWrongStatusCode and an unreachable host gives OXMUnknownError, and the stored
		// value is still kept after both.
		preferences.saveLCookieValue("kept", true);
		server.setStatus(500);
		assertTrue(load(model("11", "11", false), 3) instanceof OXMServerWrongStatusCode);
		server.setStatus(0);
		OXMAdModel unreachable = model("11", "11", false);
		unreachable.setAdDomain("unreachable.invalid");
		assertTrue(load(unreachable, 4) instanceof OXMUnknownError);
		assertEquals("kept", preferences.loadLCookieValue().getValue());

		// Unit 99 gets an answer that the model rejects as OXMServerWrongResponse.
		assertTrue(load(model("99", "99", false), 5) instanceof OXMServerWrongResponse);

		// Without fine location the load still succeeds as the sixth result, and the missing
		// permission is reported as non-critical. The request carries net=wifi from the network
		// set above.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(load(model("11", "11", false), 6) instanceof OXMAdGroup);
		assertEquals(6, results.size());
		assertTrue(nonCritical.get(0) instanceof OXMPermissionDeniedForApplication);
		assertTrue(lastRequest().contains("&net=wifi"));
	}

	@Test
	public void trackEventCallsTheUrlWithTheUserAgent() {
		OXMAdModel model = model("11", "11", false);
		// The tracking URL is called with the listener's user agent; each hit holds the path first
		// and then the user agent.
		model.trackEvent("impression", "http://ads.cdot.example/ma/1.0/ri?adid=901&auid=11");
		Await.until(() -> server.hits().size() == 1);
		assertEquals("/ma/1.0/ri?adid=901&auid=11", server.hits().get(0)[0]);
		assertEquals("ModelTest/1.0", server.hits().get(0)[1]);

		// A failing tracking call reports OXMUnknownError as non-critical and adds nothing to
		// results.
		model.trackEvent("click", "http://unreachable.invalid/ma/1.0/rc");
		Await.until(() -> nonCritical.size() == 1);
		assertTrue(nonCritical.get(0) instanceof OXMUnknownError);
		assertTrue(results.isEmpty());
	}
}
