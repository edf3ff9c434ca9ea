/*
 * Shows a tapped item's title and snippet in a balloon on the map. onTap builds one white TextView
 * the first time and adds it to the map view. Each tap after that rewrites the text and re-pins
 * the view with MapView.LayoutParams, so its bottom centre sits on the item's point. hideBalloon
 * only hides the view, which stays a child of the map and is reused on the next tap.
 */
package org.valnerex.hybrid;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An overlay whose items show a balloon with their title and snippet on the map, at the item's
 * point, when they are tapped.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	/**
	 * Null until the first tap. MapTest reads it directly to check its text, visibility and place.
	 */
	TextView balloon;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	@Override
	protected boolean onTap(int index) {
		Item item = getItem(index);
		if (balloon == null) {
			balloon = new TextView(mapView.getContext());
			balloon.setBackgroundColor(Color.WHITE);
			balloon.setTextColor(Color.BLACK);
			balloon.setPadding(10, 10, 10, 10);
			mapView.addView(balloon);
		}
		balloon.setText(item.getTitle() + "\n" + item.getSnippet());
		balloon.setLayoutParams(new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		balloon.setVisibility(View.VISIBLE);
		// True reports the tap as handled by this overlay.
		return true;
	}

	public void hideBalloon() {
		if (balloon != null) {
			balloon.setVisibility(View.GONE);
		}
	}
}
