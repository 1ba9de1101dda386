/*
 * A screen with no UI that takes the recorded video path from the launching intent, passes it to
 * the IndexActivity registered with WelApplication, and finishes at once. That activity must have
 * been registered beforehand.
 */
package com.bribevex.app;

import android.app.Activity;
import android.os.Bundle;

import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;

/**
 * 录制完成后的页面：把视频交给首页压缩上传
 */
public class SendSmallVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoPath = getIntent().getStringExtra(MediaRecorderActivity.VIDEO_PATH);
        WelApplication.getInstance().getIndexActivity().selectVideo(videoPath);
        finish();
    }
}
