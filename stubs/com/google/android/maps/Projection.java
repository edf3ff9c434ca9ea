package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for Google's maps add-on, which no registry serves: converts between the map view's
 * pixels and points, linearly over the view from its centre and spans; (0,0) is north-west.
 */
public interface Projection {
	public GeoPoint fromPixels(int x, int y);

	public Point toPixels(GeoPoint in, Point out);
}
