package org.valnerex.hybrid;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * A web view whose page talks to the app through the qcNative interface. Its page moves through
 * the WebViewState values: once finished, a script signals ready:// when the document has a
 * body; the event handlers are then added, and polling for the app's messages starts.
 */
public class QCWebView extends WebView implements QCView {

	public enum WebViewState {
		PAGE_STARTED, PAGE_FINISHED, DOC_BODY_READY, LOADED_JS, LOADED_IMAGES
	}

	/**
	 * Navigates to ready:// when the document has a body, else asks for the body again.
	 */
	private static final String READY_JS = "if(document.body){window.location.href='ready://';}else{qcNative.noDocumentBody();}";

	String uJsListenerId = UUID.randomUUID().toString();
	HashMap<String, Object> currentSettings = new HashMap<String, Object>();
	HashMap<String, Object> eventsRegister = new HashMap<String, Object>();
	WebViewState state;
	int zIndex = 0;
	ConcurrentLinkedQueue<ArrayList<String>> polledMessages = new ConcurrentLinkedQueue<ArrayList<String>>();
	volatile boolean pollingEnabled = false;
	private String lastTouchedType;

	public QCWebView(QCAndroid android, HashMap<Object, Object> viewParams) {
		super(android);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new QCWebViewClient());
		setWebChromeClient(new QCWebViewChromeClient());
		addJavascriptInterface(new QCWebViewJSInterface(this), "qcNative");
	}

	public void updateState(WebViewState newState) {
		state = newState;
		// A page made from "body" carries its own ready script, so it is not injected again.
		if (newState == WebViewState.PAGE_FINISHED && currentSettings.get("body") == null) {
			injectJS();
		} else if (newState == WebViewState.DOC_BODY_READY) {
			addEventHandlers();
		} else if (newState == WebViewState.LOADED_JS) {
			setPollingEnabled(true);
		}
	}

	/**
	 * Loads the settings' "body" HTML, led by a script that runs READY_JS once the page has
	 * loaded, or with no body injects READY_JS into the page shown. May be called from any thread.
	 */
	public void injectJS() {
		QCAndroid.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				String body = (String) currentSettings.get("body");
				if (body != null) {
					loadDataWithBaseURL(null, "<script type=\"text/javascript\">window.onload=function(){" + READY_JS
							+ "};</script>" + body, "text/html", "utf-8", null);
				} else {
					loadUrl("javascript:" + READY_JS);
				}
			}
		});
	}

	/**
	 * Injects the listeners of the registered events but urlChange, replacing earlier ones. Each
	 * sends the event's target (its action, href, value or id) with qcNative.send, under the index
	 * of its registration (-1 for a single one). Touches are reported with qcNative.touchDetected, and
	 * the page's changeParentVisibility(visibility) sends this view's tag and the visibility.
	 */
	public void addEventHandlers() {
		StringBuilder script = new StringBuilder("javascript:(function(){(window.qcOff||[]).forEach(function(off){off();});"
				+ "window.qcOff=[];function listen(type,f){document.addEventListener(type,f,true);"
				+ "window.qcOff.push(function(){document.removeEventListener(type,f,true);});}"
				+ "function on(type,event,index){listen(type,function(e){var t=e.target;qcNative.send('" + uJsListenerId
				+ "',event,String(t.action||t.href||t.value||t.id||''),index);});}"
				+ "listen('touchstart',function(e){qcNative.touchDetected(e.target.tagName.toLowerCase(),e.target.id);});"
				+ "window.changeParentVisibility=function(visibility){qcNative.send('" + uJsListenerId + "','changeParentVisibility',"
				+ JSONObject.quote(String.valueOf(getTag())) + ",visibility);};");
		for (String event : eventsRegister.keySet()) {
			if (event.equals("urlChange")) {
				continue;
			}
			// "onSubmit" listens to "submit".
			String type = JSONObject.quote(event.replaceFirst("^on", "").toLowerCase());
			Object registration = eventsRegister.get(event);
			int count = (registration instanceof ArrayList ? ((ArrayList) registration).size() : 1);
			for (int index = 0; index < count; index++) {
				script.append("on(" + type + "," + JSONObject.quote(event) + ","
						+ (registration instanceof ArrayList ? index : -1) + ");");
			}
		}
		script.append("qcNative.updatedEventHandlers();})()");
		loadUrl(script.toString());
	}

	/**
	 * Tag from "id", layout params, "backgroundColor", "visibility", "z-index" and the
	 * "eventHandlers"; then loads "url" or, with "body" and no url, the body.
	 */
	@Override
	public Object configure(HashMap<String, Object> settings) {
		currentSettings = settings;
		setTag(settings.get("id"));
		zIndex = ViewUtils.applySettings(this, settings, zIndex);
		eventsRegister = (settings.get("eventHandlers") != null ? (HashMap<String, Object>) settings.get("eventHandlers")
				: new HashMap<String, Object>());
		if (settings.get("url") != null) {
			loadUrl((String) settings.get("url"));
		} else if (settings.get("body") != null) {
			injectJS();
		}
		return true;
	}

	/**
	 * @return the oldest queued message, or null
	 */
	public ArrayList<String> popPolledMessage() {
		return polledMessages.poll();
	}

	/**
	 * On starts the page's poll loop, which calls the function each message names with its
	 * arguments and ends when poll answers "stop"; a loop already running is not doubled. Off
	 * records that the loop has ended.
	 */
	public void setPollingEnabled(boolean enabled) {
		pollingEnabled = enabled;
		if (enabled) {
			loadUrl("javascript:(function(){if(window.qcPolling){return;}window.qcPolling=true;(function next(){"
					+ "var m=qcNative.poll();if(m=='stop'){window.qcPolling=false;return;}"
					+ "if(m){var i=m.indexOf(',');var f=(i<0?m:m.substring(0,i));"
					+ "window[f].apply(window,JSON.parse('['+(i<0?'':m.substring(i+1))+']'));}"
					+ "setTimeout(next,(m?0:100));})();})()");
		}
	}

	public void setLastTouchedType(String elementType) {
		lastTouchedType = elementType;
	}

	/**
	 * @return whether the last touch reported was on a link; each touch answers once
	 */
	public boolean lastTouchedApplies() {
		boolean applies = "a".equalsIgnoreCase(lastTouchedType);
		lastTouchedType = null;
		return applies;
	}

	public boolean canScrollX() {
		return canScrollHorizontally(1) || canScrollHorizontally(-1);
	}

	public boolean canScrollY() {
		return canScrollVertically(1) || canScrollVertically(-1);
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
