package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's maps add-on, which no registry serves. It draws no map: it keeps the
 * centre and spans in micro-degrees, moves them on drags and zoom buttons, projects pixels over
 * its own size, hands taps to its overlays and places children given a point where it falls.
 */
public class MapView extends ViewGroup {
	private static final int MAX_LAT_SPAN = 180000000;
	private static final int MAX_LON_SPAN = 360000000;

	private int centerLatE6 = 0;
	private int centerLonE6 = 0;
	private int latSpanE6 = MAX_LAT_SPAN;
	private int lonSpanE6 = MAX_LON_SPAN;
	private boolean satellite = false;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls;

	// Where the finger went down, and the centre then.
	private float downX;
	private float downY;
	private int downLatE6;
	private int downLonE6;
	private boolean dragging = false;

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(centerLatE6, centerLonE6);
	}

	public int getLatitudeSpan() {
		return latSpanE6;
	}

	public int getLongitudeSpan() {
		return lonSpanE6;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setBuiltInZoomControls(boolean on) {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setSpans(latSpanE6 / 2, lonSpanE6 / 2);
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setSpans(latSpanE6 * 2, lonSpanE6 * 2);
				}
			});
			addView(zoomControls);
		}
		zoomControls.setVisibility(on ? VISIBLE : GONE);
	}

	void moveTo(int latE6, int lonE6) {
		centerLatE6 = latE6;
		centerLonE6 = lonE6;
		requestLayout();
	}

	void setSpans(int latE6, int lonE6) {
		latSpanE6 = Math.max(1, Math.min(latE6, MAX_LAT_SPAN));
		lonSpanE6 = Math.max(1, Math.min(lonE6, MAX_LON_SPAN));
		requestLayout();
	}

	public Projection getProjection() {
		final int width = getWidth();
		final int height = getHeight();
		return new Projection() {
			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint(centerLatE6 + (int) ((long) latSpanE6 * (height / 2 - y) / height),
						centerLonE6 + (int) ((long) lonSpanE6 * (x - width / 2) / width));
			}

			public Point toPixels(GeoPoint in, Point out) {
				Point point = (out != null ? out : new Point());
				point.set(width / 2 + (int) ((long) (in.getLongitudeE6() - centerLonE6) * width / lonSpanE6),
						height / 2 - (int) ((long) (in.getLatitudeE6() - centerLatE6) * height / latSpanE6));
				return point;
			}
		};
	}

	/**
	 * A drag moves the centre by the dragged share of the spans; a tap, an up without a drag, goes
	 * to the overlays, the top one first. A map that is not clickable takes no touches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		float dx = event.getX() - downX;
		float dy = event.getY() - downY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downLatE6 = centerLatE6;
			downLonE6 = centerLonE6;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragging = true;
			}
			if (dragging) {
				moveTo(downLatE6 + (int) (latSpanE6 * (double) dy / getHeight()),
						downLonE6 - (int) (lonSpanE6 * (double) dx / getWidth()));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(point, this)) {
						break;
					}
				}
			}
			dragging = false;
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Children with MapView.LayoutParams sit at their point, aligned by their alignment; others
	 * sit in the top right corner, and the zoom controls at the bottom centre.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Projection projection = getProjection();
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				Point at = projection.toPixels(params.point, null);
				Gravity.apply(params.alignment, width, height, new Rect(at.x, at.y, at.x, at.y), frame);
			} else if (child == zoomControls) {
				Gravity.apply(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, width, height,
						new Rect(0, 0, getWidth(), getHeight()), frame);
			} else {
				frame.set(getWidth() - width, 0, getWidth(), height);
			}
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	/**
	 * Places a child at a point of the map.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
