/*
 * Security settings screen that shows the user's id and phone number, with each row opening its
 * edit screen. onCreate binds the views first. base_set_mothod then sets the heading and calls
 * getData, whose signed User/Info request returns under id 1 and fills both text views from the
 * reply's "user" object.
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
import com.brivavan.nvdaijia.mine.data.IdSetActivity;
import com.brivavan.nvdaijia.mine.data.PhoneSetActivity;

import org.json.JSONObject;

public class SecurityActivity extends BaseActivity {


    RelativeLayout rl_id, rl_phone;
    TextView tv_id, tv_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);

        bind_var();
        bind_event();
        base_set_mothod();
    }

    private void bind_var() {
        rl_id = (RelativeLayout) findViewById(R.id.rl_id);
        rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
        tv_id = (TextView) findViewById(R.id.tv_id);
        tv_phone = (TextView) findViewById(R.id.tv_phone);

    }

    private void bind_event() {
        // Each row starts its edit screen with no extras.
        rl_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, IdSetActivity.class));
            }
        });
        rl_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, PhoneSetActivity.class));
            }
        });
    }

    /**
     * getData starts here, after bind_var, because its reply writes into tv_id and tv_phone.
     */
    private void base_set_mothod() {
        set_ib_back();
        set_title("安全设置");
        getData();
    }

    private void getData() {

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("timeStr", timestr);
            postdata.put("sign", sign);
            postdata.put("userCode", getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // clickEnable stays cleared until receive_data_json handles the reply.
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/Info"), postdata, 1);
    }

    @Override
    protected void receive_data_json(Object jb, int id) {

        switch (id) {
            case 1:
                try {
                    clickEnable = true;
                    JSONObject jb_obj = (JSONObject) jb;
                    // A missing "user", "id" or "phone" key throws into the catch, which leaves
                    // the texts as they were, although an "id" already set before a missing
                    // "phone" stays shown. getString turns a numeric id into text.
                    JSONObject user = jb_obj.getJSONObject("user");
                    tv_id.setText(user.getString("id"));
                    tv_phone.setText( user.getString("phone"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }
}
