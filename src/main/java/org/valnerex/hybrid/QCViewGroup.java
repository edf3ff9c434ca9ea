/*
 * A FrameLayout view that configure sets up through ViewUtils.applySettings, which covers layout
 * params, background colour and visibility. It keeps the settings and the z-index they give for
 * getCurrentSettings and getZIndex. Messages sent to it are ignored.
 */
package org.valnerex.hybrid;

import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * A native view that holds other views, configured from a settings map.
 */
public class QCViewGroup extends FrameLayout implements QCView {

	int zIndex = 0;
	HashMap<String, Object> currentSettings;

	public QCViewGroup(QCAndroid android, HashMap<Object, Object> viewParams) {
		super(android);
	}

	@Override
	public Object configure(HashMap<String, Object> settings) {
		// Passing the current zIndex keeps it when the settings carry no "z-index".
		zIndex = ViewUtils.applySettings(this, settings, zIndex);
		currentSettings = settings;
		return true;
	}

	@Override
	public HashMap<String, Object> getCurrentSettings() {
		return currentSettings;
	}

	@Override
	public int getZIndex() {
		return zIndex;
	}

	@Override
	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	@Override
	public void receiveMessage(HashMap<Object, Object> message) {
	}
}
