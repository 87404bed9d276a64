/*
 * Shows one insurance-help order, fetched by the orderCode passed in the launching Intent, and
 * lets either the order's customer or the service worker act on it. onCreate binds views and click
 * handlers, then getData posts a signed Order/Info request. Each request carries an integer flag,
 * and receive_data_json routes the reply by that flag: to viewData for rendering, back to getData
 * for a reload after a state change, or to a payment SDK. viewData chooses the bottom bar and
 * buttons from the order status and from whether the stored user code matches the order's owner.
 * The Alipay result comes back to the main thread through mHandler.
 */
package com.brivavan.nvdaijia.mine.helpInsure;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.pay.PayResultActivity;

import java.util.Map;

import org.json.JSONObject;

public class HelpInsureOrderInfoActivity extends BaseActivity {

    /**
     * Message.what used by the Alipay worker threads to hand their result to mHandler;
     * handleMessage ignores any other value.
     */
    private static final int SDK_PAY_FLAG = 1;


    TextView tv_status, tv_time, tv_idCard;
    ImageView iv_idcardimg_front, iv_idcardimg_back, iv_driverimg_front, iv_driverimg_back;
    TextView tv_xiaoji, tv_serve, tv_receive_time, tv_start_time, tv_end_time;
    LinearLayout ll_serve_part, ll_customer_bottom, ll_serve_bottom;
    Button btn_cancel_customer, btn_pay_beforehand, btn_pay, btn_comment, btn_cancel_serve, btn_receipt, btn_start, btn_end;


    /**
     * Order identifier sent by every request in this screen, so it has to be set before getData
     * first runs at the end of onCreate.
     */
    String orderCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_insure_order_info);

        //接收数据，显示
        Intent intent = getIntent();
        // Read before bind_var and base_set_mothod, so the first getData call already has the code
        // to send.
        orderCode = intent.getStringExtra("orderCode");


        // Views are bound before bind_event attaches listeners to them and before any reply can
        // reach viewData; otherwise those calls would hit null fields.
        bind_var();
        bind_event();

        base_set_mothod();
    }


    /**
     * 绑定变量
     */
    private void bind_var() {
        // Each field is looked up once here. An id missing from activity_help_insure_order_info
        // gives null, and the later setOnClickListener or setText call on it throws.
        tv_status = (TextView)findViewById(R.id.tv_status);
        tv_time = (TextView)findViewById(R.id.tv_time);
        tv_idCard = (TextView)findViewById(R.id.tv_idCard);
        iv_idcardimg_front = (ImageView)findViewById(R.id.iv_idcardimg_front);
        iv_idcardimg_back = (ImageView)findViewById(R.id.iv_idcardimg_back);
        iv_driverimg_front = (ImageView)findViewById(R.id.iv_driverimg_front);
        iv_driverimg_back = (ImageView)findViewById(R.id.iv_driverimg_back);
        tv_xiaoji = (TextView)findViewById(R.id.tv_xiaoji);
        tv_serve = (TextView)findViewById(R.id.tv_serve);
        tv_receive_time = (TextView)findViewById(R.id.tv_receive_time);
        tv_start_time = (TextView)findViewById(R.id.tv_start_time);
        tv_end_time = (TextView)findViewById(R.id.tv_end_time);
        ll_serve_part = (LinearLayout)findViewById(R.id.ll_serve_part);
        ll_customer_bottom = (LinearLayout)findViewById(R.id.ll_customer_bottom);
        ll_serve_bottom = (LinearLayout)findViewById(R.id.ll_serve_bottom);
        btn_cancel_customer = (Button)findViewById(R.id.btn_cancel_customer);
        btn_pay_beforehand = (Button)findViewById(R.id.btn_pay_beforehand);
        btn_pay = (Button)findViewById(R.id.btn_pay);
        btn_comment = (Button)findViewById(R.id.btn_comment);
        btn_cancel_serve = (Button)findViewById(R.id.btn_cancel_serve);
        btn_receipt = (Button)findViewById(R.id.btn_receipt);
        btn_start = (Button)findViewById(R.id.btn_start);
        btn_end = (Button)findViewById(R.id.btn_end);
    }


    /**
     * 绑定事件
     */
    private void bind_event() {
        // Each listener only forwards to a method below, which holds the confirmation dialog and
        // the request.
        btn_cancel_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customer_cancel();
            }
        });

        btn_pay_beforehand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser holds a single entry. Tapping it gives index 0, which falls to the
                // else branch and requests an alipay deposit.
                String[] items = {"支付宝"};
                //alert dialog to select pay type
                new AlertDialog.Builder(HelpInsureOrderInfoActivity.this)
                        .setTitle("选择支付类型")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 1) {
                                    //微信支付
                                    toPayBeforehand("wechat");
                                } else {
                                    //支付宝支付
                                    toPayBeforehand("alipay");
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel() closes the chooser without sending any request.
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });

        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same chooser as the deposit button, but the choice goes to toPay, whose reply is
                // handled under flag 3 instead of flag 8.
                String[] items = {"支付宝"};
                //alert dialog to select pay type
                new AlertDialog.Builder(HelpInsureOrderInfoActivity.this)
                        .setTitle("选择支付类型")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 1) {
                                    //微信支付
                                    toPay("wechat");
                                } else {
                                    //支付宝支付
                                    toPay("alipay");
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });

        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btn_cancel_serve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serve_cancel();
            }
        });

        btn_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serve_receipt();
            }
        });

        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serve_start();
            }
        });

        btn_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serve_end();
            }
        });
    }


    /**
     * 基本设置方法
     */
    private void base_set_mothod() {
        //回退按钮
        set_ib_back();
        //标题
        set_title("订单详情");
        // getData runs last, after the back button and title are set. Its reply arrives under flag
        // 1 and is rendered by viewData.
        getData();
    }


    /**
     * 获取数据
     */
    private void getData() {
        // A fresh time string and its signature are built for each request. Every request in this
        // class carries this pair next to its own fields.
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject mydata = new JSONObject();
        try {
            mydata.put("timeStr", timeStr);
            mydata.put("sign", sign);

            mydata.put("orderCode", orderCode);
        }catch (Exception e) {
            // A JSONException here is only printed; the request still goes out with whatever keys
            // were added before the failure.
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Order/Info");
        // Flag 1 sends the reply to viewData.
        com_post_data_json_hidden(url, mydata, 1);
    }


    /**
     * 客户取消订单
     */
    private void customer_cancel() {
        // Nothing is sent until the user confirms. The positive button posts the cancel request,
        // and its reply under flag 2 triggers a reload that shows the new status and buttons.
        new CustomDialog.Builder(HelpInsureOrderInfoActivity.this)
                .setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认取消订单吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the request is built, so it does not stay
                        // on screen while the request is pending.
                        dialog.dismiss();

                        String timeStr = MyCommon.getTimestr();
                        String sign = MyCommon.getSign(timeStr);
                        JSONObject mydata = new JSONObject();
                        try {
                            mydata.put("timeStr", timeStr);
                            mydata.put("sign", sign);

                            mydata.put("orderCode", orderCode);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // viewData makes btn_cancel_customer visible to the order's owner when
                        // status is 11.
                        String url = MyCommon.getHttpUrl("Order/CancelWaitReceiptHelpInsure");
                        com_post_data_json_hidden(url, mydata, 2);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }




    /**
     * 到支付
     * @param payType alipay; wechat
     */
    private void toPay(String payType) {
        // The user code saved under FrontUser is sent with the order and the chosen payType. The
        // flag 3 reply must echo payType and carry alipayStr or wxPayMap, which receive_data_json
        // hands to the matching SDK.
        String userCode = MyCommon.get_sp(HelpInsureOrderInfoActivity.this, "FrontUser", "userCode");

        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject mydata = new JSONObject();
        try {
            mydata.put("timeStr", timeStr);
            mydata.put("sign", sign);

            mydata.put("orderCode", orderCode);
            mydata.put("userCode", userCode);
            mydata.put("payType", payType);
        }catch (Exception e) {
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Order/ToPay");

        // The reply to this request is handled under flag 3, which launches the payment SDK.
        com_post_data_json_hidden(url, mydata, 3);
    }


    /**
     * 到支付定金
     * @param payType alipay; wechat
     */
    private void toPayBeforehand(String payType) {
        // Same request body as toPay, posted to Order/ToPayBeforehand and tagged 8. Flag 8's
        // handler does the same SDK hand-off as flag 3.
        String userCode = MyCommon.get_sp(HelpInsureOrderInfoActivity.this, "FrontUser", "userCode");

        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject mydata = new JSONObject();
        try {
            mydata.put("timeStr", timeStr);
            mydata.put("sign", sign);

            mydata.put("orderCode", orderCode);
            mydata.put("userCode", userCode);
            mydata.put("payType", payType);
        }catch (Exception e) {
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Order/ToPayBeforehand");

        com_post_data_json_hidden(url, mydata, 8);
    }


    /**
     * 服务接口：
     * 保险取消订单
     */
    private void serve_cancel() {
        // The service worker's cancel, offered by viewData in status 12. Unlike the customer path,
        // it posts to Order/CancelReceiptHelpInsure, and its reply comes back as flag 4, which
        // reloads the order.
        new CustomDialog.Builder(HelpInsureOrderInfoActivity.this)
                .setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认取消订单吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String timeStr = MyCommon.getTimestr();
                        String sign = MyCommon.getSign(timeStr);
                        JSONObject mydata = new JSONObject();
                        try {
                            mydata.put("timeStr", timeStr);
                            mydata.put("sign", sign);

                            mydata.put("orderCode", orderCode);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String url = MyCommon.getHttpUrl("Order/CancelReceiptHelpInsure");
                        com_post_data_json_hidden(url, mydata, 4);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }


    /**
     * 保险接单
     */
    private void serve_receipt() {
        // Accepting an order is the one service action that also sends the stored userCode next to
        // orderCode. The reply under flag 5 reloads the screen.
        new CustomDialog.Builder(HelpInsureOrderInfoActivity.this)
                .setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认接单吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String userCode = MyCommon.get_sp(HelpInsureOrderInfoActivity.this, "FrontUser", "userCode");
                        String timeStr = MyCommon.getTimestr();
                        String sign = MyCommon.getSign(timeStr);
                        JSONObject mydata = new JSONObject();
                        try {
                            mydata.put("timeStr", timeStr);
                            mydata.put("sign", sign);

                            mydata.put("orderCode", orderCode);
                            mydata.put("userCode", userCode);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String url = MyCommon.getHttpUrl("Order/HelpInsureReceipt");
                        com_post_data_json_hidden(url, mydata, 5);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }


    /**
     * 保险开始
     */
    private void serve_start() {
        // A confirmed start is posted with flag 6. viewData shows this button, together with
        // cancel, to the worker when status is 12; after the reload, a status of 13 shows the end
        // button instead.
        new CustomDialog.Builder(HelpInsureOrderInfoActivity.this)
                .setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认开始服务吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String timeStr = MyCommon.getTimestr();
                        String sign = MyCommon.getSign(timeStr);
                        JSONObject mydata = new JSONObject();
                        try {
                            mydata.put("timeStr", timeStr);
                            mydata.put("sign", sign);

                            mydata.put("orderCode", orderCode);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String url = MyCommon.getHttpUrl("Order/HelpInsureStart");
                        com_post_data_json_hidden(url, mydata, 6);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }


    /**
     * 保险完成
     */
    private void serve_end() {
        // A confirmed completion is posted with flag 7. viewData offers it in status 13, and after
        // the reload a status of 14 shows the pay button to the customer.
        new CustomDialog.Builder(HelpInsureOrderInfoActivity.this)
                .setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认完成服务吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String timeStr = MyCommon.getTimestr();
                        String sign = MyCommon.getSign(timeStr);
                        JSONObject mydata = new JSONObject();
                        try {
                            mydata.put("timeStr", timeStr);
                            mydata.put("sign", sign);

                            mydata.put("orderCode", orderCode);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String url = MyCommon.getHttpUrl("Order/HelpInsureEnd");
                        com_post_data_json_hidden(url, mydata, 7);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }


    /**
     * 网络接口使用，接收数据方法
     * @param data 服务器返回数据
     * @param flag 服务器请求标识
     */
    @Override
    protected void receive_data_json(Object data, int flag) {
        // The flags match the numbers passed to com_post_data_json_hidden: 1 info, 2 customer
        // cancel, 3 full payment, 4 worker cancel, 5 accept, 6 start, 7 end, 8 deposit. The checks
        // are separate ifs, but each flag value matches just one of them.
        if (flag == 1) {
            viewData((JSONObject)data);
        }
        // The screen is refreshed by reloading the order through getData, not from this reply's
        // content.
        if (flag == 2) {
            //执行事件，重新加载数据

            JSONObject obj = (JSONObject)data;

            getData();
        }
        if (flag == 3) {
            //接收到订单信息，进行支付
            try {
                JSONObject mydata = (JSONObject)data;

                //支付代码
                String payType = mydata.getString("payType");

                // payType decides which SDK runs. A value other than alipay or wechat matches
                // neither branch, and nothing happens.
                if (payType.equals("alipay")) {
                    final String alipayStr = mydata.getString("alipayStr");
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(HelpInsureOrderInfoActivity.this);
                            // payV2 blocks until the user finishes in the Alipay flow, which is
                            // why this runs on its own thread, as the comment below demands.
                            Map<String, String> result = alipay.payV2(alipayStr,true);
                            Log.i("msp", result.toString());

                            // The result map can't update views from this worker thread, so it is
                            // posted to mHandler, which runs handleMessage on the main thread.
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    //必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }

                //微信支付
                if (payType.equals("wechat")) {
                    // wxPayMap arrives as a JSON string and is parsed into a map. A missing key
                    // makes get return null and toString throw; the catch below takes that, so no
                    // request is sent.
                    Map<String, Object> wxPayMap = MyCommon.getMapForJson(mydata.getString("wxPayMap"));

                    String appId = wxPayMap.get("appid").toString();
                    String partnerId = wxPayMap.get("partnerid").toString();
                    String prepayId = wxPayMap.get("prepayid").toString();

                    String packageValue = wxPayMap.get("package").toString();
                    String nonceStr = wxPayMap.get("noncestr").toString();
                    String timeStamp = wxPayMap.get("timestamp").toString();
                    String sign = wxPayMap.get("sign").toString();



                    // registerApp is called with the server's appid before sendReq. The PayReq
                    // fields are copied unchanged from the server's map, including its sign.
                    IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
                    msgApi.registerApp(appId);

                    PayReq request = new PayReq();
                    request.appId = appId;
                    request.partnerId = partnerId;
                    request.prepayId= prepayId;

                    request.nonceStr= nonceStr;
                    request.timeStamp= timeStamp;
                    request.packageValue = packageValue;
                    request.sign= sign;

                    // sendReq hands the request to WeChat. This class receives no result for it,
                    // because mHandler handles only the Alipay path.
                    msgApi.sendReq(request);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Flags 4 to 7 work like flag 2: the reply is not read, and the order is reloaded so the
        // status and buttons follow the action.
        if (flag == 4) {
            //服务人员取消订单
            //执行事件，重新加载数据

            JSONObject obj = (JSONObject)data;

            getData();
        }
        if (flag == 5) {
            //保险接单
            //执行事件，重新加载数据

            JSONObject obj = (JSONObject)data;

            getData();
        }
        if (flag == 6) {
            //保险开始
            //执行事件，重新加载数据

            JSONObject obj = (JSONObject)data;

            getData();
        }
        if (flag == 7) {
            //保险完成
            //执行事件，重新加载数据

            JSONObject obj = (JSONObject)data;

            getData();
        }
        // The deposit reply is handled by a copy of the flag 3 code. Both paths post the Alipay
        // result to the same mHandler, so a deposit and a full payment end in the same toast and
        // the same PayResultActivity.
        if (flag == 8) {
            //支付定金

            try {
                JSONObject mydata = (JSONObject)data;

                //支付代码
                String payType = mydata.getString("payType");

                if (payType.equals("alipay")) {
                    final String alipayStr = mydata.getString("alipayStr");
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(HelpInsureOrderInfoActivity.this);
                            Map<String, String> result = alipay.payV2(alipayStr,true);
                            Log.i("msp", result.toString());

                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    //必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }

                //微信支付
                if (payType.equals("wechat")) {
                    Map<String, Object> wxPayMap = MyCommon.getMapForJson(mydata.getString("wxPayMap"));

                    String appId = wxPayMap.get("appid").toString();
                    String partnerId = wxPayMap.get("partnerid").toString();
                    String prepayId = wxPayMap.get("prepayid").toString();

                    String packageValue = wxPayMap.get("package").toString();
                    String nonceStr = wxPayMap.get("noncestr").toString();
                    String timeStamp = wxPayMap.get("timestamp").toString();
                    String sign = wxPayMap.get("sign").toString();



                    IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
                    msgApi.registerApp(appId);

                    PayReq request = new PayReq();
                    request.appId = appId;
                    request.partnerId = partnerId;
                    request.prepayId= prepayId;

                    request.nonceStr= nonceStr;
                    request.timeStamp= timeStamp;
                    request.packageValue = packageValue;
                    request.sign= sign;

                    msgApi.sendReq(request);
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 显示数据
     * @param obj
     */
    private void viewData(JSONObject obj) {
        // All order fields are read before any view changes, so a missing key among them leaves
        // the screen as it was. A missing userServe, read later, stops partway, after the status,
        // time, ID, images and price are already updated.
        try {
            JSONObject order = obj.getJSONObject("order");
            String userCode = order.getString("userCode");
            int status = order.getInt("status");
            String createTime = order.getString("createTime");
            String idCard = order.getString("idCard");
            String idCardImgFront = order.getString("idCardImgFront");
            String idCardImgBack = order.getString("idCardImgBack");
            String driverImgFront = order.getString("driverImgFront");
            String driverImgBack = order.getString("driverImgBack");
            double price = order.getDouble("price");
            int isBeforehandPay = order.getInt("isBeforehandPay");
            // For a JSON null, org.json's getString returns these three values as the text "null",
            // and the checks further down rely on that.
            String helpInsureReceiveTime = order.getString("helpInsureReceiveTime");
            String helpInsureStartTime = order.getString("helpInsureStartTime");
            String helpInsureEndTime = order.getString("helpInsureEndTime");

            tv_status.setText(getStatusTitle(status));
            tv_time.setText(MyCommon.dealDateFormatMin(createTime));
            tv_idCard.setText(idCard);
            //加载图片
            RequestOptions myoptions = new RequestOptions()
                    .error(R.mipmap.def_none)
                    .dontAnimate();
            // The thumbnail URL adds a size suffix and the extension to the stored path: for a
            // path p with extension e it is getImgHost + p + "_64x64." + e. A failed load shows
            // def_none.
            String imgUrl = MyCommon.getImgHost+idCardImgFront+"_64x64."+MyCommon.getExtensionName(idCardImgFront);
            Glide.with(mContext).load(imgUrl).apply(myoptions).into(iv_idcardimg_front);

            imgUrl = MyCommon.getImgHost+idCardImgBack+"_64x64."+MyCommon.getExtensionName(idCardImgBack);
            Glide.with(mContext).load(imgUrl).apply(myoptions).into(iv_idcardimg_back);

            imgUrl = MyCommon.getImgHost+driverImgFront+"_64x64."+MyCommon.getExtensionName(driverImgFront);
            Glide.with(mContext).load(imgUrl).apply(myoptions).into(iv_driverimg_front);

            imgUrl = MyCommon.getImgHost+driverImgBack+"_64x64."+MyCommon.getExtensionName(driverImgBack);
            Glide.with(mContext).load(imgUrl).apply(myoptions).into(iv_driverimg_back);

            // Formats the price with two decimals after a yuan sign, e.g. a price of 12.5 shows as
            // ¥12.50 where the default locale uses a dot.
            tv_xiaoji.setText("¥" + String.format("%.2f", price));

            // In status 11 the worker section is hidden and userServe is not read. For any other
            // status the server must send userServe, or the catch at the end is reached.
            if (status == 11) {
                ll_serve_part.setVisibility(View.GONE);
            }else {
                ll_serve_part.setVisibility(View.VISIBLE);

                JSONObject userServeObj = obj.getJSONObject("userServe");
                String name = userServeObj.getString("name");
                tv_serve.setText(name);

                // Each time view is filled only when the server sent a value; otherwise the view
                // keeps its previous text.
                if (!helpInsureReceiveTime.equals("null")) {
                    tv_receive_time.setText(MyCommon.dealDateFormatMin(helpInsureReceiveTime));
                }
                if (!helpInsureStartTime.equals("null")) {
                    tv_start_time.setText(MyCommon.dealDateFormatMin(helpInsureStartTime));
                }
                if (!helpInsureEndTime.equals("null")) {
                    tv_end_time.setText(MyCommon.dealDateFormatMin(helpInsureEndTime));
                }
            }

            //是否客户
            String userCodeSp = MyCommon.get_sp(HelpInsureOrderInfoActivity.this, "FrontUser", "userCode");
            // The viewer is treated as the customer when the order's userCode equals the stored
            // FrontUser userCode. Anyone else sees the service bar.
            if (userCode.equals(userCodeSp)) {
                //客户
                ll_customer_bottom.setVisibility(View.VISIBLE);
                ll_serve_bottom.setVisibility(View.GONE);
                //初始化按钮状态
                btn_cancel_customer.setVisibility(View.GONE);
                btn_pay.setVisibility(View.GONE);
                btn_comment.setVisibility(View.GONE);

                //待接单
                if (status == 11) {
                    btn_cancel_customer.setVisibility(View.VISIBLE);
                }
                //已接单
                if (status == 12 && isBeforehandPay == 0) {
                    btn_pay_beforehand.setVisibility(View.VISIBLE);
                }
                //服务中
                if (status == 13 && isBeforehandPay == 0) {
                    btn_pay_beforehand.setVisibility(View.VISIBLE);
                }
                //待付款
                if (status == 14) {
                    btn_pay.setVisibility(View.VISIBLE);
                }
            }else {
                //服务人员
                ll_customer_bottom.setVisibility(View.GONE);
                ll_serve_bottom.setVisibility(View.VISIBLE);
                //初始化按钮状态
                btn_receipt.setVisibility(View.GONE);
                btn_cancel_serve.setVisibility(View.GONE);
                btn_start.setVisibility(View.GONE);
                btn_end.setVisibility(View.GONE);
                //待接单
                if (status == 11) {
                    btn_receipt.setVisibility(View.VISIBLE);
                }
                //已接单
                if (status == 12) {
                    btn_cancel_serve.setVisibility(View.VISIBLE);
                    btn_start.setVisibility(View.VISIBLE);
                }
                //服务中
                if (status == 13) {
                    btn_end.setVisibility(View.VISIBLE);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取状态标题
     * @param status 订单状态
     * @return 状态标题
     */
    private String getStatusTitle(int status) {
        // Maps status codes 11 to 19 to their labels, e.g. 13 gives 服务中. Any other value,
        // including 0, gives 其它.
        String res = "";

        if (status == 11) {
            res = "待接单";
        }else if (status == 12) {
            res = "已接单";
        }else if (status == 13) {
            res = "服务中";
        }else if (status == 14) {
            res = "待付款";
        }else if (status == 15) {
            res = "已付款";
        }else if (status == 16) {
            res = "已评价";
        }else if (status == 17) {
            res = "已取消（用户）";
        }else if (status == 18) {
            res = "已取消（保女郎）";
        }else if (status == 19) {
            res = "已取消（系统）";
        }else {
            res = "其它";
        }

        return res;
    }


    /**
     * Wraps the map returned by Alipay's payV2. Only the resultStatus, result and memo keys are
     * kept, and a null map leaves all three null.
     */
    public class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            // Keys are matched with TextUtils.equals, and any other key is skipped.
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
            // Prints all three fields, with null fields shown as the text null, e.g.
            // resultStatus={9000};memo={null};result={null} for a map holding only a status.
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


    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there and can show toasts and start activities.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    // The outcome shown depends on resultStatus alone: 9000 gives the success
                    // toast and PayResultActivity, while any other value or null gives the failure
                    // toast.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。

                        Toast.makeText(mContext, "付款成功", Toast.LENGTH_SHORT).show();

                        // PayResultActivity opens on top. This screen stays in the back stack, and
                        // this handler does not reload its data.
                        Intent intent = new Intent(mContext, PayResultActivity.class);
                        startActivity(intent);
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
