/*
 * Shows the user's stored record from HelpDrive/Get. onCreate binds the views, sets the back
 * button and title, then posts the request. The response comes back through receive_data_json with
 * flag 1, which fills the ID number, address and phone fields and loads four small thumbnails with
 * Glide: ID card front and back, and driver image front and back. No other request is sent from
 * here.
 */
package com.brivavan.nvdaijia.mine.skill;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class ViewHelpDriveActivity extends BaseActivity {
    LinearLayout ll_idcard_front,ll_idcard_back;
    LinearLayout ll_driverimg_front,ll_driverimg_back;
    EditText et_idcard,et_address,et_phone;
    ImageView iv_idcard_front,iv_idcard_back;
    ImageView iv_driverimg_front,iv_driverimg_back;
    /**
     * Holds auditStatus from the last flag-1 response; it stays 0 until one is parsed.
     */
    int helpDriveStatus = 0;




    @Override //方法名称：onCreate
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_help_drive);
        bind_var();
        bind_event();
        // This runs last so that the views found by bind_var exist by the time the response writes
        // into them.
        base_set_mothod();

    }//End//onCreate

    private void bind_var() {
        et_idcard = (EditText)findViewById(R.id.et_idcard);
        et_address = (EditText)findViewById(R.id.et_address);
        et_phone = (EditText)findViewById(R.id.et_phone);

        ll_idcard_front = (LinearLayout)findViewById(R.id.ll_idcard_front);
        ll_idcard_back = (LinearLayout)findViewById(R.id.ll_idcard_back);
        ll_driverimg_front = (LinearLayout)findViewById(R.id.ll_driverimg_front);
        ll_driverimg_back = (LinearLayout)findViewById(R.id.ll_driverimg_back);
        iv_idcard_front = (ImageView)findViewById(R.id.iv_idcard_front);
        iv_idcard_back = (ImageView)findViewById(R.id.iv_idcard_back);
        iv_driverimg_front = (ImageView)findViewById(R.id.iv_driverimg_front);
        iv_driverimg_back = (ImageView)findViewById(R.id.iv_driverimg_back);

    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("代驾技能证明");
        get();
    }



    private void bind_event() {

    }

    /**
     * 方法名称：get
     * 涉及接口：HelpDrive/Get
     */
    private void get(){

        // The request carries a time string, a signature built from that same string, and the user
        // code. A failure while building the JSON is only printed, and the request is still sent.
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject PostData = new JSONObject();
        try{
            PostData.put("timeStr",timeStr);
            PostData.put("sign",sign);
            PostData.put("userCode",getUserCode());
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // clickEnable stays cleared while the request is outstanding. It is set again as soon as a
        // flag-1 response is handled, even if parsing that response then fails.
        clickEnable= false;
        // Flag 1 tags this request; receive_data_json ignores every other flag value.
        com_post_data_json_hidden(MyCommon.getHttpUrl("HelpDrive/Get"), PostData,1);
    }

    /**
     * 方法名称：receive_data_json
     * @param ressult json接口返回消息
     * @param flag 接口标识
     */
    @Override
    protected void receive_data_json(Object ressult, int flag) {
        if(flag==1){
            try{
                clickEnable= true;
                JSONObject result = (JSONObject) ressult;
                // JSONObject getString and getInt throw when a key is missing, so the first absent
                // field stops the rest of this block. Values and views set before it keep their
                // new contents, and the exception is only printed.
                JSONObject helpDrive = result.getJSONObject("helpDrive");
                helpDriveStatus = helpDrive.getInt("auditStatus");
                String idCard = helpDrive.getString("idCard");
                String address = helpDrive.getString("address");
                String phone = helpDrive.getString("phone");
                String idCardImgFront = helpDrive.getString("idCardImgFront");
                String idCardImgBack = helpDrive.getString("idCardImgBack");
                String driverImgFront = helpDrive.getString("driverImgFront");
                String driverImgBack = helpDrive.getString("driverImgBack");


                et_idcard.setText(idCard);
                et_address.setText(address);
                et_phone.setText(phone);

                // Each thumbnail URL is the image host, then the stored path, then "_64x64.", then
                // the path's extension as returned by MyCommon.getExtensionName. So a path p is
                // requested as host + p + "_64x64." + ext. A failed load shows def_none, and no
                // fade is applied.
                Glide.with(mContext)
                        .load(MyCommon.getImgHost+idCardImgFront+"_64x64."+MyCommon.getExtensionName(idCardImgFront))
                        .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                        .into(iv_idcard_front);
                Glide.with(mContext)
                        .load(MyCommon.getImgHost+idCardImgBack+"_64x64."+MyCommon.getExtensionName(idCardImgBack))
                        .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                        .into(iv_idcard_back);
                Glide.with(mContext)
                        .load(MyCommon.getImgHost+driverImgFront+"_64x64."+MyCommon.getExtensionName(driverImgFront))
                        .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                        .into(iv_driverimg_front);
                Glide.with(mContext)
                        .load(MyCommon.getImgHost+driverImgBack+"_64x64."+MyCommon.getExtensionName(driverImgBack))
                        .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                        .into(iv_driverimg_back);

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

    }//End//receive_data_json

}
