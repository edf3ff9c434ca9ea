package org.valnerex.hybrid;

import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 *
 * @present an small console log for WebViews, this class can be instantiated on `new QCWebViewChromeClient()` by default it uses:
 * - QuickConnect Hybrid | WebView - console.log as the console header, `new QCWebViewChromeClient(String)` for personalized messages
 */
public class QCWebViewChromeClient extends WebChromeClient {
  private String consoleIdentifier;

  class ImageCheckingHandler extends Handler {
      private QCWebView wView;

      public ImageCheckingHandler(final QCWebView wView) {
          this.wView = wView;
      }

      @Override
      public void handleMessage(final Message msg) {
          // Only arg1 == 1 counts as having images; any other value, including 0, takes the
          // default branch.
          switch (msg.arg1) {
              case 1:
                  QCConsole.log(consoleIdentifier, "We have images.");
                  // The JS callback is posted to the view's own thread rather than run from this
                  // handler directly.
                  this.wView.post(new Runnable() {
                      public void run() {
                          ImageCheckingHandler.this.wView.loadUrl("javascript:qcNative.allImagesLoaded();");
                      }
                  });

                  break;

              default:
                  QCConsole.log(consoleIdentifier, "We do not have images.");
                  // With no images there is nothing to wait for, so LOADED_IMAGES is set at once
                  // and no JS callback is made.
                  this.wView.updateState(QCWebView.WebViewState.LOADED_IMAGES);
                  break;
          }
      }
  }

  public QCWebViewChromeClient() {
      this.consoleIdentifier = "QuickConnect Hybrid | WebView - console.log";
  }

  public QCWebViewChromeClient(String consoleIdentifier) {
    this.consoleIdentifier = consoleIdentifier;
  }

  @Override
  public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    if(message != null) {
      QCConsole.log(this.consoleIdentifier, message);
    }
  }

  @Override
  public void onProgressChanged(WebView view, int progress) {
    QCConsole.log(this.consoleIdentifier, "Content Loaded: " + progress + "%");

    // Every report of 100% starts a fresh image check with a new handler. Views that are not
    // QCWebView are only logged.
    if(progress == 100 && view instanceof QCWebView) {
        QCWebView qcView = (QCWebView) view;
        // Use a handler to receive whether the document has images.
        Message msg = new ImageCheckingHandler(qcView)
                            .obtainMessage();
        // WebView.documentHasImages writes 1 or 0 into msg.arg1 and sends msg back to the handler
        // it was obtained from.
        qcView.documentHasImages(msg);
    }
  }
}
