package org.valnerex.hybrid;

import java.util.HashMap;

/**
 * A view that is configured from a settings map and ordered by its z-index.
 */
public interface QCView
{
	public HashMap<String, Object> getCurrentSettings();

	public int getZIndex();

	public void setZIndex(int zIndex);

	/**
	 * QCLoadingView and QCMapView both return true.
	 */
	Object configure(HashMap<String, Object> settings);

	public void receiveMessage(HashMap<Object, Object> message);
}
