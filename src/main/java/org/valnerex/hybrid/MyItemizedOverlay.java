package org.valnerex.hybrid;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The points of one marker image on a QCMapView, each kept with its id. Items are added in a
 * batch, and finishBatch makes them shown.
 */
public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private ArrayList<String> ids = new ArrayList<String>();

	/**
	 * @param defaultMarker
	 *            the marker of the items that have none of their own, pointing at the item with
	 *            its bottom centre
	 */
	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker), mapView);
	}

	/**
	 * @return the marker, bounded so that it is centred on its point
	 */
	public static Drawable retBoundCenter(Drawable marker) {
		return boundCenter(marker);
	}

	/**
	 * @param current
	 *            true makes the item the overlay's focused item
	 */
	public void addOverlay(OverlayItem item, String id, Boolean current) {
		addOverlay(item, id);
		if (current) {
			setFocus(item);
		}
	}

	public void addOverlay(OverlayItem item, String id) {
		items.add(item);
		ids.add(id);
	}

	/**
	 * Shows the items added since the last batch.
	 */
	public void finishBatch() {
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
}
