/*
 * Eagerly created singleton whose returnBitMap opens the URL and decodes the stream with
 * BitmapFactory. It returns null on an I/O error or on data that cannot be decoded. The call
 * blocks on the network, so it must run off the main thread.
 */
package com.bribevex.app.webUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 下载网络图片
 */
public class BitMap {

    private static final BitMap instance = new BitMap();

    public static BitMap getInstance() {
        return instance;
    }

    public Bitmap returnBitMap(String url) {
        try {
            InputStream in = new URL(url).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
