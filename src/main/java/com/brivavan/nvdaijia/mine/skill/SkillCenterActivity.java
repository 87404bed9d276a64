/*
 * Shows the signed-in user's skill settings and lets each one be switched on or off. On every
 * resume it posts to User/InfoForSkill with request code 1. receive_data_json then reads the
 * help-drive audit status into tagHelpDrive, the new-order count badge and six on/off flags, and
 * sets the switches from them. Tapping a switch posts its type name with value 1 for on or 2 for
 * off to User/UpdateSkill with request code 2. The help-drive request row opens one of four
 * screens depending on tagHelpDrive, and only while the inherited clickEnable flag shows no
 * request pending.
 */
package com.brivavan.nvdaijia.mine.skill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveCenterActivity;

import org.json.JSONObject;

public class SkillCenterActivity extends BaseActivity {

    RelativeLayout rl_help_drive_request;
    RelativeLayout rl_help_drive;
    TextView tv_help_drive_request;
    TextView tv_help_drive;
    LinearLayout ll_help_drive;
    Switch s_help_bad;
    Switch s_help_check;
    Switch s_help_insure;
    Switch s_tea_girl;
    Switch s_meal_guid;
    Switch s_wine_guid;

    // -1未申请，0审核中，1已开启，2未通过
    int tagHelpDrive = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_center);

        bind_var();
        bind_event();
        base_set_mothod();
    }

    @Override
    protected void onResume() {
        // The status is fetched again on every resume, so coming back from an apply or edit screen
        // shows the latest audit state.
        super.onResume();
        getInfoForSkill();
    }

    private void bind_var() {
        rl_help_drive_request = (RelativeLayout) findViewById(R.id.rl_help_drive_request);
        rl_help_drive = (RelativeLayout) findViewById(R.id.rl_help_drive);
        tv_help_drive_request = (TextView) findViewById(R.id.tv_help_drive_request);
        tv_help_drive = (TextView) findViewById(R.id.tv_help_drive);
        ll_help_drive = (LinearLayout) findViewById(R.id.ll_help_drive);
        s_help_bad = (Switch) findViewById(R.id.s_help_bad);
        s_help_check = (Switch) findViewById(R.id.s_help_check);
        s_help_insure = (Switch) findViewById(R.id.s_help_insure);
        s_tea_girl = (Switch) findViewById(R.id.s_tea_girl);
        s_meal_guid = (Switch) findViewById(R.id.s_meal_guid);
        s_wine_guid = (Switch) findViewById(R.id.s_wine_guid);

    }

    private void bind_event() {

        rl_help_drive_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is pending: getInfoForSkill and updateSkill
                // clear clickEnable, and receive_data_json sets it again. At most one screen
                // opens, and a tagHelpDrive outside -1..2 opens none.
                if(clickEnable){
                    if(tagHelpDrive == -1){

                        startActivity(new Intent(mContext, OpenHelpDriveActivity.class));
                    }
                    if(tagHelpDrive == 0){
                        startActivity(new Intent(mContext, ViewHelpDriveActivity.class));
                    }
                    if(tagHelpDrive == 1){
                        startActivity(new Intent(mContext, HelpDriveMainActivity.class));
                    }
                    if(tagHelpDrive == 2){
                        startActivity(new Intent(mContext, EditHelpDriveActivity.class));
                    }
                }
            }
        });

        rl_help_drive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, HelpDriveCenterActivity.class));
            }
        });

        s_help_bad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Switch s = (Switch) view;
                if(s.isChecked()){
                    // By the time onClick runs, the click has already toggled the switch, so
                    // isChecked is the new state. 1 means on and 2 means off, the same for all six
                    // switches.
                    updateSkill("helpBad",1);
                }else{
                    updateSkill("helpBad",2);
                }
            }
        });

        s_help_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Switch s = (Switch) view;
                if(s.isChecked()){
                    updateSkill("helpCheck",1);
                }else{
                    updateSkill("helpCheck",2);
                }
            }
        });

        s_help_insure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Switch s = (Switch) view;
                if(s.isChecked()){
                    updateSkill("helpInsure",1);
                }else{
                    updateSkill("helpInsure",2);
                }
            }
        });

        s_tea_girl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Switch s = (Switch) view;
                if(s.isChecked()){
                    updateSkill("teaGirl",1);
                }else{
                    updateSkill("teaGirl",2);
                }
            }
        });

        s_meal_guid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Switch s = (Switch) view;
                if(s.isChecked()){
                    updateSkill("mealGuid",1);
                }else{
                    updateSkill("mealGuid",2);
                }
            }
        });

        s_wine_guid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Switch s = (Switch) view;
                if(s.isChecked()){
                    updateSkill("wineGuid",1);
                }else{
                    updateSkill("wineGuid",2);
                }
            }
        });

    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("技能");
    }

    private void getInfoForSkill() {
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
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/InfoForSkill"), postData, 1);
    }

    /**
     * Sends the change and leaves local state alone: the switch stays as the user set it until the
     * next InfoForSkill reply overwrites it.
     */
    private void updateSkill(String type,int value) {
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timestr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());
            postData.put("type", type);
            postData.put("value", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/UpdateSkill"), postData, 2);
    }

    @Override
    protected void receive_data_json(Object data, int requestCode) {
        if (requestCode == 1) {
            try {
                clickEnable = true;
                JSONObject json = (JSONObject) data;
                // JSONObject.get returns JSONObject.NULL for a JSON null, and NULL.equals(null) is
                // true. A null helpDrive therefore leaves tagHelpDrive and the status text as they
                // were, which is -1 on the first load.
                if(json.get("helpDrive").equals(null)){

                }else{
                    JSONObject helpDriveObj = json.getJSONObject("helpDrive");
                    // auditStatus uses the codes listed in the field comment: 0 under review, 1
                    // open, 2 rejected.
                    tagHelpDrive = helpDriveObj.getInt("auditStatus");
                    if(tagHelpDrive == 0){
                        tv_help_drive_request.setText("审核中");
                    }
                    if(tagHelpDrive == 1){
                        tv_help_drive_request.setText("已开启");
                    }
                    if(tagHelpDrive == 2){
                        tv_help_drive_request.setText("未通过");
                    }

                }

                // The help-drive panel is visible only for status 1 and hidden for every other
                // value, including -1.
                if(tagHelpDrive == 1){
                    ll_help_drive.setVisibility(View.VISIBLE);
                }else{
                    ll_help_drive.setVisibility(View.GONE);
                }

                // The badge shows the count only when it is positive; zero or a negative count
                // hides it.
                int count = json.getInt("newCountDrive");
                if(count > 0){
                    tv_help_drive.setText(count+"");
                    tv_help_drive.setVisibility(View.VISIBLE);
                }else{
                    tv_help_drive.setVisibility(View.GONE);
                }

                // getInt throws if any flag is missing; the catch covers the whole block, so the
                // remaining switch updates are skipped.
                JSONObject userObj = json.getJSONObject("user");
                int isHelpBad = userObj.getInt("isHelpBad");
                int isHelpCheck = userObj.getInt("isHelpCheck");
                int isHelpInsure = userObj.getInt("isHelpInsure");
                int isTeaGirl = userObj.getInt("isTeaGirl");
                int isMealGuid = userObj.getInt("isMealGuid");
                int isWineGuid = userObj.getInt("isWineGuid");

                // Each switch follows the server value: checked for 1, unchecked otherwise,
                // replacing any state the user toggled earlier on this screen.
                s_help_bad.setChecked(isHelpBad == 1);

                s_help_check.setChecked(isHelpCheck == 1);

                s_help_insure.setChecked(isHelpInsure == 1);

                s_tea_girl.setChecked(isTeaGirl == 1);

                s_meal_guid.setChecked(isMealGuid == 1);

                s_wine_guid.setChecked(isWineGuid == 1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The update reply is not inspected; only clickEnable is restored, so the switches can be
        // tapped again.
        if (requestCode == 2) {
            try {
                clickEnable = true;
                JSONObject json = (JSONObject) data;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
