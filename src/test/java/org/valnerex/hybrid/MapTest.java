/*
 * Robolectric tests of the single map view, which each test reconfigures through createView as a
 * 400 by 400 view with id "map". The tests cover fitting points into overlays and a region, span
 * rules, settings and the map-type dialog, drag reports, tap balloons and messages. configure
 * drains the main looper after the command. region() reads the centre and spans in microdegrees
 * (E6). tap reports whether any overlay's balloon is visible afterwards.
 */
package org.valnerex.hybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.valnerex.hybrid.Hybrid.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.maps.ItemizedOverlay;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * A file URI for the pin image of points b and c.
	 */
	static final String PIN = "file://" + new File("src/main/res/drawable/marble.png").getAbsolutePath();
	/**
	 * Points a and current have no pin image, while b and c share PIN. Point b gives its latitude
	 * as a string.
	 */
	static final String POINTS = "[{'id':'a','latitude':40.0,'longitude':-112.0,'title':'A','description':'first'},"
			+ "{'id':'b','latitude':'40.5','longitude':-111.5,'title':'B','description':'second','pinImage':'" + PIN + "'},"
			+ "{'id':'c','latitude':40.4,'longitude':-111.6,'title':'C','description':'third','pinImage':'" + PIN + "'},"
			+ "{'id':'current','latitude':40.25,'longitude':-111.75,'title':'Me','description':'here'}]";
	QCMapView map;

	@Before
	public void setUp() {
		start();
		// The regionChange handler's command "moved" is what the drag test expects in its polled
		// message.
		map = configure("'eventHandlers':{'regionChange':{'command':'moved'}},'overlays':[{'type':'locations','points':" + POINTS + "}]");
	}

	QCMapView configure(String settings) {
		QCMapView view = createView("Map", "{'id':'map','width':400,'height':400,'clickable':'true'," + settings + "}");
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void pointsAreFittedWithOneOverlayPerPinImage() {
		// The points group by pin image: overlay 0 holds a and current, and overlay 1 holds b and
		// c.
		assertEquals(2, map.getOverlays().size());
		assertEquals("Me", overlay(0).getItem(1).getTitle());
		assertEquals("C", overlay(1).getItem(1).getTitle());
		// Latitudes run from 40.0 to 40.5 and longitudes from -112.0 to -111.5. That gives a
		// centre of 40.25 and -111.75, with 0.5 degree (500000 E6) spans on both axes.
		assertEquals(Arrays.asList(40250000, -111750000, 500000, 500000), region());
		// The current location shows the centred marble: a tap just below its point hits it.
		assertTrue(tap(200, 210));
		// The balloon text is the title, a newline, then the description used as the snippet.
		assertEquals("Me\nhere", balloon(0).getText().toString());
	}

	@Test
	public void boundsHaveAMinimumSpanAndMayBeGiven() {
		// A single point has no extent, so both spans come out at the minimum values the test
		// expects instead of zero.
		configure("'overlays':[{'type':'locations','points':[{'id':'a','latitude':40,'longitude':-112}]}]");
		assertEquals(Arrays.asList(39999999, -111999999, 7235, 9433), region());
		// Given max and min with no points, the centre is their midpoint, 40.5 and -111.5, and
		// each span is their 1.0 degree difference.
		configure("'overlays':[],'max':{'latitude':41.0,'longitude':-111.0},'min':{'latitude':40.0,'longitude':-112.0}");
		assertEquals(Arrays.asList(40500000, -111500000, 1000000, 1000000), region());
		// Integer bounds work too: midpoints 41 and -111, with 2 degree spans.
		configure("'overlays':[],'max':{'latitude':42,'longitude':-110},'min':{'latitude':40,'longitude':-112}");
		assertEquals(Arrays.asList(41000000, -111000000, 2000000, 2000000), region());
		// Latitudes 40.5 to 42 and longitudes -112 to -110.5 give centre 41.25 and -111.25, with
		// 1.5 degree spans.
		configure("'overlays':[],'max':{'latitude':42,'longitude':-110.5},'min':{'latitude':40.5,'longitude':-112}");
		assertEquals(Arrays.asList(41250000, -111250000, 1500000, 1500000), region());
		// Only max keeps the bounds of the points; an axis narrower than the minimum span is widened alone.
		configure("'overlays':[{'type':'locations','points':[{'id':'a','latitude':40,'longitude':-112},"
				+ "{'id':'b','latitude':40.001,'longitude':-110}]}],'max':{'latitude':41.0,'longitude':-100.0}");
		// The points' latitudes 40 to 40.001 span less than the minimum, so that axis widens to
		// 7235 around 40.0005. The longitudes -112 to -110 keep their 2 degree span and centre
		// -111, and max is ignored.
		assertEquals(Arrays.asList(40000499, -111000000, 7235, 2000000), region());
	}

	@Test
	public void settingsAndTheMapTypeDialog() {
		configure("'overlays':[],'mapType':'satellite','showZoomControls':'true','backgroundColor':'#ff0000'");
		assertTrue(map.isSatellite());
		assertEquals(Color.RED, ((ColorDrawable) map.getBackground()).getColor());
		View zoom = null;
		for (int i = 0; i < map.getChildCount(); i++) {
			zoom = (map.getChildAt(i) instanceof ZoomControls ? map.getChildAt(i) : zoom);
		}
		assertEquals(View.VISIBLE, zoom.getVisibility());
		// The map-type control opens a dialog, and its first item turns satellite off.
		map.mapControl.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(map.isSatellite());
		// Reconfigured with clickable "false", the map refuses touches and onTouchEvent returns
		// false.
		createView("Map", "{'id':'map','clickable':'false','overlays':[]}");
		assertFalse(map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}

	@Test
	public void aDragReportsTheNewRegionAndASmallMoveNothing() {
		// The single map outlives each test's activity; a fresh start has no old center or spans.
		map.oldCenter = null;
		map.latspan = map.lonspan = -1;
		// Any message from this first tap is drained, so the later polls see only the drags.
		tap(300, 100);
		poll();
		// A 10 pixel move is too small to report a region change.
		drag(0, 10);
		assertNull(poll());
		// 100 pixels of a 400 pixel height over a 0.5 degree span moves the region 0.125 degree
		// north. The bounds become 40.625 to 40.125, and the longitudes are unchanged.
		drag(0, 100);
		String message = poll();
		assertTrue(message, message.startsWith("handleJSONRequest,\"moved\","));
		assertEquals((Object) json("['map',{'north':40.625,'west':-112,'south':40.125,'east':-111.5}]"),
				json(message.substring("handleJSONRequest,\"moved\",".length())));
		// A tap that does not move the map reports nothing.
		tap(200, 200);
		assertNull(poll());
	}

	@Test
	public void tappingAPinShowsItsBalloonUntilCleaned() {
		// (320, 75) falls on point C's marker in overlay 1.
		assertTrue(tap(320, 75));
		TextView balloon = balloon(1);
		assertEquals("C\nthird", balloon.getText().toString());
		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 400, 400);
		// BOTTOM_CENTER puts the balloon's bottom centre on the point's screen position, here
		// (320, 80).
		assertEquals(Arrays.asList(320, 80), Arrays.asList((balloon.getLeft() + balloon.getRight()) / 2, balloon.getBottom()));
		// clean hides the balloon and removes every overlay.
		map.clean();
		assertEquals(View.GONE, balloon.getVisibility());
		assertEquals(0, map.getOverlays().size());
	}

	@Test
	public void messagesHideAndReplaceOrRemoveThePoints() {
		// params holds one argument, the new list of points.
		command("messageView", "{'id':'map','type':'replacePoints','params':[[{'id':'z','latitude':1,'longitude':2,'title':'Z'}]]}");
		assertEquals(1, map.getOverlays().size());
		assertEquals("Z", overlay(0).getItem(0).getTitle());
		// The lone point at (1, 2) gets the minimum spans, centred just below 1 and 2.
		assertEquals(Arrays.asList(999999, 1999999, 7235, 9433), region());
		command("messageView", "{'id':'map','type':'remove_overlay','params':['true']}");
		assertEquals(0, map.getOverlays().size());
		// set_hidden with "true" makes the map invisible rather than gone.
		command("messageView", "{'id':'map','type':'set_hidden','params':['true']}");
		assertEquals(View.INVISIBLE, map.getVisibility());
	}

	ItemizedOverlay overlay(int index) {
		return (ItemizedOverlay) map.getOverlays().get(index);
	}

	TextView balloon(int overlay) {
		return ((BalloonItemizedOverlay) map.getOverlays().get(overlay)).balloon;
	}

	List<Integer> region() {
		return Arrays.asList(map.getMapCenter().getLatitudeE6(), map.getMapCenter().getLongitudeE6(), map.getLatitudeSpan(),
				map.getLongitudeSpan());
	}

	/**
	 * A balloon left visible by an earlier tap also makes this return true.
	 */
	boolean tap(int x, int y) {
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		for (int i = 0; i < map.getOverlays().size(); i++) {
			TextView balloon = balloon(i);
			if (balloon != null && balloon.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each drag starts at the view's centre, (200, 200).
	 */
	void drag(int dx, int dy) {
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
	}
}
