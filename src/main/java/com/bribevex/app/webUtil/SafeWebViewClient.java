/*
 * Routes WebView navigation and page events to IndexActivity. tel: links go to callPhone, any
 * other non-http(s) scheme goes to outLink, and http(s) loads stay in the WebView. Page start and
 * finish toggle the loading indicator, and a load error shows the no-network view whatever the
 * error code.
 */
package com.bribevex.app.webUtil;

import android.graphics.Bitmap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bribevex.app.IndexActivity;

public class SafeWebViewClient extends WebViewClient {

    private final IndexActivity activity;

    public SafeWebViewClient(IndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Checked first because tel: is also not a network URL and would otherwise reach outLink.
        if (url.startsWith("tel:")) {
            activity.callPhone(url);
            return true;
        }
        if (!URLUtil.isNetworkUrl(url)) {
            // 其他应用的链接
            activity.outLink(url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.showLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.hideLoading();
    }

    // 主页面加载失败
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        activity.showNoNetwork(true);
    }
}
