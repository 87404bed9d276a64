/*
 * Displays the activity_recommend layout with a back button and the title "推荐", and requests no
 * data.
 */
package com.brivavan.nvdaijia.find;

import android.os.Bundle;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;

public class RecommendActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        set_ib_back();
        set_title("推荐");
    }

}
