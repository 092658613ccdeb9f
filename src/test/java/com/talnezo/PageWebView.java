package com.talnezo;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView as a phone runs it, for the host: a javascript: URL runs in the page (recorded here) and
 * leaves the page's URL as it is; a page URL is a navigation, reported to the WebViewClient once loaded.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    /** What the app ran in the page, in order. */
    public static final List<String> calls = new ArrayList<>();

    @RealObject
    private WebView realView;

    @Implementation
    protected void loadUrl(final String url) {
        if (url.startsWith("javascript:")) {
            calls.add(url.substring("javascript:".length()));
            return;
        }

        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                getWebViewClient().onPageFinished(realView, url);
            }
        });
    }
}
