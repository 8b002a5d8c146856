/*
 * Drives inline and interstitial ad controllers end to end under Robolectric, with WebViews
 * shadowed by ScriptedWebView so tests can finish pages and run ad script. They run against an
 * AdServer started once for the class, whose requests() and hits() show what the SDK sent. Each
 * test gets a fresh activity whose content is a FrameLayout container. The shared listener appends
 * a short name per callback to events, and allowActions is its answer when an action asks to
 * begin. The helpers chain load, finishPage, present, browser start and browser close, and
 * tearDown disposes whatever controller the field holds.
 */
package com.elrilor.ad.mobile.sdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elrilor.ad.mobile.sdk.OXMAdBrowser;
import com.elrilor.ad.mobile.sdk.OXMEvent;
import com.elrilor.ad.mobile.sdk.errors.OXMError;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdBannerView;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdInterstitialControllerEventsListener;
import com.elrilor.ad.mobile.sdk.managers.OXMManagersResolver;
import com.elrilor.ad.mobile.sdk.views.OXMAdCloseButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AdServer;
import testing.Await;
import testing.ScriptedWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptedWebView.class)
public class OXMAdControllersTest {

	private static AdServer server;

	/**
	 * A thread-safe list, so callbacks can append to it while Await polls and the tests read it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Returned from adControllerActionShouldBegin; the MRAID test sets it false to get
	 * unableToBegin instead of the action.
	 */
	private boolean allowActions = true;
	private Activity activity;
	private FrameLayout container;
	private OXMAdBaseController controller;

	private final OXMAdInterstitialControllerEventsListener listener = new OXMAdInterstitialControllerEventsListener() {
		public void adControllerWillLoadAd(OXMAdBaseController c) { events.add("willLoad"); }
		public void adControllerDidLoadAd(OXMAdBaseController c) { events.add("didLoad"); }
		public boolean adControllerActionShouldBegin(OXMAdBaseController c, boolean willLeaveApp) { events.add("shouldBegin"); return allowActions; }
		public void adControllerActionDidFinish(OXMAdBaseController c) { events.add("didFinish"); }
		public void adControllerActionUnableToBegin(OXMAdBaseController c) { events.add("unableToBegin"); }
		public void adControllerDidFailToReceiveAdWithError(OXMAdBaseController c, Throwable err) { events.add("failed " + err.getClass().getSimpleName()); }
		public void adControllerDidFailWithNonCriticalError(OXMAdBaseController c, OXMError err) { events.add("nonCritical"); }
		public void adControllerInterstitialDidLoadAd(OXMAdBaseController c) { events.add("interstitialDidLoad"); }
		public void adControllerInterstitialDidUnloadAd(OXMAdBaseController c) { events.add("interstitialDidUnload"); }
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
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Granted before any load, since the model test shows that a denied INTERNET permission
		// fails the load.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		container = new FrameLayout(activity);
		activity.setContentView(container);
	}

	@After
	public void tearDown() {
		// Null when no controller was made, or when a test already disposed its own and cleared
		// the field.
		if (controller != null) {
			controller.dispose();
		}
	}

	/**
	 * Builds an inline controller for the test domain. groups picks group IDs, which the requests
	 * show as pgid=, over ad unit IDs. Storing the controller in the field lets tearDown dispose
	 * it.
	 */
	private OXMAdController inline(long portraitId, long landscapeId, boolean groups) throws Exception {
		OXMAdController inline = new OXMAdController(activity, "ads.cdot.example");
		if (groups) {
			inline.initForAdUnitGroupIds(portraitId, landscapeId);
		} else {
			inline.initForAdUnitIds(portraitId, landscapeId);
		}
		inline.setAdControllerEventsListener(listener);
		controller = inline;
		return inline;
	}

	/** Loads the ad, finishes its page as the WebView would and shows it in the container as the app does. */
	private OXMAdBannerView loadAndShow(OXMAdController inline) {
		// Counted first so the wait needs a request sent by this load, not one left over from an
		// earlier load.
		int requests = server.requests().size();
		inline.startLoading();
		Await.until(() -> inline.getAdBannerView() != null && server.requests().size() > requests);
		OXMAdBannerView view = inline.getAdBannerView();
		// Finishing the page is what raises didLoad, as the first test checks.
		ScriptedWebView.of(view).finishPage();
		view.presentAdInViewGroup(container);
		return view;
	}

	private Intent nextStarted() {
		// Waits until a start is queued and then pops it, so the next call sees the following
		// start.
		Await.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private Intent nextBrowser() {
		Intent intent = nextStarted();
		assertEquals(OXMAdBrowser.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * In the browser, the close button is the last child of the content, and clicking it finishes
	 * the activity. Idling the main looper runs work the close posted. The lifecycle is then
	 * driven to destroy, after which the tests wait for the ad view to return to its old parent.
	 */
	private void closeBrowser(ActivityController<OXMAdBrowser> browser) {
		ViewGroup layout = (ViewGroup) browser.get().findViewById(android.R.id.content);
		ViewGroup content = (ViewGroup) layout.getChildAt(0);
		content.getChildAt(content.getChildCount() - 1).performClick();
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof OXMAdCloseButton);
		assertTrue(browser.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		browser.pause().stop().destroy();
	}

	/**
	 * Evaluates script inside the ad's WebView and stringifies the result, so MRAID state can be
	 * compared as text.
	 */
	private String js(OXMAdBannerView view, String script) {
		return String.valueOf(ScriptedWebView.of(view).js(script));
	}

	@Test
	public void inlineAdIsLoadedShownTrackedOpenedAndLoadedAgain() throws Exception {
		OXMAdController inline = inline(11, 11, false);
		inline.startLoading();
		// startLoading records willLoad at once, before the ad arrives.
		assertEquals("willLoad", events.get(0));
		Await.until(() -> inline.getAdBannerView() != null);
		OXMAdBannerView view = inline.getAdBannerView();
		// The ad's HTML is written to 901.html in app files. It names the banner but not the
		// impression path, so the impression has to come from the SDK rather than from the page.
		String page = new String(Files.readAllBytes(activity.getFileStreamPath("901.html").toPath()));
		assertTrue(page.contains("Banner 11"));
		assertFalse(page.contains("/ma/1.0/ri"));
		WebView webView = (WebView) ((ViewGroup) view.getView()).getChildAt(0);
		assertEquals("file://" + activity.getFileStreamPath("901.html"), shadowOf(webView).getLastLoadedUrl());
		// The WebView loads that file URL with both file-URL and universal file access turned off.
		assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs() || webView.getSettings().getAllowUniversalAccessFromFileURLs());
		// didLoad waits for the page to finish, not just for the view to exist.
		assertFalse(events.contains("didLoad"));
		ScriptedWebView.of(view).finishPage();
		assertTrue(events.contains("didLoad"));

		view.presentAdInViewGroup(container);
		// Presenting the view fires the impression hit for ad 901.
		Await.until(() -> server.hits().stream().anyMatch(hit -> hit[0].startsWith("/ma/1.0/ri?adid=901")));

		// The count is taken after the impression, so only requests from the reload are compared.
		// Advancing the main looper 30 seconds must then send exactly one more ad request.
		int requests = server.requests().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Await.until(() -> server.requests().size() == requests + 1);

		// Passing the tracked click URL to the WebView client opens OXMAdBrowser on the landing
		// page and records the click hit.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, view.getTracking().getClickURL());
		Intent browser = nextBrowser();
		assertEquals("http://ads.cdot.example/landing", browser.getStringExtra("EXTRA_URL"));
		assertTrue(server.hits().stream().anyMatch(hit -> hit[0].startsWith("/ma/1.0/rc?adid=901")));

		closeBrowser(Robolectric.buildActivity(OXMAdBrowser.class, browser).setup());
		// Closing the browser and firing ACTION_HAS_DONE for the controller lead to a second
		// reload after another 30 seconds, so the request count reaches requests + 2.
		OXMManagersResolver.getInstance().getEventsManager().fireEvent(new OXMEvent(OXMEvent.OXMEventType.ACTION_HAS_DONE, inline, "closed"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Await.until(() -> server.requests().size() == requests + 2);
	}

	@Test
	public void inlineAdByGroupIdsAndAFailedLoad() throws Exception {
		OXMAdController inline = inline(5, 5, true);
		loadAndShow(inline);
		// Group IDs appear in the request as pgid=5, and this group yields two banner views.
		assertTrue(server.requests().get(server.requests().size() - 1).startsWith("pgid=5&"));
		assertEquals(2, inline.getAdBannerViews().size());
		assertTrue(events.contains("didLoad"));

		inline.dispose();
		// After the first controller is disposed, unit 99 gets an answer that is reported as
		// OXMServerWrongResponse.
		inline(99, 99, false).startLoading();
		Await.until(() -> events.contains("failed OXMServerWrongResponse"));
	}

	@Test
	public void expandedAdReturnsToItsParentWhenItsBrowserCloses() throws Exception {
		OXMAdBannerView view = loadAndShow(inline(13, 13, false));
		assertEquals("default", js(view, "mraid.getState()"));

		// mraid.expand() with no URL opens the browser flagged as expanded. It moves the ad view
		// out of the container while keeping it visible.
		js(view, "mraid.expand()");
		Intent intent = nextBrowser();
		assertTrue(intent.getBooleanExtra("EXTRA_IS_EXPANDED", false));
		ActivityController<OXMAdBrowser> browser = Robolectric.buildActivity(OXMAdBrowser.class, intent).setup();
		assertNotSame(container, view.getView().getParent());
		assertEquals(View.VISIBLE, view.getView().getVisibility());
		assertEquals("expanded", js(view, "mraid.getState()"));

		int requests = server.requests().size();
		closeBrowser(browser);
		// Closing the browser puts the view back in the container with state default. A further 30
		// seconds still produce one reload request.
		Await.until(() -> view.getView().getParent() == container && "default".equals(js(view, "mraid.getState()")));
		assertEquals(View.VISIBLE, view.getView().getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Await.until(() -> server.requests().size() == requests + 1);
	}

	@Test
	public void interstitialIsShownInTheBrowserAndUnloadedOnClose() throws Exception {
		OXMAdInterstitialController interstitial = new OXMAdInterstitialController(activity, "ads.cdot.example");
		controller = interstitial;
		interstitial.initForAdUnitIds(12, 12);
		interstitial.setAdControllerEventsListener(listener);
		// Loads twice, calling finishPage twice per load. interstitialDidLoad counts 1 after the
		// first load and 2 after the second, so the second page finish adds no extra callback.
		for (int load = 1; load <= 2; load++) {
			int requests = server.requests().size();
			interstitial.startLoading();
			Await.until(() -> server.requests().size() > requests && interstitial.getAdBannerView() != null);
			ScriptedWebView.of(interstitial.getAdBannerView()).finishPage();
			ScriptedWebView.of(interstitial.getAdBannerView()).finishPage();
			assertEquals(load, events.stream().filter("interstitialDidLoad"::equals).count());
		}

		// Showing the interstitial opens a browser 300 wide with the ad view inside the browser's
		// content.
		interstitial.showInterstitialModalAd();
		Intent intent = nextBrowser();
		assertEquals(300, intent.getIntExtra("EXTRA_WIDTH", 0));
		ActivityController<OXMAdBrowser> browser = Robolectric.buildActivity(OXMAdBrowser.class, intent).setup();
		ViewGroup content = (ViewGroup) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0);
		assertSame(content, interstitial.getAdBannerView().getView().getParent());
		closeBrowser(browser);
		// Closing that browser unloads the interstitial.
		assertTrue(events.contains("interstitialDidUnload"));

		interstitial.dispose();
		// Cleared so that tearDown does not dispose the controller a second time.
		controller = null;
		events.clear();
		// After dispose, finishing a browser built from the old intent and then calling
		// startLoading must not reach the listener at all.
		Robolectric.buildActivity(OXMAdBrowser.class, intent).setup().get().finish();
		interstitial.startLoading();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.isEmpty());
	}

	@Test
	public void mraidAdActionsDoWhatTheViewSays() throws Exception {
		// With telephony enabled, sms is supported; calendar is supported as well, and fax is not.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		OXMAdBannerView view = loadAndShow(inline(13, 13, false));
		assertEquals("true true false", js(view, "[mraid.supports('sms'), mraid.supports('calendar'), mraid.supports('fax')].join(' ')"));

		// A tel: link starts an ACTION_VIEW intent with that number and reports didFinish.
		js(view, "mraid.open('tel:5551234')");
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW + " tel:5551234", intent.getAction() + " " + intent.getData());
		assertTrue(events.contains("didFinish"));

		// The start and end, with their +01:00 offset, become beginTime and endTime in epoch
		// milliseconds. They are 7200000 apart for the two hours between them.
		js(view, "mraid.createCalendarEvent({summary: 'Sale', location: 'Shop', description: 'Half price', start: '2026-12-24T10:00:00+01:00', end: '2026-12-24T12:00:00+01:00'})");
		intent = nextStarted();
		assertEquals(Intent.ACTION_INSERT + " Sale Shop 1798102800000 1798110000000", intent.getAction() + " " + intent.getStringExtra("title")
				+ " " + intent.getStringExtra("eventLocation") + " " + intent.getLongExtra("beginTime", 0) + " " + intent.getLongExtra("endTime", 0));

		js(view, "mraid.playVideo('http://ads.cdot.example/clip.mp4')");
		intent = nextStarted();
		assertEquals("http://ads.cdot.example/clip.mp4 video/*", intent.getData() + " " + intent.getType());

		// storePicture asks first. After the positive button, the image is saved in the public
		// Pictures directory under its last path segment, ri.
		js(view, "mraid.storePicture('http://ads.cdot.example/ma/1.0/ri?adid=903')");
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ri");
		Await.until(() -> picture.length() > 0);

		// A 200x100 resize moves the view out of the container into a shown popup. mraid.close()
		// then returns the view to the container in state default and hides that popup.
		js(view, "mraid.setResizeProperties({width: 200, height: 100}); mraid.resize()");
		Await.until(() -> "resized".equals(js(view, "mraid.getState()")));
		assertNotSame(container, view.getView().getParent());
		View popup = view.getView().getRootView();
		assertTrue(popup.isShown());
		js(view, "mraid.close()");
		Await.until(() -> "default".equals(js(view, "mraid.getState()")) && view.getView().getParent() == container);
		assertFalse(popup.isShown());
		// A second, 180x90 resize gives the popup's root a width of 180. Clicking the last child
		// of the view's parent closes it the same way mraid.close() does.
		js(view, "mraid.setResizeProperties({width: 180, height: 90}); mraid.resize()");
		Await.until(() -> "resized".equals(js(view, "mraid.getState()")));
		assertEquals(180, view.getView().getRootView().getLayoutParams().width);
		View popupAgain = view.getView().getRootView();
		ViewGroup modal = (ViewGroup) view.getView().getParent();
		modal.getChildAt(modal.getChildCount() - 1).performClick();
		Await.until(() -> "default".equals(js(view, "mraid.getState()")) && view.getView().getParent() == container);
		assertFalse(popupAgain.isShown());

		// With the listener refusing, the action is not started and unableToBegin is reported.
		allowActions = false;
		js(view, "mraid.playVideo('http://ads.cdot.example/clip.mp4')");
		Await.until(() -> events.contains("unableToBegin"));

		// Closing from the default state hides the ad: the state becomes hidden and the view
		// INVISIBLE.
		js(view, "mraid.close()");
		Await.until(() -> "hidden".equals(js(view, "mraid.getState()")) && view.getView().getVisibility() == View.INVISIBLE);
	}
}
