package com.guoxiaoxing.phoenix.picker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.guoxiaoxing.phoenix.core.PhoenixOption;
import com.guoxiaoxing.phoenix.core.model.MediaEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Phoenix media picker (not served): the picked file as a readable local path
 * (a file Uri as it is, other Uris copied into the cache folder).
 */
public class Phoenix {

    public static Context context;

    public static PhoenixOption with() {
        return new PhoenixOption();
    }

    public static List<MediaEntity> result(Intent data) {
        List<MediaEntity> result = new ArrayList<MediaEntity>();
        Uri uri = data.getData();
        if ("file".equals(uri.getScheme())) {
            result.add(new MediaEntity(uri.getPath()));
            return result;
        }
        File file = new File(context.getCacheDir(), "phoenix_" + System.currentTimeMillis());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            result.add(new MediaEntity(file.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
