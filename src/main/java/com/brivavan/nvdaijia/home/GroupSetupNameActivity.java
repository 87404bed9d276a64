/*
 * Lets the user rename a group. On create it posts a Group/Info request under key 1 and fills the
 * field with groupDTO's name. Save posts the new name to Group/UpdateName under key 2. When that
 * reply arrives, the screen broadcasts "update_home" and "update_group_set" and closes. Both
 * requests carry the group code plus a timestamp and a sign derived from it.
 */
package com.brivavan.nvdaijia.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class GroupSetupNameActivity extends BaseActivity {

    private EditText et_qunName ;
    private Button btn_save ;
    private String groupCode = "" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setup_name);

        groupCode = getIntent().getStringExtra("groupCode");

        this.bind_var();
        this.bind_event();
        this.base_set_mothod();
        // Runs after bind_var, so et_qunName exists by the time the key 1 reply fills it.
        this.loadData();

    }


    private void bind_var(){

        this.et_qunName = (EditText) this.findViewById(R.id.et_qunName) ;
        this.btn_save = (Button) this.findViewById(R.id.btn_save) ;

    }

    private void bind_event(){

        this.btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_click();
            }
        });

    }

    private void base_set_mothod(){

        this.set_ib_back();
        this.set_title(this.getResources().getString(R.string.set_groupname_title));

    }

    private void loadData(){
        String timeStr = MyCommon.getTimestr() ;
        String sign = MyCommon.getSign(timeStr) ;
        JSONObject jo = new JSONObject() ;

        try{
            jo.put("timeStr",timeStr) ;
            jo.put("sign",sign);

            jo.put("groupCode",groupCode) ;

        }catch (Exception e){
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Group/Info") ;
        this.com_post_data_json(url,jo,1);

    }

    private void save_click(){

        String qunName = this.et_qunName.getText().toString() ;

        // A name that is only whitespace is rejected, but an accepted name is sent untrimmed. For
        // example, " Team " goes out with its spaces.
        if(qunName.trim().equals("")){
            this.show_msg(this.getResources().getString(R.string.info_groupname_notnull));
            return ;
        }

        String timeStr = MyCommon.getTimestr() ;
        String sign = MyCommon.getSign(timeStr) ;
        JSONObject jo = new JSONObject() ;

        try{
            jo.put("timeStr",timeStr) ;
            jo.put("sign",sign);

            jo.put("groupCode",groupCode) ;
            jo.put("name",qunName) ;

        }catch (Exception e){
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Group/UpdateName") ;
        this.com_post_data_json(url,jo,2);


    }


    @Override
    protected void receive_data_json(Object data,int key){
        if(key == 1){
            try{
                JSONObject jo = (JSONObject) data;
                // If groupDTO or its name is missing, the exception is caught and printed, and the
                // field stays as it was.
                String name = jo.getJSONObject("groupDTO").get("name").toString() ;
                this.et_qunName.setText(name)  ;

            }catch (Exception e){
                e.printStackTrace() ;
            }
        }
        if(key == 2){
            try{
                JSONObject jo = (JSONObject) data ;
                // Both receivers are notified before the screen finishes. The reply body itself is
                // not read.
                this.sendBroadcast(new Intent("update_home")) ;
                this.sendBroadcast(new Intent("update_group_set")) ;
                this.finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
