/*
 * Forwards every prompt() message text, unchanged, to IndexActivity.requestAction. It confirms the
 * prompt and returns true, so WebView shows no dialog and the page script blocked in prompt()
 * resumes.
 */
package com.bribevex.app.webUtil;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bribevex.app.IndexActivity;

/**
 * 页面通过 prompt() 调用原生方法
 */
public class SafeWebChromeClient extends WebChromeClient {

    private final IndexActivity activity;

    public SafeWebChromeClient(IndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        activity.requestAction(message);
        result.confirm();
        return true;
    }
}
