/*
 * Edits the user's id. It loads the current value through "User/Info" (tag 1) into the input and
 * saves it through "User/UpdateId" (tag 2). On the tag-2 reply it copies the input into the
 * "FrontUser" preferences and sends two broadcasts. "update_ziliao" makes the data screen reload,
 * "update_mine" is sent as well, and then the screen finishes.
 */
package com.brivavan.nvdaijia.mine.data;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class IdSetActivity extends BaseActivity {

    private EditText et_id;
    private Button btn_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_set);

        // bind_var runs first so that bind_event and the loadData reply find et_id and btn_save
        // already set.
        bind_var();
        bind_event();
        base_set_mothod();
        loadData();
    }

    private void bind_var(){
        et_id = (EditText)findViewById(R.id.et_id);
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
        set_title("设置代驾号");
    }

    private void save_click(){
        // The value is neither trimmed nor checked for empty, unlike the account screen, and is
        // sent as typed.
        String daijiaid = et_id.getText().toString();
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timestr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());

            postData.put("id", daijiaid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json(MyCommon.getHttpUrl("User/UpdateId"), postData, 2);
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

                // The input is prefilled with the server's id. If the "user" or "id" key is
                // missing, the catch leaves the input unchanged.
                et_id.setText(user.getString("id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(op_code == 2){
            // The stored value is read again from the input when the reply arrives, not taken from
            // the request body.
            String daijiaid = et_id.getText().toString();

            SharedPreferences tdSetting = getSharedPreferences("FrontUser",0);
            SharedPreferences.Editor tdEditTor = tdSetting.edit();
            tdEditTor.putString("id", daijiaid);
            tdEditTor.commit();
            //发送广播
            Intent intent = new Intent("update_ziliao");
            sendBroadcast(intent);
            sendBroadcast(new Intent("update_mine"));

            finish();
        }
    }

}
