package org.valnerex.hybrid;

import android.webkit.WebView;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView has no page: this one gives it a content size to scroll, records flings
 * and stores HTTP auth credentials, as a device's WebView does.
 */
@Implements(WebView.class)
public class ScrollingWebViewShadow extends ShadowWebView {
	int contentSize = 0;
	int[] fling;
	private HashMap<String, String[]> credentials = new HashMap<String, String[]>();

	@Implementation
	protected int computeHorizontalScrollRange() {
		return contentSize;
	}

	@Implementation
	protected int computeVerticalScrollRange() {
		return contentSize;
	}

	@Implementation
	protected void flingScroll(int vx, int vy) {
		fling = new int[] { vx, vy };
	}

	@Implementation
	protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
		credentials.put(host + "/" + realm, new String[] { username, password });
	}

	@Implementation
	protected String[] getHttpAuthUsernamePassword(String host, String realm) {
		return credentials.get(host + "/" + realm);
	}
}
