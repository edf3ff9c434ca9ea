package org.valnerex.hybrid;

import android.graphics.Color;
import android.view.View;

import java.util.HashMap;

/**
 * Helpers shared by the views.
 */
public class ViewUtils {

	/**
	 * "clear" and "transparent" give a transparent color; any other value is read by
	 * Color.parseColor, such as "#RRGGBB" or "red".
	 */
	public static int parseColorString(String color) {
		if (color.equals("clear") || color.equals("transparent")) {
			return Color.TRANSPARENT;
		}
		return Color.parseColor(color);
	}

	/**
	 * Sets the layout params, "backgroundColor" and "visibility" ("invisible", "gone" or visible)
	 * of a view from its settings; absent values leave the view as it is.
	 * 
	 * @return the settings' "z-index", or the given one when there is none
	 */
	static int applySettings(View view, HashMap<String, Object> settings, int zIndex) {
		view.setLayoutParams(LayoutParamsFactory.build(settings));
		String backgroundColor = (String) settings.get("backgroundColor");
		if (backgroundColor != null) {
			view.setBackgroundColor(parseColorString(backgroundColor));
		}
		String visibility = (String) settings.get("visibility");
		if (visibility != null) {
			view.setVisibility(visibility.equals("invisible") ? View.INVISIBLE
					: (visibility.equals("gone") ? View.GONE : View.VISIBLE));
		}
		Object settingsZIndex = settings.get("z-index");
		return (settingsZIndex != null ? ((Number) settingsZIndex).intValue() : zIndex);
	}
}
