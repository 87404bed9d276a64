/*
 * Second recovery step: shows the account's phone masked, requests an SMS code for it, then
 * submits the typed code and, on the tag-2 reply, opens ResetPwdActivity with the id, the phone
 * and that code. The id and phone come from the launching intent. The tag passed to
 * com_post_data_json (1 for sending, 2 for checking) selects the branch in receive_data_json. The
 * send button's label doubles as state: it keeps its initial text until the tag-1 reply, after
 * which further presses only show a message.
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

public class CheckPhoneActivity extends BaseActivity {
    String id="";
    String phone="";
    /**
     * checkYzm sets this to the code as submitted, so the value forwarded matches what the server
     * checked even if the field is edited while the request is pending.
     */
    String yzmSent="";
    private EditText et_phone;
    private EditText et_yzm;
    private Button btn_yzm;
    private Button btn_next;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_phone);
        id=getIntent().getStringExtra("id");
        phone=getIntent().getStringExtra("phone");
        et_phone = (EditText)this.findViewById(R.id.et_phone);
        et_yzm = (EditText) this.findViewById(R.id.et_yzm);
        btn_yzm = (Button)this.findViewById(R.id.btn_yzm);

        btn_next = (Button)this.findViewById(R.id.btn_next);
        btn_yzm.setOnClickListener(clickListener);
        btn_next.setOnClickListener(clickListener);
        set_ib_back();
        set_title("找回密码");
        // Expects an 11-character number: characters 0-2 and 7-10 stay visible, so 12345678901
        // displays as 123****8901 and the field never holds the real number.
        String qianqi = phone.substring(0,3);
        String houqi  = phone.substring(7,11);
        et_phone.setText(qianqi+"****"+houqi);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both branches validate the phone taken from the intent, not the masked text shown in
            // et_phone.
            String yzm = et_yzm.getText().toString().trim();
            switch (v.getId()){
                case R.id.btn_yzm:
                    if (!MyCommon.isMobile(phone)){
                        show_msg("手机格式错误"); return;
                    }

                    // Any label other than the initial one means a code was already requested on
                    // this screen.
                    if (!btn_yzm.getText().toString().equals("获取验证码")){
                        show_msg("验证码已发送");
                        return;
                    }
                    sendYzm();
                    break;

                case R.id.btn_next:
                    if (!MyCommon.isMobile(phone)){
                        show_msg("手机格式错误"); return;
                    }

                    if (yzm.equals("")){
                        show_msg("填写验证码");
                        return;
                    }
                    checkYzm();
                    break;
            }
        }
    };


    private void sendYzm(){
        String timeStr = MyCommon.getTimestr();
        String signStr = MyCommon.getSign(timeStr);
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("timeStr",timeStr);
            jsonObject.put("sign",signStr);
            jsonObject.put("phone",phone);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Cleared for the duration of the request and restored in receive_data_json for either
        // tag.
        clickEnable=false;
        com_post_data_json(MyCommon.getHttpUrl("/VerificationCode/GetPwdCode"),jsonObject,1);
    }

    private void checkYzm(){
        String yzm = et_yzm.getText().toString().trim();
        yzmSent = yzm;
        String timeStr = MyCommon.getTimestr();
        String signStr = MyCommon.getSign(timeStr);
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("timeStr",timeStr);
            jsonObject.put("sign",signStr);
            jsonObject.put("phone",phone);
            jsonObject.put("yzm",yzm);
        }catch (Exception e){
            e.printStackTrace();
        }
        clickEnable=false;
        com_post_data_json(MyCommon.getHttpUrl("Login/CheckYzm"),jsonObject,2);
    }



    @Override
    protected void receive_data_json(Object o, int tag) {
        if (tag==1){
            try {
                clickEnable=true;
                JSONObject jo = ((JSONObject) o);
                btn_yzm.setText("验证码已发送");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (tag==2){
            try {
                clickEnable=true;
                JSONObject jo = ((JSONObject) o);
                // The code forwarded is the value that was sent for checking.
                String yzm = yzmSent;
                Intent intent = new Intent(mContext, ResetPwdActivity.class);
                intent.putExtra("id",id);
                intent.putExtra("phone",phone);
                intent.putExtra("yzm",yzm);
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
