/*
 * Backs the "Map" view type with one shared map that the static initializer builds at class load,
 * after reading a map key from resources. configure reads the settings into layout, map mode and
 * per-pin-image marker overlays, then centers and zooms on the bounding box of the points, widened
 * to a minimum span or replaced by explicit bounds. On each finger lift, onTouchEvent compares the
 * spans and center with those seen at the previous lift and, on a large enough move, queues the
 * visible bounds for the "regionChange" command. receiveMessage edits the stored settings in place
 * and runs configure on them again. eventHandlers and currentSettings are static, so every caller
 * shares the handlers and settings of the last configure.
 */
package org.valnerex.hybrid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A class that uses the Google Maps API to show the map.
 */
public class QCMapView extends MapView implements QCView, QCViewSingleInstance {

	private int zIndex;
	/**
	 * Assigned only in configure, so configure must run before any touch reaches getEventHandler.
	 */
	private static HashMap<String, Object> eventHandlers;
	private static HashMap<String, Object> currentSettings;
	private static QCMapView self;
	/**
	 * Caches one overlay per pin image key, plus "default"; it has to be cleared whenever the
	 * map's overlay list is cleared so stale overlays are not reused.
	 */
	private HashMap<String, MyItemizedOverlay> overLaysMap = new HashMap<String, MyItemizedOverlay>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.maps.MapView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {

			// Set at the first lift and updated with the spans, so moves are measured from the
			// previous lift.
			if (oldCenter == null) {
				// On the first lift the current center becomes the reference, so the center test
				// cannot fire until a later lift.
				oldCenter = this.getMapCenter();
			}

			HashMap<Object, Object> handler = getEventHandler("regionChange");
			if (handler == null) {
				QCConsole.log("QCMapView", "We have ourselves a null handler in QCMapView.");
			} else {
				String command = (String) handler.get("command");
				GeoPoint newCenter = getMapCenter();
				if (oldCenter == newCenter) {
					return super.onTouchEvent(event);
				}

				// Because latspan and lonspan start at -1, the first lift with a command reports
				// whenever either span exceeds 14491 micro-degrees.
				if (command != null) {
					// Report the region change only when the span or the center moved by more than 14492
					// micro-degrees.
					if (getLatitudeSpan() < (latspan - 14492) || getLatitudeSpan() > (latspan + 14492)
							|| getLongitudeSpan() < (lonspan - 14492) || getLongitudeSpan() > (lonspan + 14492)
							|| newCenter.getLatitudeE6() < (oldCenter.getLatitudeE6() - 14492)
							|| newCenter.getLatitudeE6() > (oldCenter.getLatitudeE6() + 14492)
							|| newCenter.getLongitudeE6() < (oldCenter.getLongitudeE6() - 14492)
							|| newCenter.getLongitudeE6() > (oldCenter.getLongitudeE6() + 14492)) {

						// The cast fails with ClassCastException if the layout params are not
						// FrameLayout.LayoutParams.
						FrameLayout.LayoutParams myParams = (FrameLayout.LayoutParams) getLayoutParams();
						int myHeight = myParams.height;
						int myWidth = myParams.width;

						Projection projection = getProjection();
						// Pixel (0, 0) is the top-left corner and (width, height) the
						// bottom-right, giving the north-west and south-east corners.
						GeoPoint northWest = projection.fromPixels(0, 0);
						GeoPoint southEast = projection.fromPixels(myWidth, myHeight);

						HashMap bounds = new HashMap();
						// Latitude = Y, Longitude = X
						double north = northWest.getLatitudeE6() / 1E6;
						double west = northWest.getLongitudeE6() / 1E6;
						double south = southEast.getLatitudeE6() / 1E6;
						double east = southEast.getLongitudeE6() / 1E6;

						bounds.put("north", north);
						bounds.put("west", west);
						bounds.put("south", south);
						bounds.put("east", east);
						ArrayList paramList = new ArrayList();
						// The queued message is [command, [tag, {north, west, south, east}]],
						// handed to "handleJSONRequest".
						paramList.add(command);

						ArrayList jsonList = new ArrayList();

						jsonList.add(this.getTag());
						jsonList.add(bounds);

						paramList.add(jsonList);
						QCAndroid.addPolledMessage("handleJSONRequest", paramList);
					}

					// Recorded after every lift that has a command, reported or not, so each move
					// is measured only from the previous lift and a run of small moves never adds
					// up to a report.
					latspan = getLatitudeSpan();
					lonspan = getLongitudeSpan();
					oldCenter = newCenter;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * @param handlerName
	 *            the name of the event, such as "regionChange"
	 * @return the handler settings registered under that name, or null
	 */
	public HashMap<Object, Object> getEventHandler(String handlerName) {
		return (HashMap) eventHandlers.get(handlerName);
	}

	/**
	 * Maps API key, replaced by the "mapKey" string resource when the application defines one.
	 */
	static public String mapKey = "YOUR_MAPS_API_KEY";

	static {
		// Runs when the class loads, so the activity instance must already exist at that point.
		QCAndroid activity = QCAndroid.getInstance();

		try {
			// If no "mapKey" string exists, getIdentifier returns 0, getString throws
			// Resources.NotFoundException, and the catch keeps the default key.
			mapKey = activity.getString(activity.getResources().getIdentifier("mapKey", "string",
					activity.getActualPackageName()));
			QCConsole.log("QCMapView", "Using map key from resources.");
		} catch (Exception e) {
			QCConsole.log("QCMapView", "Using default release map key.");
		}

		// The constructor has already set self, since it is still null at that point; the
		// registered type is QCMapView.class.
		self = new QCMapView();
		// Register with QCViews
		QCConsole.log("QCMapView", "Attempting to register Map view type");
		QCViewsPlugin.registerViewType("Map", self.getClass());
	}

	/**
	 * Private, so only this class creates instances; callers reach the map through getInstance.
	 */
	private QCMapView() {
		super(QCAndroid.getInstance(), mapKey);
		QCConsole.log("QCMapView", "No argument Constructor called.");
		if (self == null) {
			self = this;
		}
	}

	// Center of the map at the previous lift.
	GeoPoint oldCenter;

	// Spans seen at the last reported region change.
	int latspan = -1;
	int lonspan = -1;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCViewSingleInstance#getInstance()
	 */
	static public QCViewSingleInstance getInstance() {
		QCConsole.log("QCMapView", "getInstance() called.");
		return self;
	}

	/**
	 * @param obj
	 *            a Double, Integer or String value
	 * @return the value as a double
	 */
	private double parseDouble(Object obj) {
		// Double and Integer go through Number, Strings are parsed and may throw
		// NumberFormatException, and a null value throws on getClass.
		String className = obj.getClass().getName();
		if (className.equals("java.lang.Double") || className.equals("java.lang.Integer")) {
			return ((Number) obj).doubleValue();
		} else if (className.equals("java.lang.String")) {
			return Double.parseDouble((String) obj);
		} else {
			return (Double) obj;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCViewSingleInstance#clean()
	 */
	@Override
	public void clean() {
		QCConsole.log("QCMapView", "clean() called.");
		// Works on the shared instance rather than this, hiding balloons before the overlays are
		// dropped.
		self.hideAllBalloons();
		self.getOverlays().clear();
		self.postInvalidate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#configure(java.util.HashMap)
	 */
	@Override
	public Object configure(HashMap<String, Object> settings) {
		String overlayType = null;

		if (settings.get("eventHandlers") != null) {
			// Replaced on every configure; an absent entry becomes an empty map, so
			// getEventHandler returns null instead of throwing.
			eventHandlers = (HashMap<String, Object>) settings.get("eventHandlers");
		} else {
			// avoid possible null pointer.
			eventHandlers = new HashMap<String, Object>();
		}
		setLayoutParams(LayoutParamsFactory.build(settings));

		if (settings.get("z-index") != null) {
			// The value must be an Integer or the cast throws; a missing key resets the z-index to
			// 0.
			zIndex = (Integer) settings.get("z-index");
		} else {
			zIndex = 0;
		}

		// Clickable
		String cval = (String) settings.get("clickable");
		if (cval != null) {
			// Boolean.parseBoolean yields true only for "true" in any case; any other text turns
			// the setting off.
			this.setClickable(Boolean.parseBoolean(cval));
		}

		String zoomVal = (String) settings.get("showZoomControls");
		if (zoomVal != null) {
			this.setBuiltInZoomControls(Boolean.parseBoolean(zoomVal));
		}

		String typeVal = (String) settings.get("mapType");
		if (typeVal != null) {
			// "hybrid" is shown as satellite, and an unknown mapType leaves the current mode
			// unchanged.
			if (typeVal.equals("street")) {
				setSatellite(false);
			} else if (typeVal.equals("satellite") || typeVal.equals("hybrid")) {
				setSatellite(true);
			}
		}

		String backVal = (String) settings.get("backgroundColor");
		if (backVal != null) {
			this.setBackgroundColor(ViewUtils.parseColorString(backVal));
		}

		ArrayList overlays = (ArrayList) settings.get("overlays");

		// Setup points.
		List<Overlay> mapOverlays = getOverlays();
		// An empty overlays list keeps the old overlays on the map.
		if (overlays.size() > 0) {
			mapOverlays.clear();
		}

		QCAndroid.R().getDrawable(
				QCAndroid.R().getIdentifier("marker", "drawable", QCAndroid.getInstance().getActualPackageName()));

		HashMap nextChild = null;
		// Start outside the valid ranges so the first non-current point replaces every bound.
		double maxLatitude = -91;
		double minLatitude = 91;
		double maxLongitude = -181;
		double minLongitude = 181;

		// Loop through the overlays and collect the bounds of their points.
		for (int a = 0; a < overlays.size(); a++) {
			nextChild = (HashMap) overlays.get(a);
			overlayType = (String) nextChild.get("type");
			if (overlayType.equals("locations")) {
				String markerVal = (String) nextChild.get("marker");
				ArrayList points = (ArrayList) nextChild.get("points");
				for (int currentPoint = 0; currentPoint < points.size(); currentPoint++) {
					HashMap p = (HashMap) points.get(currentPoint);

					// Represents a geographical location in micro-degrees.
					double lat = parseDouble(p.get("latitude"));
					double lon = parseDouble(p.get("longitude"));
					// Construct a new GeoPoint
					GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));

					// Construct the items.
					String title = (String) p.get("title");
					String content = (String) p.get("description");
					String pointId = (String) p.get("id");

					// Set up a new OverlayItem with the GeoPoint being added.
					OverlayItem overlayitem = new OverlayItem(geoPoint, title, content);

					// Each point needs an id, because equals is called on it.
					if (pointId.equals("current")) {
						// The current location uses the marble marker and doesn't widen the bounds.
						Drawable marbleDrawable = QCAndroid.R().getDrawable(
								QCAndroid.R().getIdentifier("marble", "drawable",
										QCAndroid.getInstance().getActualPackageName()));
						overlayitem.setMarker(MyItemizedOverlay.retBoundCenter(marbleDrawable));
					} else {
						if (lat < minLatitude) {
							minLatitude = lat;
						}
						if (lat > maxLatitude) {
							maxLatitude = lat;
						}
						if (lon < minLongitude) {
							minLongitude = lon;
						}
						if (lon > maxLongitude) {
							maxLongitude = lon;
						}
					}

					String pinImage = (String) p.get("pinImage");
					// When the map has no overlays, the cache is emptied to match, so a cleared
					// map never reuses old overlays.
					if (mapOverlays.size() == 0) {
						overLaysMap.clear();
					}
					MyItemizedOverlay itemizedoverlay = null;
					// One overlay per pin image, the points without a pin image share the default marker.
					if (pinImage != null) {
						itemizedoverlay = overLaysMap.get(pinImage);
						QCConsole.log("QCMapView", "Using: " + pinImage);
						if (itemizedoverlay == null) {
							// Strip the leading "file:/" to get the path of the image.
							Drawable pinImageDrawable = Drawable.createFromPath(pinImage.substring(6));
							itemizedoverlay = new MyItemizedOverlay(pinImageDrawable, this);
							overLaysMap.put(pinImage, itemizedoverlay);
							mapOverlays.add(itemizedoverlay);
						}
					} else {
						itemizedoverlay = overLaysMap.get("default");
						QCConsole.log("QCMapView", "Using default marker from resources.");
						if (itemizedoverlay == null) {
							Drawable markerDrawable = QCAndroid.R().getDrawable(
									QCAndroid.R().getIdentifier("marker", "drawable",
											QCAndroid.getInstance().getActualPackageName()));
							itemizedoverlay = new MyItemizedOverlay(markerDrawable, this);
							overLaysMap.put("default", itemizedoverlay);
							mapOverlays.add(itemizedoverlay);
						}
					}

					if (itemizedoverlay instanceof MyItemizedOverlay) {
						// Set to true to add it as current.
						itemizedoverlay.addOverlay(overlayitem, pointId, true);
					} else {
						itemizedoverlay.addOverlay(overlayitem, pointId);
					}

				}
			}
		}

		// Finish the multiple entries
		for (Overlay overlay : mapOverlays) {
			// Runs after every point has been added, so each overlay finishes its batch once.
			if (overlay instanceof MyItemizedOverlay) {
				((MyItemizedOverlay) overlay).finishBatch();
			}
		}

		QCConsole.log("QCMapView", "(before) Max: (" + maxLatitude + "," + maxLongitude + ") Min:" + "(" + minLatitude
				+ "," + minLongitude + ")");

		double latRange = maxLatitude - minLatitude;
		QCConsole.log("QCMapView", "LatD: " + latRange);
		double lonRange = maxLongitude - minLongitude;
		QCConsole.log("QCMapView", "LonD: " + lonRange);

		// With no bounding points the sentinels give ranges of -182 and -362 and a center of (0,
		// 0), which the widening below turns into a small box around (0, 0).
		double centerLat = maxLatitude - latRange / 2;
		QCConsole.log("QCMapView", "Center Latitude: " + centerLat);

		double centerLon = maxLongitude - lonRange / 2;
		QCConsole.log("QCMapView", "Center Longitude: " + centerLon);

		// Smallest distance from the center that the map may be zoomed to.
		double minLat = centerLat - 0.0036179450072358903;
		QCConsole.log("QCMapView", "Min. Lat.: " + minLat);

		double minLon = centerLon - 0.0047169811320754715;
		QCConsole.log("QCMapView", "Min. Lon.: " + minLon);

		double absMinLatRange = centerLat - minLat;
		double absMinLonRange = centerLon - minLon;

		// The half-span constants make absMinLatRange and absMinLonRange about 0.0036179 and
		// 0.0047170. A single point at (40.0, -75.0) gives latRange 0, so the bounds become about
		// 39.9963821 to 40.0036179 and -75.0047170 to -74.9952830.
		if ((latRange < absMinLatRange) || (lonRange < absMinLonRange)) {
			QCConsole.log("QCMapView", "Trying to prevent zooming within 1/8 of a square mile.");
			// latRange and lonRange are reused here as the new maximums, not as ranges. Only an axis
			// narrower than the minimum span is widened.
			latRange = centerLat + absMinLatRange;
			lonRange = centerLon + absMinLonRange;
			maxLatitude = Math.max(maxLatitude, latRange);
			maxLongitude = Math.max(maxLongitude, lonRange);
			minLongitude = Math.min(minLongitude, minLon);
			minLatitude = Math.min(minLatitude, minLat);
		}

		MapController mapController = getController();
		// Explicit bounds from the settings override the ones taken from the points when both max
		// and min are given.
		if (settings.get("max") != null && settings.get("min") != null) {
			HashMap max = (HashMap) settings.get("max");
			HashMap min = (HashMap) settings.get("min");

			// Both bounds maps must hold latitude and longitude; if any value fails to parse, the
			// second try casts them to Integer, and if that also fails, the values assigned before
			// the failure stay.
			try {
				maxLatitude = parseDouble(max.get("latitude"));
				minLatitude = parseDouble(min.get("latitude"));
				maxLongitude = parseDouble(max.get("longitude"));
				minLongitude = parseDouble(min.get("longitude"));
			} catch (Exception e) {
				try {
					maxLatitude = (Integer) max.get("latitude");
					minLatitude = (Integer) min.get("latitude");
					maxLongitude = (Integer) max.get("longitude");
					minLongitude = (Integer) min.get("longitude");
				} catch (Exception e2) {
					// Keep the bounds taken from the points.
				}
			}
		}

		QCConsole.log("QCMapView", "Max: (" + maxLatitude + "," + maxLongitude + ") Min:" + "(" + minLatitude + ","
				+ minLongitude + ")");
		// Averages the two bounds in micro-degrees with integer division, for example (40003617 +
		// 39996382) / 2 = 39999999.
		GeoPoint midPoint = new GeoPoint(((int) (maxLatitude * 1E6) + (int) (minLatitude * 1E6)) / 2,
				((int) (maxLongitude * 1E6) + (int) (minLongitude * 1E6)) / 2);

		mapController.animateTo(midPoint);
		// The span is in micro-degrees, so the single-point example above asks for about 7235 by
		// 9433.
		mapController.zoomToSpan((int) ((maxLatitude - minLatitude) * 1E6), (int) ((maxLongitude - minLongitude) * 1E6));
		// receiveMessage later edits this same map and passes it back to configure.
		currentSettings = settings;

		// Add the button for choosing the map type, only once.
		if (mapControl == null) {
			// The button is created once, on the first configure; later calls reuse it so no
			// duplicate is added.
			mapControl = new Button(QCAndroid.getInstance());

			Drawable gearDrawable = QCAndroid.R().getDrawable(
					QCAndroid.R()
							.getIdentifier("gear", "drawable", QCAndroid.getInstance().getActualPackageName()));
			mapControl.setBackgroundDrawable(gearDrawable);
			RelativeLayout.LayoutParams myParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			myParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mapControl.setLayoutParams(myParams);
			mapControl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

			    	AlertDialog.Builder builder = new AlertDialog.Builder(QCAndroid.getInstance());
			    	CharSequence[] items = {"Standard", "Satellite"};
			    	int currSelect = 0; //Default to Standard.
			    	// Preselects the entry that matches the current mode.
			    	if(isSatellite()) {
			    		currSelect = 1; //Set it to Satellite.
			    	}
			    	else {
			    		currSelect = 0; //Set it to Standard.
			    	}
			    	builder.setTitle("Choose a map view");
			    	builder.setSingleChoiceItems(items, currSelect, new DialogInterface.OnClickListener() {
			    	    @Override
			    	    public void onClick(DialogInterface dialog, int item) {
			    	    	// Item 0 is "Standard" and item 1 is "Satellite", in the order of the
			    	    	// items array.
			    	    	if(item == 0) {
			    	    		setSatellite(false);
			    	    	}
			    	    	else if(item == 1) {
			    	    		setSatellite(true);
			    	    	}
			    	    	dialog.cancel();
			    	    }
			    	});
			    AlertDialog alert = builder.create();
			    alert.show();
				}
			});

			addView(mapControl);
		}
		return true;
	}

	Button mapControl;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#getCurrentSettings()
	 */
	@Override
	public HashMap<String, Object> getCurrentSettings() {
		return currentSettings;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#getZIndex()
	 */
	@Override
	public int getZIndex() {
		return zIndex;
	}

	public void hideAllBalloons() {
		List<Overlay> mapOverlays = getOverlays();
		for (int currentOverlay = 0; currentOverlay < mapOverlays.size(); currentOverlay++) {
			// Overlays that are not BalloonItemizedOverlay throw on the cast, and the exception is
			// ignored, so they are skipped.
			try {
				((BalloonItemizedOverlay) mapOverlays.get(currentOverlay)).hideBalloon();
			} catch (Exception e) {
				// Overlays without a balloon are skipped.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#receiveMessage(java.util.HashMap)
	 */
	@Override
	public void receiveMessage(HashMap<Object, Object> message) {
		String type = (String) message.get("type");
		ArrayList params = (ArrayList) message.get("params");

		// params[0] must be the string "true"; this handler only hides the view.
		if (type.equals("set_hidden") && Boolean.parseBoolean((String) params.get(0))) {
			setVisibility(INVISIBLE);
		}

		if (type.equals("remove_overlay") && Boolean.parseBoolean((String) params.get(0))) {
			// Empties each "locations" point list inside the stored settings, so the configure
			// call below adds no points and, without max and min settings, centers on (0, 0) at
			// the minimum span.
			ArrayList overlays = (ArrayList) currentSettings.get("overlays");
			HashMap nextChild = null;
			for (int a = 0; a < overlays.size(); a++) {
				nextChild = (HashMap) overlays.get(a);
				String overlayType = (String) nextChild.get("type");
				if (overlayType.equals("locations")) {
					ArrayList points = (ArrayList) nextChild.get("points");
					points.clear();
				}
			}

			List<Overlay> mapOverlays = getOverlays();
			// Clearing the overlays and the cache together ensures configure rebuilds every
			// overlay instead of appending to old ones.
			mapOverlays.clear();
			overLaysMap.clear();
			configure(currentSettings);
		}

		if (type.equals("replacePoints")) {
			// params[0] is the new point list; each "locations" overlay ends up sharing this same
			// list object.
			ArrayList newPoints = (ArrayList) params.get(0);

			ArrayList overlays = (ArrayList) currentSettings.get("overlays");
			HashMap nextChild = null;
			for (int a = 0; a < overlays.size(); a++) {
				nextChild = (HashMap) overlays.get(a);
				String overlayType = (String) nextChild.get("type");
				if (overlayType.equals("locations")) {
					ArrayList points = (ArrayList) nextChild.get("points");
					points.clear();
					nextChild.put("points", newPoints);
				}
			}

			List<Overlay> mapOverlays = getOverlays();
			mapOverlays.clear();
			overLaysMap.clear();

			configure(currentSettings);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#setZIndex(int)
	 */
	@Override
	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}
}
