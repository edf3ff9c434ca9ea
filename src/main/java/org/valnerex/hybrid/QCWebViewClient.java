package org.valnerex.hybrid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generic WebViewClient that extends QuickConnect functionality
 *
 * @extends WebViewClient
 */
public class QCWebViewClient extends WebViewClient {
  /**
   * Parses a query string passed from a jsbridge request
   *
   * @param {String} query query string
   *
   * @returns {HashMap<String, String>} Query string parameters in an easy to query HashMap
   */
  public static HashMap<String, String> parseQueryString(String query) {
    return parseQueryString(query, "&", "=");
  }

  /**
   * Parses a JSBridge query string into an accessible HashMap
   *
   * @param {String} query Query string from a custom URL
   * @param {String} queryDelimiter Character separating key=value pairs (default '&')
   * @param {String} queryPairDelimiter Character separating key from value (default '=')
   */
  public static HashMap<String, String> parseQueryString(String query, String queryDelimiter, String queryPairDelimiter) {
    HashMap<String, String> parsedQuery = new HashMap<String, String>();
    // Both delimiters are regular expressions, so "|" or "." must be escaped. Example: "a=1&b=2"
    // gives {a=1, b=2}. A later duplicate key overwrites an earlier one, and "a=1=2" keeps only
    // "1". Values are not URL-decoded, and a null query throws.
    String[] queryPairs = query.split(queryDelimiter);

    for (String pair : queryPairs) {
      String[] queryKeyValue = pair.split(queryPairDelimiter);
      try {
        // A pair with no value, such as "flag", or an empty query throws here; the stack trace is
        // printed and the pair is skipped.
        parsedQuery.put(queryKeyValue[0], queryKeyValue[1]);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    return parsedQuery;
  }

  public void onLoadResource(WebView view, String url) {
    // Concatenating with "" turns a null tag into the text "null" instead of throwing.
    QCConsole.log(""+view.getTag(), "Loading resource: "+url);
  }

  public void onPageFinished(WebView view, String url) {
    // Casting assumes this client is only attached to QCWebView; any other WebView throws
    // ClassCastException.
    QCWebView childWebView = (QCWebView) view;

    QCConsole.log(""+view.getTag(), "Loaded: " + url + " | " + view.getTag());
    // javascript: and native: loads are bridge calls, so they leave the page state unchanged.
    boolean isNativeOrJSURL = (url.startsWith("javascript:") || url.startsWith("native:"));

    if(!isNativeOrJSURL) {
      childWebView.updateState(QCWebView.WebViewState.PAGE_FINISHED);
      QCConsole.log(""+view.getTag(), "Child web view finished loading.");
    }
  }

  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    QCWebView childWebView = (QCWebView) view;
    boolean isNativeOrJSURL = (url.startsWith("javascript:") || url.startsWith("native:"));

    if(!isNativeOrJSURL) {
      childWebView.updateState(QCWebView.WebViewState.PAGE_STARTED);
    }

    QCConsole.log(""+view.getTag(), "Started loading: " + url);
  }

  // Logs resources that could not be loaded
  public void onReceivedError(WebView view, int errorCode, String errorDescription, String failingUrl) {
    QCConsole.log(""+view.getTag(), "Could not retrieve: " + failingUrl + "  | " + errorCode + " - " + errorDescription);
  }

  // Proceed with stored HTTP authentication credentials, if there are any
  public void onReceivedHttpAuthRequest(WebView view,
       HttpAuthHandler handler, String host, String realm) {

    QCConsole.log(""+view.getTag(), "Need http auth for: " + host + " | " + realm);
    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);

    // With no stored pair, the request is logged and cancelled, so the load goes on without it.
    if(credentials != null && credentials.length == 2) {
      // username, password
      handler.proceed(credentials[0], credentials[1]);
    } else {
      QCConsole.log(""+view.getTag(), "Auth failed for: " + host + " | " + realm);
      handler.cancel();
    }
  }

  public void onScaleChanged(WebView view, float oldScale, float newScale) {
    QCConsole.log(""+view.getTag(), "Scale changed: " + oldScale + " => " + newScale);
  }

  /**
   * @event shouldOverrideUrlLoading QuickConnect rendition of shouldOverrideUrlLoading event, this event will convert user interaction url's into native event and call the 'urlChange' 'jsbridge' event
   *
   * This method will receive url changes from relative url's, and javascript handled url's.
   *
   * Sample link handled by javascript
   *   <a href="#" onclick="document.getElementById('iframe').contentWindow.location.href = 'http://site.example/pageName|1234';document.body.style.background='red'">
   * Sample relative link:
   *   <a href="http://host.example">
   *
   * @param {WebView} view the WebView that is processing the click
   * @param {String} url url encoded from the link, javascript that handles the url change goes through this event override
   */
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    QCWebView childWebView = (QCWebView) view;
    // true stops the WebView from loading the URL itself. false is returned only when no watched
    // URL matches or an exception is caught.
    boolean result = true;

    // Document body ready notification
    if(url.startsWith("ready://")) {
      QCConsole.log(""+view.getTag(), "Child web view document.body ready.");
      childWebView.updateState(QCWebView.WebViewState.DOC_BODY_READY);
    }
    else if (url.contains("youtube.com/")) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      QCAndroid.getInstance().startActivity(intent);
    }
    else {
      QCConsole.log(""+view.getTag(), "jsId in settings: "+childWebView.currentSettings.get("id"));

      // The URL is decoded only for this log line, and a decoding failure does not stop handling.
      try {
        QCConsole.log(""+view.getTag(), "URL of child QCWebView requesting change to: "+URLDecoder.decode(url, "utf-8"));
      }
      catch(Exception e) {
        QCConsole.log(""+view.getTag(), "URL of child QCWebView requested change and threw an exception:" + e.getLocalizedMessage());
      }

      try {
        // Relative URL pushStates and hrefs get handled here:
        if(childWebView.eventsRegister.containsKey("urlChange") && !url.startsWith("javascript:") && !url.startsWith("native:")) {
            QCConsole.log(""+view.getTag(), "URL of child QCWebView being handled by urlchange handler.");
            
            // A tag that is not a String throws here; the catch below then returns false.
            String viewTag = (String) view.getTag();
            Boolean handledByApp = true;

          int linkType = childWebView.getHitTestResult().getType();
          String extra = childWebView.getHitTestResult().getExtra();

          QCConsole.log(""+view.getTag(), "HitTest result: " + linkType + " Extra: " + extra);

          // UNKNOWN_TYPE means no tapped link. If lastTouchedApplies() is also false,
          // the view loads the URL itself and handledByApp becomes false.
          if(linkType != WebView.HitTestResult.UNKNOWN_TYPE || childWebView.lastTouchedApplies() == true) {
              QCConsole.log(""+view.getTag(), "Not js, redirect, form or other - handling url: " + url);
          } else {
              QCConsole.log(""+view.getTag(), "js, redirect, form or other - using this webview to load url: " + url);
              handledByApp = false;
              view.loadUrl(url);
          }

          // "command" must be a String and "watch" an optional list of Strings. Wrong types throw
          // and are caught below.
          HashMap<String, Object> handler = (HashMap<String, Object>) childWebView.eventsRegister.get("urlChange");
          String command = (String) handler.get("command");
          ArrayList<String> watchingUrlList = (ArrayList<String>) handler.get("watch");

          // With no watch list, every URL is forwarded. An empty list matches nothing, so it
          // returns false.
          if(watchingUrlList != null) {
            int watchedUrlLength = watchingUrlList.size();
            boolean isAKeyMatch = false;

            for (int i = 0; i < watchedUrlLength; i++) {
              String watchedUrl = watchingUrlList.get(i);

              if(url.contains(watchedUrl)) {
                isAKeyMatch = true;
              }
            }

            if(isAKeyMatch == false) {
              // No watched url matched
              return false;
            }
          }
          
          if(viewTag == null || url == null) {
            QCConsole.log(""+view.getTag(), "ERROR: Null value found in urlChanged Handler - QCWebViewClient.java: viewTag: " + viewTag + " url: " + url);
          } else {
            // The receiver depends on this order: tag, url, handledByApp as "true" or "false",
            // then the hit-test type.
            ArrayList<Object> urlChangeHandlerArgs = new ArrayList<Object>();
            urlChangeHandlerArgs.add(viewTag);
            urlChangeHandlerArgs.add(url);
            urlChangeHandlerArgs.add(handledByApp.toString());
            urlChangeHandlerArgs.add(linkType);

            ArrayList<Object> pollResult = new ArrayList<Object>();
            pollResult.add(command);
            pollResult.add(urlChangeHandlerArgs);

            QCAndroid.addPolledMessage("handleJSONRequest", pollResult);
          }
        }
      } catch (Exception e) {
        QCConsole.log(""+view.getTag(), e.getMessage());
        // On failure let the WebView handle the URL itself
        result = false;
      }
    }

    return result;
  }
}
