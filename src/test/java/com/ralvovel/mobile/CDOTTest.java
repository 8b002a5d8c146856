/*
 * Robolectric tests that run the app end to end. Each test starts the ad server on port 80 and the
 * HTTPS bundle server on port 443, installs and binds LocationService, and then launches CDOT
 * through its sign-in activity. The tests check the shared preferences "CDOT_MOBILE_PREFS", the
 * URLs the WebView loaded, the queries the bundle server recorded and the service's binder API.
 * Page scripts go through ScriptedWebView.js, so they reach CDOT's JavaScript interface the way
 * the web app's calls do. Await.until idles the main looper until the background work has called
 * back, so any assertion that follows it sees that work's result.
 */
package com.ralvovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowToast;

import standin.AdServer;
import standin.BundleServer;
import standin.Launch;
import testing.Await;
import testing.ScriptedWebView;

/**
 * Every WebView is shadowed by ScriptedWebView, which really runs inline page script and
 * "javascript:" URLs. Without it, bridge calls and update_location URLs would have no effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptedWebView.class)
public class CDOTTest {

	/**
	 * The servers record every query they receive, and the assertions compare against those lists.
	 */
	private AdServer ads;
	private BundleServer bundles;

	/**
	 * Created and bound by Launch.install; its interval and reload fields are read directly by the
	 * tests.
	 */
	private LocationService service;
	/**
	 * This is the preferences file the app itself writes, so the tests can read session, interval
	 * and bundle state from it and also seed that state.
	 */
	private SharedPreferences prefs;

	/**
	 * The servers must be up before install and launch, because launching CDOT downloads the
	 * bundle at once.
	 */
	@Before
	public void setUp() throws Exception {
		ads = AdServer.start(80);
		bundles = BundleServer.start(443);
		service = Launch.install();
		prefs = service.getSharedPreferences("CDOT_MOBILE_PREFS", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		// Stopping both servers frees ports 80 and 443, which the next setUp binds again.
		service.onDestroy();
		ads.stop();
		bundles.stop();
	}

	/** Starts CDOT and waits until its WebView shows the downloaded bundle. */
	private CDOT start() {
		// The request count is taken before launching, so the wait needs a new download. Otherwise
		// a second start() in the same test would return as soon as it sees the earlier request
		// and page.
		int downloads = bundles.requests().size();
		CDOT cdot = Launch.launch();
		Await.until(() -> bundles.requests().size() > downloads && shown(cdot));
		return cdot;
	}

	private static boolean shown(CDOT cdot) {
		return loaded(cdot).endsWith("/Files/webBundle/web-bundle.html");
	}

	private static String loaded(CDOT cdot) {
		// String.valueOf turns a null URL (no page loaded yet) into "null", so the callers'
		// endsWith and equals never throw.
		return String.valueOf(shadowOf((WebView) cdot.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	private String savedBundle() throws Exception {
		// Reads the bundle file under the folder saved as "sdCache". This shows what the last
		// download wrote, which may be the server's "Invalid session" text instead of a page.
		return new String(Files.readAllBytes(Paths.get(prefs.getString("sdCache", ""), "Files/webBundle/web-bundle.html")));
	}

	private String lastRequest() {
		return bundles.requests().get(bundles.requests().size() - 1);
	}

	private LocationListenerApi api() {
		// The intent's action is the service class name; onBind answers null for any other action
		// (see serviceApiChangesRequestsAndTimers).
		return LocationListenerApi.Stub.asInterface(service.onBind(new Intent(LocationService.class.getName())));
	}

	/** A listener of the service's, as CDOT registers, that counts its calls. */
	private static class Counter extends LocationListener.Stub {
		/**
		 * Service callbacks add to this list while Await polls it from the test, so the list is
		 * copy-on-write.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();

		public void handleLocationUpdated() {
			calls.add("updated");
		}
	}

	private Counter listen() throws RemoteException {
		Counter counter = new Counter();
		api().addListener(counter);
		return counter;
	}

	/** Runs script in CDOT's page, as the web app does. */
	private static void page(CDOT cdot, String script) {
		((ScriptedWebView) Shadow.extract(cdot.findViewById(R.id.webView))).js(script);
	}

	@Test
	public void startSignsInDownloadsTheBundleAndKeepsTheSession() throws Exception {
		CDOT cdot = start();
		// The first start has no session, so it signs in with s=login&f=nologin and sends the
		// OpenUDID as unique.
		assertTrue(lastRequest(), lastRequest().startsWith("p=9&i=I70&app=andrmkt&s=login&f=nologin&unique=" + OpenUDID_manager.getOpenUDID()));
		String session = prefs.getString("savedSession", "");
		// The server's session id is a UUID without its four dashes, so it is 36 - 4 = 32
		// characters long.
		assertEquals(32, session.length());
		assertFalse(prefs.getBoolean("BundleError", true));
		assertTrue(new String(Files.readAllBytes(Paths.get(loaded(cdot).replace("file://", "")))).contains("<title>Web app I70</title>"));
		assertTrue(shadowOf((WebView) cdot.findViewById(R.id.webView)).getJavascriptInterface("CDOT") instanceof CDOTJavascriptInterface);

		// A second start sends the saved session as s= instead of signing in again.
		start();
		assertTrue(lastRequest(), lastRequest().endsWith("&s=" + session));

		// With a session the server does not know, the download gives "Invalid session".
		// BundleError is set and that text is saved as the bundle. savedSession is kept, while
		// CDOT_PREFS_SESSION_ID becomes just "&s=".
		prefs.edit().putString("savedSession", "unknown").commit();
		start();
		assertTrue(prefs.getBoolean("BundleError", false));
		assertEquals("Invalid session\n", savedBundle());
		assertEquals("unknown", prefs.getString("savedSession", ""));
		assertEquals("&s=", prefs.getString("CDOT_PREFS_SESSION_ID", ""));
	}

	@Test
	public void bridgeSetsTheInterfaceLogsOutAndReloads() {
		CDOT cdot = start();
		String session = prefs.getString("savedSession", "");
		// set_interface stores the interface string, and a page ending in 901.html then loads in
		// another WebView. Finishing that page is what lets one view appear in bannerContainer.
		page(cdot, "CDOT.set_interface('p=9&i=I71')");
		assertEquals("p=9&i=I71", prefs.getString("bundleInterface", ""));
		Await.until(() -> ScriptedWebView.lastPage().getLastLoadedUrl().endsWith("901.html"));
		ScriptedWebView.lastPage().finishPage();
		Await.until(() -> ((ViewGroup) cdot.findViewById(R.id.bannerContainer)).getChildCount() == 1);

		// The reload uses the new interface I71 with the saved session and no sign-in parameters,
		// and CDOT's own WebView becomes the last page loaded.
		page(cdot, "CDOT.reload_bundle()");
		Await.until(() -> lastRequest().equals("p=9&i=I71&app=andrmkt&s=" + session)
				&& ScriptedWebView.lastPage() == Shadow.extract(cdot.findViewById(R.id.webView)));

		// log_out removes both session keys and flags invalidateSession.
		page(cdot, "CDOT.log_out()");
		assertFalse(prefs.contains("savedSession") || prefs.contains("CDOT_PREFS_SESSION_ID"));
		assertTrue(prefs.getBoolean("invalidateSession", false));
		int downloads = bundles.requests().size();
		// After logout, the next sign-in sends the fixed session 123456789123456789. The server
		// rejects it, so BundleError is set and no session is saved.
		Launch.signIn(cdot);
		Await.until(() -> bundles.requests().size() > downloads && prefs.getBoolean("BundleError", false));
		assertTrue(lastRequest(), lastRequest().endsWith("&s=123456789123456789"));
		assertFalse(prefs.contains("savedSession"));
	}

	@Test
	public void bridgeSetsVariablesTracksLocatesAndNotifies() {
		CDOT cdot = start();
		// Arguments are seconds and are stored in milliseconds: 60 becomes 60000 for GPS and 7200
		// becomes 7200000 for reload, both in prefs and on the service.
		page(cdot, "CDOT.set_variables(60, 7200)");
		assertEquals(60000, prefs.getInt("oldGpsInterval", 0));
		assertEquals(7200000, prefs.getInt("oldReloadInterval", 0));
		assertEquals(60000, service.interval);
		assertEquals(7200000, service.reload);
		// A third argument is stored as "gainterval" without scaling (45 stays 45), while 30
		// seconds becomes a 30000 ms GPS interval.
		page(cdot, "CDOT.set_variables(30, 600, 45)");
		assertEquals(45, prefs.getInt("gainterval", 0));
		assertEquals(30000, service.interval);

		// A track_event without a value is recorded with value 0.
		page(cdot, "CDOT.gaq_start_tracking('UA-1'); CDOT.gaq_track_event('Cat', 'Act', 'Lab', 3); CDOT.gaq_track_event('Cat', 'Act', 'Lab'); CDOT.gaq_track_page('/home')");
		List<String> hits = com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().hits();
		String tags = "account=UA-1 version=Android Native 1.6.3 anonymizeIp=true ";
		// The tracker is a process-wide singleton whose hits build up across tests, so only the
		// last three hits are compared.
		assertEquals(List.of("event " + tags + "Cat/Act/Lab/3", "event " + tags + "Cat/Act/Lab/0", "page " + tags + "/home"), hits.subList(hits.size() - 3, hits.size()));

		page(cdot, "CDOT.api_load_completed()");
		// Before any location fix, the page is told update_location(-1.0, -1.0, -1.0).
		Await.until(() -> loaded(cdot).equals("javascript:update_location(-1.0, -1.0, -1.0)"));

		// Entries are separated by ";;" and fields by "||" (title, text, id, a fourth field); the
		// ids 11 and 12 become the notification ids.
		page(cdot, "CDOT.show_notifications('Sale||Half price||11||default;;News||New levels||12||default;;')");
		NotificationManager notifications = (NotificationManager) cdot.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotification first = shadowOf(shadowOf(notifications).getNotification(11));
		ShadowNotification second = shadowOf(shadowOf(notifications).getNotification(12));
		assertEquals("Sale Half price News New levels", first.getContentTitle() + " " + first.getContentText() + " " + second.getContentTitle() + " " + second.getContentText());
		// An empty list posts the error toast, checked below.
		page(cdot, "CDOT.show_notifications('')");
		Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("error: app threw blank notification!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationFixReachesTheProviderTheServiceAndThePage() throws Exception {
		CDOT cdot = start();
		page(cdot, "CDOT.api_load_completed()");
		LocationManager manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		// Each fix is simulated on the network provider, and the looper is then idled for 15
		// minutes.
		for (double latitude : new double[] {48.5, 48.25}) {
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(2.25);
			fix.setAccuracy(10);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
			// The provider keeps a single row: after the second fix there is still one row, and
			// its column 1 holds 48.25.
			Cursor rows = cdot.getContentResolver().query(Uri.parse("content://com.ralvovel.provider.location"), CDOT.locationProjection, null, null, null);
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			assertEquals(latitude, rows.getDouble(1), 0);
		}
		// After setVariables, the page receives the latest fix: 48.25, 2.25 with accuracy 10.0.
		api().setVariables(3600, 3600);
		Await.until(() -> loaded(cdot).equals("javascript:update_location(48.25, 2.25, 10.0)"));
		assertEquals(48.25, api().getLatestLocationResult().getLat(), 0);
	}

	@Test
	public void timerFetchesAnOldBundleWithTheSavedSessionOnly() throws Exception {
		start();
		String session = prefs.getString("savedSession", "");
		int requests = bundles.requests().size();
		List<String> calls = listen().calls;
		// A reload interval of 1 second lets the timer fire during the test. The listener is
		// called once the timed fetch is done.
		api().setVariables(3600, 1);
		Await.until(() -> calls.size() > 0);
		assertEquals(requests + 1, bundles.requests().size());
		// The timed fetch reuses the saved session and current interface without signing in, and
		// it stamps bundleAge with the current time.
		assertEquals("p=9&i=I70&app=andrmkt&s=" + session, lastRequest());
		assertTrue(bundles.userAgents().get(requests).startsWith("Acme Mobile / 1.6.3 "));
		assertTrue(System.currentTimeMillis() - prefs.getLong("bundleAge", 0) < 60000);
		assertTrue(savedBundle().contains("<title>Web app I70</title>"));

		// Setting bundleAge to 0 marks the saved bundle as old so the next tick fetches again;
		// this time the fetch uses the unknown session.
		prefs.edit().putString("savedSession", "unknown").putLong("bundleAge", 0).commit();
		calls.clear();
		api().setVariables(3600, 1);
		Await.until(() -> calls.size() > 0);
		assertEquals("Invalid session\n", savedBundle());

		// Without a saved session the timer sends no request: the count is requests + 2, the first
		// fetch plus the unknown-session one.
		prefs.edit().remove("savedSession").putLong("bundleAge", 0).commit();
		calls.clear();
		api().setVariables(3600, 1);
		Await.until(() -> calls.size() > 0);
		assertEquals(requests + 2, bundles.requests().size());

		// With the server down, the failed fetch resets bundleAge to 0. The server is restarted
		// afterwards so tearDown has one to stop.
		bundles.stop();
		prefs.edit().putString("savedSession", session).commit();
		calls.clear();
		api().setVariables(3600, 1);
		Await.until(() -> calls.size() > 0);
		assertEquals(0, prefs.getLong("bundleAge", -1));
		bundles = BundleServer.start(443);
	}

	@Test
	public void serviceStopsItselfEightHoursAfterTheUserLeft() throws Exception {
		// lastQuit is set 8 hours and 1 second back, just past the limit, so the service stops
		// itself once setVariables runs.
		prefs.edit().putLong("lastQuit", System.currentTimeMillis() - 8 * 60 * 60 * 1000 - 1000).commit();
		api().setVariables(3600, 3600);
		Await.until(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void serviceApiChangesRequestsAndTimers() throws Exception {
		assertNull(service.onBind(new Intent("com.ralvovel.mobile.OtherService")));
		LocationManager manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		// A saved 60000 ms GPS interval gives location requests of 55000 ms, which is 5000 ms
		// less.
		prefs.edit().putInt("oldGpsInterval", 60000).commit();
		api().registerGPS();
		assertEquals(55000, shadowOf(manager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		// Unregistering GPS removes only the GPS updates; the network request keeps its 55000 ms
		// interval.
		api().unregisterGPS();
		assertTrue(shadowOf(manager).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(55000, shadowOf(manager).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

		Counter counter = listen();
		// 1 second becomes 1000 ms, fast enough for two listener calls within Await's 10-second
		// limit.
		api().setVariables(1, 3600);
		assertEquals(1000, service.interval);
		assertEquals(3600000, service.reload);
		Await.until(() -> counter.calls.size() >= 2);
		api().removeListener(counter);
		int calls = counter.calls.size();
		// Waits 1.5 seconds, longer than the 1-second interval, and expects no further calls after
		// removeListener.
		long end = System.currentTimeMillis() + 1500;
		Await.until(() -> System.currentTimeMillis() > end);
		assertEquals(calls, counter.calls.size());
	}
}
