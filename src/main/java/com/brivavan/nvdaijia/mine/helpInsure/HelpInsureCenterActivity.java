/*
 * Shows a menu with two rows, one opening the help-insure order list and one opening the
 * wait-receipt order list, and puts a count badge on each row. onCreate inflates the layout, looks
 * up the views, attaches the row click handlers, sets the back button and title, and then sends
 * one signed request for the counts. The reply is handled by receive_data_json under flag 1. Each
 * badge is shown only when its count is above zero.
 */
package com.brivavan.nvdaijia.mine.helpInsure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class HelpInsureCenterActivity extends BaseActivity {

    //变量
    RelativeLayout rl_helpInsure_order,rl_waitReceipt_order;
    TextView tv_wait_insure_order,tv_new_insure_order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_insure_center);

        // bind_var must run before bind_event, because the listeners are set on the fields it
        // fills; in the other order setOnClickListener would be called on null.
        bind_var();
        bind_event();
        base_set_mothod();
    }

    private void bind_var() {
        rl_helpInsure_order=(RelativeLayout) findViewById(R.id.rl_helpInsure_order);
        rl_waitReceipt_order=(RelativeLayout) findViewById(R.id.rl_waitReceipt_order);
        tv_wait_insure_order=(TextView) findViewById(R.id.tv_wait_insure_order);
        tv_new_insure_order=(TextView) findViewById(R.id.tv_new_insure_order);
    }

    private void bind_event() {
        rl_helpInsure_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,HelpInsureOrderActivity.class);
                startActivity(intent);
            }
        });
        rl_waitReceipt_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,HelpInsureWaitReceiptOrderActivity.class);
                startActivity(intent);
            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("保险订单");

        getNewsInfo();
    }

    private void getNewsInfo() {
        // The sign is computed from this same time string, and both are sent together as timeStr
        // and sign.
        String timesrt = MyCommon.getTimestr();
        String sign    = MyCommon.getSign(timesrt);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("timeStr",timesrt);
            jsonObject.put("sign",sign);
            jsonObject.put("userCode",getUserCode());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // clickEnable stays false while the request is out and is set back to true at the start of
        // the flag 1 branch in receive_data_json.
        this.clickEnable=false;
        // Flag 1 tags this request so that its reply goes to the matching branch of
        // receive_data_json.
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("HelpInsure/NewsInfo"), jsonObject, 1);
    }

    //解析JSONObject
    @Override
    protected void receive_data_json(Object data, int flag) {
        if(flag==1) {
            try {
                this.clickEnable=true;

                JSONObject jsonObject = (JSONObject)data;

                // Both counts are read before either badge is touched, so if one key is missing
                // getInt throws into the catch and neither badge changes.
                int newOrderCount = jsonObject.getInt("newOrderCount");
                int waitReceiptOrderCount = jsonObject.getInt("waitReceiptOrderCount");

                // A count of zero or less hides the badge with GONE so it takes no space; a count
                // of 3 shows the text "3" and makes the badge visible.
                if(newOrderCount>0) {
                    tv_new_insure_order.setText(newOrderCount+"");
                    tv_new_insure_order.setVisibility(View.VISIBLE);
                }
                else {
                    tv_new_insure_order.setVisibility(View.GONE);
                }
                if(waitReceiptOrderCount>0) {
                    tv_wait_insure_order.setText(waitReceiptOrderCount+"");
                    tv_wait_insure_order.setVisibility(View.VISIBLE);
                }
                else {
                    tv_wait_insure_order.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
