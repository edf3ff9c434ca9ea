package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for Google's maps add-on, which no registry serves: a point with a title, a snippet
 * and an optional marker of its own.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
