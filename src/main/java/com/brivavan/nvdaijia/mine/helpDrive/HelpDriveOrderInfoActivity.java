/*
 * Shows one designated-driver order and lets either side act on it: the customer who placed it can
 * cancel or pay, and any other viewer gets the driver controls to accept, cancel, start or finish
 * it. onCreate reads the order code from the launching intent and builds a Volley queue. init then
 * binds the views and buttons and calls getData. Each server call is a signed JSON POST sent
 * through com_post_data_json_hidden with a numeric code, and receive_data_json uses that code to
 * handle the reply. Most replies call getData again so that viewData redraws the labels, map
 * markers and buttons for the new status. Payment replies go to the Alipay SDK on a worker thread,
 * which reports back through mHandler, or to the WeChat SDK.
 */
package com.brivavan.nvdaijia.mine.helpDrive;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.alipay.sdk.app.PayTask;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.CustomLoading;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.mJsonRequest;
import com.brivavan.nvdaijia.common.xj_AM;
import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.mine.pay.PayResultActivity;

import java.util.Map;

import org.json.JSONObject;

//代驾订单详情
public class HelpDriveOrderInfoActivity extends FragmentActivity {
    /**
     * Volley queue shared by every request this screen sends. It is created in onCreate before
     * init runs, because init ends with getData, which needs the queue. onDestroy stops it and
     * sets it to null.
     */
    private RequestQueue mainQueue;

    TextView tv_user;
    TextView tv_status;
    TextView tv_time;
    TextView tv_nameStart;
    TextView tv_nameEnd;
    TextView tv_distance;
    TextView tv_xiaoji;

    TextView tv_serve;
    TextView tv_receive_time;
    TextView tv_start_time;
    TextView tv_end_time;

    LinearLayout ll_serve_part;

    LinearLayout ll_customer_bottom;
    LinearLayout ll_serve_bottom;

    Button btn_cancel_customer;
    Button btn_pay_beforehand;
    Button btn_pay;
    Button btn_comment;

    Button btn_cancel_serve;
    Button btn_receipt;
    Button btn_start;
    Button btn_end;

    /**
     * Order shown by this screen, taken from the intent's orderCode extra. If that extra is absent
     * this becomes null, replacing the empty default.
     */
    String orderCode="";
    /**
     * Customer who placed the order, set by viewData from the order JSON. It starts as an empty
     * string so the chat click check can call equals before the first load finishes.
     */
    String userCode="";
    /**
     * Driver assigned to the order, set by viewData only when the status is not 11. While empty,
     * clicking the driver name does nothing.
     */
    String serveUserCode="";
    /**
     * Signed-in user's code, looked up with MyCommon.get_sp under FrontUser/userCode. viewData
     * compares it with userCode to choose between the customer and driver button panels.
     */
    String mineUserCode="";

    /**
     * Map from the frag_map fragment, obtained in init. viewData clears it and redraws its markers
     * on every refresh.
     */
    private TencentMap tencentMap;

    /**
     * Order matters here: orderCode and mineUserCode must be set and mainQueue built before init,
     * because init triggers the first getData request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_drive_order_info);
        getWindow().setStatusBarColor(getResources().getColor(R.color.navColor));

        Intent it=this.getIntent();
        orderCode=it.getStringExtra("orderCode");
        mineUserCode=MyCommon.get_sp(this,"FrontUser","userCode");

        mainQueue = Volley.newRequestQueue(this);
        init();
    }

    /**
     * Stops the queue's dispatchers and clears the field. com_post_data_json_hidden checks for
     * null, so a getData call that arrives later, for example from a payment result, is dropped
     * instead of queued.
     */
    @Override
    protected void onDestroy() {
        mainQueue.stop();
        mainQueue=null;
        super.onDestroy();
    }

    /**
     * Wires the title bar, finds every view, then binds listeners before loading data, so the
     * buttons respond by the time viewData makes them visible.
     */
    protected void init(){
        ImageButton ib_back=(ImageButton)findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_title=(TextView)findViewById(R.id.tv_title);
        tv_title.setText("订单详情");

        // The map starts as a wide view at zoom level 3. viewData later moves the camera in to
        // zoom 10 on the start point once the order arrives.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frag_map);
        tencentMap = mapFragment.getMap();
        tencentMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(34.611524, 105.058565), 3, 0, 0)));
        tencentMap.getUiSettings().setZoomControlsEnabled(false);

        tv_user=(TextView)findViewById(R.id.tv_user);
        tv_status=(TextView)findViewById(R.id.tv_status);
        tv_time=(TextView)findViewById(R.id.tv_time);
        tv_nameStart=(TextView)findViewById(R.id.tv_nameStart);
        tv_nameEnd=(TextView)findViewById(R.id.tv_nameEnd);
        tv_distance=(TextView)findViewById(R.id.tv_distance);
        tv_xiaoji=(TextView)findViewById(R.id.tv_xiaoji);

        tv_serve=(TextView)findViewById(R.id.tv_serve);
        tv_receive_time=(TextView)findViewById(R.id.tv_receive_time);
        tv_start_time=(TextView)findViewById(R.id.tv_start_time);
        tv_end_time=(TextView)findViewById(R.id.tv_end_time);
        ll_serve_part=(LinearLayout)findViewById(R.id.ll_serve_part);

        ll_customer_bottom=(LinearLayout)findViewById(R.id.ll_customer_bottom);
        ll_serve_bottom=(LinearLayout)findViewById(R.id.ll_serve_bottom);

        btn_cancel_customer=(Button)findViewById(R.id.btn_cancel_customer);
        btn_pay_beforehand=(Button)findViewById(R.id.btn_pay_beforehand);
        btn_pay=(Button)findViewById(R.id.btn_pay);
        btn_comment=(Button)findViewById(R.id.btn_comment);

        btn_cancel_serve=(Button)findViewById(R.id.btn_cancel_serve);
        btn_receipt=(Button)findViewById(R.id.btn_receipt);
        btn_start=(Button)findViewById(R.id.btn_start);
        btn_end=(Button)findViewById(R.id.btn_end);

        // bind_event only attaches listeners. Which buttons show is decided later by viewData from
        // the order status.
        bind_event();
        getData();
    }

    /**
     * Binds the customer buttons, the driver buttons, and the two name labels that open a chat.
     */
    private void bind_event(){
        //用户端按钮
        btn_cancel_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customer_cancel();
            }
        });
        btn_pay_beforehand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers a list of payment types. The chosen type goes to toPayBeforehand, and the
                // server's reply comes back to receive_data_json as case 8.
                String[] fruits = new String[]{"支付宝"};
                new AlertDialog.Builder(HelpDriveOrderInfoActivity.this)
                        .setTitle("选择支付类型")
                        .setItems(fruits, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which==1){//微信支付
                                    toPayBeforehand("wechat");
                                }else{//支付宝支付与其他支付
                                    toPayBeforehand("alipay");
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        });

        // Same chooser as the prepayment button, but it calls toPay, whose reply is handled as
        // case 3.
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] fruits = new String[]{"支付宝"};
                new AlertDialog.Builder(HelpDriveOrderInfoActivity.this)
                        .setTitle("选择支付类型")
                        .setItems(fruits, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which==1){//微信支付
                                    toPay("wechat");
                                }else{//支付宝支付与其他支付
                                    toPay("alipay");
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        });

        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //服务端按钮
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

        // Opens a chat with the customer only once viewData has filled userCode, and only when the
        // customer is not the signed-in user. xj_AM's popActivity is called for ChatActivity
        // before a new one is started.
        tv_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!userCode.equals("") && !userCode.equals(mineUserCode)){
                    xj_AM.getScreenManager().popActivity(ChatActivity.class);
                    Intent it=new Intent(HelpDriveOrderInfoActivity.this, ChatActivity.class);
                    it.putExtra("userCodeClient",userCode);
                    it.putExtra("chat_will_popall_other_tag","false");
                    startActivity(it);
                }
            }
        });
        // Same chat shortcut for the driver. serveUserCode stays empty while the order has status
        // 11, so clicks do nothing until a driver is assigned.
        tv_serve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!serveUserCode.equals("") && !serveUserCode.equals(mineUserCode)){
                    xj_AM.getScreenManager().popActivity(ChatActivity.class);
                    Intent it=new Intent(HelpDriveOrderInfoActivity.this, ChatActivity.class);
                    it.putExtra("userCodeClient",serveUserCode);
                    it.putExtra("chat_will_popall_other_tag","false");
                    startActivity(it);
                }
            }
        });

    }

    //请求数据
    private void getData(){
        // Each request gets a fresh timeStr, and MyCommon.getSign derives its sign from that
        // timestamp. The same pair is built in every request method here.
        String timestr= MyCommon.getTimestr();
        String sign=MyCommon.getSign(timestr);

        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("timeStr",timestr);
            jsonBody.put("sign",sign);
            // If orderCode is null, org.json's put removes the key, so the request goes out
            // without an order code.
            jsonBody.put("orderCode",orderCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpurl= MyCommon.getHttpUrl("Order/Info");
        // Code 1 routes the reply to viewData. getData is also the refresh that every
        // state-changing reply triggers.
        com_post_data_json_hidden(httpurl, jsonBody,1);
    }

    //用户端取消订单
    private void customer_cancel(){
        // Asks for confirmation first. Only the positive button sends
        // Order/CancelWaitReceiptHelpDrive, and that reply (code 2) reloads the order.
        CustomDialog.Builder pbuilder = new CustomDialog.Builder(this);
        pbuilder.setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认取消订单吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //上传请求
                        String timestr= MyCommon.getTimestr();
                        String sign=MyCommon.getSign(timestr);

                        JSONObject jsonBody = new JSONObject();
                        try{
                            jsonBody.put("timeStr",timestr);
                            jsonBody.put("sign",sign);
                            jsonBody.put("orderCode",orderCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String httpurl= MyCommon.getHttpUrl("Order/CancelWaitReceiptHelpDrive");
                        com_post_data_json_hidden(httpurl, jsonBody,2);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
    //用户端去付款
    private void toPay(String payType){
        // The local userCode shadows the field, so the payer sent is the signed-in user from
        // preferences, not the customer code read from the order.
        String userCode=MyCommon.get_sp(this,"FrontUser","userCode");

        String timestr= MyCommon.getTimestr();
        String sign=MyCommon.getSign(timestr);

        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("timeStr",timestr);
            jsonBody.put("sign",sign);
            jsonBody.put("orderCode",orderCode);
            jsonBody.put("userCode",userCode);
            jsonBody.put("payType",payType);//alipay or wechat
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpurl= MyCommon.getHttpUrl("Order/ToPay");
        // Code 3 makes receive_data_json read payType from the reply and start the matching SDK
        // payment.
        com_post_data_json_hidden(httpurl, jsonBody,3);
    }
    //用户端预付款
    private void toPayBeforehand(String payType){
        // Builds the same body as toPay but posts it to Order/ToPayBeforehand. Its reply (code 8)
        // goes through the same payment hand-off.
        String userCode=MyCommon.get_sp(this,"FrontUser","userCode");

        String timestr= MyCommon.getTimestr();
        String sign=MyCommon.getSign(timestr);

        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("timeStr",timestr);
            jsonBody.put("sign",sign);
            jsonBody.put("orderCode",orderCode);
            jsonBody.put("userCode",userCode);
            jsonBody.put("payType",payType);//alipay or wechat
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpurl= MyCommon.getHttpUrl("Order/ToPayBeforehand");
        com_post_data_json_hidden(httpurl, jsonBody,8);
    }

    /**
     * Driver-side cancel, confirmed by a dialog. Its reply (code 4) also resets
     * helpDriveServeStatus in preferences before reloading.
     */
    private void serve_cancel(){
        CustomDialog.Builder pbuilder = new CustomDialog.Builder(this);
        pbuilder.setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认取消订单吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //上传请求
                        String timestr= MyCommon.getTimestr();
                        String sign=MyCommon.getSign(timestr);

                        JSONObject jsonBody = new JSONObject();
                        try{
                            jsonBody.put("timeStr",timestr);
                            jsonBody.put("sign",sign);
                            jsonBody.put("orderCode",orderCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String httpurl= MyCommon.getHttpUrl("Order/CancelReceiptHelpDrive");
                        com_post_data_json_hidden(httpurl, jsonBody,4);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
    /**
     * Driver accepts the order. On confirmation it posts Order/HelpDriveReceipt with the signed-in
     * user as the driver, and the reply (code 5) reloads the order.
     */
    private void serve_receipt(){
        CustomDialog.Builder pbuilder = new CustomDialog.Builder(this);
        pbuilder.setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认接单吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //上传请求
                        String userCode=MyCommon.get_sp(HelpDriveOrderInfoActivity.this,"FrontUser","userCode");

                        String timestr= MyCommon.getTimestr();
                        String sign=MyCommon.getSign(timestr);

                        JSONObject jsonBody = new JSONObject();
                        try{
                            jsonBody.put("timeStr",timestr);
                            jsonBody.put("sign",sign);
                            jsonBody.put("orderCode",orderCode);
                            jsonBody.put("userCode",userCode);//服务端用户编号
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String httpurl= MyCommon.getHttpUrl("Order/HelpDriveReceipt");
                        // After acceptance the status moves away from 11, so the reload shows the
                        // driver section and the start and cancel buttons.
                        com_post_data_json_hidden(httpurl, jsonBody,5);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
    /**
     * Driver starts the trip through Order/HelpDriveStart after confirmation. The reply (code 6)
     * only reloads.
     */
    private void serve_start(){
        CustomDialog.Builder pbuilder = new CustomDialog.Builder(this);
        pbuilder.setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认开始服务吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //上传请求
                        String timestr= MyCommon.getTimestr();
                        String sign=MyCommon.getSign(timestr);

                        JSONObject jsonBody = new JSONObject();
                        try{
                            jsonBody.put("timeStr",timestr);
                            jsonBody.put("sign",sign);
                            jsonBody.put("orderCode",orderCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String httpurl= MyCommon.getHttpUrl("Order/HelpDriveStart");
                        com_post_data_json_hidden(httpurl, jsonBody,6);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
    /**
     * Driver finishes the trip through Order/HelpDriveEnd. The reply (code 7) resets
     * helpDriveServeStatus to "0" and reloads.
     */
    private void serve_end(){
        CustomDialog.Builder pbuilder = new CustomDialog.Builder(this);
        pbuilder.setTitle(getResources().getString(R.string.label_tips))
                .setMessage("确认完成服务吗？")
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //上传请求
                        String timestr= MyCommon.getTimestr();
                        String sign=MyCommon.getSign(timestr);

                        JSONObject jsonBody = new JSONObject();
                        try{
                            jsonBody.put("timeStr",timestr);
                            jsonBody.put("sign",sign);
                            jsonBody.put("orderCode",orderCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String httpurl= MyCommon.getHttpUrl("Order/HelpDriveEnd");
                        com_post_data_json_hidden(httpurl, jsonBody,7);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    //request post提交json及返回json后处理(需loading窗口)
    protected void com_post_data_json(final String httpurl, JSONObject jsonBody, final int num){
        // Variant that shows CustomLoading before sending and dismisses it in both the success and
        // error callbacks. Apart from that, it handles the reply exactly like
        // com_post_data_json_hidden.
        Log.e(httpurl,jsonBody.toString());
        CustomLoading.init(this,true).show_rect();

        // mJsonRequest wraps the POST and body. The listener decides success from the reply's
        // error field, not from the HTTP status alone.
        JsonRequest<JSONObject> jsonRequest = new mJsonRequest(Request.Method.POST, httpurl, jsonBody,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.e(httpurl,"response -> " + jsonObject);
                CustomLoading.dis();

                //处理数据
                try {
                    // A reply with error 0 passes its data field to receive_data_json. Any other
                    // value shows the server's message as a toast. A missing key or a failure
                    // thrown by the handler is caught and only logged.
                    int error= jsonObject.getInt("error");
                    if(error==0){
                        Object data=jsonObject.get("data");
                        receive_data_json(data,num);//具体处理器
                    }else{
                        String message=jsonObject.getString("message");
                        Toast.makeText(HelpDriveOrderInfoActivity.this,message,Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e(httpurl, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network or parse failures arrive here instead of the listener. The toast shows
                // Volley's message text.
                Log.e(httpurl, volleyError.getMessage(), volleyError);
                CustomLoading.dis();

                //处理错误
                Toast.makeText(HelpDriveOrderInfoActivity.this,volleyError.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
        // The initial timeout is 500000 ms, about 8.3 minutes, combined with Volley's default
        // retry count and backoff multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mainQueue.add(jsonRequest);
    }
    //request post提交json及返回json后处理(无loading窗口)
    protected void com_post_data_json_hidden(final String httpurl, JSONObject jsonBody, final int num){
        // Sends without a loading overlay. All the requests on this screen use this path and pass
        // a code that receive_data_json uses to pick the handler.
        Log.e(httpurl,jsonBody.toString());

        JsonRequest<JSONObject> jsonRequest = new mJsonRequest(Request.Method.POST, httpurl, jsonBody,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.e(httpurl,"response -> " + jsonObject);

                //处理数据
                try {
                    int error= jsonObject.getInt("error");
                    if(error==0){
                        Object data=jsonObject.get("data");
                        receive_data_json(data,num);//具体处理器
                    }else{
                        String message=jsonObject.getString("message");
                        Toast.makeText(HelpDriveOrderInfoActivity.this,message,Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e(httpurl, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(httpurl, volleyError.getMessage(), volleyError);

                //处理错误
                Toast.makeText(HelpDriveOrderInfoActivity.this,volleyError.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // mainQueue is null after onDestroy, so requests made during or after teardown are quietly
        // skipped.
        if(mainQueue!=null){
            mainQueue.add(jsonRequest);
        }
    }
    //处理接收的数据
    protected void receive_data_json(Object objData, int num){
        // Dispatches on the code given to the request method: 1 loads, 2 and 4–7 reload after a
        // state change, and 3 and 8 start payment. The checks are separate ifs, but each code
        // matches only one of them.
        if(num==1){//加载数据
            JSONObject jsonData=(JSONObject)objData;
            viewData(jsonData);
        }
        // Customer cancel succeeded. The data is cast but not read, and the reload shows the new
        // status and buttons.
        if(num==2){//取消订单
            JSONObject jsonData=(JSONObject)objData;

            getData();
        }
        if(num==3){//前往支付
            try{
                JSONObject jsonData=(JSONObject)objData;
                // payType comes back from the server, so the SDK used depends on what the reply
                // says, not on the dialog choice directly.
                String payType= jsonData.getString("payType");
                //支付宝支付
                if(payType.equals("alipay")){
                    final String alipayStr= jsonData.getString("alipayStr");
                    // payV2 returns its result map synchronously, so it runs on a new thread. The
                    // map is posted to mHandler, which handles it on the main thread.
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(HelpDriveOrderInfoActivity.this);
                            // 调用支付接口，获取支付结果
                            Map<String, String> result = alipay.payV2(alipayStr, true);

                            Log.i("msp", result.toString());

                            // The message carries SDK_PAY_FLAG so handleMessage can tell it apart,
                            // and the raw result map goes in obj for PayResult to parse.
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();

                }
                if(payType.equals("wechat")){
                    // wxPayMap arrives as a JSON string inside data and is turned into a map by
                    // MyCommon.getMapForJson. If any of the seven keys read below is missing,
                    // toString throws, the catch prints the trace, and no request is sent to
                    // WeChat.
                    String wxPayMapStr= jsonData.getString("wxPayMap");
                    Map<String,Object> wxPayMap= MyCommon.getMapForJson(wxPayMapStr);

                    String appId=wxPayMap.get("appid").toString();
                    String partnerId=wxPayMap.get("partnerid").toString();
                    String prepayId=wxPayMap.get("prepayid").toString();
                    String packageValue=wxPayMap.get("package").toString();
                    String nonceStr=wxPayMap.get("noncestr").toString();
                    String timeStamp=wxPayMap.get("timestamp").toString();
                    String sign=wxPayMap.get("sign").toString();

                    // Registers the app ID from the server reply before sending, then hands the
                    // signed PayReq to the WeChat app.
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
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Driver cancel succeeded. Setting helpDriveServeStatus to "0" under FrontUser happens
        // before the reload, and commit writes it synchronously.
        if(num==4){//取消订单
            JSONObject jsonData=(JSONObject)objData;

            // Same preference write as in case 7, so both ways a driver leaves an order leave the
            // stored status at "0".
            SharedPreferences sharedPreferences=this.getSharedPreferences("FrontUser",this.MODE_PRIVATE);
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putString("helpDriveServeStatus","0");
            editor.commit();

            getData();
        }
        // Accept and start, codes 5 and 6, need no local state changes; reloading is enough to
        // show the new buttons.
        if(num==5){//接收订单
            JSONObject jsonData=(JSONObject)objData;

            getData();
        }
        if(num==6){//开始服务
            JSONObject jsonData=(JSONObject)objData;

            getData();
        }
        // Ending the trip clears the same stored driver status as a driver cancel.
        if(num==7) {//结束服务
            JSONObject jsonData = (JSONObject) objData;

            SharedPreferences sharedPreferences = this.getSharedPreferences("FrontUser", this.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("helpDriveServeStatus", "0");
            editor.commit();

            getData();
        }
        // Prepayment reply, handled the same way as case 3. A successful Alipay result also opens
        // PayResultActivity and reloads.
        if(num==8) {//用户端预付款
            try{
                JSONObject jsonData=(JSONObject)objData;
                String payType= jsonData.getString("payType");
                //支付宝支付
                if(payType.equals("alipay")){
                    final String alipayStr= jsonData.getString("alipayStr");
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(HelpDriveOrderInfoActivity.this);
                            // 调用支付接口，获取支付结果
                            Map<String, String> result = alipay.payV2(alipayStr, true);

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
                if(payType.equals("wechat")){
                    String wxPayMapStr= jsonData.getString("wxPayMap");
                    Map<String,Object> wxPayMap= MyCommon.getMapForJson(wxPayMapStr);

                    String appId=wxPayMap.get("appid").toString();
                    String partnerId=wxPayMap.get("partnerid").toString();
                    String prepayId=wxPayMap.get("prepayid").toString();
                    String packageValue=wxPayMap.get("package").toString();
                    String nonceStr=wxPayMap.get("noncestr").toString();
                    String timeStamp=wxPayMap.get("timestamp").toString();
                    String sign=wxPayMap.get("sign").toString();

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
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    //显示数据
    private void viewData(JSONObject jsonData){
        try{
            // Reads every order field before touching the views. A missing key throws, and the
            // catch at the end only prints it, so views already updated keep their new text and
            // the rest keep their old values.
            JSONObject jsonOrder=jsonData.getJSONObject("order");
            userCode= jsonOrder.getString("userCode");
            String userName= jsonOrder.getString("userName");
            String lonStart= jsonOrder.getString("lonStart");
            String latStart=jsonOrder.getString("latStart");
            String nameStart= jsonOrder.getString("nameStart");
            String addressStart= jsonOrder.getString("addressStart");
            String lonEnd= jsonOrder.getString("lonEnd");
            String latEnd=jsonOrder.getString("latEnd");
            String nameEnd= jsonOrder.getString("nameEnd");
            String addressEnd= jsonOrder.getString("addressEnd");
            // status drives the label text, whether the driver section shows, and which buttons
            // are visible in each panel.
            int status= jsonOrder.getInt("status");
            String createTime=jsonOrder.getString("createTime");

            // These are read with getString, so a JSON null comes back as the text "null". That is
            // why they are compared with "null" below before formatting.
            String receiveTime=jsonOrder.getString("helpDriveReceiveTime");
            String startTime=jsonOrder.getString("helpDriveStartTime");
            String endTime=jsonOrder.getString("helpDriveEndTime");
            int distance= jsonOrder.getInt("distance");
            double price=jsonOrder.getDouble("price");
            int isBeforehandPay= jsonOrder.getInt("isBeforehandPay");

            tv_status.setText("代驾状态："+getStatusTitle(status));
            tv_user.setText(userName);
            tv_time.setText("下单时间："+ MyCommon.dealDateFormatMin(createTime));
            tv_nameStart.setText("始发地："+nameStart);
            tv_nameEnd.setText("达到地："+nameEnd);
            // distance is divided by 1000 and shown with two decimals: 1500 gives "1.50km".
            tv_distance.setText("代驾距离："+String.format("%.2f",(double)distance/1000)+"km");
            // Price with two decimals: 36.5 gives "¥36.50".
            tv_xiaoji.setText("¥"+String.format("%.2f",price));

            //标注
            tencentMap.clear();
            // Start and end markers use the default icon, with the place name as title and the
            // address as snippet.
            tencentMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(latStart), Double.parseDouble(lonStart)))
                    .icon(BitmapDescriptorFactory.defaultMarker())
                    .title(nameStart)
                    .snippet(addressStart));
            tencentMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(latEnd), Double.parseDouble(lonEnd)))
                    .icon(BitmapDescriptorFactory.defaultMarker())
                    .title(nameEnd)
                    .snippet(addressEnd));
            // Re-centres on the start point at zoom 10, replacing the wide overview set in init.
            // Earlier markers are cleared before each call adds its own.
            tencentMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(Double.parseDouble(latStart), Double.parseDouble(lonStart)), 10, 0, 0)));

            //若待接单,则不显示servePart
            if(status==11){
                // Status 11 is the order before any driver has accepted it. The userServe and
                // userLonLatServe objects are not read here, so their absence in that state does
                // not abort the refresh.
                ll_serve_part.setVisibility(View.GONE);
            }else{
                ll_serve_part.setVisibility(View.VISIBLE);
                // For any other status both objects must be present, or the refresh stops at this
                // point.
                JSONObject jsonUserServe= jsonData.getJSONObject("userServe");
                JSONObject jsonUserLonLatServe= jsonData.getJSONObject("userLonLatServe");

                String nameServe=jsonUserServe.getString("name");
                serveUserCode=jsonUserServe.getString("userCode");
                tv_serve.setText(nameServe);
                // An unset time leaves its TextView unchanged instead of clearing it, so it keeps
                // its layout text.
                if(!receiveTime.equals("null")){
                    tv_receive_time.setText(MyCommon.dealDateFormatMin(receiveTime));
                }
                if(!startTime.equals("null")){
                    tv_start_time.setText(MyCommon.dealDateFormatMin(startTime));
                }
                if(!endTime.equals("null")){
                    tv_end_time.setText(MyCommon.dealDateFormatMin(endTime));
                }
                // The driver's position comes from userLonLatServe. It is added as a third marker,
                // next to the start and end marker pair.
                String lonServe= jsonUserLonLatServe.getString("lon");
                String latServe=jsonUserLonLatServe.getString("lat");
                String addressServe=jsonUserLonLatServe.getString("address");
                tencentMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(latServe), Double.parseDouble(lonServe)))
                        .icon(BitmapDescriptorFactory.defaultMarker())
                        .title(nameServe)
                        .snippet(addressServe));
            }

            // Only the customer who placed the order gets the customer panel. Every other viewer
            // gets the driver panel.
            if(userCode.equals(mineUserCode)){
                ll_customer_bottom.setVisibility(View.VISIBLE);
                ll_serve_bottom.setVisibility(View.GONE);

                // Every customer button is hidden first so that none stays visible from a previous
                // refresh. Then the status turns on the ones that apply, and statuses 15 and above
                // show none.
                btn_cancel_customer.setVisibility(View.GONE);
                btn_pay_beforehand.setVisibility(View.GONE);
                btn_pay.setVisibility(View.GONE);
                btn_comment.setVisibility(View.GONE);
                // 11 and 12 allow cancelling. Prepayment shows at 12 or 13 only while
                // isBeforehandPay is 0, and 14 shows the final pay button.
                if(status==11){
                    btn_cancel_customer.setVisibility(View.VISIBLE);
                }
                if(status==12){
                    btn_cancel_customer.setVisibility(View.VISIBLE);
                    if(isBeforehandPay==0){
                        btn_pay_beforehand.setVisibility(View.VISIBLE);
                    }
                }
                if(status==13){
                    if(isBeforehandPay==0){
                        btn_pay_beforehand.setVisibility(View.VISIBLE);
                    }
                }
                if(status==14){
                    btn_pay.setVisibility(View.VISIBLE);
                }
            }else{
                ll_customer_bottom.setVisibility(View.GONE);
                ll_serve_bottom.setVisibility(View.VISIBLE);

                // Driver buttons are reset the same way: 11 shows accept, 12 shows cancel and
                // start, 13 shows finish, and any other status shows none.
                btn_receipt.setVisibility(View.GONE);
                btn_cancel_serve.setVisibility(View.GONE);
                btn_start.setVisibility(View.GONE);
                btn_end.setVisibility(View.GONE);
                if(status==11){
                    btn_receipt.setVisibility(View.VISIBLE);
                }
                if(status==12){
                    btn_cancel_serve.setVisibility(View.VISIBLE);
                    btn_start.setVisibility(View.VISIBLE);
                }
                if(status==13){
                    btn_end.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Maps status codes 11 through 19 to their display titles. Any other value gets the catch-all
     * title.
     */
    private String getStatusTitle(int status){
        if(status==11){
            return "待接单";
        }
        if(status==12){
            return "已接单";
        }
        if(status==13){
            return "服务中";
        }
        if(status==14){
            return "待付款";
        }
        if(status==15){
            return "已付款";
        }
        if(status==16){
            return "已评价";
        }
        if(status==17){
            return "已取消（用户）";
        }
        if(status==18){
            return "已取消（女代驾）";
        }
        if(status==19){
            return "已取消（系统）";
        }
        return "其它";
    }

    //支付宝支付回调
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there and
     * can show toasts and start activities for the Alipay result posted from the pay thread.
     */
    @SuppressWarnings("unused")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only SDK_PAY_FLAG messages are handled. The cast assumes obj is the Map<String,
            // String> returned by payV2.
            if(msg.what == SDK_PAY_FLAG){
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                // Only resultStatus decides the outcome. The "9000" check is the success case, and
                // any other status, including null, shows the failure toast.
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // On success it opens PayResultActivity and also reloads this order behind it,
                    // so returning here shows the new status.
                    Toast.makeText(HelpDriveOrderInfoActivity.this, "付款成功", Toast.LENGTH_SHORT).show();
                    //刷新
                    Intent it=new Intent(HelpDriveOrderInfoActivity.this,PayResultActivity.class);
                    startActivity(it);
                    getData();
                } else {
                    Toast.makeText(HelpDriveOrderInfoActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
    };
    /**
     * Holds the three known keys from an Alipay result map. Other keys are ignored, and keys that
     * never appear leave their fields null.
     */
    public class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        /**
         * A null map returns early, leaving all three fields null. The handler then treats the
         * result as a failed payment.
         */
        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            // Walks the keys instead of calling get directly. Each field takes the value of its
            // matching key, and the others stay null.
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

        /**
         * Builds a one-line summary in the form resultStatus={…};memo={…};result={…}, printing
         * null for any field that was not set.
         */
        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo
                    + "};result={" + result + "}";
        }

        /**
         * The status code the handler compares against "9000".
         */
        public String getResultStatus() {
            return resultStatus;
        }

        public String getMemo() {
            return memo;
        }

        public String getResult() {
            return result;
        }
    }
}
