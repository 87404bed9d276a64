/*
 * Shows the General settings screen: onCreate inflates the layout, then runs bind_var, bind_event
 * and base_set_mothod in that order, and the last of these sets the back button and heading.
 */
package com.brivavan.nvdaijia.mine.setup;

import android.os.Bundle;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class CurrencyActivity extends BaseActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency);

        bind_var();
        bind_event();
        base_set_mothod();
    }

    private void bind_var() {

    }

    private void bind_event() {


    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("通用");
    }



    private void getData() {

        String timestr = MyCommon.getTimestr();
        String sign =MyCommon.getSign(timestr);
        JSONObject postdata=new JSONObject();
        try {
            postdata.put("timeStr",timestr);
            postdata.put("sign",sign);
            postdata.put("userCode",getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable=false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/Info"),postdata,1);
    }

    /**
     * A reply tagged id 1 sets clickEnable back to true; a reply that is not a JSONObject throws
     * on the cast and is only logged.
     */
    @Override
    protected void receive_data_json(Object jb,int id){

        switch (id){
            case 1:
                try {
                    clickEnable=true;
                    JSONObject jb_obj=(JSONObject)jb;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }


    }

}
