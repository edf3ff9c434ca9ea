package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Stand-in for Google's maps add-on, which no registry serves: an overlay of items drawn with
 * markers. A tap that falls inside an item's marker, placed by the marker's bounds around the
 * item's point, is handed to onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private ArrayList<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		marker.setBounds(-width / 2, -marker.getIntrinsicHeight(), width - width / 2, 0);
		return marker;
	}

	/**
	 * Takes the items from createItem, once for each index below size().
	 */
	protected final void populate() {
		ArrayList<Item> populated = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			populated.add(createItem(i));
		}
		items = populated;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public Item getItem(int position) {
		return items.get(position);
	}

	public void setFocus(Item item) {
		focus = item;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		// The last item is drawn on top, so it is hit first.
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Point at = projection.toPixels(item.getPoint(), null);
			Rect bounds = (item.marker != null ? item.marker : defaultMarker).getBounds();
			if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
