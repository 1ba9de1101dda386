package com.bribevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bribevex.app.crashUtil.SharedPrefsUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The app's frame. */
public class AppTest extends Bridge {

    private final Application app = RuntimeEnvironment.getApplication();

    private void network(Integer type) {
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startLoadsHomeAndReportsUserState() {
        SharedPrefsUtil.putStringValue(app, "xinge_account", "u1");
        launch(null);
        assertEquals("https://app.shop.example", urls().get(0));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals("javascript:updateUserState('u1','0','1','1')", lastUrl());
        controller.pause();
        assertEquals("javascript:updateUserState('u1','0','1','2')", lastUrl());
    }

    @Test
    public void offlinePanelAndItsDialog() {
        network(ConnectivityManager.TYPE_WIFI);
        launch(null);
        View panel = activity.findViewById(R.id.layout_no_internet);
        assertEquals(View.GONE, panel.getVisibility());
        network(null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("网络设置提示", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        network(ConnectivityManager.TYPE_MOBILE);
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void notOnWifiAtStartShowsPanel() {
        network(ConnectivityManager.TYPE_MOBILE);
        launch(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_internet).getVisibility());
    }

    @Test
    public void launchLinkExtraAndSavedUrlOpenShopPages() {
        launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.shop.example/?content_url=https://app.shop.example/item/1")));
        assertTrue(urls().contains("https://app.shop.example/item/1"));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shop.example/?content_url=https://other.example/x")));
        assertTrue(!urls().contains("https://other.example/x"));
        launch(new Intent().putExtra("open_url", "https://app.shop.example/item/2"));
        assertTrue(urls().contains("https://app.shop.example/item/2"));
        SharedPrefsUtil.putStringValue(app, "content_url", "https://app.shop.example/item/3");
        launch(null);
        assertTrue(urls().contains("https://app.shop.example/item/3"));
    }

    @Test
    public void telLinkCallsAfterPermission() {
        launch(null);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086");
        String[] permission = {Manifest.permission.CALL_PHONE};
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void otherAppLinkOpensOutsideAndCancelReturnsHome() {
        launch(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(!client.shouldOverrideUrlLoading(webView, "https://app.shop.example/a"));
        client.shouldOverrideUrlLoading(webView, "weixin://dl/business");
        assertEquals("weixin://dl/business", nextStarted().getDataString());
        View bar = activity.findViewById(R.id.mian_layout_havebtn);
        assertEquals(View.VISIBLE, bar.getVisibility());
        activity.findViewById(R.id.mian_btn_cancel).performClick();
        assertEquals("https://app.shop.example", lastUrl());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pageLoadShowsAndHidesIndicator() {
        launch(null);
        network(ConnectivityManager.TYPE_WIFI);
        View avi = activity.findViewById(R.id.avi);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://app.shop.example", null);
        assertEquals(View.VISIBLE, avi.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.shop.example");
        assertEquals(View.GONE, avi.getVisibility());
    }

    @Test
    public void downloadGoesToDownloadManager() {
        launch(null);
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app.shop.example/a.pdf", "", "", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        controller.pause().resume();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        idle();
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backKeyAndExitTwice() {
        launch(null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:goBack()", lastUrl());
        page("{\"action\":\"exit\"}");
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            page("{\"action\":\"exit\"}");
        } catch (SecurityException expected) {
            // System.exit(0)
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("javascript:updateUserState('0','0','1','0')", lastUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageStorageInBothForms() {
        launch(null);
        page("{\"action\":\"setMsg\",\"key\":\"cart\",\"value\":\"3\"}");
        page("{\"action\":\"getMsg\",\"key\":\"cart\"}");
        assertEquals("javascript:getMsg('cart','3')", lastUrl());
        page("setMsg*city*sh");
        page("getMsg*city");
        assertEquals("javascript:setMsg('city','sh')", lastUrl());
        page("setMsg*city");
        page("getMsg*city");
        assertEquals("javascript:setMsg('city','')", lastUrl());
    }

    @Test
    public void deviceFacts() {
        launch(null);
        page("{\"action\":\"getVersion\"}");
        assertEquals("javascript:getVersion('1.0.0')", lastUrl());
        page("{\"action\":\"getToken\"}");
        assertEquals("javascript:getToken('')", lastUrl());
        SharedPrefsUtil.putStringValue(app, "pushToken", "tok9");
        page("{\"action\":\"getToken\"}");
        assertEquals("javascript:getToken('tok9')", lastUrl());
        page("{\"action\":\"getDevice\"}");
        assertTrue(lastUrl().matches("javascript:getDevice\\('[0-9a-fA-F-]{36}'\\)"));
    }

    @Test
    public void clearCacheClearsWebViewCache() {
        launch(null);
        page("{\"action\":\"clearCache\"}");
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }

    @Test
    public void openUrlChoosesBrowserOrSaysNone() {
        launch(null);
        page("{\"action\":\"openUrl\",\"url\":\"https%3A%2F%2Fexample.org%2Fp\"}");
        assertEquals("没有匹配的程序", ShadowToast.getTextOfLatestToast());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/p")), browser);
        page("{\"action\":\"openUrl\",\"url\":\"https%3A%2F%2Fexample.org%2Fp\"}");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("请选择浏览器", chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void messageBroadcastLoadsPageOrSendsMessage() {
        launch(null);
        app.sendBroadcast(new Intent(IndexActivity.ACTION_MESSAGE).putExtra("content_url", "https://app.shop.example/m"));
        idle();
        assertEquals("https://app.shop.example/m", lastUrl());
        app.sendBroadcast(new Intent(IndexActivity.ACTION_MESSAGE).putExtra("content", "hello"));
        idle();
        assertEquals("javascript:sendMessage(\"hello\")", lastUrl());
        app.sendBroadcast(new Intent(IndexActivity.ACTION_MESSAGE).putExtra("content", "Don't miss 50% off"));
        idle();
        assertEquals("javascript:sendMessage(\"Don\\u0027t miss 50%25 off\")", lastUrl());
    }
}
