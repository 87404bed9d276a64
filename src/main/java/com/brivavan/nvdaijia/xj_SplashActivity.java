/*
 * Routes the launch by login state: an empty stored userCode leads to login, otherwise to the tabs
 * with any notification text passed along, and the splash finishes so Back skips it.
 */
package com.brivavan.nvdaijia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.registerLogin.LoginActivity;

/**
 * 启动页，也是推送通知点击后的入口：已登录进入 BaseTabActivity（带上通知内容 notifyReceiveString），
 * 否则进入登录页。
 */
public class xj_SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (MyCommon.get_sp(this, "FrontUser", "userCode").equals("")) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            String notifyReceiveString = getIntent().getStringExtra("notifyReceiveString");
            intent = new Intent(this, BaseTabActivity.class);
            // A missing extra becomes an empty string, so BaseTabActivity gets a non-null value
            // here.
            intent.putExtra("notifyReceiveString", notifyReceiveString == null ? "" : notifyReceiveString);
        }
        startActivity(intent);
        finish();
    }
}
