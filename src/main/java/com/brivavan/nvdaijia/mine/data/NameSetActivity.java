/*
 * Lets the user view and change their nickname. onCreate binds the views and the save listener,
 * sets the title and requests User/Info; that reply, tagged 1, fills the edit field. Save posts
 * the field's text to User/UpdateName with tag 2. When that reply arrives, the name goes into the
 * FrontUser store, two refresh broadcasts are sent and the screen closes. Every request carries a
 * timestamp, a signature built from that timestamp and the current user code.
 */
package com.brivavan.nvdaijia.mine.data;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class NameSetActivity extends BaseActivity {

    private EditText et_nickname;
    private Button btn_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_set);

        // bind_var has to run first, because bind_event sets a listener on btn_save, which is null
        // until it is bound.
        bind_var();
        bind_event();
        base_set_mothod();
        loadData();

    }

    private void bind_var(){
        et_nickname=findViewById(R.id.et_nickname);
        btn_save=findViewById(R.id.btn_save);
    }

    private void bind_event(){
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_click();
            }
        });
    }


    private void base_set_mothod(){
        set_ib_back();
        set_title(getResources().getString(R.string.set_nickname));
    }

    private void save_click(){
        String name=et_nickname.getText().toString();

        String timestr=MyCommon.getTimestr();
        // getSign takes this same timestamp, so each request sends a matching timeStr and sign
        // pair.
        String sign=MyCommon.getSign(timestr);
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("timeStr", timestr);
            jsonobject.put("sign", sign);
            jsonobject.put("userCode", getUserCode());
            jsonobject.put("name", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("User/UpdateName");
        // Tag 2 sends the reply to the save branch of receive_data_json. loadData uses tag 1.
        com_post_data_json(url, jsonobject,2);
    }

    private void loadData(){

        String timestr=MyCommon.getTimestr();
        String sign=MyCommon.getSign(timestr);
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("timeStr", timestr);
            jsonobject.put("sign", sign);
            jsonobject.put("userCode", getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("User/Info");
        com_post_data_json(url, jsonobject,1);

    }

    @Override
    protected void receive_data_json(Object object,int tag_id){
        if(tag_id==1){
            try{
                JSONObject jsb=(JSONObject)object;
                JSONObject jobj=jsb.getJSONObject("user");
                // If the reply lacks user or name, the exception is printed and the field keeps
                // whatever it held.
                et_nickname.setText( jobj.getString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(tag_id==2){

            // The field is read again when the reply arrives, so the stored name is the field's
            // current text, which may differ from what was sent.
            String name=et_nickname.getText().toString();

            SharedPreferences sp = getSharedPreferences("FrontUser", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("name",name);
            // commit writes synchronously, so the preference already holds the new name when the
            // broadcasts below are received.
            editor.commit();

            sendBroadcast(new Intent("update_ziliao"));
            sendBroadcast(new Intent("update_mine"));

            this.finish();
        }
    }


}
