/*
 * Process-wide uploader. Callers set the token and progress listener on the shared instance; then
 * uploadFile or uploadVideo builds an HttpFromUtil form from the files and text params and posts
 * it on a new thread. All listener callbacks run on that background thread rather than the main
 * thread, so UI work must be posted back.
 */
package com.bribevex.app.webUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * 后台线程上传文件，并回调上传进度
 */
public class UploadUtil {

    private static UploadUtil uploadUtil;
    private OnUploadProcessListener onUploadProcessListener;
    private String token;

    public static synchronized UploadUtil getInstance() {
        if (uploadUtil == null) {
            uploadUtil = new UploadUtil();
        }
        return uploadUtil;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
        this.onUploadProcessListener = onUploadProcessListener;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void uploadFile(String filePath, String fileKey, String requestURL, Map<String, String> params) {
        HttpFromUtil http = new HttpFromUtil(requestURL, token);
        http.addFileParameter(fileKey, new File(filePath));
        upload(http, params);
    }

    public void uploadVideo(String picPath, String videoPath, String requestURL, Map<String, String> params) {
        HttpFromUtil http = new HttpFromUtil(requestURL, token);
        // File parts go in this order, photo then video. The text params always come before both
        // in the body.
        http.addFileParameter("photo", new File(picPath));
        http.addFileParameter("video", new File(videoPath));
        upload(http, params);
    }

    private void upload(final HttpFromUtil http, Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            http.addTextParameter(entry.getKey(), entry.getValue());
        }
        // The listener is captured here, so changing it later does not affect an upload already
        // started. It must be non-null before upload runs, because onUploadDone is called on it
        // unconditionally.
        final OnUploadProcessListener listener = onUploadProcessListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = http.post(listener);
                    int code = conn.getResponseCode();
                    // A status of 400 or above reads the error body instead. onUploadDone gets the
                    // status and the body as UTF-8 text, or -1 and the exception message on an I/O
                    // failure.
                    InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
                    listener.onUploadDone(code, new String(HttpFromUtil.readAll(in), "UTF-8"));
                } catch (IOException e) {
                    listener.onUploadDone(-1, e.getMessage());
                }
            }
        }).start();
    }

    public interface OnUploadProcessListener {
        void onUploadDone(int responseCode, String message);

        void onUploadProcess(int uploadSize);

        void initUpload(int fileSize);
    }
}
