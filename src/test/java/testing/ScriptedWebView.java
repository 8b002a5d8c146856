package testing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elrilor.ad.mobile.sdk.interfaces.OXMAdBannerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView that runs its page's inline script (the SDK's mraid.js) and the "javascript:" URLs it is
 * given in Rhino, with the page's Java interfaces (such as jsBridge), as Android's WebView does: scripts run
 * one after another on the "JavaBridge" looper thread, where the interfaces' methods are called.
 */
@Implements(WebView.class)
public class ScriptedWebView extends ShadowWebView {

	/**
	 * Lets page scripts reach the interfaces' members whatever their Java visibility.
	 */
	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected boolean hasFeature(Context cx, int feature) {
			return feature == Context.FEATURE_ENHANCED_JAVA_ACCESS || super.hasFeature(cx, feature);
		}
	};

	/**
	 * One bridge thread for all views, made on first use and never quit; its queue runs scripts
	 * one at a time.
	 */
	private static Handler bridgeThread;
	private static ScriptedWebView lastPage;

	@RealObject
	private WebView realView;
	private final Map<String, Object> interfaces = new HashMap<String, Object>();
	private ScriptableObject scope;
	private String pageUrl;

	public static ScriptedWebView of(OXMAdBannerView view) {
		return Shadow.extract(((ViewGroup) view.getView()).getChildAt(0));
	}

	/** The WebView that loaded a page last. */
	public static ScriptedWebView lastPage() {
		return lastPage;
	}

	@Implementation
	@Override
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		interfaces.put(name, object);
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (url.startsWith("javascript:")) {
			run(url.substring("javascript:".length()));
		} else if (url.startsWith("file://")) {
			try {
				String page = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), StandardCharsets.UTF_8);
				Matcher script = Pattern.compile("<script type='text/javascript'>(.*?)</script>", Pattern.DOTALL).matcher(page);
				// A dropped scope is rebuilt by the next script with the interfaces added by then;
				// one added later stays unseen until another file page loads.
				scope = null;
				pageUrl = url;
				lastPage = this;
				// A page without an inline script still runs an empty one, which builds the scope;
				// loadUrl does not wait for it unless already on the bridge thread.
				run(script.find() ? script.group(1) : "");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Tells the page's client that the page has loaded, as the WebView does once it has. */
	public void finishPage() {
		getWebViewClient().onPageStarted(realView, pageUrl, null);
		getWebViewClient().onPageFinished(realView, pageUrl);
	}

	/** Runs script in the page, as the ad's own script would, and returns its value. */
	public Object js(String script) {
		try {
			return run(script).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private synchronized FutureTask<Object> run(String script) {
		if (bridgeThread == null) {
			HandlerThread thread = new HandlerThread("JavaBridge");
			thread.start();
			bridgeThread = new Handler(thread.getLooper());
		}
		FutureTask<Object> task = new FutureTask<Object>(() -> FACTORY.call(cx -> {
			// Java strings and numbers the interfaces return reach scripts as JavaScript values,
			// not wrapped Java objects.
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			if (scope == null) {
				scope = cx.initStandardObjects();
				scope.put("window", scope, scope);
				interfaces.forEach((name, object) -> scope.put(name, scope, Context.javaToJS(object, scope)));
			}
			return cx.evaluateString(scope, script, "page", 1, null);
		}));
		// Run inline on the bridge thread, since a task posted there and awaited by js() would
		// wait on itself.
		if (Looper.myLooper() == bridgeThread.getLooper()) {
			task.run();
		} else {
			bridgeThread.post(task);
		}
		return task;
	}
}
