package org.valnerex.hybrid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.HashMap;

import org.json.JSONException;
import org.quickconnect.QuickConnect;
import org.robolectric.Robolectric;
import org.valnerex.json.JSONUtilities;

/**
 * Test helpers: start the app, send it commands as a page or plugin would, read its polled messages.
 */
class Hybrid {
	static QCAndroid start() {
		return Robolectric.setupActivity(QCAndroid.class);
	}

	/** JSON, with ' for ", to plain maps and lists. */
	static <T> T json(String text) {
		try {
			return (T) JSONUtilities.parse(text.replace('\'', '"'));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static void command(String command, String parametersJson) {
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("parameters", json(parametersJson));
		QuickConnect.handleRequest(command, request);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes a view through the createView command and returns the view tagged with its id. */
	static <T extends View> T createView(String type, String settingsJson) {
		command("createView", "{'type':'" + type + "','settings':" + settingsJson + "}");
		HashMap<String, Object> settings = json(settingsJson);
		return (T) QCAndroid.getInstance().findViewById(android.R.id.content).findViewWithTag(settings.get("id"));
	}

	static QCWebViewJSInterface qcNative(QCWebView view) {
		return (QCWebViewJSInterface) shadowOf(view).getJavascriptInterface("qcNative");
	}

	/** The main view's next polled message, as the page gets it. */
	static String poll() {
		return qcNative(QCAndroid.getInstance().mainView).poll();
	}

	/** The main view's next polled call as "[function, arguments...]", or null. */
	static String polled() {
		String message = poll();
		int comma = (message + ",").indexOf(',');
		return (message == null ? null : json("[\"" + message.substring(0, comma) + "\"" + message.substring(comma) + "]").toString());
	}

	static String lastUrl(QCWebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}
}
