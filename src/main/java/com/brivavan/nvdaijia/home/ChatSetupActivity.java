/*
 * Settings page for a one-to-one chat with the user whose code arrives as userCodeReceive. On
 * start it binds the views, attaches click handlers and requests that user's profile, whose reply
 * fills in the name and a rounded avatar. The rows open chat-record search, a complaint form and
 * the user's profile, the icon opens group creation, and the delete row asks for confirmation
 * before posting a delete request. Both server calls use the inherited posting helpers with
 * request code 1 (delete) or 2 (profile), and receive_data_json branches on that code.
 */
package com.brivavan.nvdaijia.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.xj_AM;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;
import com.brivavan.nvdaijia.mine.setup.ComplainChatActivity;

import org.json.JSONObject;

public class ChatSetupActivity extends BaseActivity {
    /**
     * Sent in the profile and delete requests and passed to three of the Intents started here:
     * search, complaint and profile.
     */
    private String userCodeReceive="";
    private RelativeLayout rl_search_record;
    private RelativeLayout rl_delete_record;
    private RelativeLayout rl_complain;
    ImageView iv_headimg;
    TextView tv_name;
    ImageView iv_create_group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setup);

        userCodeReceive = this.getIntent().getStringExtra("userCodeReceive");

        // bind_var must run first. bind_event attaches listeners to the views it finds, and the
        // profile reply requested by base_set_mothod writes into tv_name and iv_headimg.
        bind_var();
        bind_event();
        base_set_mothod();
    }

    private void bind_var() {
        rl_search_record = (RelativeLayout) findViewById(R.id.rl_search_record);
        rl_delete_record = (RelativeLayout) findViewById(R.id.rl_delete_record);
        rl_complain = (RelativeLayout)findViewById(R.id.rl_complain);

        iv_headimg=(ImageView) findViewById(R.id.iv_headimg);
        iv_create_group = (ImageView)findViewById(R.id.iv_create_group);
        tv_name =(TextView)findViewById(R.id.tv_name);

    }

    private void bind_event() {

        rl_search_record.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent chat_record_search = new Intent(mContext, ChatRecordSearchActivity.class);
                chat_record_search.putExtra("userCodeReceive", userCodeReceive);
                startActivity(chat_record_search);
            }
        });

        rl_delete_record.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The delete request is sent only from the positive button; cancel just dismisses
                // the dialog.
                new CustomDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.label_tips))
                        .setMessage("删除聊天记录？")
                        .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                delete_msg();
                            }
                        }).setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        });

        rl_complain.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                Intent my_app = new Intent(mContext, ComplainChatActivity.class);
                my_app.putExtra("complainType", "chat");
                my_app.putExtra("userCodeReceive", userCodeReceive);
                my_app.putExtra("groupCode", "");
                startActivity(my_app);
            }
        });

        iv_headimg.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // Opens the profile with chat_back_tag "true", whereas ContactAddActivity opens
                // the same screen with "false"; chat_will_popall_other_tag is "false" in both.
                Intent my_app = new Intent(mContext, UserDataActivity.class);
                my_app.putExtra("userCodeClient", userCodeReceive);
                my_app.putExtra("chat_back_tag", "true");
                my_app.putExtra("chat_will_popall_other_tag", "false");
                startActivity(my_app);
            }
        });

        iv_create_group.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent create_group = new Intent(mContext, GroupCreateActivity.class);
                startActivity(create_group);
            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title(getResources().getString(R.string.chat_set_chattitle));
        loadData();
    }

    private void loadData() {
        // This code comes from the FrontUser preferences through MyCommon.get_sp, while delete_msg
        // uses getUserCode(). It goes out as userCode, and the profile being fetched goes out as
        // userCodeUser.
        String userCode = MyCommon.get_sp(mContext, "FrontUser", "userCode");

        String timeStr = MyCommon.getTimestr();
        String mySign = MyCommon.getSign(timeStr);
        JSONObject object = new JSONObject();
        try {
            object.put("timeStr", timeStr);
            object.put("sign", mySign);
            object.put("userCode", userCode);
            object.put("userCodeUser", userCodeReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String path = MyCommon.getHttpUrl("User/InfoUser");
        // request code handed back to receive_data_json
        Integer type = 2;
        // Sent through com_post_data_json_hidden with request code 2, so the reply lands in the
        // type 2 branch of receive_data_json.
        com_post_data_json_hidden(path, object, type);
    }

    private void delete_msg(){
        String userCode = getUserCode();
        String timeStr = MyCommon.getTimestr();
        String mySign = MyCommon.getSign(timeStr);
        JSONObject object = new JSONObject();
        try {
            object.put("timeStr", timeStr);
            object.put("sign", mySign);
            object.put("userCode", userCode);
            object.put("userCodeReceive", userCodeReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String path = MyCommon.getHttpUrl("Message/MessageDelete");
        // request code handed back to receive_data_json
        Integer type = 1;
        // Sent through com_post_data_json, not the _hidden variant used by loadData, with request
        // code 1.
        com_post_data_json(path, object, type);
    }

    @Override
    protected void receive_data_json(Object decodeObject, int type) {
        // 功能1
        if (type == 1) {
            // The reply's fields are not read. Once it casts to JSONObject, popAllActivity is
            // called on xj_AM's screen manager; a reply of another type throws into the catch, and
            // that call is skipped.
            try {
                JSONObject jsonObject = (JSONObject) decodeObject;
                xj_AM.getScreenManager().popAllActivity();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 功能2的数据
        if (type == 2) {
            try {
                JSONObject jsonObject = (JSONObject) decodeObject;
                // A reply without a user object, name or headImg throws JSONException and is only
                // logged. The name is set before headImg is read, so a missing headImg still
                // leaves the new name shown.
                JSONObject user = jsonObject.getJSONObject("user");
                String name = user.getString("name");
                tv_name.setText(name);
                String headImg = user.getString("headImg");
                // org.json's getString turns a JSON null into the string "null", so this check
                // skips the avatar load and the view keeps whatever it showed.
                if (!headImg.equals("null")) {
                    String headImgUrl = MyCommon.getImgHost + headImg;
                    // Unlike the search list, the extension is taken from the full URL (host plus
                    // path) rather than from the path alone, and the result is headImgUrl +
                    // "_64x64." + suffix.
                    String suffix = MyCommon.getExtensionName(headImgUrl);
                    String url = headImgUrl+"_64x64."+suffix;
                    //圆角处理
                    RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
                    RequestOptions options2 = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                    Glide.with(mContext)
                            .load(url)
                            .apply(options)
                            .apply(options2)
                            .into(iv_headimg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
