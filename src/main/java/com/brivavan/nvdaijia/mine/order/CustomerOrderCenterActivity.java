/*
 * Order center screen with two entries: one opens the help-drive order list and the other opens
 * the insurance order list. Both are plain activity launches with no extras.
 */
package com.brivavan.nvdaijia.mine.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;

/**
 * 中心
 */
public class CustomerOrderCenterActivity extends BaseActivity {

    RelativeLayout rl_helpDrive_order; // 之代驾/陪同/伴游
    RelativeLayout rl_helpInsure_order; // 之保险

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_order_center);

        bind_var();
        bind_event();
        base_set_mothod();
    }

    private void bind_var() {
        rl_helpDrive_order = (RelativeLayout) findViewById(R.id.rl_helpDrive_order);
        rl_helpInsure_order = (RelativeLayout) findViewById(R.id.rl_helpInsure_order);
    }

    /**
     * Each row starts its list activity without passing data, so each list screen loads its own
     * orders.
     */
    private void bind_event() {

        // 之代驾/陪同/伴游
        rl_helpDrive_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, CustomerHelpDriveOrderActivity.class);
                startActivity(intent);
            }
        });

        // 之保险
        rl_helpInsure_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, CustomerHelpInsureOrderActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Only sets up the back button and the title, because this screen has no data to load.
     */
    private void base_set_mothod() {
        set_ib_back();
        set_title("订单");

    }

}
