package com.bribevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** City from the last known location, QR code from the camera. */
@Config(shadows = {Bridge.RecordingWebView.class, ScanCityTest.ShanghaiGeocoder.class, ScanCityTest.OneCamera.class})
public class ScanCityTest extends Bridge {

    /** The geocoding service: every place is in Shanghai's Pudong. */
    @Implements(Geocoder.class)
    public static class ShanghaiGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("上海市");
            address.setLocality("浦东新区");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void cityFromLastKnownLocation() {
        launch(null);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.22);
        location.setLongitude(121.54);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        page("{\"action\":\"getCity\"}");
        assertEquals("javascript:setLocationStrMe('上海市','浦东新区')", lastUrl());
    }

    /** A phone's cameras: opening one that it doesn't have fails, as on a device. */
    @Implements(Camera.class)
    public static class OneCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            if (cameraId >= getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    /** An NV21 preview frame of 640x480, with a QR code of text drawn on it, or blank. */
    private static byte[] frame(String text) throws Exception {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        BitMatrix code = text == null ? new BitMatrix(640, 480) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                frame[y * 640 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void qrCodeFromCameraGoesToPage() throws Exception {
        launch(null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page("{\"action\":\"scanQRcode\"}");
        ShadowActivity.IntentForResult toCapture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), toCapture.intent.getComponent().getClassName());
        ActivityController<MipcaActivityCapture> capture = Robolectric.buildActivity(MipcaActivityCapture.class, toCapture.intent).setup();
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");

        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(capture.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("https://app.shop.example/coupon/42"));
        assertTrue(capture.get().isFinishing());
        capture.pause();
        assertTrue(shadowOf(camera).isReleased());

        shadowOf(activity).receiveResult(toCapture.intent, shadowOf(capture.get()).getResultCode(),
                shadowOf(capture.get()).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        assertEquals("javascript:scanQRcode(\"https://app.shop.example/coupon/42\")", lastUrl());
        shadowOf(activity).receiveResult(toCapture.intent, Activity.RESULT_OK, new Intent().putExtra("result", "It's 50% off"));
        assertEquals("javascript:scanQRcode(\"It\\u0027s 50%25 off\")", lastUrl());
    }
}
