/*
 * Settings screen for one contact, identified by the "userCodeClient" extra. onCreate routes
 * clicks from all six views to this activity's onClick, then posts User/InfoUser with id 1; that
 * reply decides whether the delete row shows and can switch on the two switches. Each action posts
 * to its own endpoint with its own id: 2 deletes the contact after a confirm dialog, 3 adds to the
 * blacklist, 4 removes from it, and 5 sets the audio/video flag. Only replies 1 and 2 change
 * anything on screen; reply 2 calls popAllActivity on xj_AM.getScreenManager(). The remark and
 * complain rows open other activities and pass the contact code along.
 */
package com.brivavan.nvdaijia.mine.data;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.xj_AM;
import com.brivavan.nvdaijia.mine.setup.ComplainChatActivity;

import org.json.JSONObject;

public class UserSetActivity extends BaseActivity implements View.OnClickListener {
    private String userCodeClient="";
    private RelativeLayout rl_beizhu;
    private RelativeLayout rl_delete;
    private RelativeLayout rl_complain;
    private RelativeLayout rl_audio_video;
    private Switch s_audio_video;
    private Switch s_blacklist;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set);
        userCodeClient=getIntent().getStringExtra("userCodeClient");
        rl_beizhu=(RelativeLayout) findViewById(R.id.rl_beizhu);
        rl_delete=(RelativeLayout) findViewById(R.id.rl_delete);
        rl_complain=(RelativeLayout) findViewById(R.id.rl_complain);
        rl_audio_video=(RelativeLayout) findViewById(R.id.rl_audio_video);
        s_audio_video=(Switch) findViewById(R.id.s_audio_video);
        s_blacklist=(Switch) findViewById(R.id.s_blacklist);
        rl_beizhu.setOnClickListener(this);
        rl_delete.setOnClickListener(this);
        rl_complain.setOnClickListener(this);
        rl_audio_video.setOnClickListener(this);
        // Both switches use a click listener, not a checked-change listener, so setChecked in
        // receive_data_json does not send any request; only a user tap does.
        s_audio_video.setOnClickListener(this);
        s_blacklist.setOnClickListener(this);
        //获取信息
        loadData();

        set_ib_back();
        set_title("资料设置");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_beizhu:
                // Started with startActivity, not for a result, so the new_name/new_phone result
                // that UserRemarkActivity sets is not read here.
                Intent intent = new Intent(mContext, UserRemarkActivity.class);
                intent.putExtra("userCodeClient",userCodeClient);
                startActivity(intent);
                break;
            case R.id.rl_delete:
                delete_lxr();
                break;
            case R.id.rl_complain:
                Intent intent2 = new Intent(mContext, ComplainChatActivity.class);
                intent2.putExtra("complainType","chat");
                intent2.putExtra("userCodeReceive",userCodeClient);
                // Sends complainType "chat" with the contact as receiver and an empty groupCode.
                intent2.putExtra("groupCode","");
                startActivity(intent2);
                break;
            case R.id.s_blacklist:
                // The switch has already toggled when the click arrives, so checked means the user
                // just turned it on: checked posts Blacklist/Add (id 3), unchecked posts
                // Blacklist/Delete (id 4).
                if(((Switch)view).isChecked())
                {add_blacklist();}
                else
                {remove_blacklist();}
                break;
            case R.id.s_audio_video:
                // Maps the new switch state to the int the server expects: checked sends
                // prohibitAudioVideo 1, unchecked sends 0.
                if(((Switch)view).isChecked())
                {updateProhibitAudioVideo(1);}
                else
                {updateProhibitAudioVideo(0);}
                break;
            default:
                break;
        }
    }
    //获取用户详情
    private void loadData() {
        String userCode = getUserCode();
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject params = new JSONObject();
        try {
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            params.put("userCode", userCode);
            params.put("userCodeUser", userCodeClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("User/InfoUser");
        com_post_data_json(url, params, 1);
    }
    //删除联系人
    private void delete_lxr() {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.label_tips));
        builder.setMessage("确定删除吗?");
        builder.setPositiveButton(getResources().getString(R.string.label_ok),
                new android.content.DialogInterface.OnClickListener() {
                    // The delete request is built only when OK is pressed; the negative button
                    // just dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String timeStr = MyCommon.getTimestr();
                        String sign = MyCommon.getSign(timeStr);
                        JSONObject params = new JSONObject();
                        try {
                            params.put("timeStr", timeStr);
                            params.put("sign", sign);
                            params.put("userCode", getUserCode());
                            // Delete and the audio/video update name the contact "userCodeFriend",
                            // the blacklist calls use "toUserCode", and the info request uses
                            // "userCodeUser"; keep each key with its endpoint.
                            params.put("userCodeFriend", userCodeClient);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String url = MyCommon.getHttpUrl("Contact/Delete");
                        com_post_data_json(url, params, 2);
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.label_cancel),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    //拉黑用户
    private void add_blacklist() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject params = new JSONObject();
        try {
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            params.put("userCode", getUserCode());
            params.put("toUserCode", userCodeClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Blacklist/Add");
        com_post_data_json(url, params, 3);
    }
    //移除黑名单
    private void remove_blacklist() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject params = new JSONObject();
        try {
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            params.put("userCode", getUserCode());
            params.put("toUserCode", userCodeClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Blacklist/Delete");
        com_post_data_json(url, params, 4);
    }
    //设置音视频呼叫状态
    private void updateProhibitAudioVideo(int prohibitAudioVideo) {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject params = new JSONObject();
        try {
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            params.put("userCode", getUserCode());
            params.put("userCodeFriend", userCodeClient);
            params.put("prohibitAudioVideo", prohibitAudioVideo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Contact/UpdateProhibitAudioVideo");
        com_post_data_json(url, params, 5);
    }
    @Override
    protected void receive_data_json(Object data, int id) {
        if(id==1) {
            try {
                JSONObject jsonObj = (JSONObject) data;
                // All three flags are read before any view changes, so if any key is missing or
                // not a boolean, getBoolean throws and none of the updates below run, including
                // the delete row visibility.
                Boolean isMyFriend=jsonObj.getBoolean("isMyFriend");
                Boolean isInBlacklist=jsonObj.getBoolean("isInBlacklist");
                Boolean prohibitAudioVideo=jsonObj.getBoolean("prohibitAudioVideo");
                if(isMyFriend)
                {rl_delete.setVisibility(View.VISIBLE);} else {rl_delete.setVisibility(View.GONE);}
                // The switches are only ever set on here, never off, so an unchecked switch keeps
                // whatever state the layout gave it.
                if(prohibitAudioVideo)
                {s_audio_video.setChecked(true);}
                if(isInBlacklist)
                {s_blacklist.setChecked(true);}
            }catch (Exception e)
            {e.printStackTrace();}
        }
        if(id==2) {
            try {
                JSONObject jsonObj = (JSONObject) data;
                // After a delete reply, all activities tracked by the screen manager are popped,
                // not just this one; the cast result is not used.
                xj_AM.getScreenManager().popAllActivity();
            }catch (Exception e)
            {e.printStackTrace();}
        }
        // Replies 3 to 5 only cast the data, so the switch keeps the state the user tapped and
        // nothing here sets it back.
        if(id==3) {
            try {
                JSONObject jsonObj = (JSONObject) data;
            }catch (Exception e)
            {e.printStackTrace();}
        }
        if(id==4) {
            try {
                JSONObject jsonObj = (JSONObject) data;
            }catch (Exception e)
            {e.printStackTrace();}
        }
        if(id==5) {
            try {
                JSONObject jsonObj = (JSONObject) data;
            }catch (Exception e)
            {e.printStackTrace();}
        }
    }
}
