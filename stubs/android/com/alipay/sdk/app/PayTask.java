// Stand-in for the Alipay SDK: no payment is possible here, so payV2 answers unpaid unless a test sets paidForTests.
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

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
     * with the order string as result when paidForTests is set.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(orderInfo)) {
            result.put("resultStatus", "4000");
            result.put("result", "");
            result.put("memo", "订单信息为空");
        } else if (paidForTests) {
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
}
