/*
 * Takes an order's id, amount due and source type from the launching Intent, shows the amount, and
 * lets the user pay it through Alipay, WeChat Pay or the account balance. onResume posts an
 * order-info request whose reply fills in the balance and the payment status. The pay button does
 * nothing until that status is 0 and a method is chosen. Each payment builds an XML body from
 * stored login values and the order fields and posts it through the shared Volley queue. The
 * Alipay result returns through mHandler on the main thread, a balance payment completes in its
 * own response listener, and the WeChat path saves context in the "WXPay" preferences before
 * handing off to the WeChat app.
 */
package com.brivavan.nvdaijia.mine.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomLoading;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.xj_AM;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Map;

public class pay_ac extends Activity {
    /**
     * Volley queue shared by every request in this activity; created at the end of onCreate and
     * stopped in onDestroy.
     */
    private RequestQueue mainQueue;
    /**
     * Set to this at the end of onCreate and used as the Context for toasts, preference reads and
     * SDK calls, all of which run after onCreate returns.
     */
    private Activity ac;
    private String oidstr = "";
    /**
     * Amount due as passed in the Intent; parsed with Double.valueOf both for display and for
     * comparison with the balance.
     */
    private String sfk = "";
    /**
     * Source of the payment; "goods", "yue" and "youka" are the values the result handling
     * branches on, and it is sent in every request body.
     */
    private String from_type = "";
    private ImageView iv_zfb, iv_wx,iv_jf;
    private Button btn_fk;
    /**
     * Balance from the order-info reply; it stays null until that reply succeeds, so the balance
     * option cannot be chosen before then.
     */
    private String yue_use;
    private TextView tv_jine;
    /**
     * Chosen method: -1 none, 0 Alipay, 1 WeChat, 2 balance; the value is sent as banktype.
     */
    int type_fk = -1;
    /**
     * Payment status from the order-info reply; it is -1 until that reply arrives, and the pay
     * button proceeds only when it is 0.
     */
    int pay_status = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ac);
        MyCommon.setStatusBarBgColor(findViewById(R.id.v_status_bar), this, getApplicationContext(), R.color.mainColor);
        //返回按钮事件
        ((ImageButton) findViewById(R.id.ib_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Registers this activity with the xj_AM stack, so popAllActivity after a successful
        // payment closes it along with the others.
        xj_AM.getScreenManager().pushActivity(this);
        oidstr = getIntent().getStringExtra("oidstr");
        sfk = getIntent().getStringExtra("sfk");
        from_type = getIntent().getStringExtra("from_type");


        tv_jine = (TextView) findViewById(R.id.tv_jine);
        // The pattern always shows two decimals and at least one integer digit: sfk "12.5"
        // displays "12.50" and "0.5" displays "0.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        tv_jine.setText(df.format(Double.valueOf(sfk)));
        iv_zfb = (ImageView) findViewById(R.id.iv_zfb);
        iv_zfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                type_fk = 0;
                iv_zfb.setImageResource(R.mipmap.btn_selected);
                iv_wx.setImageResource(R.mipmap.btn_normal);
                // The balance icon is reset only when the balance covers the amount; otherwise
                // to_pay_info has already cleared its image and it stays blank. Example: balance
                // "50" and amount "30" reset it.
                if(yue_use != null && Double.valueOf(yue_use) >= Double.valueOf(sfk)){
                    iv_jf.setImageResource(R.mipmap.btn_normal);
                }

            }
        });
        iv_wx = (ImageView) findViewById(R.id.iv_wx);
        iv_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type_fk = 1;
                iv_zfb.setImageResource(R.mipmap.btn_normal);
                iv_wx.setImageResource(R.mipmap.btn_selected);
                if(yue_use != null && Double.valueOf(yue_use) >= Double.valueOf(sfk)){
                    iv_jf.setImageResource(R.mipmap.btn_normal);
                }

            }
        });
        iv_jf = (ImageView) findViewById(R.id.iv_jf);
        iv_jf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Balance payment is selectable only when the balance covers the amount; with
                // balance "20" and amount "30" the click is ignored and type_fk keeps its previous
                // value.
                if(yue_use != null && Double.valueOf(yue_use) >= Double.valueOf(sfk)){
                    type_fk = 2;
                    iv_zfb.setImageResource(R.mipmap.btn_normal);
                    iv_wx.setImageResource(R.mipmap.btn_normal);
                    iv_jf.setImageResource(R.mipmap.btn_selected);
                }

            }
        });
        btn_fk = (Button) findViewById(R.id.btn_fk);
        btn_fk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the method, so a click before the order-info reply arrives
                // (pay_status still -1) reports an error even if a method is picked.
                if(pay_status != 0){
                    Toast.makeText(ac, "付款异常", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (type_fk == -1) {
                    Toast.makeText(ac, "选择付款方式", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (type_fk == 0) {
                    String fd = MyCommon.get_sp(ac, "FrontUser", "FrontId");
                    String guid = MyCommon.get_sp(ac, "FrontUser", "FrontGuid");
                    // The login values and timestamp go in CDATA sections, while the order fields
                    // pass through escapeXml. banktype carries type_fk, so the three branches
                    // differ only in that value and in which request method receives the body.
                    String param = "<root><timestr><![CDATA[" + MyCommon.getTimestr() + "]]></timestr>";
                    param += "<fd><![CDATA[" + fd + "]]></fd>";
                    param += "<guid><![CDATA[" + guid + "]]></guid>";
                    param += "<oidstr>" + escapeXml(oidstr) + "</oidstr>";
                    param += "<sfk>" + escapeXml(sfk) + "</sfk>";
                    param += "<from_type>" + escapeXml(from_type) + "</from_type>";
                    param += "<banktype>" + type_fk + "</banktype>";

                    param += "</root>";
                    MyCommon.getSign2(param);

                    String httpurl = "";

                    to_pay_ali(httpurl, param);
                }
                // Same body as the Alipay branch but with banktype 1, handed to to_pay_wechat.
                if (type_fk == 1) {
                    String fd = MyCommon.get_sp(ac, "FrontUser", "FrontId");
                    String guid = MyCommon.get_sp(ac, "FrontUser", "FrontGuid");
                    String param = "<root><timestr><![CDATA[" + MyCommon.getTimestr() + "]]></timestr>";
                    param += "<fd><![CDATA[" + fd + "]]></fd>";
                    param += "<guid><![CDATA[" + guid + "]]></guid>";
                    param += "<oidstr>" + escapeXml(oidstr) + "</oidstr>";
                    param += "<sfk>" + escapeXml(sfk) + "</sfk>";
                    param += "<from_type>" + escapeXml(from_type) + "</from_type>";
                    param += "<banktype>" + type_fk + "</banktype>";

                    param += "</root>";
                    MyCommon.getSign2(param);

                    String httpurl = "";

                    to_pay_wechat(httpurl, param);
                }
                // Same body with banktype 2; to_pay_yue charges the balance without any external
                // app.
                if (type_fk == 2) {
                    String fd = MyCommon.get_sp(ac, "FrontUser", "FrontId");
                    String guid = MyCommon.get_sp(ac, "FrontUser", "FrontGuid");
                    String param = "<root><timestr><![CDATA[" + MyCommon.getTimestr() + "]]></timestr>";
                    param += "<fd><![CDATA[" + fd + "]]></fd>";
                    param += "<guid><![CDATA[" + guid + "]]></guid>";
                    param += "<oidstr>" + escapeXml(oidstr) + "</oidstr>";
                    param += "<sfk>" + escapeXml(sfk) + "</sfk>";
                    param += "<from_type>" + escapeXml(from_type) + "</from_type>";
                    param += "<banktype>" + type_fk + "</banktype>";

                    param += "</root>";
                    MyCommon.getSign2(param);

                    String httpurl = "";

                    to_pay_yue(httpurl, param);
                }

            }
        });
        // Assigned after the listeners are attached; this is enough because none of them can fire
        // until onCreate has returned.
        ac = this;
        // Created here, before onResume runs, since onResume is the first method that enqueues a
        // request.
        mainQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatcher threads so no further queued request is processed once the
        // activity is destroyed.
        mainQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, including coming back from a payment app, so the
        // balance and pay_status are refreshed each time. The body carries only the order id and
        // source, with no amount or banktype.
        String fd = MyCommon.get_sp(ac, "FrontUser", "FrontId");
        String guid = MyCommon.get_sp(ac, "FrontUser", "FrontGuid");
        String param = "<root><timestr><![CDATA[" + MyCommon.getTimestr() + "]]></timestr>";
        param += "<fd><![CDATA[" + fd + "]]></fd>";
        param += "<guid><![CDATA[" + guid + "]]></guid>";
        param += "<oidstr>" + escapeXml(oidstr) + "</oidstr>";
        param += "<from_type>" + escapeXml(from_type) + "</from_type>";


        param += "</root>";
        MyCommon.getSign2(param);

        String httpurl = "";

        to_pay_info(httpurl, param);
    }

    /**
     * Shows a loading dialog and posts the XML body. On an Error of "0" it stores the balance and
     * payment status that the click handlers depend on; any other Error shows the server's
     * Message.
     */
    private void to_pay_info(final String httpurl, final String param) {
        CustomLoading.init(ac, true).show_rect();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, httpurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(httpurl, "response -> " + response);
                        CustomLoading.dis();

                        Map<String, String> res = MyCommon.getMapForJson(response);
                        boolean success = res.get("Error").toString().equals("0");
                        if (success) {
                            Map<String, String> data = MyCommon.getMapForJson(res.get("Data").toString());
                            yue_use = data.get("use").toString();
                            // An insufficient balance removes the balance icon by setting resource
                            // 0; the icon's click handler rejects it with the same comparison.
                            if(Double.valueOf(yue_use) < Double.valueOf(sfk)){
                                iv_jf.setImageResource(0);
                            }
                            // Parsed as an int; a reply with a pay_status other than 0 keeps the
                            // pay button refusing.
                            pay_status = Integer.parseInt(data.get("pay_status").toString());
                        } else
                            Toast.makeText(ac, res.get("Message").toString(), Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, error.getMessage(), error);
                // The loading dialog is dismissed on both the success and error paths; here the
                // Volley error's message is shown to the user.
                CustomLoading.dis();
                Toast.makeText(ac, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                // The header names form encoding, but the body is the raw XML string from getBody,
                // not key=value pairs.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                String httpPostBody = param;
                Log.d(httpurl, httpPostBody);
                try {
                    // Encoded with Volley's params encoding, the same charset named in the content
                    // type; an encoding failure sends no body.
                    return httpPostBody == null ? null : httpPostBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };
        // 10000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mainQueue.add(stringRequest);
    }
    /**
     * Asks the server for an Alipay order string, the "sign" field of Data, and passes it to
     * PayTask.payV2.
     */
    private void to_pay_ali(final String httpurl, final String param) {
        CustomLoading.init(ac, true).show_rect();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, httpurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(httpurl, "response -> " + response);
                        CustomLoading.dis();

                        Map<String, String> res = MyCommon.getMapForJson(response);
                        boolean success = res.get("Error").toString().equals("0");
                        if (success) {
                            Map<String, String> data = MyCommon.getMapForJson(res.get("Data").toString());
                            final String sign = data.get("sign").toString();
                            // payV2 blocks until the user finishes in the payment UI, so it runs
                            // on a new thread; the result map is posted to mHandler to be handled
                            // on the main thread.
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(ac);

                                    // The second argument asks the SDK to show its own loading
                                    // indicator while the payment starts.
                                    Map<String, String> result = alipay.payV2(sign, true);
                                    Log.i("msp", result.toString());

                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, error.getMessage(), error);
                CustomLoading.dis();
                Toast.makeText(ac, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                String httpPostBody = param;
                Log.d(httpurl, httpPostBody);
                try {
                    return httpPostBody == null ? null : httpPostBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mainQueue.add(stringRequest);
    }

    /**
     * Message.what value that marks an Alipay result message for mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Ampersands must be replaced first. Otherwise the entities added by the later replacements
     * would be escaped a second time: "a<b" would become "a&amp;lt;b" instead of "a&lt;b". A null
     * argument goes through String.valueOf and is sent as the text "null".
     */
    private static String escapeXml(String s) {
        return String.valueOf(s)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Created in a field initializer, so it is bound to the thread constructing the activity,
     * which is the main thread; the toasts and activity starts in handleMessage run there.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // The raw SDK map is wrapped in PayResult, which picks out resultStatus,
                    // result and memo; resultInfo is read but not used.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    String resultInfo = payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(ac, "支付成功", Toast.LENGTH_SHORT).show();
                        // Closes every activity registered with xj_AM, this one included, before
                        // the result screen is started.
                        xj_AM.getScreenManager().popAllActivity();
                        // Only the three known source types open PayResultActivity; any other
                        // from_type shows the toast and closes the stack without it.
                        if (from_type.equals("goods")) {
                            Intent in = new Intent(ac, PayResultActivity.class);
                            startActivity(in);
                        }
                        if (from_type.equals("yue")) {
                            Intent in = new Intent(ac, PayResultActivity.class);
                            startActivity(in);
                        }
                        if (from_type.equals("youka")) {
                            Intent in = new Intent(ac, PayResultActivity.class);
                            startActivity(in);
                        }
                    } else {
                        // Any status other than the success code, including a user cancel, is
                        // reported as a failure.
                        Toast.makeText(ac, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 支付宝返回此次支付结果解析
     */
    public class PayResult {
        /**
         * Each field stays null when the map is null or lacks that key.
         */
        private String resultStatus;
        private String result;
        private String memo;

        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            // Keys are matched exactly; any key other than these three is ignored.
            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            // A missing field prints as null inside its braces, for example resultStatus={null}.
            return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
        }

        /**
         * @return the resultStatus
         */
        public String getResultStatus() {
            return resultStatus;
        }

        /**
         * @return the memo
         */
        public String getMemo() {
            return memo;
        }

        /**
         * @return the result
         */
        public String getResult() {
            return result;
        }
    }

    /**
     * On success it saves context, then builds a PayReq from the server's Data and sends it to the
     * WeChat app; sendReq returns no payment result here, and onResume refreshes pay_status when
     * the user comes back.
     */
    private void to_pay_wechat(final String httpurl, final String param) {
        CustomLoading.init(ac, true).show_rect();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, httpurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(httpurl, "response -> " + response);
                        CustomLoading.dis();

                        Map<String, String> res = MyCommon.getMapForJson(response);
                        boolean success = res.get("Error").toString().equals("0");
                        if (success) {
                            // commit writes synchronously, so "Tag" and from_type are stored
                            // before control passes to the WeChat app.
                            SharedPreferences.Editor editor = getSharedPreferences("WXPay", 0).edit();
                            editor.putString("Tag", "shop");
                            editor.putString("from_type", from_type);
                            editor.commit();
                            Map<String, String> data = MyCommon.getMapForJson(res.get("Data").toString());
                            final String appid = data.get("appid").toString();
                            String partnerid = data.get("partnerid").toString();
                            String prepayid = data.get("prepayid").toString();
                            final String packageva = data.get("package").toString();
                            String noncestr = data.get("noncestr").toString();
                            String timestamp = data.get("timestamp").toString();
                            String sign = data.get("sign").toString();

                            IWXAPI api = WXAPIFactory.createWXAPI(ac, null);
                            // The app id from the reply is registered with the API object before
                            // sendReq uses it.
                            api.registerApp(appid);

                            // Every PayReq field is copied verbatim from Data; packageva holds the
                            // reply's "package" value, renamed because package is a Java keyword.
                            PayReq request = new PayReq();
                            request.appId = appid;
                            request.partnerId = partnerid;
                            request.prepayId = prepayid;
                            request.nonceStr = noncestr;
                            request.timeStamp = timestamp;
                            request.packageValue = packageva;
                            request.sign = sign;
                            //调用微信支付
                            api.sendReq(request);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, error.getMessage(), error);
                CustomLoading.dis();
                Toast.makeText(ac, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                String httpPostBody = param;
                Log.d(httpurl, httpPostBody);
                try {
                    return httpPostBody == null ? null : httpPostBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mainQueue.add(stringRequest);
    }

    /**
     * Pays from the balance entirely on the server; no external app is involved, so success is
     * handled directly in the response listener.
     */
    private void to_pay_yue(final String httpurl, final String param) {
        CustomLoading.init(ac, true).show_rect();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, httpurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(httpurl, "response -> " + response);
                        CustomLoading.dis();

                        Map<String, String> res = MyCommon.getMapForJson(response);
                        boolean success = res.get("Error").toString().equals("0");
                        if (success) {
                            // Unlike the Alipay path, this path starts PayResultActivity for every
                            // from_type; only "goods" also broadcasts "update_order".
                            xj_AM.getScreenManager().popAllActivity();
                            if (from_type.equals("goods")) {
                                // Broadcast with the action "update_order"; it reaches receivers
                                // registered for that action.
                                Intent in = new Intent("update_order");
                                sendBroadcast(in);
                            }
                            if (from_type.equals("yue")) {

                            }
                            if (from_type.equals("youka")) {

                            }
                            Intent in = new Intent(ac, PayResultActivity.class);
                            startActivity(in);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, error.getMessage(), error);
                CustomLoading.dis();
                Toast.makeText(ac, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                String httpPostBody = param;
                Log.d(httpurl, httpPostBody);
                try {
                    return httpPostBody == null ? null : httpPostBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };
        // Same timeout and retry settings as the other requests in this activity.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mainQueue.add(stringRequest);
    }
}
