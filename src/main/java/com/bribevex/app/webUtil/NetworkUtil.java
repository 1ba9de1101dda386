/*
 * Answers connectivity questions from ConnectivityManager's active network, and having no active
 * network counts as disconnected. isWifi also requires the Wi-Fi type, so a connected mobile
 * network gives true for isNetworkConnected but false for isWifi.
 */
package com.bribevex.app.webUtil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    // 是否有网络连接
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    // 是否为 Wi-Fi 连接
    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
