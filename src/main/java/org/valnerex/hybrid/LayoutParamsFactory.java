package org.valnerex.hybrid;

import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * Builds the layout params of a view from its settings.
 */
public class LayoutParamsFactory {

	/**
	 * "width" and "height" in pixels, match parent when absent; "left" and "top" as margins in
	 * pixels. Each is a Number or a numeric String. No settings give a view that fills its parent.
	 */
	public static FrameLayout.LayoutParams build(HashMap settings) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				pixels(settings, "width", FrameLayout.LayoutParams.MATCH_PARENT),
				pixels(settings, "height", FrameLayout.LayoutParams.MATCH_PARENT));
		params.leftMargin = pixels(settings, "left", 0);
		params.topMargin = pixels(settings, "top", 0);
		return params;
	}

	private static int pixels(HashMap settings, String key, int absent) {
		Object value = (settings == null ? null : settings.get(key));
		if (value == null) {
			return absent;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return (int) Double.parseDouble(value.toString().trim());
	}
}
