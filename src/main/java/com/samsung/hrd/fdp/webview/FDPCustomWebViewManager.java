/*
 * Lets JavaScript place a FDPCustomWebView whose page comes from the url prop. Every view runs
 * JavaScript and gets a chrome client for full-screen video.
 */
package com.samsung.hrd.fdp.webview;

import android.webkit.WebView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.samsung.hrd.FullscreenableChromeClient;

/**
 * Web view whose videos can go full screen through FullscreenableChromeClient.
 */
public class FDPCustomWebViewManager extends SimpleViewManager<WebView> {

    @Override
    public String getName() {
        return "FDPCustomWebView";
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        WebView webView = new WebView(reactContext);
        webView.getSettings().setJavaScriptEnabled(true);
        // The chrome client gets whatever activity is current when the view is created.
        webView.setWebChromeClient(new FullscreenableChromeClient(reactContext.getCurrentActivity()));
        return webView;
    }

    @ReactProp(name = "url")
    public void setUrl(WebView view, String url) {
        // Each time React sets the prop, the page is loaded again in the same view.
        view.loadUrl(url);
    }
}
