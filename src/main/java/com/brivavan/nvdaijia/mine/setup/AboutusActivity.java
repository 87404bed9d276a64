/*
 * Shows a static About Us page: onCreate inflates its layout, then sets up the back button and
 * heading through BaseActivity helpers.
 */
package com.brivavan.nvdaijia.mine.setup;

import android.os.Bundle;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;

public class AboutusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);

        set_ib_back();
        set_title("关于我们");
    }

}
