package com.mabeijianxi.smallvideorecord2;

import android.os.Build;

/**
 * Stand-in for the small-video recorder library (not served): device checks.
 */
public class DeviceUtils {

    public static boolean isZte() {
        return Build.MANUFACTURER.toLowerCase().contains("zte");
    }
}
