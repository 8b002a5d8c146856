// The host's part of a start (mvn -q test -Dtest=Launch): with the stand-in servers up, runs the app on
// Robolectric as Android would and prints what the user sees. The tests start the app through it too.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.ralvovel.mobile.CDOT;
import com.ralvovel.mobile.CDOTLoginActivity;
import com.ralvovel.mobile.LocationService;
import com.ralvovel.mobile.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** The install grants the manifest's permissions; the system binds LocationService when asked. */
	public static LocationService install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent bind = new Intent(LocationService.class.getName()).setClass(app, LocationService.class);
		LocationService service = Robolectric.buildService(LocationService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(bind));
		return service;
	}

	/** The launcher starts CDOT, which asks the sign-in activity. */
	public static CDOT launch() {
		CDOT cdot = Robolectric.buildActivity(CDOT.class).setup().get();
		signIn(cdot);
		return cdot;
	}

	/** The sign-in activity CDOT started for a result runs, and its result is handed back. */
	public static void signIn(CDOT cdot) {
		ShadowActivity.IntentForResult signIn = shadowOf(cdot).getNextStartedActivityForResult();
		ActivityController<CDOTLoginActivity> login = Robolectric.buildActivity(CDOTLoginActivity.class, signIn.intent).create();
		// Hands back the result right after create, whether or not the activity finished; Android
		// delivers it only once the started activity finishes.
		shadowOf(cdot).receiveResult(signIn.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
		login.destroy();
	}

	@Test
	public void start() throws Exception {
		AdServer ads = AdServer.start(80);
		BundleServer bundles = BundleServer.start(443);
		try {
			install();
			WebView webView = (WebView) launch().findViewById(R.id.webView);
			Await.until(() -> shadowOf(webView).getLastLoadedUrl() != null);
			String url = shadowOf(webView).getLastLoadedUrl();
			System.out.println("CDOT shows " + url + ":");
			Files.lines(Paths.get(url.substring("file://".length()))).limit(10).forEach(System.out::println);
		} finally {
			ads.stop();
			bundles.stop();
		}
	}
}
