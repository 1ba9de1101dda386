/*
 * Hosts the app's web storefront in a WebView and answers requests from its pages by running
 * native features, then reports results back by loading javascript: URLs that call page functions.
 * requestAction takes a JSON map, or a star-separated string, and dispatches to handlers for photo
 * and video upload, WeChat and Alipay payment, WeChat sharing and mini programs, QR scanning, NFC
 * card reading with PIN encryption, and key-value storage. Long work (uploads, payment,
 * compression, thumbnail download) runs on plain threads and returns through Handler subclasses on
 * the main thread. Fields such as requestParams, token, uploadUrl, picPath and cardInfo carry
 * state between the request that sets them and the later callback that reads them.
 */
package com.bribevex.app;

import android.Manifest;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.guoxiaoxing.phoenix.core.PhoenixOption;
import com.guoxiaoxing.phoenix.core.model.MediaEntity;
import com.guoxiaoxing.phoenix.core.model.MimeType;
import com.guoxiaoxing.phoenix.picker.Phoenix;
import com.bribevex.app.Utils.DialogWidget;
import com.bribevex.app.Utils.PayPasswordView;
import com.bribevex.app.Utils.SecurityPin;
import com.bribevex.app.crashUtil.SharedPrefsUtil;
import com.bribevex.app.service.UserStateService;
import com.bribevex.app.webUtil.BitMap;
import com.bribevex.app.webUtil.HttpFromUtil;
import com.bribevex.app.webUtil.NetWorkStateReceiver;
import com.bribevex.app.webUtil.NetworkUtil;
import com.bribevex.app.webUtil.SafeWebChromeClient;
import com.bribevex.app.webUtil.SafeWebViewClient;
import com.bribevex.app.webUtil.UploadUtil;
import com.mabeijianxi.smallvideorecord2.DeviceUtils;
import com.mabeijianxi.smallvideorecord2.JianXiCamera;
import com.mabeijianxi.smallvideorecord2.LocalMediaCompress;
import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;
import com.mabeijianxi.smallvideorecord2.model.AutoVBRMode;
import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;
import com.nfc.sodo.CardManager;
import com.nfc.sodo.NFCSodo;
import com.sodo.util.NumberUtil;
import com.sodo.util.PBOC_TLVMp;
import com.sodo.util.SodoNumberUtil;
import com.sodo.util.StringUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.test.xnfc.NFCard;
import com.test.xnfc.nfcReader;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Listens for network changes through NetStatusMonitor and for UploadUtil progress through
 * OnUploadProcessListener, and forwards both to the UI.
 */
public class IndexActivity extends WelPermissionsActivity implements NetWorkStateReceiver.NetStatusMonitor, UploadUtil.OnUploadProcessListener {

    /**
     * Log tag shared by this class and its static handlers; DownloadCompleteReceiver declares its
     * own.
     */
    private static final String TAG = "IndexActivity";
    // MsgReceiver 接收的广播
    public static final String ACTION_MESSAGE = "com.bribevex.app.MESSAGE";
    /**
     * Created and registered once in onStart, guarded by a null check, and unregistered only in
     * onDestroy, so it lives across stop/start cycles.
     */
    private NetWorkStateReceiver netWorkStateReceiver;
    /**
     * Replaced and registered in every onResume and unregistered in every onPause, so each
     * foreground period has exactly one registration.
     */
    private DownloadCompleteReceiver downloadCompleteReceiver;
    /**
     * What-codes understood by Imghandler and uploadResultHandler; their values overlap
     * UiHandler's codes, which is harmless because each message goes to one handler only.
     */
    private static final int MSG_IMG_UPLOAD = 3;
    private static final int MSG_VIDEO_UPLOAD = 4;
    private NFCSodo nfcReadCard;
    /**
     * Side length in pixels of the square thumbnail attached to a WeChat share.
     */
    private static final int THUMB_SIZE = 150;
    private static final int REQUEST_PERMISSION = 40;

    /**
     * Static so isWeChatAppInstalled and Sharehandler can reach it; it is only set in onCreate, so
     * payment, sharing and install checks need onCreate to have run.
     */
    public static IWXAPI api;
    private LinearLayout layout_btn_cancel;
    private WebView webView;
    /**
     * Upload target taken from the page's "url" parameter by getPic or getVideo and read later by
     * the upload threads.
     */
    private String uploadUrl = "";
    /**
     * Holds the page-supplied token with the "Bearer " prefix added by getPic or getVideo, sent
     * with every upload.
     */
    private String token;
    /**
     * Path of the picked image for a photo upload, or of the video thumbnail after selectVideo
     * compresses a video; both upload paths decode it.
     */
    private String picPath = null;
    /**
     * Compressed video file set by selectVideo and attached by uploadVideo and toUploadFile with
     * type "2".
     */
    private String videoPath = null;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private String fileType = null;
    /**
     * The page's "type" value, echoed back unchanged in setUploadImage or setUploadVideo so the
     * page can match the result to its request.
     */
    private String reqType = null;
    private String isAvatar = null;
    private Message m;
    private List contants = new ArrayList<>();
    private String pushToken = "";

    /**
     * Time of the last exit request in milliseconds; starting at 0 makes the first exit call
     * always show the warning toast.
     */
    private long exitTime = 0;
    /**
     * Maximum video length in seconds as a string; getVideo sets it, defaulting to "10", and
     * showVideoDialog and takeVideo parse it.
     */
    private String limitDuration = null;

    /**
     * What-codes for UiHandler; TO_SELECT_PHOTO also serves as the picker's request code checked
     * in onActivityResult.
     */
    protected static final int TO_UPLOAD_FILE = 1;
    protected static final int UPLOAD_FILE_DONE = 2; // 上传文件响应
    public static final int TO_SELECT_PHOTO = 3;
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;
    protected static final int TO_UPLOAD_VIDEO = 11;

    /**
     * Overlay shown when the network is missing; tapping it opens Wi-Fi settings while still
     * offline, otherwise just hides it.
     */
    private LinearLayout layoutNoNetwork;
    /**
     * Created in field initialisation, so it binds to the thread building the activity, the main
     * thread, and UploadUtil callbacks can update views through it.
     */
    private final UiHandler uiHandler = new UiHandler(this);
    private String currentUrl = "";

    /**
     * The payment password dialog; the listener in getDecorViewDialog dismisses it and resets it
     * to null after either button.
     */
    private DialogWidget mDialogWidget = null;

    /**
     * Each handler keeps only a weak reference to the activity, so a worker thread finishing after
     * the activity is gone does not keep it alive.
     */
    private final AlipayHandler alipayHandler = new AlipayHandler(this);
    private final Imghandler imghandler = new Imghandler(this);
    private final Sharehandler sharehandler = new Sharehandler(this);

    // NFC组件
    private NfcAdapter nfcAdapter;
    /**
     * Targets this activity with SINGLE_TOP so a scanned tag arrives through onNewIntent; built in
     * scanInit and used by foreground dispatch.
     */
    private PendingIntent pendingIntent;
    /**
     * Card number from the last NFC read; setPwd and encodePin encrypt the PIN only when it is
     * non-empty, and openNFC clears it before a new read.
     */
    private String cardInfo;
    private String inputType;
    // 本地缓存
    private static final String TEMP_SMS = "temp_sms";

    /**
     * One request code for every runtime permission prompt in this class.
     */
    private final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Full set used by the no-argument permissionCheck; the smaller arrays below cover
     * camera/storage, location and phone.
     */
    private static final String[] permissionManifest = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
    };

    private static final String[] permissionPic = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static final String[] permissionLocation = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private static final String[] permissionPhone = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
    };

    /**
     * Asks for the whole array in one prompt if any single permission is missing; on releases
     * before Android M permissions are granted at install and nothing runs.
     */
    private void permissionCheck(String[] permissions) {
        // Flag left at 1 only when every permission in the loop is already granted.
        int granted = 1;
        Log.i(TAG, "请求权限：" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "请求权限");
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = 0;
                }
            }
            if (granted == 0) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Same check limited to permissionPic; when everything is already granted it opens the cameras
     * through setSupportCameraSize, and before Android M it probes the camera directly instead.
     */
    private void permissionCheckCamera() {
        Log.i(TAG, "请求权限：" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "请求权限");
            int granted = 1;
            for (String permission : permissionPic) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = 0;
                }
            }
            if (granted == 0) {
                ActivityCompat.requestPermissions(this, permissionPic, PERMISSION_REQUEST_CODE);
            } else {
               setSupportCameraSize();
            }
        } else {
            isHaveCameraPermission();
        }
    }

    /**
     * Same logic as permissionCheckCamera but over permissionManifest, the full list.
     */
    private void permissionCheck() {
        int granted = 1;
        Log.i(TAG, "请求权限：" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "请求权限");
            for (String permission : permissionManifest) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = 0;
                }
            }
            if (granted == 0) {
                ActivityCompat.requestPermissions(this, permissionManifest, PERMISSION_REQUEST_CODE);
            } else {
                setSupportCameraSize();
            }
        } else {
            isHaveCameraPermission();
        }
    }


    /**
     * Points the recording library's cache at a folder inside the public DCIM directory and then
     * initialises it; runs from onCreate before any recording.
     */
    public static void initSmallVideo() {
        File appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (DeviceUtils.isZte()) {
            // 中兴设备：目录不存在时改用 sdcard-ext 路径
            if (appDir.exists()) {
                JianXiCamera.setVideoCachePath(appDir + "/mabeijianxi/");
            } else {
                // Rewrites the path only in its "/sdcard/" segment, e.g. "/sdcard/DCIM" becomes
                // "/sdcard-ext/DCIM".
                JianXiCamera.setVideoCachePath(appDir.getPath().replace("/sdcard/", "/sdcard-ext/") + "/mabeijianxi/");
            }
        } else {
            JianXiCamera.setVideoCachePath(appDir + "/mabeijianxi/");
        }
        // 初始化拍摄
        JianXiCamera.initialize(true, null);
    }

    /**
     * Tests camera access by opening the default camera, setting its own parameters back and
     * releasing it; any failure is caught and leaves the result false.
     */
    public boolean isHaveCameraPermission(){
        boolean isCanUse = false;
        try {
            Camera mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
            mCamera.release();
            isCanUse = true;
        } catch (Exception e) {
        }
        return isCanUse;
    }

    /**
     * Opens camera 0, reads its preview sizes and releases it, then does the same for camera 1
     * when more than one camera exists; each camera is released before the next is opened.
     */
    private void setSupportCameraSize(){
        Camera m = Camera.open(0);
        List<Camera.Size> s = m.getParameters().getSupportedPreviewSizes();
        m.release();
        if (Camera.getNumberOfCameras() > 1) {
            m = Camera.open(1);
            s = m.getParameters().getSupportedPreviewSizes();
            m.release();
        }
    }

    /**
     * Walks permissions and grantResults together, since index i of each array describes the same
     * permission; only a denied camera is logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (Manifest.permission.CAMERA.equals(permissions[i])) {
                            Log.i(TAG, "请求权限 成功");
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates the user-state service, wires the cancel bar, registers the WeChat API before the
     * WebView starts loading pages that may call it, builds the WebView, prepares video recording,
     * publishes this activity to the application and registers MsgReceiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        mAPIService = new UserStateService(this);

        layout_btn_cancel = findViewById(R.id.mian_layout_havebtn);
        TextView tv_btn = findViewById(R.id.mian_btn_cancel);
        // The cancel bar appears after outLink sends the user to an external app; its button
        // returns the WebView to the home page and hides the bar.
        tv_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadUrl("https://app.shop.example");
                layout_btn_cancel.setVisibility(View.GONE);
            }
        });
        // api must exist before any request reaches weixinPay, toShare, weixinXiaoChengXun or
        // isWeChatAppInstalled, all of which use it.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        initWebView();
        initSmallVideo();
        WelApplication.getInstance().setIndexActivity(this);

        msgReceiver = new MsgReceiver();
        registerReceiver(msgReceiver, new IntentFilter(ACTION_MESSAGE));

        // avi is looked up only after initWebView, and showLoading/hideLoading depend on it being
        // set.
        avi = findViewById(R.id.avi);
    }

    /**
     * Registers the network receiver once, then loads the page named in the launch URI, if any.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetWorkStateReceiver();
            netWorkStateReceiver.setStatusMonitor(this);
            this.registerReceiver(netWorkStateReceiver, intentFilter);
        }

        // 从启动 Uri 中取 content_url 并加载
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String str = uri.toString();
            Log.i(TAG, str);
            str = str.substring(str.indexOf("content_url=") + 12);
            // Comparing with openUrl keeps each onStart from reloading the same deep link, since
            // getIntent still returns the launch intent after a restart; onNewIntent never
            // replaces it.
            if (isAppUrl(str) && !openUrl.equals(str)) {
                openUrl = str;
                webView.loadUrl(str);
            }
        }
    }

    /**
     * Each return to the foreground registers the download receiver, loads any URL saved under
     * "content_url" and then clears it so it is opened only once, reports state "1", opens an
     * "open_url" extra that passes isAppUrl, and re-enables NFC dispatch if scanInit has set an
     * adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();

        downloadCompleteReceiver = new DownloadCompleteReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadCompleteReceiver, intentFilter);

        String weixinUrl = SharedPrefsUtil.getStringValue(this, "content_url", "");
        if (!weixinUrl.equals("")) {
            Log.i(TAG, weixinUrl);
            webView.loadUrl(weixinUrl);
            SharedPrefsUtil.putStringValue(this, "content_url", "");
        }
        updateUserState("1");

        String openUrl = getIntent().getStringExtra("open_url");
        Log.i(TAG, "open_url: " + openUrl);
        if (openUrl != null && !openUrl.isEmpty() && isAppUrl(openUrl)) {
            this.openUrl = openUrl;
            webView.loadUrl(openUrl);
        }

        // NFC 前台调度
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this,
                    pendingIntent,
                    CardManager.FILTERS,
                    CardManager.TECHLISTS);
        }
    }

    /**
     * Unregisters the receiver registered in onResume and reports state "2"; the three states are
     * "1" on resume, "2" on pause and "0" on exit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadCompleteReceiver);
        updateUserState("2");
    }

    private boolean isAppUrl(String url) {
        if (url == null || !URLUtil.isNetworkUrl(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String appHost = Uri.parse("https://app.shop.example").getHost();
        return host != null && host.equalsIgnoreCase(appHost);
    }

    /**
     * Configures the WebView with JavaScript, DOM storage, database and app cache under private
     * app directories, and picks the cache mode from the current connection before loading the
     * home page.
     */
    private void initWebView() {
        layoutNoNetwork = findViewById(R.id.layout_no_internet);
        layoutNoNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isNetworkConnected(IndexActivity.this)) {
                    showSetNetworkUI(IndexActivity.this);
                } else {
                    showNoNetwork(false);
                }
            }
        });

        progressDialog = new ProgressDialog(this);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        // Page navigation and chrome events go to SafeWebViewClient and SafeWebChromeClient, both
        // constructed with this activity.
        webView.setWebViewClient(new SafeWebViewClient(this));
        webView.setWebChromeClient(new SafeWebChromeClient(this));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);//设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染的优先级
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 不允许混合内容（https 页面不加载 http 资源）
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabasePath(this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());//设置数据库路径
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCachePath(this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());//设置H5缓存的路径
        webSettings.setAppCacheEnabled(true);
        // Anything but Wi-Fi, mobile data included, shows the no-network overlay and prefers
        // cached pages; onNetChange hides the overlay once the receiver reports a connection.
        if (NetworkUtil.isWifi(this)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            showNoNetwork(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 使用系统 DownloadManager 下载
                downloadBySystem(url, contentDisposition, mimetype);
            }

            //使用系统下载
            private void downloadBySystem(String url, String contentDisposition, String mimeType) {
                // Hands the download to the system DownloadManager; completion is reported later
                // by DownloadCompleteReceiver while the activity is resumed.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setVisibleInDownloadsUi(false);
                request.setAllowedOverRoaming(true);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                // The file name comes from the URL, the Content-Disposition header and the MIME
                // type, and the file lands in the public Downloads directory.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
            }
        });

        webView.loadUrl("https://app.shop.example");
    }

    /**
     * Handles the star-separated form "action*key*value". "setMsg*phone*123" splits into [setMsg,
     * phone, 123] and stores "123" under "phone"; "getMsg*phone" reads it back and calls the
     * page's setMsg('phone','123').
     */
    public void qdRequestAction(String url) {
        String ss[] = url.split("\\*");
        String action = ss[0];
        String backValue;
        SharedPreferences sp = null;
        switch (action) {
            case "setMsg":
                // With fewer than three parts the key is stored with an empty value; String.split
                // drops trailing empty strings, so "setMsg*phone*" also lands here.
                if (ss.length < 3) {
                    sp = getSharedPreferences(TEMP_SMS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(ss[1], "");
                    editor.apply();
                } else {
                    sp = getSharedPreferences(TEMP_SMS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(ss[1], ss[2]);
                    editor.apply();
                }
                break;
            case "getMsg":
                sp = getSharedPreferences(TEMP_SMS, Context.MODE_PRIVATE);
                backValue = sp.getString(ss[1], "");
                webView.loadUrl("javascript:setMsg('" + ss[1] + "','" + backValue + "')");
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for page requests. Any '*' in the text, even inside JSON, selects the star
     * format; otherwise the text must be a flat JSON object of strings whose "action" picks the
     * handler.
     */
    public void requestAction(String url) {
        if (url.contains("*")) {
            qdRequestAction(url);
            return;
        }

        Map<String, String> params = new Gson().fromJson(url, new TypeToken<HashMap<String, String>>() {
        }.getType());
        // Kept in a field because getPic, getVideo and toShare read their other parameters from it
        // instead of receiving them as arguments.
        requestParams = params;
        // A switch on a null String throws NullPointerException, so a request without an "action"
        // key fails here; unknown actions fall through and do nothing.
        switch (params.get("action")) {
            case "getPic":
                getPic();
                break;
            case "getVideo":
                getVideo();
                break;
            case "setMsg":
                SharedPrefsUtil.putStringValue(this, params.get("key"), params.get("value"));
                break;
            case "getMsg":
                String value = SharedPrefsUtil.getStringValue(this, params.get("key"), "");
                callBackResponse("getMsg", params.get("key"), value);
                break;
            case "getVersion":
                String version = getVersion();
                webView.loadUrl("javascript:getVersion('" + version + "')");
                break;
            case "getCity":
                getCity();
                break;
            case "clearCache":
                clearCache();
                break;
            case "weixinPay":
                // Payment, mini program and openUrl payloads arrive URL-encoded inside the JSON
                // and are decoded before use.
                weixinPay(URLDecoder.decode(params.get("data")));
                break;
            case "wxXiaoChengXun":
                weixinXiaoChengXun(URLDecoder.decode(params.get("data")));
                break;
            case "alipay":
                alipay(URLDecoder.decode(params.get("data")));
                break;
            case "toShare":
                toShare();
                break;
            case "scanQRcode":
                scanQRcode();
                break;
            case "getDevice":
                String device = getUniquePseudoID();
                callBackResponse("getDevice", null, device);
                break;
            case "exit":
                //关闭程序
                exit();
                break;
            case "openUrl":
                openUrl(URLDecoder.decode(params.get("url")));
                break;
            case "getToken":
                getToken();
                break;
            case "scanInit":
                scanInit();
                break;
            case "setPwd":
                setPwd(params.get("pwd"));
                break;
            case "startInput":
                startInput(params);
                break;
            case "nfcState":
                nfcState();
                break;
            case "openNFC":
                openNFC();
                break;
            case "closeNFC":
                closeNFC();
                break;
        }
    }

    /**
     * The scan activity's result returns with SCANNING_REQUEST_CODE and is delivered to the page
     * in onActivityResult.
     */
    protected void scanQRcode() {
        permissionCheckCamera();
        //打开扫描界面扫描条形码或二维码
        Intent openCameraIntent = new Intent();
        openCameraIntent.setClass(getApplicationContext(), MipcaActivityCapture.class);
        openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(openCameraIntent, SCANNING_REQUEST_CODE);
    }

    /**
     * Reads token, type and url from requestParams, prefixes the token with "Bearer " and opens
     * the image picker; the picked file is uploaded from onActivityResult.
     */
    public void getPic() {
        permissionCheckCamera();
        token = requestParams.get("token");
        reqType = requestParams.get("type");
        uploadUrl = URLDecoder.decode(requestParams.get("url"));
        token = "Bearer " + token;
        showImageDialog();

    }

    /**
     * Stores the upload settings, then records a video directly when the request has any "model"
     * key, otherwise opens the video picker.
     */
    public void getVideo() {
        permissionCheckCamera();
        reqType = requestParams.get("type");
        token = requestParams.get("token");
        uploadUrl = URLDecoder.decode(requestParams.get("url"));
        // Only an empty token stops the request, and it does so before limitDuration or the prefix
        // are set.
        if ("".equals(token)) {
            return;
        }
        if (requestParams.containsKey("duration")) {
            Log.i(TAG, "duration：" + requestParams.get("duration"));
            limitDuration = requestParams.get("duration");
        } else {
            limitDuration = "10";
        }
        token = "Bearer " + token;
        if (requestParams.containsKey("model")) {
            takeVideo();
        } else {
            showVideoDialog();
        }
    }

    /**
     * PayTask.payV2 blocks until payment ends, so it runs on a new thread; the result map goes to
     * alipayHandler, which calls the page's payCallBack on the main thread.
     */
    private void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(IndexActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Request code for the QR scan activity, matched in onActivityResult.
     */
    private static final int SCANNING_REQUEST_CODE = 13;

    /**
     * 上传文件至Server的方法
     */
    private void uploadImage() {

        // Shows progress, then on a worker thread re-encodes the picked image as JPEG under about
        // 2 MB, writes it to a temporary file and posts it as a multipart form with the bearer
        // token.
        progressDialog.setMessage("正在上传文件...");
        progressDialog.show();
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {


            @Override
            public void run() {
                try {
                    FileInputStream fis = new FileInputStream(picPath);
                    // A fixed file name, so each upload overwrites the previous temporary copy.
                    String uploadFile = Environment.getExternalStorageDirectory() + "/qd256_temp.jpg";
                    File f = new File(uploadFile);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                    fis.close();
                    int quality = 100;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    // Integer division keeps the loop going while the size exceeds 2047 KB; each
                    // pass resets the buffer and drops quality by 10, e.g. 100, 90, 80, until it
                    // fits.
                    while (stream.toByteArray().length / 1024 > 2047) {
                        stream.reset();
                        quality -= 10;
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    }
                    try (FileOutputStream outStream = new FileOutputStream(f)) {
                        outStream.write(stream.toByteArray());
                        outStream.flush();
                    }

                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                        System.gc();
                    }

                    HttpFromUtil http = new HttpFromUtil(uploadUrl, token);
                    http.addFileParameter("photo", new File(uploadFile));
                    http.addTextParameter("type", "1");
                    byte[] result = http.send();
                    String resultData = new String(result);

                    Message msg = new Message();
                    msg.what = MSG_IMG_UPLOAD;
                    msg.obj = resultData;
                    imghandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = MSG_IMG_UPLOAD;
                    msg.obj = null;
                    imghandler.sendMessage(msg);
                }
            }
        }).start();
    }

    // 上传结果回调
    Handler uploadResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_IMG_UPLOAD) {
                progressDialog.dismiss();
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject jObject = new JSONObject((String) msg.obj);

                    if (jObject.getString("code").equals("00")) {
                        Toast.makeText(getApplicationContext(), "上传成功!", Toast.LENGTH_LONG).show();
                        String id = jObject.getString("id");
                        String url = jObject.getString("url");
                        webView.loadUrl("javascript:setUploadImage('" + id + "','" + url + "','" + reqType + "')");
                    } else {
                        Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                }
            }
            if (msg.what == MSG_VIDEO_UPLOAD) {
                progressDialog.dismiss();
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject jObject = new JSONObject((String) msg.obj);
                    if (jObject.getString("code").equals("00")) {
                        Toast.makeText(getApplicationContext(), "上传成功!", Toast.LENGTH_LONG).show();
                        String id = jObject.getString("id");
                        String url = jObject.getString("url");
                        webView.loadUrl("javascript:setUploadVideo('" + id + "','" + url + "','" + reqType + "')");
                    } else {
                        Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Delivers photo upload results to the page from worker threads; same logic as
     * uploadResultHandler but reaching the activity through a weak reference and doing nothing
     * once it is gone.
     */
    private static class Imghandler extends Handler {
        private final WeakReference<IndexActivity> mActivity;

        public Imghandler(IndexActivity activity) {
            mActivity = new WeakReference<IndexActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final IndexActivity activity = mActivity.get();
            if (activity != null) {
                if (msg.what == MSG_IMG_UPLOAD) {
                    activity.progressDialog.dismiss();
                    activity.progressBar.setVisibility(View.GONE);

                    try {
                        Log.d(TAG, (String) msg.obj);
                        JSONObject jObject = new JSONObject((String) msg.obj);
                        if (jObject.getString("code").equals("00")) {
                            Toast.makeText(activity.getApplicationContext(), "上传成功!", Toast.LENGTH_LONG).show();
                            String id = jObject.getString("id");
                            String url = jObject.getString("url");
                            activity.webView.loadUrl("javascript:setUploadImage('" + id + "','" + url + "','" + activity.reqType + "')");
                        } else {
                            Toast.makeText(activity.getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                    }
                }
                if (msg.what == MSG_VIDEO_UPLOAD) {
                    activity.progressDialog.dismiss();
                    activity.progressBar.setVisibility(View.GONE);

                    try {
                        JSONObject jObject = new JSONObject((String) msg.obj);
                        if (jObject.getString("code").equals("00")) {
                            Toast.makeText(activity.getApplicationContext(), "上传成功!", Toast.LENGTH_LONG).show();
                            String id = jObject.getString("id");
                            String url = jObject.getString("url");
                            activity.webView.loadUrl("javascript:setUploadVideo('" + id + "','" + url + "','" + activity.reqType + "')");
                        } else {
                            Toast.makeText(activity.getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    /**
     * Builds a device ID without permissions. "35" is followed by thirteen digits, each one Build
     * field's length mod 10 (a 7-character BOARD adds "7"), so the string has 15 characters; its
     * hash and the serial's hash form the two halves of a UUID.
     */
    public static String getUniquePseudoID() {
        // 由设备信息生成伪唯一ID
        String m_szDevIDShort = "35" + //we make this look like a valid IMEI

                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10); //13 digits

        try {
            Field field = Build.class.getField("SERIAL");
            String serial = field.get(null).toString();

            // UUID.toString is lowercase here, while the fallback below is uppercased, so the two
            // paths differ in case as well as value.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // 取不到序列号时使用固定值
            return new UUID(m_szDevIDShort.hashCode(), -905839116).toString().toUpperCase();
        }
    }


    /**
     * Opens the picker for a single image, with the camera allowed; the selection returns through
     * onActivityResult under TO_SELECT_PHOTO.
     */
    private void showImageDialog() {

        Phoenix.with()
                .theme(PhoenixOption.THEME_DEFAULT)
                .fileType(MimeType.ofImage()) // 显示的文件类型图片、视频、图片和视频,MimeType.ofImage()、MimeType.ofVideo()、MimeType.allMimeTypes()
                .maxPickNumber(1) // 最大选择数量
                .minPickNumber(0) // 最小选择数量，当为0时，不限制最小数量，有勾选框
                .spanCount(4) // 每行显示个数
                .enablePreview(true) // 是否开启预览
                .enableCamera(true) // 是否开启拍照
                .enableAnimation(true) // 选择界面图片点击效果
                .enableCompress(true) // 是否开启压缩
                .compressPictureFilterSize(1024) // 多少kb以下的图片不压缩
                .thumbnailHeight(160) // 选择界面图片高度
                .thumbnailWidth(160) // 选择界面图片宽度
                .enableClickSound(false) // 是否开启点击声音
                .enableGif(true)
                .mediaFilterSize(10000)
                .start(this, 1, TO_SELECT_PHOTO);


    }


    /**
     * Handles only RESULT_OK results: 87 is the video picker from showVideoDialog, TO_SELECT_PHOTO
     * the image picker and SCANNING_REQUEST_CODE the QR scanner; in each case only the first
     * picked item is used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 87://视频
                    List<MediaEntity> result = Phoenix.result(data);
                    selectVideo(result.get(0).getLocalPath());
                    break;
                case TO_SELECT_PHOTO:
                    picPath = Phoenix.result(data).get(0).getLocalPath();
                    uploadImage();
                    break;
                case SCANNING_REQUEST_CODE:
                    Bundle bundle = data.getExtras();
                    //显示扫描到的内容
                    String scanResult = bundle.getString("result");
                    // Gson turns the scan text into a quoted, escaped JavaScript string literal,
                    // and each '%' becomes "%25" so percent signs survive the percent-decoding of
                    // the javascript: URL.
                    webView.loadUrl("javascript:scanQRcode(" + new Gson().toJson(scanResult).replace("%", "%25") + ")");
                    break;
            }
        }
    }


    /**
     * The three UploadUtil callbacks only post messages, so progress views are updated by
     * uiHandler on the main thread.
     */
    @Override
    public void onUploadDone(int responseCode, String message) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = responseCode;
        msg.obj = message;
        uiHandler.sendMessage(msg);
    }

    /**
     * Passes the stored "pushToken" value, or an empty string, to the page's getToken.
     */
    public void getToken() {
        String account = SharedPrefsUtil.getStringValue(this, "pushToken", "");
        webView.loadUrl("javascript:getToken('" + account + "')");
    }

    @Override
    public void onNetChange(boolean netWorkState) {
        this.isConnected = netWorkState;
        showNoNetwork(!netWorkState);
    }

    /**
     * 文件上传中的回调方法
     */
    @Override
    public void onUploadProcess(int uploadSize) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_IN_PROCESS;
        msg.arg1 = uploadSize;
        uiHandler.sendMessage(msg);
    }

    /**
     * 上传初始化的回调方法
     */
    @Override
    public void initUpload(int fileSize) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_INIT_PROCESS;
        msg.arg1 = fileSize;
        uiHandler.sendMessage(msg);
    }

    private String phone;

    /**
     * Stores the number for permissionSuccess, which parses it with Uri.parse as a full call URI.
     */
    public void callPhone(String phone) {
        //拨打电话
        this.phone = phone;
        requestPermission(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CODE);
    }


    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Checks CALL_PHONE again before dialling and asks once more when it is still missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CODE);
            } else {
                //已授权
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
                startActivity(intent);
            }
        }
    }


    /**
     * Showing checks the current visibility first; hiding always sets GONE.
     */
    public void showNoNetwork(boolean show) {
        if (show) {
            if (layoutNoNetwork.getVisibility() != View.VISIBLE) {
                layoutNoNetwork.setVisibility(View.VISIBLE);
            }
        } else {
            layoutNoNetwork.setVisibility(View.GONE);
        }
    }


    //提示设置网络连接
    public void showSetNetworkUI(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("网络设置提示")
                .setMessage("网络连接不可用,是否进行设置?")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Calls a page function with one or two single-quoted string arguments: ("getMsg", "k", "v")
     * loads javascript:getMsg('k','v'), and a null key gives javascript:getDevice('v').
     */
    public void callBackResponse(String method, String key, String value) {
        if (key != null) {
            webView.loadUrl("javascript:" + method + "('" + key + "','" + value + "')");
        } else {
            webView.loadUrl("javascript:" + method + "('" + value + "')");
        }
    }

    /**
     * Main-thread side of the upload flow: TO_UPLOAD_FILE and TO_UPLOAD_VIDEO start toUploadFile
     * with type "1" or "2", the init and progress codes set the bar's maximum and position, and
     * UPLOAD_FILE_DONE hides the progress views.
     */
    static class UiHandler extends Handler {

        WeakReference<IndexActivity> indexActivity;

        UiHandler(IndexActivity activity) {
            indexActivity = new WeakReference<IndexActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            IndexActivity activity = indexActivity.get();
            switch (msg.what) {
                case TO_UPLOAD_FILE:
                    activity.toUploadFile("1");
                    break;
                case TO_UPLOAD_VIDEO:
                    activity.toUploadFile("2");
                    break;
                case UPLOAD_INIT_PROCESS:
                    activity.progressBar.setMax(msg.arg1);
                    break;
                case UPLOAD_IN_PROCESS:
                    activity.progressBar.setProgress(msg.arg1);
                    break;
                case UPLOAD_FILE_DONE:
                    activity.progressDialog.dismiss();
                    activity.progressBar.setVisibility(View.GONE);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Uploads through the shared UploadUtil with this activity as listener, so progress and
     * completion come back through the callbacks above; token and uploadUrl must already be set by
     * getPic or getVideo.
     */
    public void toUploadFile(String type) {

        progressDialog.setMessage("正在上传文件...");
        progressDialog.show();
        progressBar.setVisibility(View.VISIBLE);

        UploadUtil uploadUtil = UploadUtil.getInstance();
        uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态
        uploadUtil.setToken(token);
        Map<String, String> params = new HashMap<String, String>();

        params.put("type", type);
        if ("1".equals(type)){
            // Type "1" sends picPath as field "pic"; any other type sends picPath as the thumbnail
            // together with videoPath.
            uploadUtil.uploadFile(picPath, "pic", uploadUrl, params);
        }else {
            uploadUtil.uploadVideo(picPath, videoPath, uploadUrl, params);
        }

    }

    // 是否有网络连接
    private boolean isConnected;

    public void reloadWebView(String url) {
        webView.loadUrl(url);
    }


    /**
     * 返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and passed to the page's goBack(), so the activity never closes
        // through the back key; the page closes the app with the "exit" action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webView.loadUrl("javascript:goBack()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 程序退出
     */
    public void exit() {
        // Needs two calls within 2000 ms: a call at 10000 ms sets exitTime, and a second at 11500
        // ms (1500 ≤ 2000) exits; a second call 2500 ms later only shows the toast again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            // Reports state "0" to the page before finishing and ending the process.
            updateUserState("0");
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onStop() {
        // Clears any pending deep link so it is not opened again by the next onResume.
        SharedPrefsUtil.putStringValue(this, "content_url", "");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //解除广播
        if (netWorkStateReceiver != null){
            // msgReceiver is unregistered only inside this check, that is, when the network
            // receiver was registered.
            this.unregisterReceiver(netWorkStateReceiver);
            if (msgReceiver != null) {
                this.unregisterReceiver(msgReceiver);
            }
        }
        super.onDestroy();
    }

    /**
     * 接收跳转页面及消息通知
     */
    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("content_url");
            if (url != null && !url.equals("")) {
                reloadWebView(url);
            }
            String content = intent.getStringExtra("content");
            if (content != null && !content.equals("")) {
                // Same escaping as the scan result: a JSON string literal with '%' written as
                // "%25".
                webView.loadUrl("javascript:sendMessage(" + new Gson().toJson(content).replace("%", "%25") + ")");
            }
        }

    }

    /**
     * arg1 1 stores the bound account under "xinge_account" and calls the page's bindUser; arg1 2
     * stores "0", the default updateUserState reads, and calls unbindUser. The log line reads
     * msg.obj, so messages must carry a non-null obj.
     */
    private static class HandlerExtension extends Handler {
        WeakReference<IndexActivity> mActivity;

        HandlerExtension(IndexActivity activity) {
            mActivity = new WeakReference<IndexActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IndexActivity activity = mActivity.get();
            if (activity == null) {
                activity = new IndexActivity();
            }
            if (msg != null) {
                Log.d("TPush", msg.obj.toString());
                if (msg.arg1 == 1) {
                    // 绑定账号
                    Bundle data = msg.getData();
                    String account = data.getString("account");
                    String token = data.getString("token");
                    SharedPrefsUtil.putStringValue(activity, "xinge_account", account);
                    activity.webView.loadUrl("javascript:bindUser('" + account + "','" + token + "','1')");
                }
                if (msg.arg1 == 2) {
                    // 解绑账号
                    Bundle data = msg.getData();
                    String account = data.getString("account");
                    String token = data.getString("token");
                    SharedPrefsUtil.putStringValue(activity, "xinge_account", "0");
                    activity.webView.loadUrl("javascript:unbindUser('" + account + "','" + token + "','1')");
                }
            }
        }
    }

    /**
     * Returns the app's versionName, or "-1" when the package lookup fails.
     */
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "-1";
        }
    }

    /**
     * Opens the URL in another app and shows the cancel bar, whose button brings the WebView back
     * to the home page.
     */
    public void outLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        layout_btn_cancel.setVisibility(View.VISIBLE);
    }


    /**
     * Offers a browser chooser only when some app can handle the URL; otherwise a toast reports
     * that none matched.
     */
    public void openUrl(String url) {
        Intent intent = new Intent();
        //指定intent的动作：浏览网页
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        if (intent.resolveActivity(getPackageManager() )!= null) {
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            Log.e(TAG, "componentName = " + componentName.getClassName());
            startActivity(Intent.createChooser(intent,"请选择浏览器"));
        } else {
            Toast.makeText(getApplicationContext(), "没有匹配的程序", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the bound account and push token, each "0" when unset, the fixed device type "1" and
     * the state code to the page's updateUserState.
     */
    private void updateUserState(String state){
        String account = SharedPrefsUtil.getStringValue(this, "xinge_account", "0");
        String deviceToken = SharedPrefsUtil.getStringValue(this, "pushToken", "0");
        String devicetype = "1";

        webView.loadUrl("javascript:updateUserState('"+ account +"','" + deviceToken + "','" + devicetype + "','" + state + "')");
    }

    /**
     * Reports the outcome of a finished download: getUriForDownloadedFile returns null unless the
     * download succeeded, which picks the failure toast; a missing ID falls back to -1.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        private static final String TAG = "DownloadComplete";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                if (uri != null) {
                    Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


//<editor-fold desc="微信支付">
    private void weixinPay(String data) {
        if (!isWeChatAppInstalled(IndexActivity.this)) {
            showToast(IndexActivity.this, "请先安装微信");
            return;
        }
        // The regex "\\\\" matches one backslash, so every backslash is removed: a payload like
        // "{\"appid\":...}" becomes {"appid":...} before the outer quotes are trimmed.
        String json = data.replaceAll("\\\\", "");
        Log.d(TAG,trimFirstAndLastChar(json,"\""));
        try {
            JSONObject json1 = new JSONObject(trimFirstAndLastChar(json,"\""));
            PayReq req = new PayReq();
            req.appId = json1.getString("appid");
            req.partnerId = json1.getString("partnerid");
            req.prepayId = json1.getString("prepayid");
            req.nonceStr = json1.getString("noncestr");
            req.timeStamp = json1.getString("timestamp");
            req.packageValue = json1.getString("package");
            req.sign = json1.getString("sign");
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(IndexActivity.this,"解析失败",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Strips element from both ends repeatedly until neither end matches, e.g. "\"\"{...}\""
     * becomes "{...}". Each pass removes exactly one character per end, so element is expected to
     * be a single character.
     */
    public String trimFirstAndLastChar(String str, String element)
    {
        boolean beginIndexFlag = true;
        boolean endIndexFlag = true;
        do
        {
            int beginIndex = str.indexOf(element)  == 0 ? 1 : 0;
            int endIndex = str.lastIndexOf(element) + 1 == str.length() ? str.lastIndexOf(element) : str.length();
            str = str.substring(beginIndex, endIndex);
            beginIndexFlag = (str.indexOf(element) == 0);
            endIndexFlag = (str.lastIndexOf(element) + 1 == str.length());

        } while (beginIndexFlag || endIndexFlag);
        return str;
    }

    /**
     * Main-thread receiver for payV2's result map; PayResult reads the result text and status from
     * it, and both go to the page's payCallBack.
     */
    private static class AlipayHandler extends Handler {
        private final WeakReference<IndexActivity> mActivity;

        public AlipayHandler(IndexActivity activity) {
            mActivity = new WeakReference<IndexActivity>(activity);
        }

        public void handleMessage(Message msg) {
            final IndexActivity activity = mActivity.get();
            if (activity != null) {
                @SuppressWarnings("unchecked")
                PayResult result = new PayResult((Map<String, String>) msg.obj);
                String resultInfo = result.getResult();
                String resultStatus = result.getResultStatus();

                activity.webView.loadUrl("javascript:payCallBack('"+resultInfo+"','"+resultStatus+"')");
            }
        }
    }

    /**
     * Asks the WeChat SDK first and then scans the installed packages for "com.tencent.mm",
     * ignoring case; either success returns true.
     */
    public static boolean isWeChatAppInstalled(Context context) {

        if(api.isWXAppInstalled()){
            return true;
        }
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null)
        {
            int size = pinfo.size();
            for (int i = 0; i < size; i++)
            {
                String pn = pinfo.get(i).packageName;
                if (pn.equalsIgnoreCase("com.tencent.mm"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    //</editor-fold>


    private void getCity(){
        // 获取城市
        permissionCheck(permissionLocation);

        LocationUtils.getCNBylocation(this);
        webView.loadUrl("javascript:setLocationStrMe('"+LocationUtils.provinceName+"','"+LocationUtils.cityName+"')");
    }
    private void clearCache(){
        // true also removes cached files on disk, not just the in-memory cache.
        webView.clearCache(true);//清除webview缓存
    }

//<editor-fold desc="加载">
    AVLoadingIndicatorView avi;

    /**
     * Created in onCreate; nothing shown here uses it afterwards.
     */
    private UserStateService mAPIService;
    /**
     * Shows the spinner only while the network is known to be connected; hiding needs no such
     * check.
     */
    public void showLoading(){
        if (isConnected) {
            avi.show();
        }
    }
    public void hideLoading(){
        avi.hide();
    }
//</editor-fold>


//<editor-fold desc="展示数据">
    public void showData(String message) {
        // Unlike the other callbacks, the message is wrapped in double quotes.
        webView.loadUrl("javascript:alertMessage(\"" + message + "\")");
    }
//</editor-fold>


//<editor-fold desc="获取NFC设备状态">
    private void nfcState(){
        // NFC开启状态确认
        String result = "";
        if (nfcAdapter == null) {
            result = "0";
        } else if (nfcAdapter.isEnabled()) {
            result = "1";
        } else {
            result = "2";
        }
        Log.i(TAG, result);
        webView.loadUrl("javascript:nfcState(\""+ result +"\")");
    }
//</editor-fold>

//<editor-fold desc="读NFC">
    //调用NFC读卡
    protected void scanInit() {
        // Returns null on devices without NFC, and nfcState, onResume, openNFC and closeNFC all
        // test for that.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(
                this, getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Runs the tag handling on the current intent so a tag that launched the activity is read
        // too.
        this.onNewIntent(this.getIntent());
        nfcReadCard = new NFCSodo();
        webView.loadUrl("javascript:scanInit()");
    }

    /**
     * Clears the previous card before starting foreground dispatch, so a later PIN request uses
     * only a card read after this call.
     */
    private void openNFC(){
        cardInfo = null;
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this,
                    pendingIntent,
                    CardManager.FILTERS,  //NFC读卡的包名过滤
                    CardManager.TECHLISTS);
        }
    }

    private void closeNFC(){
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Returns an empty PIN block to the page when no card has been read; otherwise SecurityPin
     * combines the card number and PIN.
     */
    private void setPwd(String pwd){
        String pinBlock = "";
        // 判断是否读写卡，生成pinBlock
        if (cardInfo != null && !cardInfo.equals("")) {
            pinBlock = SecurityPin.encryptPin(cardInfo,pwd);
        }

        webView.loadUrl("javascript:setPwd('"+ pinBlock +"')");
    }

    /**
     * Masks each byte with 0xff so negative bytes do not sign-extend, and pads single digits:
     * {0x0A, (byte) 0xF3} gives "0AF3".
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            builder.append(hex);
        }
        return builder.toString().toUpperCase();
    }

    // 组装 SELECT 命令 APDU
    private byte[] getSelectCommand(byte[] aid) {
        // An ISO 7816 SELECT-by-name APDU: a 5-byte header ending in the AID length, the AID, then
        // a trailing 0x00, hence length + 6; a 7-byte AID gives 13 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(aid.length + 6);
        buffer.put((byte) 0x00).put((byte) 0xA4).put((byte) 0x04).put((byte) 0x00).put((byte) aid.length).put(aid).put((byte) 0x00);
        return buffer.array();
    }
//</editor-fold>


//<editor-fold desc="NFC">
    @Override
    protected void onNewIntent(Intent intent) {
        // Reads a card when a tag arrives through foreground dispatch: builds a TLV request from
        // the current date, time, a counter and an amount, has NFCard read the card, extracts the
        // card number from tag 0x57, keeps it in cardInfo and sends it with the raw response to
        // the page's getCardInfoW.
        Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (detectedTag != null) {
            if (nfcReader.init_nfc_read(detectedTag) == 0) {
                byte[] time = new byte[32];
                Callback_GetSysTime(time, (short) 8);

                byte[] curDate = new byte[3];
                // Callback_GetSysTime writes the date as four BCD bytes [CC YY MM DD]; starting at
                // index 1 keeps YY MM DD, and index 4 onward holds HH MM SS.
                System.arraycopy(time, 1, curDate, 0, 3);

                byte[] curTime = new byte[3];
                System.arraycopy(time, 4, curTime, 0, 3);
                Map<Integer, byte[]> tagValues = new HashMap<>();
                tagValues.put(Integer.parseInt("9A", 16), curDate);
                tagValues.put(Integer.parseInt("9F21", 16), curTime);
                tagValues.put(Integer.parseInt("9F41", 16), new byte[]{0, 0, 0, 1});
                // The amount placed under 9F02 is 1 in BCD form.
                byte[] amount = NumberUtil.LongToBCD(1L);
                tagValues.put(Integer.parseInt("9F02", 16), amount);
                String entity = PBOC_TLVMp.encodingTLV(tagValues);
                String callString = NFCard.getcardinfo(StringUtil.hexStringToBytes(entity),(byte)0);
                // 组装返回数据
                String resultTag57 = PBOC_TLVMp.getValue(callString, 0x57);
                // The tag 0x57 value is turned from BCD into a digit string before the card number
                // is taken from it.
                byte[] result = StringUtil.bcd2Str(resultTag57).getBytes();
                String cashId = PBOC_TLVMp.getCardfromTrack2(result, false);
                cardInfo = cashId;
                webView.loadUrl("javascript:getCardInfoW('" + cashId + "','" + callString + "')");
            }
        }
    }
//</editor-fold>


//<editor-fold desc="支付密码">
    // 支付密码控件
    protected View getDecorViewDialog(String money) {
        return PayPasswordView.getInstance("", this, new PayPasswordView.OnPayListener() {
            @Override
            public void onSurePay(String password) {
                // 支付密码输入完毕
                mDialogWidget.dismiss();
                mDialogWidget = null;
                // 确认按钮
                encodePin(password);
                Toast.makeText(getApplicationContext(), "输入密码完成", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onCancelPay() {
                // 取消按钮
                mDialogWidget.dismiss();
                mDialogWidget = null;
                encodePin(null);
                Toast.makeText(getApplicationContext(), "取消输入密码",
                        Toast.LENGTH_SHORT).show();
            }
        }).getView();
    }

    /**
     * A null or empty PIN reports cancellation through startInput('-1',''); otherwise the PIN is
     * encrypted with the card number when a card has been read, and an empty string is sent when
     * none has.
     */
    private void encodePin(String pin){
        // 对支付密码做加密处理
        if (pin != null) {
            if (!pin.equals("")) {
                String webNfcMess = "";
                // 判断是否读写卡加密
                if (cardInfo != null && !cardInfo.equals("")) {
                    // 密码加密
                    webNfcMess = NFCard.getEnCodePin(StringUtil.hexStringToBytes(cardInfo), pin.getBytes());
                }
                webView.loadUrl("javascript:encodePin('"+ webNfcMess +"')");
                return;
            }
        }
        webView.loadUrl("javascript:startInput('-1','')");
    }

    // 调用密码控件，输入密码
    private void startInput(Map<String, String> map ) {
        mDialogWidget = new DialogWidget(this, getDecorViewDialog(map.get("money")));
        mDialogWidget.show();
    }
//</editor-fold>


//<editor-fold desc="定制NFC">
    public int Callback_GetSysTime(byte[] time, short getSystimeScn) {
        if (null == time) {
            return 1;
        }
        Time t = new Time();
        t.setToNow();// 取得系统时间
        // 处理年月日
        int date = (t.year * 100 + (t.month + 1)) * 100 + t.monthDay;
        SodoNumberUtil.intToBcd(date, 4, time, 0);
        // 处理时分秒
        int times = (t.hour * 100 + t.minute) * 100 + t.second;
        SodoNumberUtil.intToBcd(times, 3, time, 4);
        return 0;
    }
//</editor-fold>

//<editor-fold desc="视频录制&拍照">
    private void showVideoDialog() {
        Phoenix.with()
                .theme(PhoenixOption.THEME_DEFAULT)
                .fileType(MimeType.ofVideo()) // 显示的文件类型图片、视频、图片和视频,MimeType.ofImage()、MimeType.ofVideo()、MimeType.allMimeTypes()
                .maxPickNumber(1) // 最大选择数量
                .minPickNumber(0) // 最小选择数量，当为0时，不限制最小数量，有勾选框
                .spanCount(4) // 每行显示个数
                .enablePreview(true) // 是否开启预览
                .enableCamera(true) // 是否开启拍照
                .enableAnimation(true) // 选择界面图片点击效果
                .enableCompress(true) // 是否开启压缩
                .compressPictureFilterSize(1024) // 多少kb以下的图片不压缩
                .compressVideoFilterSize(2018) //多少kb以下的视频不压缩
                .thumbnailHeight(160) // 选择界面图片高度
                .thumbnailWidth(160) // 选择界面图片宽度
                .enableClickSound(false) // 是否开启点击声音
                .videoFilterTime(Integer.parseInt(limitDuration)) //显示多少秒以内的视频
                .recordVideoTime(Integer.parseInt(limitDuration)) //录制视频秒数
                .mediaFilterSize(10000)
                .start(this, 1, 87);
    }

    /**
     * 挑选好的视频
     */
    public void selectVideo(String videoPath) {

        Log.e("URL Path:", videoPath);
        final LocalMediaConfig config = new LocalMediaConfig.Buidler()
                .setVideoPath(videoPath)
                .captureThumbnailsTime(1)
                .doH264Compress(new AutoVBRMode())
                .setFramerate(15)
                .setScale(1.0f)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OnlyCompressOverBean onlyCompressOverBean = new LocalMediaCompress(config).startCompress();
                picPath = onlyCompressOverBean.getPicPath();
                IndexActivity.this.videoPath = onlyCompressOverBean.getVideoPath();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadVideo();
                    }
                });
            }
        }).start();
    }

    /**
     * 拍摄小视频
     */
    public void takeVideo() {
        MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
                .fullScreen(false)
                .smallVideoWidth(360)
                .smallVideoHeight(480)
                .recordTimeMax(Integer.parseInt(limitDuration) * 1000)
                .recordTimeMin((int) (1.5 * 1000))
                .maxFrameRate(20)
                .videoBitrate(600000)
                .captureThumbnailsTime(1)
                .build();

        MediaRecorderActivity.goSmallVideoRecorder(IndexActivity.this, SendSmallVideoActivity.class.getName(), config);
    }

    /**
     * Like uploadImage but with a 1023 KB limit on the thumbnail and a separate temporary file
     * name; sends the thumbnail as "photo", the video as "video" and type "2", and routes the
     * result through uploadResultHandler.
     */
    private void uploadVideo(){

        progressDialog.setMessage("正在上传文件...");
        progressDialog.show();
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileInputStream fis = new FileInputStream(picPath);
                    String uploadFile = Environment.getExternalStorageDirectory() + "/upload_temp_image.jpg";
                    File f = new File(uploadFile);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize=1;
                    Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                    fis.close();
                    int quality = 100;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    // Lowers JPEG quality in steps of 10 while the thumbnail exceeds 1023 KB.
                    while(stream.toByteArray().length/1024> 1023) {
                        stream.reset();
                        quality-=10;
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    }
                    try (FileOutputStream outStream = new FileOutputStream(f)) {
                        outStream.write(stream.toByteArray());
                        outStream.flush();
                    }
                    if (bitmap!=null && !bitmap.isRecycled()){
                        bitmap.recycle();
                        System.gc();
                    }

                    HttpFromUtil http = new HttpFromUtil(uploadUrl, token);
                    http.addFileParameter("photo", new File(uploadFile));
                    http.addFileParameter("video", new File(videoPath));
                    http.addTextParameter("type", "2");

                    Log.e(TAG, "picPath:"+uploadFile);
                    byte[] result = http.send();

                    String resultData = new String(result);
                    Log.e(TAG, "result:"+resultData);
                    Message msg = new Message();
                    msg.what = MSG_VIDEO_UPLOAD;
                    msg.obj = resultData;
                    uploadResultHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = MSG_VIDEO_UPLOAD;
                    msg.obj = null;
                    uploadResultHandler.sendMessage(msg);
                }
            }
        }).start();
    }
//</editor-fold>


//<editor-fold desc="分享">

    /**
     * 分享
     */
    private Map<String, String> requestParams;
    /**
     * Reused across shares; each toShare overwrites every key, and Sharehandler reads the values
     * later.
     */
    private Map<String, String> shareParams = new HashMap<String, String>();

    /**
     * Collects the share fields from the request, then sends at once when there is no image URL,
     * or downloads and scales the image on a worker thread first and lets sharehandler send it
     * with a thumbnail.
     */
    public void toShare() {
        // The page's "type" is the WeChat scene and is parsed as an int when the request is built.
        shareParams.put("scene", requestParams.get("type"));
        try {
            shareParams.put("title", URLDecoder.decode(requestParams.get("title"),"UTF-8"));
            shareParams.put("desc", URLDecoder.decode(requestParams.get("desc"),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        shareParams.put("img", URLDecoder.decode(requestParams.get("img")));
        shareParams.put("url", URLDecoder.decode(requestParams.get("url")));
        final String img = shareParams.get("img");
        if(img!= null && img.length() > 0){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = BitMap.getInstance().returnBitMap(img);
                    // The downloaded image is scaled to a 150x150 square before it is sent to the
                    // handler.
                    Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    bmp.recycle();
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = thumb;
                    sharehandler.sendMessage(msg);

                }
            }).start();
        }else{
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareParams.get("url");
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareParams.get("title");
            msg.description = shareParams.get("desc");

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = Integer.parseInt(shareParams.get("scene"));

            api.sendReq(req);
        }
    }

    /**
     * Sends the image share on the main thread once the thumbnail arrives, reading title,
     * description, URL and scene from shareParams; the message's what value is not checked.
     */
    private static class Sharehandler extends Handler {
        private final WeakReference<IndexActivity> mActivity;

        public Sharehandler(IndexActivity activity) {
            mActivity = new WeakReference<IndexActivity>(activity);
        }

        public void handleMessage(Message msg) {
            final IndexActivity activity = mActivity.get();
            if (activity != null) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = activity.shareParams.get("url");
                WXMediaMessage wmsg = new WXMediaMessage(webpage);
                wmsg.title = activity.shareParams.get("title");
                wmsg.description = activity.shareParams.get("desc");
                Bitmap thumb = (Bitmap)msg.obj;
                thumb = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
                wmsg.thumbData = activity.bmpToByteArray(thumb, false);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = activity.buildTransaction("webpage");
                req.message = wmsg;
                req.scene =  Integer.parseInt(activity.shareParams.get("scene"));
                api.sendReq(req);
            }
        }
    }

    /**
     * Makes a transaction ID from the type plus the current milliseconds, e.g. "webpage" followed
     * by the digits; a null type gives just the digits.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Crops a square whose side is the shorter side of bmp, taken from the top-left corner, and
     * encodes it as JPEG at quality 100: 200x120 gives a 120x120 image, and the 150x150 share
     * thumbnail stays whole.
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        int i;
        int j;
        if (bmp.getHeight() > bmp.getWidth()) {
            i = bmp.getWidth();
            j = bmp.getWidth();
        } else {
            i = bmp.getHeight();
            j = bmp.getHeight();
        }

        Bitmap bitmap = Bitmap.createBitmap(i, j, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        while (true) {
            canvas.drawBitmap(bmp, new Rect(0, 0, i, j), new Rect(0, 0, i, j), null);
            if ( needRecycle) bmp.recycle();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            bitmap.recycle();
            byte[] bytes = output.toByteArray();
            // ByteArrayOutputStream.close has no effect, so the first pass returns the bytes.
            try {
                output.close();
                return bytes;
            }
            catch (Exception e) {
            }

            i = bmp.getHeight();
            j = bmp.getHeight();
        }
    }

    /**
     * Passes a URL to the page's toShare function.
     */
    public void updateShare(String url){
        webView.loadUrl("javascript:toShare('"+url+"')");
    }

        //</editor-fold>


//<editor-fold desc="小程序">
    private MsgReceiver msgReceiver;
    /**
     * Last deep link loaded by onStart or onResume, used so the same link is not loaded again.
     */
    private String openUrl = "";

    /**
     * 打开微信小程序
     */

    private void weixinXiaoChengXun(String data) {
        if (!isWeChatAppInstalled(IndexActivity.this)) {
            showToast(IndexActivity.this, "请先安装微信");
            return;
        }
        String json = data.replaceAll("\\\\", "");
        Log.d(TAG, trimFirstAndLastChar(json, "\""));
        try {
            JSONObject json1 = new JSONObject(trimFirstAndLastChar(json, "\""));
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = json1.getString("username");
            req.path = json1.getString("path");
            req.miniprogramType = json1.getInt("type");
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(IndexActivity.this, "解析失败", Toast.LENGTH_LONG).show();
        }
    }
//</editor-fold>

}
