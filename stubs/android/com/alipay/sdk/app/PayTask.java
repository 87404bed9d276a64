// Stand-in for the Alipay SDK: no payment is possible here, so payV2 answers unpaid unless a test sets paidForTests;
// then, as Alipay does, it first posts the payment notice to the order string's notify_url (the merchant's server).
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Only tests set this: then a well-formed order is answered as paid ("9000"). */
    public static volatile boolean paidForTests = false;

    public PayTask(Activity activity) {
    }

    /**
     * Blocking call (run it off the main thread). Returns the keys resultStatus, result and memo:
     * "4000" for an empty order string, "6001" (user cancelled, nothing paid) otherwise, or "9000"
     * with the order string as result when paidForTests is set, once the notice
     * (out_trade_no, total_amount, trade_status TRADE_SUCCESS) has been posted to notify_url.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(orderInfo)) {
            result.put("resultStatus", "4000");
            result.put("result", "");
            result.put("memo", "订单信息为空");
        } else if (paidForTests) {
            notifyMerchant(orderInfo);
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户取消");
        }
        return result;
    }

    /** Posts the form-encoded payment notice to the order's notify_url, if it names one. */
    private static void notifyMerchant(String orderInfo) {
        Map<String, String> order = new HashMap<>();
        try {
            for (String pair : orderInfo.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    order.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            if (TextUtils.isEmpty(order.get("notify_url"))) {
                return;
            }
            String notice = "out_trade_no=" + URLEncoder.encode(String.valueOf(order.get("out_trade_no")), "UTF-8")
                    + "&total_amount=" + URLEncoder.encode(String.valueOf(order.get("total_amount")), "UTF-8")
                    + "&trade_status=TRADE_SUCCESS";
            HttpURLConnection c = (HttpURLConnection) new URL(order.get("notify_url")).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(notice.getBytes(StandardCharsets.UTF_8));
            }
            Log.i("PayTask", "notify_url answered " + c.getResponseCode());
            c.disconnect();
        } catch (Exception e) {
            Log.w("PayTask", "payment notice not delivered", e);
        }
    }
}
