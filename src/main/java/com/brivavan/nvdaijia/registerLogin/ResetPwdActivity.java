/*
 * Takes id, phone and yzm from the launching intent, checks a new password entered twice, and
 * posts all four values with a time-based sign to Login/ResetPwd. On the tag-1 reply it sets
 * clickEnable back, calls popAllActivity on the screen manager and opens LoginActivity.
 */
package com.brivavan.nvdaijia.registerLogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.xj_AM;

import org.json.JSONObject;

/**
 * 重置密码
 */
public class ResetPwdActivity extends BaseActivity {

    private Button btn_over;
    private EditText et_pwd,et_pwd_re;
    /**
     * Each is filled once in onCreate and sent unchanged by setPwd; each is null if its extra was
     * missing.
     */
    private String id,phone,yzm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);

        //获取值
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        phone = intent.getStringExtra("phone");
        yzm = intent.getStringExtra("yzm");

        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd_re = (EditText) findViewById(R.id.et_pwd_re);
        btn_over = (Button) findViewById(R.id.btn_over);
        btn_over.setOnClickListener(btnOverListener);

        set_ib_back();
        set_title("设置新密码");
    }

    View.OnClickListener btnOverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String pwd = et_pwd.getText().toString().trim();
            String pwd_re = et_pwd_re.getText().toString().trim();
            switch (v.getId()) {
                case R.id.btn_over:
                    // The order decides which message appears: an empty entry gets its own prompt
                    // first. For example, "abc" typed twice passes the first two checks and fails
                    // length, since 3 is below 6.
                    if (pwd.equals("")) {
                        show_msg("请设置密码");
                        return;
                    }
                    if (!pwd.equals(pwd_re)) {
                        show_msg("密码设置不一致");
                        return;
                    }
                    if (pwd.length()<6||pwd.length()>20) {
                        show_msg("密码长度为6至20个字符");
                        return;
                    }
                    setPwd();
                    break;
            }
        }
    };
    private void setPwd() {
        //密码
        String pwd = et_pwd.getText().toString().trim();
        String time = MyCommon.getTimestr();
        String sign = MyCommon.getSign(time);
        //提交到服务器
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timeStr",time);
            jsonObject.put("sign",sign);

            jsonObject.put("id", id);
            jsonObject.put("phone", phone);
            jsonObject.put("yzm", yzm);
            jsonObject.put("pwd", pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared before the request and set true again in receive_data_json.
        clickEnable = false;
        com_post_data_json(MyCommon.getHttpUrl("Login/ResetPwd"), jsonObject, 1);
    }
    @Override
    protected void receive_data_json(Object JSON, int tag) {
        switch (tag) {
            case 1:
                try {
                    clickEnable = true;
                    // The reply is cast but none of its fields are read; reaching tag 1 is enough
                    // to return to login.
                    JSONObject data = (JSONObject) JSON;

                    xj_AM.getScreenManager().popAllActivity();
                    startActivity(new Intent(mContext,LoginActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
