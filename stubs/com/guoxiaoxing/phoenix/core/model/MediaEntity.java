package com.guoxiaoxing.phoenix.core.model;

/**
 * Stand-in for the Phoenix media picker (not served): one picked file.
 */
public class MediaEntity {

    /**
     * Only the path is kept; the library's entity carries more.
     */
    private final String localPath;

    public MediaEntity(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }
}
