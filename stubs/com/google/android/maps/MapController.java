package com.google.android.maps;

/**
 * Stand-in for Google's maps add-on, which no registry serves: moves a MapView at once, without
 * animation.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point.getLatitudeE6(), point.getLongitudeE6());
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.setSpans(latSpanE6, lonSpanE6);
	}
}
