/*
 * Checks how page messages reach the WeChat SDK and Alipay. Once WeChat is marked installed,
 * IndexActivity.api is replaced by a proxy that records each request into sent. Tests then read
 * back the pay, mini-program and share requests field by field. Without installWeChat the app only
 * shows a toast. Where the app works on its own threads, tests poll sent or the page URLs, idling
 * the main looper between short sleeps.
 */
package com.bribevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** WeChat pay, mini program and share, Alipay. The WeChat app is the test's stand-in. */
public class PayShareTest extends Bridge {

    /**
     * Holds the requests passed to sendReq, in call order. A new list comes with each test
     * instance.
     */
    private final List<BaseReq> sent = new ArrayList<>();

    @Before
    public void setUp() {
        launch(null);
    }

    /** WeChat installed: its package is there, and IndexActivity.api records what the app sends. */
    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // Every call on the proxy answers false if its method returns boolean, sendReq included,
        // and null otherwise. Only sendReq arguments are recorded.
        IndexActivity.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    private void pageWithData(String action, String json) throws Exception {
        // The JSON is URL-encoded into the data field, so its quotes and braces cannot end the
        // outer message string.
        page("{\"action\":\"" + action + "\",\"data\":\"" + URLEncoder.encode(json, "UTF-8") + "\"}");
    }

    @Test
    public void weixinPayNeedsWeChat() throws Exception {
        pageWithData("weixinPay", "{\"appid\":\"wx1\"}");
        // Without the com.tencent.mm package, the app shows the install-WeChat toast and sends
        // nothing.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void weixinPaySendsPayReqOrSaysBadData() throws Exception {
        installWeChat();
        pageWithData("weixinPay", "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"noncestr\":\"n1\","
                + "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}");
        PayReq pay = (PayReq) sent.get(0);
        // Each JSON key maps to one PayReq field: package becomes packageValue, and timestamp
        // stays a string.
        assertEquals("wx1|p1|pp1|n1|1700000000|Sign=WXPay|s1", String.join("|", pay.appId, pay.partnerId,
                pay.prepayId, pay.nonceStr, pay.timeStamp, pay.packageValue, pay.sign));
        // A message missing the other fields gets the parse-failure toast, and no second request
        // is sent.
        pageWithData("weixinPay", "{\"appid\":\"wx1\"}");
        assertEquals("解析失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent.size());
    }

    @Test
    public void miniProgramIsLaunched() throws Exception {
        installWeChat();
        pageWithData("wxXiaoChengXun", "{\"username\":\"gh_1\",\"path\":\"pages/index\",\"type\":2}");
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sent.get(0);
        // type arrives as the JSON number 2 and must come out as miniprogramType 2.
        assertEquals("gh_1 pages/index 2", req.userName + " " + req.path + " " + req.miniprogramType);
    }

    private void share(String img) throws Exception {
        // Every text field is URL-encoded. URLEncoder turns the space in the description into +,
        // so the later assertion also checks that the app decodes + back into a space.
        page("{\"action\":\"toShare\",\"type\":\"1\",\"title\":\"" + URLEncoder.encode("好物", "UTF-8")
                + "\",\"desc\":\"" + URLEncoder.encode("限时 特价", "UTF-8") + "\",\"img\":\"" + URLEncoder.encode(img, "UTF-8")
                + "\",\"url\":\"" + URLEncoder.encode("https://app.shop.example/item/1", "UTF-8") + "\"}");
    }

    @Test
    public void shareWithoutImage() throws Exception {
        installWeChat();
        share("");
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals("https://app.shop.example/item/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // The page's type "1" is expected as scene 1.
        assertEquals("好物|限时 特价|1", req.message.title + "|" + req.message.description + "|" + req.scene);
    }

    @Test
    public void shareWithThumbnailFromItsUrl() throws Exception {
        installWeChat();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Binding to port 0 lets the system pick a free port, which is read back through
        // getAddress to build the image URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            share("http://127.0.0.1:" + server.getAddress().getPort() + "/t.png");
            // The thumbnail is fetched off the main thread. This loop waits up to 100 rounds of 50
            // ms, idling the looper each time, until the share request appears.
            for (int i = 0; i < 100 && sent.isEmpty(); i++) {
                Thread.sleep(50);
                idle();
            }
        } finally {
            // The server is stopped in finally, so a failed share still releases the port.
            server.stop(0);
        }
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertTrue(req.message.thumbData.length > 0);
        assertEquals("好物", req.message.title);
    }

    @Test
    public void alipayAnswersNotPaid() throws Exception {
        page("{\"action\":\"alipay\",\"data\":\"app_id%3D1%26biz_content%3D%7B%7D\"}");
        // The payment runs on another thread. This loop polls until payCallBack is loaded, or
        // about 5 seconds pass.
        for (int i = 0; i < 100 && !lastUrl().startsWith("javascript:payCallBack"); i++) {
            Thread.sleep(50);
            idle();
        }
        // The callback carries the result first and the status second: here, the stub's empty
        // result and 6001.
        assertEquals("javascript:payCallBack('','6001')", lastUrl());
    }
}
