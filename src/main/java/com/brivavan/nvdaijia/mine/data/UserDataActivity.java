/*
 * Shows another user's profile, identified by the userCodeClient extra, and offers actions on that
 * user. onCreate wires rows to the settings, remark, album, dial and chat screens, builds a bottom
 * popup for choosing an audio or video call, and posts User/InfoUser. receive_data_json then fills
 * the avatar, names, id, phone and gender from the reply. The remark screen is started for a
 * result, and onActivityResult updates the remark name and phone in place without a reload. A tag
 * 2 reply, from a contact add, broadcasts update_txl and reloads the profile.
 */
package com.brivavan.nvdaijia.mine.data;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CopyPopupWindow;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.xj_AM;
import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.mine.album.UserAlbumActivity;
import com.brivavan.nvdaijia.webrtc.AudioActivity;
import com.brivavan.nvdaijia.webrtc.VideoActivity;

import org.json.JSONObject;

public class UserDataActivity extends BaseActivity {
    /**
     * This holds the code of the user being viewed. It comes from the userCodeClient extra and is
     * passed on to every screen opened from here and to both requests.
     */
    private String userCodeReceive="";
    /**
     * The "false" default is replaced in onCreate by the launching intent's extra; to_chat
     * compares the value against "true".
     */
    private String chat_back_tag="false";
    private String chat_will_popall_other_tag="false";


    CopyPopupWindow copyPopupWindowRemark;
    CopyPopupWindow copyPopupWindowName;
    CopyPopupWindow copyPopupWindowId;
    CopyPopupWindow copyPopupWindowPhone;
    LinearLayout ll_send_message_out;
    LinearLayout ll_send_message;
    LinearLayout ll_audio_video;
    LinearLayout ll_help_drive;
    ScrollView sv;
    LinearLayout ll_help_drive_out;

    /**
     * The call chooser is built once in initPopView and opened and closed only through
     * changePopupWindowState.
     */
    PopupWindow pop;

    private ImageView iv_headimg;
    private TextView tv_remark;
    private ImageView iv_gender;
    private LinearLayout ll_name;
    private TextView tv_name;
    private TextView tv_id;
    private LinearLayout ll_phone;
    private TextView tv_phone;

    private RelativeLayout rl_beizhu;
    private RelativeLayout rl_xiangce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);
        set_ib_back();
        set_title("");

        // The more button opens UserSetActivity for this same user.
        set_rb_more(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UserSetActivity.class);
                intent.putExtra("userCodeClient",userCodeReceive);
                startActivity(intent);
            }
        });



        userCodeReceive = getIntent().getStringExtra("userCodeClient");
        chat_back_tag = getIntent().getStringExtra("chat_back_tag");
        chat_will_popall_other_tag = getIntent().getStringExtra("chat_will_popall_other_tag");

        iv_headimg=findViewById(R.id.iv_headimg);
        tv_remark=findViewById(R.id.tv_remark);
        iv_gender=findViewById(R.id.iv_gender);
        ll_name=findViewById(R.id.ll_name);
        tv_name=findViewById(R.id.tv_name);
        tv_id=findViewById(R.id.tv_id);

        rl_beizhu=findViewById(R.id.rl_beizhu);
        rl_beizhu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UserRemarkActivity.class);
                intent.putExtra("userCodeClient",userCodeReceive);
                // Request code 1 is the value onActivityResult checks to pick up the edited remark
                // name and phone.
                startActivityForResult(intent,1);
            }
        });

        ll_phone=findViewById(R.id.ll_phone);
        tv_phone=findViewById(R.id.tv_phone);
        tv_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s_phone=tv_phone.getText().toString();
                // ACTION_DIAL opens the dialer with the number filled in but places no call; shown
                // text "12345" becomes tel:12345.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + s_phone);
                intent.setData(data);
                startActivity(intent);
            }
        });

        rl_xiangce=findViewById(R.id.rl_xiangce);
        rl_xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UserAlbumActivity.class);
                intent.putExtra("userCodeClient",userCodeReceive);
                startActivity(intent);
            }
        });

        ll_send_message=findViewById(R.id.ll_send_message);
        ll_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                to_chat();
            }
        });
        ll_audio_video=findViewById(R.id.ll_audio_video);
        ll_audio_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap shows the call chooser, or hides it if it is already showing.
                changePopupWindowState();
            }
        });


        ll_help_drive_out=findViewById(R.id.ll_help_drive_out);
        ll_help_drive=findViewById(R.id.ll_help_drive);
        ll_help_drive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        sv=findViewById(R.id.sv);

        // pop is built here, before any tap can reach changePopupWindowState, which reads it.
        initPopView();



        copyPopupWindowRemark=new CopyPopupWindow(tv_remark,mContext);
        copyPopupWindowRemark.init();
        copyPopupWindowName=new CopyPopupWindow(tv_name,mContext);
        copyPopupWindowName.init();
        copyPopupWindowId=new CopyPopupWindow(tv_id,mContext);
        copyPopupWindowId.init();
        copyPopupWindowPhone=new CopyPopupWindow(tv_phone,mContext);
        copyPopupWindowPhone.init();


        // This request is tagged 1, and its reply fills the profile views.
        loadData();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the remark screen is handled. An empty string for either
        // value hides the matching view, and any other string is shown.
        if (resultCode == RESULT_OK && requestCode == 1) {
            String new_name = data.getStringExtra("new_name");
            String new_phone = data.getStringExtra("new_phone");


            if(new_name.equals("")){
                tv_remark.setVisibility(View.GONE);
            }else{
                tv_remark.setText(new_name);
                tv_remark.setVisibility(View.VISIBLE);
            }

            if(new_phone.equals("")){
                ll_phone.setVisibility(View.GONE);
            }else{
                tv_phone.setText(new_phone);
                ll_phone.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initPopView() {
        View popview= getLayoutInflater().inflate(R.layout.activity_user_data_pop, null, false);
        // Passing true makes the popup focusable, so it takes touches and the back key. It spans
        // the screen's width, and its height fits its content.
        pop = new PopupWindow(popview, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,true);


        pop.setAnimationStyle(R.style.MenuAnimationFade);
        //点击其他部分使popwindow消失
        pop.setBackgroundDrawable(new BitmapDrawable());
        // Full opacity is restored however the popup closes, whether by one of its buttons or by a
        // tap outside.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {// 在dismiss中恢复透明度
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        TextView tv_audio=(TextView) popview.findViewById(R.id.tv_audio);
        TextView tv_video=(TextView) popview.findViewById(R.id.tv_video);
        TextView tv_cancel=(TextView) popview.findViewById(R.id.tv_cancel);
        tv_audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is showing when its buttons are tapped, so this call dismisses it
                // before the call screen starts.
                changePopupWindowState();
                goToAudio();

            }
        });
        tv_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePopupWindowState();
                goToVideo();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePopupWindowState();
            }
        });

    }


    private void changePopupWindowState(){
        if(pop.isShowing()){
            pop.dismiss();
        }else{
            // The scroll view serves as the parent view. Gravity.BOTTOM with 0,0 offsets places
            // the popup on the bottom edge, and the window behind is then faded to half opacity.
            pop.showAtLocation(this.sv, Gravity.BOTTOM, 0, 0);
            backgroundAlpha(0.5f);
        }
    }

    public void backgroundAlpha(float bgAlpha)
    {
        // This sets the whole activity window's alpha, 0.5 while the popup is open and 1 after.
        // FLAG_DIM_BEHIND is added on each call and stays set.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void goToAudio(){
        // Both call screens get the caller's code from getUserCode and the callee's code from
        // userCodeReceive.
        Intent intent = new Intent(mContext, AudioActivity.class);
        intent.putExtra("userCodeSend", getUserCode());
        intent.putExtra("userCodeReceive", userCodeReceive);
        startActivity(intent);
    }
    private void goToVideo(){
        Intent intent = new Intent(mContext, VideoActivity.class);
        intent.putExtra("userCodeSend", getUserCode());
        intent.putExtra("userCodeReceive", userCodeReceive);
        startActivity(intent);
    }


    private void to_chat(){

        // With "true", this activity just finishes and returns to the screen below it. Any other
        // value first calls popAllActivity on xj_AM's screen manager, then opens a new
        // ChatActivity for this user with chat_will_popall_other_tag set to "false".
        if(chat_back_tag.equals("true")){
            finish();
        }else{

            xj_AM.getScreenManager().popAllActivity();
            Intent intent = new Intent(mContext, ChatActivity.class);
            intent.putExtra("userCodeClient",userCodeReceive);
            intent.putExtra("chat_will_popall_other_tag","false");
            startActivity(intent);

        }

    }

    /**
     * Posts Contact/Add for this user with tag 2. The reply branch then broadcasts update_txl and
     * reloads the profile.
     */
    private void add_to_txl(){
        String userCode = getUserCode();
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("timeStr", timestr);
            jsonobject.put("sign", sign);
            jsonobject.put("userCode", userCode);
            jsonobject.put("userCodeFriend", userCodeReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Contact/Add");
        com_post_data_json(url, jsonobject,2);
    }

    /**
     * Both the viewer's code and the viewed user's code are sent. receive_data_json expects the
     * reply to hold remark and isMyFriend alongside user.
     */
    private void loadData(){
        String userCode = getUserCode();
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("timeStr", timestr);
            jsonobject.put("sign", sign);
            jsonobject.put("userCode", userCode);
            jsonobject.put("userCodeUser", userCodeReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("User/InfoUser");
        com_post_data_json(url, jsonobject,1);
    }

    @Override
    protected void receive_data_json(Object object,int tag_id){
        if(tag_id==1){
            try{
                JSONObject jsb=(JSONObject)object;
                JSONObject jobj=jsb.getJSONObject("user");
                // org.json returns JSONObject.NULL for a JSON null, and its toString is "null",
                // which is what the check below compares against.
                Object remark=jsb.get("remark");
                // getBoolean throws if isMyFriend is missing. Any exception in this block skips
                // every view update that follows it.
                Boolean isMyFriend=jsb.getBoolean("isMyFriend");

                String gender=jobj.getString("gender");
                String isHelpDrive=jobj.getString("isHelpDrive");
                String headImg=jobj.getString("headImg");

                RequestOptions requestOptions = new RequestOptions().error(R.mipmap.def_none);
                RequestOptions transform = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                // This uses the same avatar scheme as the own-profile screen: the stored path plus
                // "_64x64." and the path's extension.
                Glide.with(mContext).load(MyCommon.getImgHost+headImg+"_64x64."+MyCommon.getExtensionName(headImg)).apply(requestOptions).apply(transform).into(iv_headimg);
                tv_name.setText( jobj.getString("name"));
                tv_id.setText( jobj.getString("id"));

                // With no remark, the real name takes the top line, and both the name row and the
                // phone row are hidden.
                if(remark.toString().equals("null")){
                    tv_remark.setText(jobj.getString("name"));
                    ll_name.setVisibility(View.GONE);
                    ll_phone.setVisibility(View.GONE);
                }else{
                    // With a remark, the remark name goes on top and the real name row below it.
                    // The phone row appears only for a remark phone that is neither empty nor the
                    // text "null".
                    JSONObject jobj_remark=(JSONObject)remark;
                    tv_remark.setText(jobj_remark.getString("name"));
                    ll_name.setVisibility(View.VISIBLE);
                    if(jobj_remark.getString("phone").equals("null") || jobj_remark.getString("phone").equals("")){
                        ll_phone.setVisibility(View.GONE);
                    }else{
                        ll_phone.setVisibility(View.VISIBLE);
                        tv_phone.setText(jobj_remark.getString("phone"));
                    }
                }

                // Only the unset value hides the icon here. Any value other than 男, including
                // "null", gets the female icon.
                if(gender.equals("未设置")){
                    iv_gender.setVisibility(View.GONE);
                }else{
                    iv_gender.setVisibility(View.VISIBLE);
                    if(gender.equals("男")){
                        iv_gender.setImageResource(R.mipmap.male);
                    }else{
                        iv_gender.setImageResource(R.mipmap.female);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(tag_id==2){
            try{
                JSONObject jsb=(JSONObject)object;
                // The reply body is not inspected. The cast throws only for a reply that is not a
                // JSONObject, and in that case neither the broadcast nor the reload happens.
                sendBroadcast(new Intent("update_txl"));
                // Fetching the profile again refreshes the remark and friend data after the add.
                loadData();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
