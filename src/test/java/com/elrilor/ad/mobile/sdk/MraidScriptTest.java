/*
 * Runs the mraid.js resource under Rhino against a Java Bridge that records every command. The
 * tests check that calls made by the ad reach the bridge and that calls made by the view reach
 * listeners registered in the script. setUp enters a fresh Rhino context per test, makes the
 * global scope its own window, binds the bridge as jsBridge, evaluates mraid.js, and then defines
 * log and rec; tearDown exits the context. Every assertion reads a script value through js, which
 * turns the result into a Java string.
 */
package com.elrilor.ad.mobile.sdk;

import static org.junit.Assert.assertEquals;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class MraidScriptTest {

	/**
	 * The getters answer with fixed values the tests compare against: placement inline, a max size
	 * of 320x480 and a current 300x250 rectangle. Only "sms" is supported, and each command
	 * appends one line to calls.
	 */
	public static class Bridge {
		public final List<String> calls = new ArrayList<String>();
		public String getPlacementType() { return "inline"; }
		public String getMaxSize() { return "{\"width\":320,\"height\":480}"; }
		public String getCurrentPosition() { return "{\"x\":0,\"y\":0,\"width\":300,\"height\":250}"; }
		public boolean supports(String feature) { return "sms".equals(feature); }
		public void open(String url) { calls.add("open " + url); }
		public void expand() { calls.add("expand"); }
		public void expand(String url) { calls.add("expand " + url); }
		public void resize() { calls.add("resize"); }
		public void close() { calls.add("close"); }
		public void createCalendarEvent(String json) { calls.add("calendar " + json); }
		public void onOrientationPropertiesChanged(String json) { calls.add("orientation " + json); }
	}

	private final Bridge bridge = new Bridge();
	private Context cx;
	private ScriptableObject scope;

	@Before
	public void setUp() throws Exception {
		cx = Context.enter();
		// Without this, Java strings returned by the bridge would reach the script as wrapped Java
		// objects rather than as JavaScript strings.
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		scope = cx.initStandardObjects();
		// Making window the global scope lets the guard in view find mraid as window.mraid.
		scope.put("window", scope, scope);
		scope.put("jsBridge", scope, Context.javaToJS(bridge, scope));
		cx.evaluateReader(scope, new InputStreamReader(getClass().getResourceAsStream("mraid.js"), "UTF-8"), "mraid.js", 1, null);
		// rec(name) returns a listener that logs its own call, so rec('error') called with 'oops'
		// and 'resize' logs error(oops,resize).
		js("var log = []; function rec(name) { return function() { log.push(name + '(' + [].join.call(arguments, ',') + ')'); }; }");
	}

	@After
	public void tearDown() {
		Context.exit();
	}

	private String js(String script) {
		return String.valueOf(cx.evaluateString(scope, script, "test", 1, null));
	}

	// as the view sends it: only once the ad is ready and not hidden
	private void view(String script) {
		js("if (window.mraid && window.mraid.getState() !== 'loading' && window.mraid.getState() !== 'hidden') { " + script + " }");
	}

	@Test
	public void adCallsReachBridge() {
		js("mraid.open('http://a'); mraid.expand('http://b'); mraid.expand(); mraid.resize(); mraid.close();"
			+ "mraid.createCalendarEvent({description: 'd'}); mraid.setOrientationProperties({forceOrientation: 'portrait'})");
		// The orientation JSON carries allowOrientationChange true even though the ad passed only
		// forceOrientation.
		assertEquals(Arrays.asList("open http://a", "expand http://b", "expand", "resize", "close", "calendar {\"description\":\"d\"}",
			"orientation {\"allowOrientationChange\":true,\"forceOrientation\":\"portrait\"}"), bridge.calls);
		assertEquals("true,false,inline", js("[mraid.supports('sms'), mraid.supports('tel'), mraid.getPlacementType()].join()"));
	}

	@Test
	public void viewCallsReachListeners() {
		js("['ready', 'stateChange', 'viewableChange', 'sizeChange', 'error'].forEach(function(e) { mraid.addEventListener(e, rec(e)); })");
		assertEquals("loading", js("mraid.getState()"));
		js("mraid.onReady()");
		view("mraid.onStateChange('expanded'); mraid.onViewableChange(true); mraid.onSizeChange(); mraid.onError('oops', 'resize')");
		// onReady logs stateChange(default) before ready(), and sizeChange receives 300,250 from
		// the bridge's current position.
		assertEquals("stateChange(default) ready() stateChange(expanded) viewableChange(true) sizeChange(300,250) error(oops,resize)", js("log.join(' ')"));
		assertEquals("expanded,true", js("[mraid.getState(), mraid.isViewable()].join()"));
	}

	@Test
	public void removeEventListenerStopsOne() {
		js("var a = rec('a'); mraid.addEventListener('stateChange', a); mraid.addEventListener('stateChange', rec('b'));"
			+ "mraid.removeEventListener('stateChange', a); mraid.onStateChange('resized')");
		assertEquals("b(resized)", js("log.join(' ')"));
	}

	@Test
	public void expandPropertiesDefaultToMaxSize() {
		String props = "var p = mraid.getExpandProperties(); [p.width, p.height, p.useCustomClose, p.isModal].join()";
		// Width and height come from the bridge's 320x480 max size; only useCustomClose changes
		// after the call.
		assertEquals("320,480,false,true", js(props));
		js("mraid.useCustomClose(true)");
		assertEquals("320,480,true,true", js(props));
	}
}
