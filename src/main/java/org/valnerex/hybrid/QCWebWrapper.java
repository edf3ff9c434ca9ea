/*
 * Registers a "WebWrapper" view type: a view group holding one QCWebView built from the same
 * parameters. configure applies params to the group, then changes the map in place to put the
 * inner view at 0,0 with a transparent background.
 */
package org.valnerex.hybrid;

import java.util.HashMap;

public class QCWebWrapper extends QCViewGroup {
	static{
		QCViewsPlugin.registerViewType("WebWrapper", QCWebWrapper.class);
	}

	QCWebView webView=null;
	
	public QCWebWrapper(QCAndroid android, HashMap<Object, Object> viewParams) {
		super(android, viewParams);
		
		webView = new QCWebView(android, viewParams);
		
		this.addView(webView);
		
	}
	public Object configure(HashMap<String, Object> params) {
		super.configure(params);
		params.put("left", new Long(0));
		params.put("top", new Long(0));
		params.put("backgroundColor", "transparent");
		webView.configure(params);
		return true;
	}
}
