/*
 * Drives QCWebView pages, their client and chrome client, and the qcNative JavaScript interface by
 * hand under Robolectric. ScrollingWebViewShadow gives the views a scroll range, recorded flings
 * and stored HTTP auth. Each test starts from setUp's activity and a WebWrapper page 'w', and
 * browsers made inside a test use the id 'b'. No JavaScript runs: a test plays the page's part by
 * calling client callbacks and qcNative directly, then reads the last URL the view loaded and the
 * message polled for the app.
 */
package org.valnerex.hybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.valnerex.hybrid.Hybrid.*;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quickconnect.QuickConnect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScrollingWebViewShadow.class)
public class WebViewTest {
	/**
	 * Path, query and fragment each carry a value, so the watch tests can tell which parts reach
	 * the parameters: id=5 from the path, q=1 from the query, f=2 from the fragment.
	 */
	static final String URL = "http://h.com/item/id/5?q=1#f=2";
	QCAndroid activity;
	QCWebView page;

	@Before
	public void setUp() {
		activity = start();
		// The handlers come in three forms: onClick as a single object, onSubmit inside an array,
		// and urlChange with a watch list.
		page = ((QCWebWrapper) createView("WebWrapper", "{'id':'w','eventHandlers':{'onClick':{'command':'clicked'},"
				+ "'onSubmit':[{'command':'sent'}],'urlChange':{'command':'link','watch':['example.com']}}}")).webView;
	}

	@Test
	public void pageLifeCycleInjectsScriptsAndStartsPolling() {
		WebViewClient client = page.getWebViewClient();
		assertTrue(client instanceof QCWebViewClient);
		client.onPageStarted(page, "http://h.com/", null);
		assertEquals(QCWebView.WebViewState.PAGE_STARTED, page.state);
		client.onPageFinished(page, "javascript:void(0)");
		assertEquals(QCWebView.WebViewState.PAGE_STARTED, page.state);
		client.onPageFinished(page, "http://h.com/");
		assertEquals(QCWebView.WebViewState.PAGE_FINISHED, page.state);
		assertTrue(lastUrl(page).matches("javascript:if\\(document.body\\).*ready://.*qcNative.noDocumentBody\\(\\).*"));
		client.shouldOverrideUrlLoading(page, "ready://");
		assertEquals(QCWebView.WebViewState.DOC_BODY_READY, page.state);
		String script = lastUrl(page);
		// The last number is the handler's index: -1 for the lone onClick object, 0 for the first
		// onSubmit array entry. urlChange is not registered as a page event.
		assertTrue(script, script.contains("qcNative.send('" + page.uJsListenerId + "'") && script.contains("on(\"click\",\"onClick\",-1);")
				&& script.contains("on(\"submit\",\"onSubmit\",0);") && !script.contains("urlChange") && script.endsWith("qcNative.updatedEventHandlers();})()"));
		// The page's reply moves it to LOADED_JS and starts polling.
		qcNative(page).updatedEventHandlers();
		assertEquals(QCWebView.WebViewState.LOADED_JS, page.state);
		assertTrue(page.pollingEnabled && lastUrl(page).contains("qcNative.poll()"));
		Message images = new QCWebViewChromeClient().new ImageCheckingHandler(page).obtainMessage();
		images.arg1 = 1;
		images.sendToTarget();
		// The message is posted to the main looper, so nothing is loaded until the looper runs.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("javascript:qcNative.allImagesLoaded();", lastUrl(page));
		qcNative(page).allImagesLoaded();
		assertEquals(QCWebView.WebViewState.LOADED_IMAGES, page.state);
		page.state = null;
		// A message with arg1 0 sets LOADED_IMAGES itself, even from a null state.
		new QCWebViewChromeClient().new ImageCheckingHandler(page).handleMessage(new Message());
		assertEquals(QCWebView.WebViewState.LOADED_IMAGES, page.state);
	}

	@Test
	public void aBodyPageCarriesItsReadyScript() {
		QCWebView browser = createView("Browser", "{'id':'b','body':'<p>hi</p>'}");
		String page = shadowOf(browser).getLastLoadDataWithBaseURL().data;
		// A body page has the ready check placed before the body inside a window.onload script,
		// since no page-finished script follows.
		assertTrue(page, page.matches("<script type=\"text/javascript\">window.onload=function\\(\\)\\{if\\(document.body\\).*</script><p>hi</p>"));
		browser.getWebViewClient().onPageFinished(browser, "about:blank");
		// Finishing about:blank on a body page loads no script.
		assertNull(lastUrl(browser));
		QCWebView main = activity.mainView;
		main.loadUrl("about:blank");
		// noDocumentBody from the page loads the body check again.
		qcNative(main).noDocumentBody();
		assertTrue(lastUrl(main).startsWith("javascript:if(document.body)"));
	}

	@Test
	public void watchedLinksArePolledToThePage() {
		WebViewClient client = page.getWebViewClient();
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/a"));
		assertTrue(client.shouldOverrideUrlLoading(page, "http://example.com/a"));
		// The fourth value is the hit-test type: 7 for SRC_ANCHOR_TYPE, 0 for UNKNOWN_TYPE.
		assertEquals("[handleJSONRequest, link, [w, http://example.com/a, true, 7]]", polled());
		// A host outside the watch list is not overridden.
		assertFalse(client.shouldOverrideUrlLoading(page, "http://other.org/"));
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		qcNative(page).touchDetected("a", "link");
		client.shouldOverrideUrlLoading(page, "http://example.com/b");
		// With no anchor hit, a touch on a link still marks the next load true, but only once.
		assertEquals("[handleJSONRequest, link, [w, http://example.com/b, true, 0]]", polled());
		client.shouldOverrideUrlLoading(page, "http://example.com/c");
		assertEquals("[handleJSONRequest, link, [w, http://example.com/c, false, 0]]", polled());
		// When the load is not marked true, the view loads the URL itself as well as telling the
		// app.
		assertEquals("http://example.com/c", lastUrl(page));
		client.shouldOverrideUrlLoading(page, "https://www.youtube.com/watch?v=1");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A YouTube watch URL is handed to an ACTION_VIEW intent.
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, "https://www.youtube.com/watch?v=1"), Arrays.asList(intent.getAction(), intent.getDataString()));
	}

	@Test
	public void browserWatchesStringsListsAndUrlParts() {
		String call = "[handleJSONRequest, c, {";
		String page = "viewID=b, url=" + URL + "}]";
		// pathParams splits /item/id/5 into id=5 and hashParams adds f=2 beside the query's q=1.
		assertEquals(call + "q=1, viewID=b, f=2, id=5, url=" + URL + "}]", watch("{'command':'c','watch':'/item/','hashParams':'true','pathParams':'true'}"));
		// noParams leaves only viewID and url; a list watch matches when any entry matches.
		assertEquals(call + page, watch("{'command':'c','watch':['x','/item/'],'noParams':'true'}"));
		// An object watch matches on scheme, host and path together, and paramKey nests the query
		// under p.
		assertEquals(call + "p={q=1}, " + page, watch("[{'command':'c','watch':{'scheme':'http','host':'h.com','path':['/item/']},'paramKey':'p'}]"));
		assertNull(watch("{'command':'c','watch':{'scheme':['https'],'host':'h.com'}}"));
		assertNull(watch("{'command':'c','watch':{'path':'/item/'}}"));
		assertNull(watch("{'command':'c','watch':['nothing']}"));
		QCWebView browser = createView("Browser", "{'id':'b','eventHandlers':{'urlChange':{'command':'c','watch':{'host':'h.com'}}}}");
		assertFalse(browser.getWebViewClient().shouldOverrideUrlLoading(browser, "file:///h.com/x"));
		// With skip 1 on the first entry the message comes from the third entry, 'taken'.
		assertEquals("[handleJSONRequest, taken, {" + page, watch("[{'watch':'item','skip':1,'command':'s'},{'command':'skipped'},{'command':'taken','noParams':'true'}]"));
		// The same list with skip '0' yields no message.
		assertNull(watch("[{'watch':'item','skip':'0','command':'s'},{'command':'c'}]"));
	}

	@Test
	public void browserRedirectModesAndNativeCommands() {
		final HashMap<String, Object>[] got = new HashMap[1];
		QuickConnect.mapCommand("nativeCommand", new QuickConnect.CommandHandler() {
			public void handle(HashMap<String, Object> parameters) {
				got[0] = parameters;
			}
		});
		// A native command polls nothing, yet the load still counts as handled, which is why watch
		// allows isNativeCommand.
		assertNull(watch("{'command':'nativeCommand','isNativeCommand':'true','noParams':'true'}"));
		assertEquals(Arrays.asList(activity, "{viewID=b, url=" + URL + "}"), Arrays.asList(got[0].get("activity"), got[0].get("parameters").toString()));
		// With redirects 'only', a load with no page start before it yields nothing.
		assertNull(watch("{'command':'c','watch':'/item/','redirects':'only'}"));
		// After a page start, the load is taken only when redirects is 'true' or 'only'.
		assertNull(watchAfterStart("{'command':'c','watch':'/item/'}"));
		assertNotNull(watchAfterStart("{'command':'c','watch':'/item/','redirects':'true'}"));
		assertNotNull(watchAfterStart("{'command':'c','watch':'/item/','redirects':'only'}"));
	}

	@Test
	public void anInterceptedStartStopsAndGoesBack() {
		QCWebView browser = createView("Browser", "{'id':'b','eventHandlers':{'urlChange':{'command':'c','watch':'/item/'}}}");
		shadowOf(browser).setCanGoBack(true);
		browser.loadUrl(URL);
		browser.getWebViewClient().onPageStarted(browser, URL, null);
		// Intercepting at page start goes back once and clears the state, as the next lines check.
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		assertTrue(poll().startsWith("handleJSONRequest,\"c\","));
		assertNull(browser.state);
	}

	@Test
	public void pageEventsAreSentToThePageOrTheApp() throws Exception {
		QCWebViewJSInterface qcNative = qcNative(page);
		qcNative.send(page.uJsListenerId, "onClick", "say \"hi\"", -1);
		// A string argument arrives JSON-escaped, so its inner quotes come through escaped twice.
		assertEquals("handleJSONRequest,\"clicked\",[\"w\",\"say \\\\\\\"hi\\\\\\\"\"]", poll());
		qcNative.send(page.uJsListenerId, "onSubmit", "{'k':[1]}", 0);
		// A JSON-like argument is parsed and sent as an object.
		assertEquals("handleJSONRequest,\"sent\",[\"w\",{\"k\":[1]}]", poll());
		qcNative.send("other", "onClick", "x", -1);
		qcNative.send(page.uJsListenerId, "onClick", "", -1);
		// Neither an unknown listener id nor empty data polls anything.
		assertNull(poll());
		final ArrayBlockingQueue<HashMap<String, Object>> got = new ArrayBlockingQueue<HashMap<String, Object>>(1);
		QuickConnect.mapCommand("nativeUrlChanged", new QuickConnect.CommandHandler() {
			public void handle(HashMap<String, Object> parameters) {
				got.add(parameters);
			}
		});
		qcNative.send(page.uJsListenerId, "onSubmit", "native://save?x=1", 0);
		// The queue with a timeout waits for the handler in case it runs after send returns.
		HashMap<String, Object> request = got.poll(5, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("native://save?x=1", page.getWebViewClient(), page.uJsListenerId), Arrays.asList(request.get("nativeURL"),
				request.get("webView"), request.get("viewId")));
		page.addEventHandlers();
		assertTrue(lastUrl(page).contains("window.changeParentVisibility=function(visibility){qcNative.send('" + page.uJsListenerId
				+ "','changeParentVisibility',\"w\",visibility);};"));
		// Sending 0 for the page's own id leaves it GONE.
		qcNative.send(page.uJsListenerId, "changeParentVisibility", "w", 0);
		assertEquals(View.GONE, page.getVisibility());
	}

	@Test
	public void pageHelpers() throws Exception {
		QCWebViewJSInterface qcNative = qcNative(page);
		qcNative.setStringValueForKey("k", "v");
		assertEquals(Arrays.asList("v", "v", null), Arrays.asList(qcNative.getStringValueForKey("k", false),
				qcNative.getStringValueForKey("k", true), qcNative.getStringValueForKey("k", false)));
		ScrollingWebViewShadow shadow = Shadow.extract(page);
		qcNative.scrollBy(0, 30);
		qcNative.flingScroll(0, 900);
		// With a content size of 0 neither scrollBy nor flingScroll moves anything.
		assertEquals(Arrays.asList(0, null), Arrays.asList(page.getScrollY(), shadow.fling));
		shadow.contentSize = 5000;
		qcNative.scrollBy(5, 30);
		qcNative.flingScroll(30, -9000);
		// The fling arrives as 0 and -8000 rather than the 30 and -9000 sent.
		assertEquals(Arrays.asList(5, 30, 0, -8000), Arrays.asList(page.getScrollX(), page.getScrollY(), shadow.fling[0], shadow.fling[1]));
		qcNative.touchDetected("a", "x");
		// A touch applies to one check only.
		assertEquals(Arrays.asList(true, false), Arrays.asList(page.lastTouchedApplies(), page.lastTouchedApplies()));
		qcNative.resetEventHandlers();
		assertTrue(lastUrl(page).endsWith("qcNative.updatedEventHandlers();})()"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		qcNative.saveBodyForDebug("<p><script type=\"text/javascript\">window.onload=function(){location.href='ready://';};</script>x</p>");
		// The copy goes under the app's external files in debug/html, named by view id plus
		// _child.
		String html = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"Android/data/org.valnerex.hybrid/files/debug/html/w_child.html").toPath()));
		// The saved copy keeps the body but swaps its ready script for a fake qcNative.
		assertTrue(html, html.matches("(?s)<p><script type=\"text/javascript\">//Fake qcNative.*var qcNative=\\{ send:.*</script>x</p>"));
		final String[] proceeded = new String[2];
		page.setHttpAuthUsernamePassword("h.com", "realm", "bob", "pw");
		HttpAuthHandler handler = new HttpAuthHandler() {
			public void proceed(String username, String password) {
				proceeded[0] = username;
				proceeded[1] = password;
			}

			public void cancel() {
				proceeded[0] = "cancelled";
			}
		};
		page.getWebViewClient().onReceivedHttpAuthRequest(page, handler, "h.com", "realm");
		// Credentials stored for the host and realm are passed to proceed.
		assertEquals(Arrays.asList("bob", "pw"), Arrays.asList(proceeded));
		page.getWebViewClient().onReceivedHttpAuthRequest(page, handler, "h.com", "other");
		// A realm with no stored credentials cancels.
		assertEquals("cancelled", proceeded[0]);
	}

	@Test
	public void queryStringsAreSplitByTheirDelimiters() {
		// A pair without '=' is dropped.
		assertEquals("{a=1, b=2}", QCWebViewClient.parseQueryString("a=1&b=2&flag").toString());
		// Only the first key-value delimiter splits, so b keeps x=y.
		assertEquals("{a=1, b=x=y}", QCWebViewClient.parseQueryString("a:1;b:x=y", ";", ":").toString());
	}

	@Test
	public void theWrapperKeepsItsPlaceAndItsPageSitsAtTheOrigin() {
		QCWebWrapper wrapper = createView("WebWrapper", "{'id':'w','left':10,'top':'20','width':100,'height':50,'backgroundColor':'#00ff00'}");
		FrameLayout.LayoutParams outer = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
		FrameLayout.LayoutParams inner = (FrameLayout.LayoutParams) wrapper.webView.getLayoutParams();
		// The wrapper takes the margins and size, with top given as the string '20'; the inner
		// page sits at 0, 0 with the same size.
		assertEquals(Arrays.asList(10, 20, 100, 50, 0, 0, 100, 50), Arrays.asList(outer.leftMargin, outer.topMargin, outer.width, outer.height,
				inner.leftMargin, inner.topMargin, inner.width, inner.height));
		// The wrapper's colour is not copied to its page, whose background is transparent.
		assertEquals(Color.TRANSPARENT, shadowOf(wrapper.webView).getBackgroundColor());
	}

	/** The command and parameters polled to the page for URL, or null. */
	String watch(String urlChange) {
		QCWebView browser = createView("Browser", "{'id':'b','eventHandlers':{'urlChange':" + urlChange + "}}");
		boolean handled = browser.getWebViewClient().shouldOverrideUrlLoading(browser, URL);
		String message = polled();
		// A load counts as handled exactly when a message was polled, except for native commands.
		assertEquals(handled, message != null || urlChange.contains("isNativeCommand"));
		return message;
	}

	/**
	 * Returns what watch returns for the same handler on a second browser that has already started
	 * a page at another URL, so the watched load comes after a page start.
	 */
	String watchAfterStart(String urlChange) {
		QCWebView browser = createView("Browser", "{'id':'b','eventHandlers':{'urlChange':" + urlChange + "}}");
		browser.getWebViewClient().onPageStarted(browser, "http://h.com/start", null);
		return watch(urlChange);
	}
}
