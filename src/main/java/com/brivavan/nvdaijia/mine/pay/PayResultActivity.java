/*
 * Shows the pay result layout with a back button; it sends no request and reads no intent extras.
 */
package com.brivavan.nvdaijia.mine.pay;

import android.os.Bundle;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;

public class PayResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_result);

        set_ib_back();
    }
}
