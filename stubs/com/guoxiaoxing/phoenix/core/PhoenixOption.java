package com.guoxiaoxing.phoenix.core;

import android.app.Activity;
import android.content.Intent;

import com.guoxiaoxing.phoenix.picker.Phoenix;

/**
 * Stand-in for the Phoenix media picker (not served): it opens the system's picker for the chosen
 * file type. The display options of the library's own picker have no effect on the system's.
 */
public class PhoenixOption {

    public static final int THEME_DEFAULT = 0;

    private String fileType = "*/*";

    public PhoenixOption fileType(String fileType) {
        this.fileType = fileType;
        return this;
    }

    public PhoenixOption theme(int theme) { return this; }

    public PhoenixOption maxPickNumber(int number) { return this; }

    public PhoenixOption minPickNumber(int number) { return this; }

    public PhoenixOption spanCount(int count) { return this; }

    public PhoenixOption enablePreview(boolean enable) { return this; }

    public PhoenixOption enableCamera(boolean enable) { return this; }

    public PhoenixOption enableAnimation(boolean enable) { return this; }

    public PhoenixOption enableCompress(boolean enable) { return this; }

    public PhoenixOption compressPictureFilterSize(int kb) { return this; }

    public PhoenixOption compressVideoFilterSize(int kb) { return this; }

    public PhoenixOption thumbnailHeight(int height) { return this; }

    public PhoenixOption thumbnailWidth(int width) { return this; }

    public PhoenixOption enableClickSound(boolean enable) { return this; }

    public PhoenixOption enableGif(boolean enable) { return this; }

    public PhoenixOption mediaFilterSize(int kb) { return this; }

    public PhoenixOption videoFilterTime(int seconds) { return this; }

    public PhoenixOption recordVideoTime(int seconds) { return this; }

    /**
     * The type argument is ignored and the system picker always opens, unlike Phoenix, where type
     * chooses what is started. Phoenix.context is set to the application context first.
     */
    public void start(Activity activity, int type, int requestCode) {
        Phoenix.context = activity.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(fileType).addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }
}
