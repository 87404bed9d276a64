/*
 * Shows the user's stored record from HelpInsure/Get. onCreate binds the views, sets the back
 * button and title, then posts the request. receive_data_json with flag 1 fills the ID number,
 * address and phone fields and loads the two ID card thumbnails with Glide. It follows the same
 * request and response path as ViewHelpDriveActivity, with two images instead of four.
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

public class ViewHelpInsureActivity extends BaseActivity {
    LinearLayout ll_idcard_front,ll_idcard_back;
    EditText et_idcard,et_address,et_phone;
    ImageView iv_idcard_front,iv_idcard_back;
    /**
     * Holds auditStatus from the last flag-1 response; it stays 0 until one is parsed.
     */
    int helpInsureStatus = 0;




    @Override //方法名称：onCreate
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_help_insure);
        bind_var();
        bind_event();
        // get() is sent from here, after bind_var, so the views exist when the response arrives.
        base_set_mothod();

    }//End//onCreate

    private void bind_var() {
        et_idcard = (EditText)findViewById(R.id.et_idcard);
        et_address = (EditText)findViewById(R.id.et_address);
        et_phone = (EditText)findViewById(R.id.et_phone);
        ll_idcard_front = (LinearLayout)findViewById(R.id.ll_idcard_front);
        ll_idcard_back = (LinearLayout)findViewById(R.id.ll_idcard_back);
        iv_idcard_front = (ImageView)findViewById(R.id.iv_idcard_front);
        iv_idcard_back = (ImageView)findViewById(R.id.iv_idcard_back);
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("保险技能证明");
        get();
    }



    private void bind_event() {

    }

    /**
     * 方法名称：get
     * 涉及接口：HelpInsure/Get
     */
    private void get(){

        // The signature is derived from the same time string that is sent beside it, and userCode
        // selects whose record comes back.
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

        // This stays cleared until the flag-1 response restores it, even if parsing that response
        // then fails.
        clickEnable= false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("HelpInsure/Get"), PostData,1);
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
                // A missing key makes getString or getInt throw. The remaining fields and images
                // are then skipped, and the exception is only printed.
                JSONObject helpInsure = result.getJSONObject("helpInsure");
                helpInsureStatus = helpInsure.getInt("auditStatus");
                String idCard = helpInsure.getString("idCard");
                String address = helpInsure.getString("address");
                String phone = helpInsure.getString("phone");
                String idCardImgFront = helpInsure.getString("idCardImgFront");
                String idCardImgBack = helpInsure.getString("idCardImgBack");

                et_idcard.setText(idCard);
                et_address.setText(address);
                et_phone.setText(phone);

                // Requests host + path + "_64x64." + the path's extension, and shows def_none if
                // the load fails.
                Glide.with(mContext)
                        .load(MyCommon.getImgHost+idCardImgFront+"_64x64."+MyCommon.getExtensionName(idCardImgFront))
                        .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                        .into(iv_idcard_front);
                Glide.with(mContext)
                        .load(MyCommon.getImgHost+idCardImgBack+"_64x64."+MyCommon.getExtensionName(idCardImgBack))
                        .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                        .into(iv_idcard_back);


            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

    }//End//receive_data_json

}
