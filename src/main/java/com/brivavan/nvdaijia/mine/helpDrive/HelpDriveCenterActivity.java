/*
 * Driving-order hub with two rows, one opening HelpDriveOrderActivity and one opening
 * HelpDriveWaitReceiptOrderActivity, each with a count badge. onCreate binds the views and
 * listeners, then base_set_mothod sets the back button and title and calls getNewsInfo.
 * getNewsInfo sets the inherited clickEnable flag to false and posts HelpDrive/NewsInfo through
 * com_post_data_json_hidden with id 1. The id 1 reply sets clickEnable back to true, shows each
 * count on its badge when above zero and hides the badge otherwise.
 */
package com.brivavan.nvdaijia.mine.helpDrive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

/**
 * 描述：代驾中心界面
 */

public class HelpDriveCenterActivity extends BaseActivity {
    /**
     * The two rows take the user to the order lists; the two TextViews are the count badges filled
     * from the NewsInfo reply.
     */
    RelativeLayout rl_helpDrive_order,rl_waitReceipt_order;
    TextView tv_wait_drive_order,tv_new_drive_order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_drive_center);
        bind_var();
        bind_event();
        base_set_mothod();
    }

    private void bind_var() {
        rl_helpDrive_order=(RelativeLayout)findViewById(R.id.rl_helpDrive_order);
        rl_waitReceipt_order=(RelativeLayout)findViewById(R.id.rl_waitReceipt_order);
        tv_wait_drive_order=(TextView)findViewById(R.id.tv_wait_drive_order);
        tv_new_drive_order=(TextView)findViewById(R.id.tv_new_drive_order);
    }

    private void bind_event() {
        rl_helpDrive_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, HelpDriveOrderActivity.class);
                startActivity(intent);
            }
        });
        rl_waitReceipt_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, HelpDriveWaitReceiptOrderActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Called after bind_var, so the badge views already exist when the reply is handled.
     */
    private void base_set_mothod() {
        set_ib_back();
        set_title("代驾订单");
        getNewsInfo();
    }

    private void getNewsInfo() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject params = new JSONObject();
        try {
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            params.put("userCode", getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("HelpDrive/NewsInfo");
        // Cleared before posting and set back only in the id 1 branch of receive_data_json; if
        // that branch never runs, the flag stays false.
        clickEnable=false;
        com_post_data_json_hidden(url, params, 1);
    }


    @Override
    protected void receive_data_json(Object data, int id) {
        if (id == 1) {
            try {
                // Set back first inside the try, so a reply that fails to parse still leaves
                // clickEnable true.
                clickEnable=true;
                JSONObject jsonObj = (JSONObject) data;
                // getInt throws if either count is missing or not numeric; the catch then leaves
                // both badges as they were.
                int newOrderCount = jsonObj.getInt("newOrderCount");
                int waitReceiptOrderCount = jsonObj.getInt("waitReceiptOrderCount");
                if (newOrderCount > 0)
                {
                    // The int is turned into a String with +"" because setText(int) would treat
                    // the number as a string resource id; for example, newOrderCount 3 shows "3",
                    // while 0 or a negative count hides the badge.
                    tv_new_drive_order.setText(newOrderCount+"");
                    tv_new_drive_order.setVisibility(View.VISIBLE);
                }
                else
                {
                    tv_new_drive_order.setVisibility(View.GONE);
                }
                if (waitReceiptOrderCount > 0)
                {
                    tv_wait_drive_order.setText(waitReceiptOrderCount+"");
                    tv_wait_drive_order.setVisibility(View.VISIBLE);
                }
                else
                {
                    tv_wait_drive_order.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
