/*
 * Lets the user view and edit a withdrawal account name and account number. onCreate binds the two
 * inputs and the save button, sets the back button and title, then posts a signed "User/Info"
 * request under tag 1. The tag-1 reply fills both fields. Saving checks the input and posts it
 * with the same signed fields to "User/UpdateAlipayAccount" under tag 2, and a tag-2 reply closes
 * the screen.
 */
package com.brivavan.nvdaijia.mine.data;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class AlipapyAccountSetActivity extends BaseActivity {

    private EditText et_name;
    private EditText et_account;
    private Button btn_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipapy_account_set);

        // These calls run in this order for two reasons: bind_event attaches to btn_save, which
        // bind_var must look up first, and the loadData reply writes into et_name and et_account,
        // so they must already be bound.
        bind_var();
        bind_event();
        base_set_mothod();
        loadData();
    }

    private void bind_var(){
        et_name = (EditText)findViewById(R.id.et_name);
        et_account = (EditText)findViewById(R.id.et_account);

        btn_save = (Button)findViewById(R.id.btn_save);
    }

    private void bind_event(){
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_click();
            }
        });
    }

    private void base_set_mothod(){
        set_ib_back();
        // The title means "Set withdrawal account".
        set_title("设置提现账户");
    }

    private void save_click(){
        String alipay_name = et_name.getText().toString().trim();
        String alipay_account = et_account.getText().toString().trim();

        // Both values are trimmed above, so input made only of spaces counts as empty. It stops
        // here with the message "account information incomplete" and sends nothing.
        if(alipay_name.equals("") || alipay_account.equals("")){
            show_msg("账户信息不全");
            return;
        }

        // Each request pairs a fresh time string with the sign derived from it, and both go in the
        // body next to userCode.
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timestr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());

            postData.put("alipayAccount", alipay_account);
            postData.put("alipayAccountName", alipay_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tag 2 sends the reply to the branch in receive_data_json that closes the screen.
        com_post_data_json(MyCommon.getHttpUrl("User/UpdateAlipayAccount"), postData, 2);
    }

    private void loadData(){
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timestr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json(MyCommon.getHttpUrl("User/Info"), postData, 1);
    }

    @Override
    protected void receive_data_json(Object obj, int op_code) {
        if(op_code == 1){
            try {
                JSONObject jo = (JSONObject) obj;
                JSONObject user = jo.getJSONObject("user");

                String alipayAccountName = user.getString("alipayAccountName");
                // The server may send the literal text "null" for a missing value, and the field
                // shows it as empty instead.
                alipayAccountName = alipayAccountName.equals("null") ? "" : alipayAccountName;
                String alipayAccount = user.getString("alipayAccount");
                alipayAccount = alipayAccount.equals("null") ? "" : alipayAccount;

                et_name.setText(alipayAccountName);
                et_account.setText(alipayAccount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Any tag-2 reply finishes the activity without reading its body.
        if(op_code == 2){
            finish();
        }
    }

}
