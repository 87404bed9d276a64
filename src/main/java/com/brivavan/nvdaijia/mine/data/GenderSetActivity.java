/*
 * Lets the user pick male or female and save the choice. The current value is read from the
 * "FrontUser" preferences to set the check marks. Tapping a row sets the gender field and moves
 * the mark. Saving posts the value with signed fields to "User/UpdateGender" under tag 1, and the
 * tag-1 reply writes the same value to preferences and closes the screen.
 */
package com.brivavan.nvdaijia.mine.data;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class GenderSetActivity extends BaseActivity {

    private RelativeLayout rl_male;
    private RelativeLayout rl_female;
    private ImageView iv_male;
    private ImageView iv_female;
    private Button btn_save;

    /**
     * Holds the value loaded from preferences or chosen by a tap. It is sent as is, so saving
     * without a tap sends the stored value again.
     */
    private String gender = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender_set);

        set_ib_back();
        set_title("设置性别");
        rl_male = (RelativeLayout)findViewById(R.id.rl_male);
        rl_female = (RelativeLayout)findViewById(R.id.rl_female);
        iv_male = (ImageView)findViewById(R.id.iv_male);
        iv_female = (ImageView)findViewById(R.id.iv_female);
        btn_save = (Button)findViewById(R.id.btn_save);

        //getGender
        gender = MyCommon.get_sp(mContext, "FrontUser", "gender");
        // "未设置" (not set) or "null" hides both marks, "男" (male) shows the male mark, and any
        // other value shows the female mark.
        if(gender.equals("未设置") || gender.equals("null")){
            iv_male.setVisibility(View.GONE);
            iv_female.setVisibility(View.GONE);
        }else{
            if(gender.equals("男")){
                iv_male.setVisibility(View.VISIBLE);
                iv_female.setVisibility(View.GONE);
            }else{
                iv_male.setVisibility(View.GONE);
                iv_female.setVisibility(View.VISIBLE);
            }
        }

        rl_male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field and the marks change here. Nothing is stored until the save reply
                // arrives.
                gender = "男";
                iv_male.setVisibility(View.VISIBLE);
                iv_female.setVisibility(View.GONE);
            }
        });
        rl_female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "女";
                iv_male.setVisibility(View.GONE);
                iv_female.setVisibility(View.VISIBLE);
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_click();
            }
        });
    }

    private void save_click(){
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timestr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());

            postData.put("gender", gender);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tag 1 routes the reply to the branch that stores the value and closes the screen.
        com_post_data_json(MyCommon.getHttpUrl("User/UpdateGender"), postData, 1);
    }

    @Override
    protected void receive_data_json(Object obj, int op_code) {
        if(op_code == 1){
            // Preferences are updated only after the server replies, with the same value that was
            // sent. No broadcast is sent; the data screen picks up the change in its onResume.
            SharedPreferences tdSetting = getSharedPreferences("FrontUser",0);
            SharedPreferences.Editor tdEditTor = tdSetting.edit();
            tdEditTor.putString("gender", gender);
            tdEditTor.commit();

            finish();
        }
    }

}
