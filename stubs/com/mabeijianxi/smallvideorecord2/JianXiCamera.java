package com.mabeijianxi.smallvideorecord2;

import java.io.File;

/**
 * Stand-in for the small-video recorder library (not served): where recorded and compressed videos go.
 */
public class JianXiCamera {

    private static String videoCachePath;

    public static void setVideoCachePath(String path) {
        videoCachePath = path;
    }

    public static String getVideoCachePath() {
        return videoCachePath;
    }

    public static void initialize(boolean isDebug, String logPath) {
        new File(videoCachePath).mkdirs();
    }
}
