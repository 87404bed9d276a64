/*
 * Waits for the help-insure order named by the "orderCode" extra to be accepted. A background
 * thread sends a status check every 3 seconds while mWorking_RunThread is true, and
 * receive_data_json tells status replies (code 1) from cancel replies (code 2). Acceptance opens
 * HelpInsureOrderInfoActivity and finishes this page, and the back button confirms before sending
 * the cancel. Acceptance, a cancel reply or onDestroy clears the shared flag, which ends the
 * polling loop.
 */
package com.brivavan.nvdaijia.find;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureOrderInfoActivity;

import org.json.JSONObject;

public class WaitReceiptHelpInsureActivity extends BaseActivity {

    String orderCode = "";
    /**
     * Shared between the UI thread, which clears it, and the polling thread, which loops on it;
     * volatile lets the loop see the change at its next check.
     */
    private volatile Boolean mWorking_RunThread = false;
    private Thread mThread_RunThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_receipt_help_insure);
        orderCode = getIntent().getStringExtra("orderCode");
        set_title("待接单");
        // The first status check is sent immediately on creation, before the back button is wired.
        start_RunThread();
        ImageButton ib_back = (ImageButton)findViewById(R.id.ib_back);
        // Tapping ib_back only opens the confirm dialog; the page closes after the cancel
        // request's reply, not on the tap.
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
                builder.setTitle(getResources().getString(R.string.label_tips));
                builder.setMessage("确认取消订单吗？");
                builder.setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelOrder();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }
    //启动轮询线程
    public void start_RunThread() {
        mWorking_RunThread = true;
        // A repeated call sets the flag but starts no new thread while the old one is alive, so at
        // most one poller runs from these calls.
        if (mThread_RunThread == null || !mThread_RunThread.isAlive()) {
            mThread_RunThread = new Thread(new Runnable() {
                public void run() {
                    while (mWorking_RunThread) {
                        try {
                            RunThread_Do();
                            // Checks happen roughly at 0 s, 3 s, 6 s and so on; with onDestroy at
                            // 7 s, the loop exits when the sleep ends at 9 s, without sending
                            // another request.
                            SystemClock.sleep(3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mThread_RunThread.start();
        }
    }
    @Override
    protected void onDestroy() {
        // Clearing the flag here ends the polling loop once the page is destroyed.
        mWorking_RunThread = false;
        super.onDestroy();
    }
    public void RunThread_Do() {
        Log.e("RunThread_Do","------------");
        checkStatus();
    }
    private void checkStatus(){
        //获取时间戳字符串
        final String time_mss = MyCommon.getTimestr();
        final String sign = MyCommon.getSign(time_mss);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr",time_mss);
            json.put("sign",sign);
            json.put("orderCode",orderCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //发送查询请求
        String url = MyCommon.getHttpUrl("Order/CheckReceiptHelpInsure");
        // Request code 1 marks this as a status check for receive_data_json; cancelOrder uses 2.
        com_post_data_json_hidden(url,json,1);
    }
    private void cancelOrder(){
        //获取时间戳字符串
        final String time_mss = MyCommon.getTimestr();
        final String sign = MyCommon.getSign(time_mss);
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr",time_mss);
            json.put("sign",sign);
            json.put("orderCode",orderCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //发送取消请求
        String url = MyCommon.getHttpUrl("Order/CancelWaitReceiptHelpInsure");
        com_post_data_json(url,json,2);
    }
    @Override
    protected void receive_data_json(Object data, int requestCode) {
        // A reply lacking a boolean "hadReceipt" throws inside the try, the error is printed, and
        // the next poll still runs.
        if(requestCode==1) {
            try {
                JSONObject json = (JSONObject)data;
                Boolean hadReceipt =json.getBoolean("hadReceipt");
                if(hadReceipt){
                    // The flag is cleared before the order page opens, so the loop issues no more
                    // checks after its current pass.
                    mWorking_RunThread = false;
                    //打开订单
                    Intent intent =new Intent(mContext, HelpInsureOrderInfoActivity.class);
                    intent.putExtra("orderCode",orderCode);
                    startActivity(intent);
                    //关闭页面
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(requestCode==2) {
            try {
                JSONObject json = (JSONObject)data;
                // Any JSONObject answer to the cancel stops polling and closes the page without
                // reading its fields.
                mWorking_RunThread = false;
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
