/*
 * Confirmation screen opened after a complaint reply arrives; onCreate only inflates its layout
 * and sets the back button and success heading.
 */
package com.brivavan.nvdaijia.mine.setup;

import android.os.Bundle;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;

public class ComplainPostOverActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_post_over);

        set_ib_back();
        set_title("投诉成功");
    }

}
