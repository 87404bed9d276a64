/*
 * Lets the user pick one of four fixed recharge amounts and a payment channel, then posts a signed
 * recharge request and pays with the channel data the server sends back. The click listeners set
 * the shared fields price and payType, which submit validates and sends and receive_data_json
 * reads again to pick the channel. For alipay, PayTask runs on a worker thread and its result map
 * goes through mHandler to the main thread, where PayResult reads the status and the screen shows
 * success or failure. For wechat, the response map fills a PayReq that is handed to the WeChat
 * API. clickEnable is cleared when the request is sent and set again when a response with code 1
 * arrives.
 */
package com.brivavan.nvdaijia.mine.pay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import java.util.Map;

import org.json.JSONObject;

public class RechargeActivity extends BaseActivity {
    /**
     * Value of Message.what that ties the worker thread's pay result to its case in mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    TextView tv_20;
    TextView tv_50;
    TextView tv_100;
    TextView tv_500;
    Button btn_submit;
    ImageView iv_zfb;
    ImageView iv_wx;
    /**
     * Zero means no amount has been chosen, and submit refuses to send while it stays zero; the
     * amount listeners set it only to 20, 50, 100 or 500.
     */
    double price = 0.00;
    /**
     * Starts as "alipay", so that channel is the default; the icon listeners switch it between
     * "alipay" and "wechat", the two values receive_data_json compares against.
     */
    String payType = "alipay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // bind_var must run before bind_event, because the listeners are attached to the views it
        // looks up.
        bind_var();
        bind_event();
        base_set_mothod();
    }

    private void bind_var() {
        tv_20 = findViewById(R.id.tv_20);
        tv_50 = findViewById(R.id.tv_50);
        tv_100 = findViewById(R.id.tv_100);
        tv_500 = findViewById(R.id.tv_500);
        btn_submit = findViewById(R.id.btn_submit);
        iv_zfb = findViewById(R.id.iv_zfb);
        iv_wx = findViewById(R.id.iv_wx);
    }

    private void bind_event() {
        // Each amount listener first resets all four amounts to gray and then turns its own one
        // red, so exactly one amount is highlighted and it matches the value stored in price.
        tv_20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_20.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_50.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_100.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_500.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));

                tv_20.setTextColor(getResources().getColor(R.color.grayColor));
                tv_50.setTextColor(getResources().getColor(R.color.grayColor));
                tv_100.setTextColor(getResources().getColor(R.color.grayColor));
                tv_500.setTextColor(getResources().getColor(R.color.grayColor));

                tv_20.setBackground(getDrawable(R.drawable.xj_border1_corner15_red));
                tv_20.setTextColor(getResources().getColor(R.color.redColor));

                price = 20;
            }
        });
        tv_50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_20.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_50.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_100.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_500.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));

                tv_20.setTextColor(getResources().getColor(R.color.grayColor));
                tv_50.setTextColor(getResources().getColor(R.color.grayColor));
                tv_100.setTextColor(getResources().getColor(R.color.grayColor));
                tv_500.setTextColor(getResources().getColor(R.color.grayColor));

                tv_50.setBackground(getDrawable(R.drawable.xj_border1_corner15_red));
                tv_50.setTextColor(getResources().getColor(R.color.redColor));

                price = 50;
            }
        });
        tv_100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_20.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_50.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_100.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_500.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));

                tv_20.setTextColor(getResources().getColor(R.color.grayColor));
                tv_50.setTextColor(getResources().getColor(R.color.grayColor));
                tv_100.setTextColor(getResources().getColor(R.color.grayColor));
                tv_500.setTextColor(getResources().getColor(R.color.grayColor));

                tv_100.setBackground(getDrawable(R.drawable.xj_border1_corner15_red));
                tv_100.setTextColor(getResources().getColor(R.color.redColor));

                price = 100;
            }
        });
        tv_500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_20.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_50.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_100.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));
                tv_500.setBackground(getDrawable(R.drawable.xj_border1_corner15_gray));

                tv_20.setTextColor(getResources().getColor(R.color.grayColor));
                tv_50.setTextColor(getResources().getColor(R.color.grayColor));
                tv_100.setTextColor(getResources().getColor(R.color.grayColor));
                tv_500.setTextColor(getResources().getColor(R.color.grayColor));

                tv_500.setBackground(getDrawable(R.drawable.xj_border1_corner15_red));
                tv_500.setTextColor(getResources().getColor(R.color.redColor));

                price = 500;
            }
        });


        // The two channel icons act as a radio pair: tapping one marks it selected, marks the
        // other normal and stores the channel name.
        iv_zfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = "alipay";
                iv_zfb.setImageResource(R.mipmap.btn_selected);
                iv_wx.setImageResource(R.mipmap.btn_normal);
            }
        });
        iv_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = "wechat";
                iv_zfb.setImageResource(R.mipmap.btn_normal);
                iv_wx.setImageResource(R.mipmap.btn_selected);
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("充值");
    }

    /**
     * Checks that an amount is chosen, builds a JSON body signed with a fresh time string, and
     * posts it with code 1, so the reply comes back through the code 1 branch of
     * receive_data_json.
     */
    private void submit() {
        if (price == 0.00) {
            show_msg("请选择充值金额");
            return;
        }
        if (payType.equals("")) {
            show_msg("请选择付款类型");
            return;
        }
        // The sign is derived from this same time string, and both are sent together.
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject jObjectMain = new JSONObject();
        try {
            jObjectMain.put("timeStr", timeStr);
            jObjectMain.put("sign", sign);
            jObjectMain.put("userCode", getUserCode());
            jObjectMain.put("price", price);
            jObjectMain.put("payType", payType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Blocks further clicks while the request is pending; receive_data_json sets it back to
        // true.
        clickEnable = false;
        com_post_data_json(MyCommon.getHttpUrl("RechargeRecord/Add"), jObjectMain, 1);
    }

    @Override
    protected void receive_data_json(Object object, int interfaceTypeCode) {
        if (interfaceTypeCode == 1) {
            try {
                // Re-enabled before any parsing, so clicks are allowed again even if the handling
                // below throws.
                clickEnable = true;
                JSONObject jObject = (JSONObject) object;
                // Both keys are read whatever payType is. A missing key reads as an empty string,
                // so only the data for the chosen channel matters.
                final String alipayStr = jObject.optString("alipayStr");
                String wxPayJson = jObject.optString("wxPayMap");
                if (payType.equals("alipay")) {
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // payV2 blocks until the Alipay flow ends, which is why it runs on its
                            // own thread rather than on the main thread.
                            PayTask alipay = new PayTask(RechargeActivity.this);
                            Map<String, String> result = alipay.payV2(alipayStr, true);
                            Log.i("msp", result.toString());

                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            // The raw result map is passed to mHandler, because the message and
                            // the new screen must be shown from the main thread.
                            mHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
                if (payType.equals("wechat")) {

                    // If any of these keys is absent, map.get returns null and toString throws.
                    // The catch below then reports the failure, and no request reaches WeChat.
                    Map map = MyCommon.getMapForJson(wxPayJson);
                    String appId = "", partnerId = "", prepayId = "", packageValue = "", nonceStr = "", timeStamp = "", sign = "";
                    appId = map.get("appid").toString();
                    partnerId = map.get("partnerid").toString();
                    prepayId = map.get("prepayid").toString();
                    packageValue = map.get("package").toString();
                    nonceStr = map.get("noncestr").toString();
                    timeStamp = map.get("timestamp").toString();
                    sign = map.get("sign").toString();
                    // The API object is created without an app id; registerApp then uses the appid
                    // from the server reply before sendReq is called.
                    IWXAPI api = WXAPIFactory.createWXAPI(mContext, null);
                    api.registerApp(appId);
                    // Each PayReq field is copied unchanged from the server map, including sign,
                    // which is sent along with the values it goes with.
                    PayReq req = new PayReq();
                    req.appId = appId;
                    req.partnerId = partnerId;
                    req.prepayId = prepayId;
                    req.nonceStr = nonceStr;
                    req.timeStamp = timeStamp;
                    req.packageValue = packageValue;
                    req.sign = sign;
                    api.sendReq(req);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in this branch, such as a bad wxPayMap or a missing key, shows the
                // failure message.
                show_msg("支付失败");
            }
        }
    }

    /**
     * Created in a field initializer while the activity is built on the main thread, so the
     * handler runs its messages on the main looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // resultStatus 为“9000”代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        show_msg("付款成功");
                        // After a success the user is taken to the record list; this screen is not
                        // finished, so going back returns here.
                        startActivity(new Intent(mContext, RechargeRecordActivity.class));
                    } else {
                        show_msg("支付失败");
                    }
                    break;
                }

                default:
                    break;
            }
        }

        ;
    };

    /**
     * Copies the three known keys from the raw Alipay result map and ignores the others. A null
     * map leaves every field null, so getResultStatus returns null, TextUtils.equals(null, "9000")
     * is false, and the handler shows failure.
     */
    public class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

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
            // For example, status 9000 with an empty memo gives
            // "resultStatus={9000};memo={};result={...}", and fields that were never set print as
            // null.
            return "resultStatus={" + resultStatus + "};memo={" + memo
                    + "};result={" + result + "}";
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
}
