package com.mabeijianxi.smallvideorecord2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the small-video recorder library (not served): it records through the system
 * camera's video capture, limited to recordTimeMax, then starts the next activity with the
 * video's path (extra VIDEO_PATH) and closes.
 */
public class MediaRecorderActivity extends Activity {

    public static final String VIDEO_PATH = "video_path";
    private static final String NEXT_ACTIVITY = "next_activity";
    private static final String CONFIG = "media_recorder_config";
    private static final int REQUEST_VIDEO_CAPTURE = 1;

    public static void goSmallVideoRecorder(Activity activity, String nextActivity, MediaRecorderConfig config) {
        activity.startActivity(new Intent(activity, MediaRecorderActivity.class)
                .putExtra(NEXT_ACTIVITY, nextActivity)
                .putExtra(CONFIG, config));
    }

    /**
     * This stub passes recording to the system camera's ACTION_VIDEO_CAPTURE. recordTimeMax is
     * turned from milliseconds into whole seconds, so 10000 becomes 10. The library instead
     * records on its own camera screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaRecorderConfig config = (MediaRecorderConfig) getIntent().getSerializableExtra(CONFIG);
        startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, config.getRecordTimeMax() / 1000), REQUEST_VIDEO_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String path = uri.getPath();
            if (!"file".equals(uri.getScheme())) {
                File video = new File(JianXiCamera.getVideoCachePath(), System.currentTimeMillis() + ".mp4");
                try {
                    LocalMediaCompress.copy(getContentResolver().openInputStream(uri), video);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                path = video.getPath();
            }
            startActivity(new Intent().setClassName(this, getIntent().getStringExtra(NEXT_ACTIVITY))
                    .putExtra(VIDEO_PATH, path));
        }
        finish();
    }
}
