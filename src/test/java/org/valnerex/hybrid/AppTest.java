/*
 * Robolectric tests of the app's startup, its polled messages, view creation, the loading view,
 * the console log and the SAX handler. Each test starts a fresh QCAndroid through Hybrid.start. It
 * drives the app as a page would, sending createView and other commands through QuickConnect and
 * taking the main view's queued messages with poll. Results are read from the activity's content
 * frame, where bringToFront has left the child order matching the z-order.
 */
package org.valnerex.hybrid;

import static org.junit.Assert.*;
import static org.valnerex.hybrid.Hybrid.*;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quickconnect.QuickConnect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	QCAndroid activity;
	ViewGroup frame;

	@Before
	public void setUp() {
		// Runs before every test, so each test has its own activity and QCAndroid.getInstance
		// points at it.
		activity = start();
		frame = (ViewGroup) activity.findViewById(android.R.id.content);
	}

	@Test
	public void startShowsTheMainViewOnIndexHtml() {
		assertSame(activity, QCAndroid.getInstance());
		assertTrue(QCAndroid.debugMode());
		assertSame(activity.mainView, frame.getChildAt(0));
		assertEquals("main", activity.mainView.getTag());
		assertEquals("file:///android_asset/index.html", lastUrl(activity.mainView));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.mainView.getLayoutParams().width);
	}

	@Test
	public void polledMessagesReachThePageAndRestartPolling() {
		// A string with quotes inside, and a parsed map holding a number, a boolean and a JSON
		// null.
		ArrayList<Object> args = new ArrayList<Object>(Arrays.asList("say \"hi\"", (Object) json("{'n':[1,true,null]}")));
		QCAndroid.addPolledMessage("handleJSONRequest", args);
		assertTrue(activity.mainView.pollingEnabled);
		assertTrue(lastUrl(activity.mainView).contains("qcNative.poll()"));
		// addPolledMessage joins the function name and each argument with commas. The string goes
		// through JSONObject.quote with its quotes escaped, and the map is wrapped as a JSONObject
		// whose text is {"n":[1,true,null]}.
		assertEquals("handleJSONRequest,\"say \\\"hi\\\"\",{\"n\":[1,true,null]}", poll());
		// The test expects 100 empty answers and then "stop", after which pollingEnabled reads
		// false.
		for (int i = 0; i < 100; i++) {
			assertNull(poll());
		}
		assertEquals("stop", poll());
		assertFalse(activity.mainView.pollingEnabled);
		// The test thread is the UI thread, so runOnUiThread runs at once and polling is already
		// back on when the call returns.
		QCAndroid.addPolledMessage("f", new ArrayList<Object>());
		assertTrue(activity.mainView.pollingEnabled);
		assertEquals("f", poll());
	}

	@Test
	public void createViewMakesEachTypeTaggedAndOrderedByZIndex() {
		// The z-indexes are 3, 1, none and 2. createView sorts ascending and brings each view to
		// the front in turn, so the wrapper, map and browser end in that order after the main
		// view. The loading view, which was given no z-index, is expected last.
		View browser = createView("Browser", "{'id':'b','z-index':3}");
		View wrapper = createView("WebWrapper", "{'id':'w','z-index':1}");
		View loading = createView("Loading", "{'id':'l','visibility':'visible'}");
		View map = createView("Map", "{'id':'m','z-index':2,'overlays':[]}");
		assertTrue(browser instanceof QCWebView_Browser);
		assertTrue(wrapper instanceof QCWebWrapper);
		assertTrue(loading instanceof QCLoadingView);
		// The map type is a single instance: createView gets it through getInstance instead of a
		// constructor.
		assertSame(QCMapView.getInstance(), map);
		assertEquals(Arrays.asList(activity.mainView, wrapper, map, browser, loading), children());
		// An unregistered type is logged and no view is added.
		createView("Nothing", "{'id':'n'}");
		assertEquals(5, frame.getChildCount());
	}

	@Test
	public void createViewReconfiguresAnIdAndReusesTheCleanedMap() {
		QCWebView_Browser browser = createView("Browser", "{'id':'b','url':'http://localhost/1'}");
		// A second createView with the same id finds the tagged view and reconfigures it instead
		// of making a new one.
		assertSame(browser, createView("Browser", "{'id':'b','url':'http://localhost/2'}"));
		assertEquals("http://localhost/2", lastUrl(browser));
		QCMapView map = createView("Map", "{'id':'m1','overlays':[{'type':'locations','points':[{'id':'p','latitude':1,'longitude':2}]}]}");
		assertEquals(1, map.getOverlays().size());
		// Id m2 matches no child, so createView takes the single map again, cleans it (emptying
		// its overlays) and retags it.
		assertSame(map, createView("Map", "{'id':'m2','overlays':[]}"));
		assertEquals(0, map.getOverlays().size());
		// The map is moved into the frame only when it is not already there, so it stays one
		// child.
		assertEquals(Arrays.asList(activity.mainView, browser, map), children());
	}

	@Test
	public void unmappedCommandDoesNothing() {
		// With no handler mapped, handleRequest logs and returns, and the frame keeps only the
		// main view.
		QuickConnect.handleRequest("noSuchCommand", new HashMap<String, Object>());
		assertEquals(1, frame.getChildCount());
	}

	@Test
	public void loadingViewTakesItsSettings() throws Exception {
		File image = new File("src/main/res/drawable/marker.png").getAbsoluteFile();
		// The width is a number and the height a numeric string, covering both forms the settings
		// accept.
		QCLoadingView loading = createView("Loading", "{'id':'l','backgroundColor':'black','visibility':'gone',"
				+ "'loadSettings':{'width':32,'height':'48','left':5,'top':6}}");
		assertEquals(Color.BLACK, ((ColorDrawable) loading.getBackground()).getColor());
		assertEquals(View.GONE, loading.getVisibility());
		FrameLayout.LayoutParams gear = (FrameLayout.LayoutParams) loading.getChildAt(0).getLayoutParams();
		assertEquals(Arrays.asList(32, 48, 5, 6), Arrays.asList(gear.width, gear.height, gear.leftMargin, gear.topMargin));
		// Configuring the same id again must not add a second child to the loading view.
		createView("Loading", "{'id':'l','backgroundColor':'black','visibility':'gone','loadSettings':{'width':32,'height':'48','left':5,'top':6}}");
		assertEquals(1, loading.getChildCount());
		// A background image that cannot be fetched leaves the earlier ColorDrawable in place.
		createView("Loading", "{'id':'l','visibility':'visible','background':'http://localhost:1/none.png'}");
		assertTrue(loading.getBackground() instanceof ColorDrawable);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// A file URI that can be read gives a bitmap background.
		createView("Loading", "{'id':'l','visibility':'visible','background':'" + image.toURI() + "'}");
		assertTrue(loading.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void consoleWritesToLogcatAndTheDebugFile() throws Exception {
		// Between tests Robolectric drops the queued write task and the storage, which a process never sees.
		ReflectionHelpers.setStaticField(QCConsole.class, "logWritePending", false);
		ReflectionHelpers.setStaticField(QCConsole.class, "logFile", null);
		// Without mounted external storage the console would have no place for its debug file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		QCConsole.log("unit", "one");
		new QCWebViewChromeClient("page").onConsoleMessage("two", 1, "index.html");
		File log = new File(Environment.getExternalStorageDirectory(), "Android/data/org.valnerex.hybrid/files/debug/org.valnerex.hybrid.log");
		// The file write is queued, so the loop advances the clock by 300 ms and sleeps 20 ms, up
		// to 100 times, until the second line appears.
		for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("two")); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(300));
			Thread.sleep(20);
		}
		String text = new String(Files.readAllBytes(log.toPath()));
		// Both the console log call and the web page's console message land in the same file, in
		// call order, as "[ QC Console : tag ]   message".
		assertTrue(text, text.contains("[ QC Console : unit ]   one\n[ QC Console : page ]   two\n"));
		assertEquals("one", ShadowLog.getLogsForTag("QC Console : unit").get(0).msg);
	}

	@Test
	public void saxHandlerBuildsNestedMaps() throws Exception {
		SAXParserHandler handler = new SAXParserHandler();
		// The handler is expected to trim the spaces around text and to turn repeated item
		// elements into a list. A nested element becomes a map and an empty element becomes an
		// empty string.
		String xml = "<root><name>  A b </name><item>1</item><item>2</item><item><x>3</x></item><empty/></root>";
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		assertEquals(json("{'root':{'name':'A b','item':['1','2',{'x':'3'}],'empty':''}}"), handler.getData());
	}

	/**
	 * Children in frame order, which after createView's sort runs from lowest to highest z-index.
	 */
	private ArrayList<View> children() {
		ArrayList<View> children = new ArrayList<View>();
		for (int i = 0; i < frame.getChildCount(); i++) {
			children.add(frame.getChildAt(i));
		}
		return children;
	}
}
