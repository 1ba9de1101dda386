package com.guoxiaoxing.phoenix.core.model;

/**
 * Stand-in for the Phoenix media picker (not served): the file types it picks, as MIME types.
 */
public class MimeType {

    public static String ofImage() {
        return "image/*";
    }

    public static String ofVideo() {
        return "video/*";
    }
}
