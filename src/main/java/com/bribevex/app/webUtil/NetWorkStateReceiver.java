/*
 * Ignores the intent's contents and, on every broadcast it receives, reports
 * NetworkUtil.isNetworkConnected to the monitor set through setStatusMonitor. When no monitor is
 * set, broadcasts are dropped.
 */
package com.bribevex.app.webUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 网络状态变化广播
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    public interface NetStatusMonitor {
        void onNetChange(boolean netWorkState);
    }

    private NetStatusMonitor statusMonitor;

    public void setStatusMonitor(NetStatusMonitor statusMonitor) {
        this.statusMonitor = statusMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (statusMonitor != null) {
            statusMonitor.onNetChange(NetworkUtil.isNetworkConnected(context));
        }
    }
}
