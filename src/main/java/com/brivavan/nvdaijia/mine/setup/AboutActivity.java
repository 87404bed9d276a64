/*
 * Builds the About screen. After inflating its layout, onCreate shows the app's version name and
 * wires four rows. Three rows open HrefActivity with a page title and a web address passed as
 * extras, and the fourth opens ComplaintActivity. The back button and heading come from
 * BaseActivity helpers called at the end.
 */
package com.brivavan.nvdaijia.mine.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.other.HrefActivity;

public class AboutActivity extends BaseActivity {



    private	TextView tv_version;
    private	RelativeLayout rl_xieyi;
    private	RelativeLayout rl_aboutus;
    private	RelativeLayout rl_call;
    private	RelativeLayout rl_complaint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        tv_version = (TextView) findViewById(R.id.tv_version);
        // The version name comes from MyCommon using mContext, the context inherited from
        // BaseActivity, and is set once per onCreate.
        tv_version.setText(MyCommon.getVersionName(mContext));

        rl_xieyi = (RelativeLayout) findViewById(R.id.rl_xieyi);
        rl_xieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each web row passes the screen title under "title" and the page address under
                // "href"; the three listeners differ only in these two values.
                Intent intent=new Intent(mContext,HrefActivity.class);
                intent.putExtra("title","隐私协议");
                intent.putExtra("href","http://app.example/#/xieyisimple");
                startActivity(intent);
            }
        });
        rl_aboutus = (RelativeLayout) findViewById(R.id.rl_aboutus);
        rl_aboutus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,HrefActivity.class);
                intent.putExtra("title","关于我们");
                intent.putExtra("href","http://app.example/#/main/aboutus");
                startActivity(intent);
            }
        });
        rl_call = (RelativeLayout) findViewById(R.id.rl_call);
        rl_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,HrefActivity.class);
                intent.putExtra("title","联系我们");
                intent.putExtra("href","http://app.example/#/main/contact");
                startActivity(intent);
            }
        });
        rl_complaint = (RelativeLayout) findViewById(R.id.rl_complaint);
        rl_complaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Complaints open a native form instead of a web page, so no extras are passed.
                startActivity(new Intent(mContext,ComplaintActivity.class));
            }
        });

        // Sets up the shared back button and the screen heading through BaseActivity helpers.
        set_ib_back();
        set_title("关于");
    }



}
