/*
 * JUnit base for Robolectric tests of IndexActivity. A WebView shadow records every loadUrl, and
 * launch builds and resumes a fresh activity after clearing that record. page feeds one message
 * through the activity's WebChromeClient, and urls/lastUrl let tests check what was loaded. Tests
 * call launch before page, because page uses the WebView that launch finds.
 */
package com.bribevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The web page's part: starts IndexActivity as the launcher does, hands it bridge messages as the
 * page's prompt() would, and records every URL that its WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bridge.RecordingWebView.class)
public abstract class Bridge {

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so one list is shared by every WebView and every test; launch clears it.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // super runs first so that webView.getUrl, which page relies on, reflects this load.
            super.loadUrl(url);
            urls.add(url);
        }
    }

    protected ActivityController<IndexActivity> controller;
    protected IndexActivity activity;
    protected WebView webView;

    protected IndexActivity launch(Intent intent) {
        RecordingWebView.urls.clear();
        if (intent == null) {
            // With no intent given, the activity starts as a home-screen launch would, with MAIN
            // and LAUNCHER.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // setup drives create, start, resume and visible, so the activity is ready before any
        // assertion.
        controller = Robolectric.buildActivity(IndexActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        return activity;
    }

    /** One bridge message from the page, as its prompt() would send it. */
    protected void page(String message) {
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), message, "", result);
        // Runs work the activity posted to the main looper while handling the message, such as
        // page URL loads, before the test checks it.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> urls() {
        return RecordingWebView.urls;
    }

    protected static String lastUrl() {
        return urls().isEmpty() ? null : urls().get(urls().size() - 1);
    }
}
