/*
 * Starts password recovery by looking up a driver account number. checkId posts the trimmed number
 * with a timestamp and its signature, and receive_data_json reads the user object from the tag-1
 * reply and hands its phone and id to CheckPhoneActivity.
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

import org.json.JSONObject;

public class CheckIdActivity extends BaseActivity {
    private EditText et_id;
    private Button btn_over;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_id);
        et_id = (EditText)this.findViewById(R.id.et_id);
        btn_over = (Button)this.findViewById(R.id.btn_over);
        btn_over.setOnClickListener(clickListener);
        set_ib_back();
        set_title("找回密码");
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_over:
                    checkId();
                    break;
            }
        }
    };


    /**
     * An empty or whitespace-only entry stops here with a prompt, and nothing is sent.
     */
    private void checkId(){
        String id = et_id.getText().toString().trim();
        if (id.equals("")){
            show_msg("输入代驾号");
            return;
        }
        String timeStr = MyCommon.getTimestr();
        String signStr = MyCommon.getSign(timeStr);
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("timeStr",timeStr);
            jsonObject.put("sign",signStr);
            jsonObject.put("id",id);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Cleared while the lookup is outstanding; receive_data_json sets it back when the tag-1
        // reply arrives.
        clickEnable=false;
        com_post_data_json(MyCommon.getHttpUrl("User/SearchId"),jsonObject,1);
    }



    @Override
    protected void receive_data_json(Object o, int tag) {
        if (tag==1){
            try {
                clickEnable=true;
                // The id forwarded is the one in the server's reply, not the typed text. A reply
                // without user, phone or id throws, the exception is only printed, and no screen
                // opens.
                JSONObject jo = ((JSONObject) o).getJSONObject("user");
                String phone = jo.getString("phone");
                String id  = jo.getString("id");
                Intent intent = new Intent(mContext, CheckPhoneActivity.class);
                intent.putExtra("id",id);
                intent.putExtra("phone",phone);
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
