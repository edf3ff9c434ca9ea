package com.google.android.maps;

/**
 * Stand-in for Google's maps add-on, which no registry serves: a layer of a MapView that may take
 * the map's taps.
 */
public abstract class Overlay {
	/**
	 * @return true when this overlay handled the tap at the point
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
