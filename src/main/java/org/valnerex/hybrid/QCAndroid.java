package org.valnerex.hybrid;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The activity that starts the program: it maps the views' commands and shows the main web view,
 * which loads the app's index.html and receives the polled messages.
 */
public class QCAndroid extends Activity {

	private static QCAndroid instance = null;
	QCWebView mainView;

	public static QCAndroid getInstance() {
		return instance;
	}

	/**
	 * @return whether the app is debuggable; false while no activity has started
	 */
	public static boolean debugMode() {
		return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * @return the app's resources
	 */
	public static Resources R() {
		return instance.getResources();
	}

	/**
	 * @return the package that the app's resources are found under
	 */
	public String getActualPackageName() {
		return getPackageName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		new QCViewsPlugin().mapCommands();

		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put("id", "main");
		settings.put("url", "file:///android_asset/index.html");
		mainView = new QCWebView(this, new HashMap<Object, Object>(settings));
		setContentView(mainView);
		mainView.configure(settings);
	}

	/**
	 * Queues a call of the page's function for the main view: the function's name, then each
	 * argument as JSON, so that qcNative.poll() hands the page "function,arg1,arg2". Turns the
	 * page's polling on again when it has stopped. May be called from any thread.
	 */
	public static void addPolledMessage(String function, ArrayList args) {
		ArrayList<String> message = new ArrayList<String>();
		message.add(function);
		for (Object arg : args) {
			Object json = JSONObject.wrap(arg);
			message.add(json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json));
		}
		final QCWebView view = instance.mainView;
		view.polledMessages.add(message);
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!view.pollingEnabled) {
					view.setPollingEnabled(true);
				}
			}
		});
	}
}
