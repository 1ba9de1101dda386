/*
 * Scans QR codes from the live camera preview and hands the first decoded text back to the caller.
 * The camera is opened and wired up in onResume and released in onPause, so it is held only while
 * the screen is in front. Every preview frame goes to onPreviewFrame, which tries the shared
 * QRCodeReader and finishes the activity on the first success.
 */
package com.bribevex.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描二维码：识别成功后以 "result" 返回内容
 */
public class MipcaActivityCapture extends Activity implements Camera.PreviewCallback {

    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private Camera.Size previewSize;
    private SurfaceView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        previewView = findViewById(R.id.preview_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        // Read once per resume, before the preview callback is set, because onPreviewFrame needs
        // the frame size to wrap the raw bytes.
        previewSize = camera.getParameters().getPreviewSize();
        try {
            camera.setPreviewDisplay(previewView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before stopping and releasing so that no frame arrives for a
        // released camera. The field is nulled because onResume opens a new camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Treats the first width*height bytes of the frame, the luminance plane of the default
        // NV21 preview format, as a grayscale image covering the whole frame, unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        } catch (ReaderException e) {
            // 本帧未识别到二维码，继续扫描
        } finally {
            // Clears the reader's state after every attempt, success or not, so the next frame is
            // decoded fresh.
            reader.reset();
        }
    }
}
