/*
 * Tests picture and video uploads end to end against an HTTP server on a free local port. setUp
 * starts the server before the launch. Each test sends a page message, answers the picker with a
 * file in the cache directory, and waits for the app's upload thread to load its answer into the
 * page or show a toast. The handler keeps the Authorization header and the raw body for the
 * assertions, and replies with the JSON in answer, which a test may change before uploading.
 */
package com.bribevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Picture and video upload to a local server. */
public class UploadTest extends Bridge {

    private HttpServer server;
    /**
     * This field and the next two are volatile because the server's handler thread writes or reads
     * them while the test thread does too.
     */
    private volatile String answer = "{\"code\":\"00\",\"id\":\"7\",\"url\":\"http://127.0.0.1/a.jpg\"}";
    private volatile String received = "";
    private volatile String authorization;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", exchange -> {
            // getFirst gives null when no Authorization header came.
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            // ISO-8859-1 maps each byte to one char, so binary content such as the JPEG start
            // bytes FF D8 can be found as the chars U+00FF U+00D8.
            received = body.toString("ISO-8859-1");
            byte[] reply = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The address is percent-encoded in the same way the page sends its fields, with the port
        // read back after binding to port 0.
        url = "http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort() + "%2Fup";
        launch(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        OutputStream out = new FileOutputStream(file);
        // This writes a real 64x64 JPEG, so the uploaded body contains the JPEG start bytes the
        // first test looks for.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private void answerPicker(Activity from, File file) {
        // Takes the next request for a result and answers it with RESULT_OK and a file URI, as the
        // system picker would.
        Intent picker = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Waits for the app's upload thread and its answer to the page. */
    private void awaitUpload() throws InterruptedException {
        String before = lastUrl();
        // The wait stops once the page URL changes or any toast has been shown, or after about 5
        // seconds. A toast from earlier in the same test would end the wait at once.
        for (int i = 0; i < 100 && lastUrl().equals(before) && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void pictureIsUploadedWithBearerToken() throws Exception {
        page("{\"action\":\"getPic\",\"token\":\"t1\",\"type\":\"avatar\",\"url\":\"" + url + "\"}");
        // peek leaves the request queued, so answerPicker can still take it.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        answerPicker(activity, picture("a.jpg"));
        awaitUpload();
        assertEquals("javascript:setUploadImage('7','http://127.0.0.1/a.jpg','avatar')", lastUrl());
        assertEquals("Bearer t1", authorization);
        // The image must arrive in the multipart field photo, with its JPEG bytes intact.
        assertTrue(received.contains("name=\"photo\"; filename=") && received.contains("\u00FF\u00D8"));
    }

    @Test
    public void otherCodeSaysUploadFailed() throws Exception {
        // Any code other than 00 is expected to end in the upload-failed toast.
        answer = "{\"code\":\"01\"}";
        page("{\"action\":\"getPic\",\"token\":\"t1\",\"type\":\"avatar\",\"url\":\"" + url + "\"}");
        answerPicker(activity, picture("b.jpg"));
        awaitUpload();
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
    }

    private File video() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp4");
        OutputStream out = new FileOutputStream(video);
        out.write("not really a video".getBytes());
        out.close();
        // The file is not a real video, so a frame at 1,000,000 µs (1 s) is registered for the
        // retriever to return as the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000L,
                Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        return video;
    }

    @Test
    public void pickedVideoIsUploadedWithThumbnail() throws Exception {
        page("{\"action\":\"getVideo\",\"token\":\"t2\",\"type\":\"clip\",\"url\":\"" + url + "\"}");
        answerPicker(activity, video());
        // the compression runs off the main thread, and the upload starts after it
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        awaitUpload();
        assertEquals("javascript:setUploadVideo('7','http://127.0.0.1/a.jpg','clip')", lastUrl());
        // The video's bytes are sent unchanged, in the same photo field that pictures use.
        assertTrue(received.contains("name=\"photo\"") && received.contains("not really a video"));
    }

    @Test
    public void recordedVideoGoesThroughRecorderToUpload() throws Exception {
        // model 1 makes the app open the recorder instead of the picker. duration 5 must reach the
        // capture intent as its limit in seconds.
        page("{\"action\":\"getVideo\",\"token\":\"t2\",\"type\":\"clip\",\"model\":\"1\",\"duration\":\"5\",\"url\":\"" + url + "\"}");
        Intent toRecorder = shadowOf(activity).getNextStartedActivity();
        Activity recorder = Robolectric.buildActivity(MediaRecorderActivity.class, toRecorder).setup().get();
        Intent capture = shadowOf(recorder).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(5, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // After the capture result, the recorder must finish and hand the file on to
        // SendSmallVideoActivity, whose setup starts the upload.
        answerPicker(recorder, video());
        assertTrue(recorder.isFinishing());
        Intent toSend = shadowOf(recorder).getNextStartedActivity();
        Robolectric.buildActivity(SendSmallVideoActivity.class, toSend).setup();
        awaitUpload();
        assertEquals("javascript:setUploadVideo('7','http://127.0.0.1/a.jpg','clip')", lastUrl());
    }

    @Test
    public void videoWithEmptyTokenDoesNothing() {
        page("{\"action\":\"getVideo\",\"token\":\"\",\"type\":\"clip\",\"url\":\"" + url + "\"}");
        // the camera permission request alone, no picker
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A second request here would mean a picker opened despite the empty token.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void toUploadFileFeedsProgressBar() throws Exception {
        page("{\"action\":\"getPic\",\"token\":\"t3\",\"type\":\"avatar\",\"url\":\"" + url + "\"}");
        answerPicker(activity, picture("c.jpg"));
        awaitUpload();
        // Cleared so the assertions below see only the body sent by toUploadFile.
        received = "";
        activity.toUploadFile("1");
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // The bar shows while the upload runs and is hidden when it ends. This loop waits up to
        // about 5 seconds for that.
        for (int i = 0; i < 100 && progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.GONE, progressBar.getVisibility());
        assertTrue(progressBar.getMax() > 0 && progressBar.getProgress() > 0);
        // The new request must name c.jpg, the file picked earlier, in the field pic, with a type
        // field beside it.
        assertTrue(received.contains("name=\"pic\"; filename=\"c.jpg\"") && received.contains("name=\"type\""));
    }
}
