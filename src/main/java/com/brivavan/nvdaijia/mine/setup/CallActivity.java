/*
 * Shows a static Contact Us page: onCreate inflates its layout and sets up the back button and
 * heading through BaseActivity helpers.
 */
package com.brivavan.nvdaijia.mine.setup;

import android.os.Bundle;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;

public class CallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        set_ib_back();
        set_title("联系我们");
    }

}
