/*
 * Registers a "Browser" view type: a QCWebView whose client is QCWebViewClient_Browser, so its
 * navigations go through the urlChange watchers.
 */
package org.valnerex.hybrid;

import java.util.HashMap;

public class QCWebView_Browser extends QCWebView {
	
	static
	{
		QCViewsPlugin.registerViewType("Browser", QCWebView_Browser.class);
	}
	public QCWebView_Browser(QCAndroid android, HashMap<Object, Object> viewParams) {
		super(android, viewParams);
		this.setWebViewClient(new QCWebViewClient_Browser());
	}
	
}
