/*
 * Shows the scan screen: it inflates activity_scan, then base_set_mothod calls the base class
 * helpers set_ib_back and set_title with the title 扫一扫.
 */
package com.brivavan.nvdaijia.home;

import android.os.Bundle;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;

/**
 * 扫一扫（首页右上角菜单）
 */
public class ScanActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        base_set_mothod();
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("扫一扫");
    }
}
