package com.mabeijianxi.smallvideorecord2.model;

import java.io.Serializable;

/**
 * Stand-in for the small-video recorder library (not served): how to record. The system camera
 * records, so only the longest recording time is used.
 */
public class MediaRecorderConfig implements Serializable {

    private int recordTimeMax;

    public int getRecordTimeMax() {
        return recordTimeMax;
    }

    public static class Buidler {

        private final MediaRecorderConfig config = new MediaRecorderConfig();

        public Buidler recordTimeMax(int milliseconds) {
            config.recordTimeMax = milliseconds;
            return this;
        }

        /**
         * Only recordTimeMax is kept in this stub. This and every other builder setting below is
         * ignored and simply returns the builder, whereas the library applies them to the
         * recording.
         */
        public Buidler fullScreen(boolean fullScreen) {
            return this;
        }

        public Buidler smallVideoWidth(int width) {
            return this;
        }

        public Buidler smallVideoHeight(int height) {
            return this;
        }

        public Buidler recordTimeMin(int milliseconds) {
            return this;
        }

        public Buidler maxFrameRate(int frameRate) {
            return this;
        }

        public Buidler videoBitrate(int bitrate) {
            return this;
        }

        public Buidler captureThumbnailsTime(int seconds) {
            return this;
        }

        public MediaRecorderConfig build() {
            return config;
        }
    }
}
