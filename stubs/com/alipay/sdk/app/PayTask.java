package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (not served; a billing service is not rebuilt).
 * It pays nothing and always answers "not paid": resultStatus 6001 (cancelled by the user), an empty result.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Always reports 6001 without paying, unlike the SDK, which runs the Alipay payment and
     * returns its outcome.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "not paid");
        return result;
    }
}
