package com.mabeijianxi.smallvideorecord2.model;

/**
 * Stand-in for the small-video recorder library (not served): what to compress. The stand-in
 * re-encodes nothing, so frame rate, scale and rate mode are taken and left unused.
 */
public class LocalMediaConfig {

    private String videoPath;
    private int captureThumbnailsTime;

    public String getVideoPath() {
        return videoPath;
    }

    public int getCaptureThumbnailsTime() {
        return captureThumbnailsTime;
    }

    public static class Buidler {

        private final LocalMediaConfig config = new LocalMediaConfig();

        public Buidler setVideoPath(String videoPath) {
            config.videoPath = videoPath;
            return this;
        }

        public Buidler captureThumbnailsTime(int seconds) {
            config.captureThumbnailsTime = seconds;
            return this;
        }

        public Buidler doH264Compress(AutoVBRMode mode) {
            return this;
        }

        public Buidler setFramerate(int framerate) {
            return this;
        }

        public Buidler setScale(float scale) {
            return this;
        }

        public LocalMediaConfig build() {
            return config;
        }
    }
}
