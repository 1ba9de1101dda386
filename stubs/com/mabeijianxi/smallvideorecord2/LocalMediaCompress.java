package com.mabeijianxi.smallvideorecord2;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the small-video recorder library (not served): it re-encodes nothing. It copies the
 * video into the cache folder and writes a JPEG thumbnail of the frame at captureThumbnailsTime.
 * On failure the paths it answers stay null.
 */
public class LocalMediaCompress {

    private final LocalMediaConfig config;

    public LocalMediaCompress(LocalMediaConfig config) {
        this.config = config;
    }

    /**
     * This stub copies the video unchanged into a new time-named folder under the cache path and
     * takes the thumbnail with MediaMetadataRetriever, unlike the library, which re-encodes the
     * video with FFmpeg. After any failure, including a null frame, both answered paths stay null.
     */
    public OnlyCompressOverBean startCompress() {
        OnlyCompressOverBean bean = new OnlyCompressOverBean();
        File source = new File(config.getVideoPath());
        File dir = new File(JianXiCamera.getVideoCachePath(), String.valueOf(System.currentTimeMillis()));
        dir.mkdirs();
        File video = new File(dir, source.getName());
        File thumbnail = new File(dir, "thumbnail.jpg");
        try {
            copy(new FileInputStream(source), video);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(source.getPath());
            Bitmap frame = retriever.getFrameAtTime(config.getCaptureThumbnailsTime() * 1000000L);
            retriever.release();
            OutputStream out = new FileOutputStream(thumbnail);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            bean.setVideoPath(video.getPath());
            bean.setPicPath(thumbnail.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        for (int len; (len = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }
}
