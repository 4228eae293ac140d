/*
 * Stand-in for the Turbolinks session (com.basecamp:turbolinks is not served here). It holds a WebView,
 * visits locations in it and reports page loads, errors and the page's Turbolinks callbacks (the
 * "TurbolinksSession" JavaScript interface) to the attached adapter on the main thread.
 */
package com.basecamp.turbolinks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession {
    public interface Listener {
        void onHttpError(int statusCode);
    }

    public final WebView webView;
    public Activity activity;
    public TurbolinksAdapter adapter;
    public TurbolinksView view;
    public String location;
    public boolean isRestoring;
    /** The last visit found its location already shown, so nothing was loaded again. */
    public boolean isRestored;

    protected final Listener listener = statusCode -> report(() -> adapter.requestFailedWithStatusCode(statusCode));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public TurbolinksSession(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(this, "TurbolinksSession");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                report(() -> adapter.onPageFinished());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl != null && failingUrl.equals(location)) {
                    onMainFrameError();
                    report(() -> adapter.onReceivedError(errorCode));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    onMainFrameError();
                    listener.onHttpError(response.getStatusCode());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                visitProposedToLocationWithAction(url, "advance");
                return true;
            }
        });
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    public void attachBridge(TurbolinksAdapter adapter) {
        this.adapter = adapter;
    }

    public void attachView(TurbolinksView view) {
        this.view = view;
        view.attachWebView(webView, isRestoring, false);
    }

    public void clearActivity() {
        activity = null;
    }

    /**
     * Visits the location, unless a restoring session already shows it.
     */
    public void onLocationChanged(String location) {
        isRestored = isRestoring && location.equals(webView.getUrl());
        if (!isRestored) {
            visit(location, "advance");
        }
    }

    public void visit(String location, String action) {
        this.location = location;
        webView.loadUrl(location);
    }

    public void setCacheEnabled(boolean enabled) {
        webView.getSettings().setCacheMode(enabled ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
    }

    /** The WebView keeps images in its one cache, so this is the same switch. */
    public void setImageCacheEnabled(boolean enabled) {
        setCacheEnabled(enabled);
    }

    /** A failed page is not shown, so the next visit loads it again. */
    protected void onMainFrameError() {
        isRestored = false;
    }

    @JavascriptInterface
    public void visitProposedToLocationWithAction(String location, String action) {
        report(() -> adapter.visitProposedToLocationWithAction(location, action));
    }

    @JavascriptInterface
    public void visitStarted(String visitIdentifier, boolean isNewVisit) {
    }

    @JavascriptInterface
    public void visitRequestCompleted(String visitIdentifier) {
    }

    @JavascriptInterface
    public void visitRequestFailedWithStatusCode(String visitIdentifier, int statusCode) {
        report(() -> adapter.requestFailedWithStatusCode(statusCode));
    }

    @JavascriptInterface
    public void visitRendered(String visitIdentifier) {
        if (view != null) {
            mainHandler.post(view::removePlaceholders);
        }
    }

    @JavascriptInterface
    public void visitCompleted(String visitIdentifier) {
        report(() -> adapter.visitCompleted());
    }

    @JavascriptInterface
    public void pageInvalidated() {
        report(() -> adapter.pageInvalidated());
    }

    private void report(Runnable call) {
        mainHandler.post(() -> {
            if (adapter != null) {
                call.run();
            }
        });
    }
}
