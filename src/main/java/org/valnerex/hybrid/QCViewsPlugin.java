package org.valnerex.hybrid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.quickconnect.QuickConnect;

/**
 * Keeps the native view types by name and maps the commands that make views and send them
 * messages.
 */
public class QCViewsPlugin implements QCPlugin {

	private static HashMap<String, Class> viewTypes = new HashMap<String, Class>();

	public static void registerViewType(String type, Class viewClass) {
		viewTypes.put(type, viewClass);
	}

	/**
	 * Loads the view classes, whose static blocks register their types, and maps "createView" and
	 * "messageView". QCMapView needs the QCAndroid instance to exist.
	 */
	@Override
	public void mapCommands() {
		String[] viewClasses = { "QCLoadingView", "QCMapView", "QCWebView_Browser", "QCWebWrapper" };
		for (String viewClass : viewClasses) {
			try {
				Class.forName(QCViewsPlugin.class.getPackage().getName() + "." + viewClass);
			} catch (ClassNotFoundException e) {
				QCConsole.log("QCViewsPlugin", "Missing view class: " + viewClass);
			}
		}
		QuickConnect.mapCommand("createView", new QuickConnect.CommandHandler() {
			public void handle(HashMap<String, Object> request) {
				createView((HashMap<Object, Object>) request.get("parameters"));
			}
		});
		QuickConnect.mapCommand("messageView", new QuickConnect.CommandHandler() {
			public void handle(HashMap<String, Object> request) {
				messageView((HashMap<Object, Object>) request.get("parameters"));
			}
		});
	}

	/**
	 * @param parameters
	 *            "type", a registered view type, and "settings", whose "id" tags the view
	 */
	private void createView(final HashMap<Object, Object> parameters) {
		final QCAndroid activity = QCAndroid.getInstance();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String type = (String) parameters.get("type");
				HashMap<String, Object> settings = (HashMap<String, Object>) parameters.get("settings");
				Class viewClass = viewTypes.get(type);
				if (viewClass == null) {
					QCConsole.log("QCViewsPlugin", "Unknown view type: " + type);
					return;
				}
				FrameLayout frame = (FrameLayout) activity.findViewById(android.R.id.content);
				View view = findView(frame, settings.get("id"));
				try {
					if (view == null && QCViewSingleInstance.class.isAssignableFrom(viewClass)) {
						QCViewSingleInstance single = (QCViewSingleInstance) viewClass.getMethod("getInstance").invoke(null);
						single.clean();
						view = (View) single;
					} else if (view == null) {
						view = (View) viewClass.getConstructor(QCAndroid.class, HashMap.class).newInstance(activity, parameters);
					}
				} catch (Exception e) {
					QCConsole.log("QCViewsPlugin", "Could not make a view of type " + type + ": " + e);
					return;
				}
				view.setTag(settings.get("id"));
				((QCView) view).configure(settings);
				// A single instance may still sit in the frame of an earlier activity.
				if (view.getParent() != frame) {
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					frame.addView(view);
				}
				// Ascending z-index, each brought to the front in turn, leaves the highest on top.
				ArrayList<QCView> views = new ArrayList<QCView>();
				for (int i = 0; i < frame.getChildCount(); i++) {
					if (frame.getChildAt(i) instanceof QCView) {
						views.add((QCView) frame.getChildAt(i));
					}
				}
				Collections.sort(views, new QCViewComparator());
				for (QCView ordered : views) {
					((View) ordered).bringToFront();
				}
			}
		});
	}

	/**
	 * @param parameters
	 *            "id", the tag of the view, with the "type" and "params" of the message
	 */
	private void messageView(final HashMap<Object, Object> parameters) {
		final QCAndroid activity = QCAndroid.getInstance();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				View view = findView((FrameLayout) activity.findViewById(android.R.id.content), parameters.get("id"));
				if (view == null) {
					QCConsole.log("QCViewsPlugin", "No view to message: " + parameters.get("id"));
					return;
				}
				((QCView) view).receiveMessage(parameters);
			}
		});
	}

	/**
	 * @return the QCView of the frame tagged with the id, or null
	 */
	private static View findView(FrameLayout frame, Object id) {
		for (int i = 0; i < frame.getChildCount(); i++) {
			View child = frame.getChildAt(i);
			if (child instanceof QCView && child.getTag() != null && child.getTag().equals(id)) {
				return child;
			}
		}
		return null;
	}
}
