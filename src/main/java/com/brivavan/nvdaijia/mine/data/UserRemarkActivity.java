/*
 * Lets the user set a remark name and phone number for another user, whose code arrives as the
 * "userCodeClient" intent extra. onCreate binds the views, sets the title and loads the current
 * remark by posting to User/InfoUser with request id 1; receive_data_json fills both fields when
 * the reply holds a remark. Saving posts both fields to User/AddEditRemark with id 2. When that
 * reply arrives, the activity puts the field text in a RESULT_OK result, sends the "update_home"
 * and "update_txl" broadcasts and finishes. Replies are told apart only by the integer id passed
 * to com_post_data_json.
 */
package com.brivavan.nvdaijia.mine.data;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

/**
 * 描述：设置备注名界面
 */

public class UserRemarkActivity extends BaseActivity {
    /**
     * Starts as "" but is overwritten in onCreate; if the intent has no "userCodeClient" extra,
     * getStringExtra returns null and null is sent in both requests.
     */
    private String userCodeClient="";
    private EditText et_bzname;
    private EditText et_phone;
    private Button btn_save;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_remark);
        // Must be read before loadData, because the load request and the later save request both
        // send it.
        userCodeClient=getIntent().getStringExtra("userCodeClient");
        bind_var();
        bind_event();
        base_set_mothod();
        loadData();
    }

    private void bind_var() {
        et_bzname = (EditText) findViewById(R.id.et_bzname);
        et_phone = (EditText) findViewById(R.id.et_phone);
        btn_save = (Button) findViewById(R.id.btn_save);
    }

    private void bind_event() {
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_click();
            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title(getResources().getString(R.string.set_remarks_title));
    }
    private void save_click() {
        String bzname=et_bzname.getText().toString().trim();
        String phone=et_phone.getText().toString().trim();
        // Nothing is sent only when both trimmed fields are empty; if either has text, both are
        // posted, so an empty one goes out as "".
        if(bzname.equals("")&&phone.equals(""))
        {return;}
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject params = new JSONObject();
        try {
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            params.put("userCode", getUserCode());
            params.put("toUserCode", userCodeClient);
            params.put("name", bzname);
            params.put("phone", phone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("User/AddEditRemark");
        com_post_data_json(url, params, 2);
    }
    //获取用户详情
    private void loadData() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject params = new JSONObject();
        try {
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            params.put("userCode", getUserCode());
            params.put("userCodeUser", userCodeClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("User/InfoUser");
        com_post_data_json(url, params, 1);
    }

    @Override
    protected void receive_data_json(Object data, int id) {
        if(id==1) {
            try {
                Object remark = ((JSONObject) data).get("remark");
                // Compares the string form so that JSONObject.NULL, whose toString is "null",
                // means no remark yet; any other value is cast to JSONObject, and a failed cast or
                // missing key is caught, leaving the fields empty.
                if (!remark.toString().equals("null"))
                {
                    JSONObject jsonObjRemart = ((JSONObject) remark);
                    et_bzname.setText(jsonObjRemart.getString("name"));
                    et_phone.setText(jsonObjRemart.getString("phone"));
                }
            }catch (Exception e)
            {e.printStackTrace();}
        }
        if(id==2) {
            // Reads the untrimmed text, so the result extras can differ from the posted values by
            // surrounding whitespace.
            String new_name=et_bzname.getText().toString();
            String new_phone=et_phone.getText().toString();
            Intent intent = new Intent();
            intent.putExtra("new_name",new_name);
            intent.putExtra("new_phone",new_phone);
            setResult(RESULT_OK, intent);
            sendBroadcast(new Intent("update_home"));
            sendBroadcast(new Intent("update_txl"));
            finish();
        }
    }
}
