/*
 * Looks up another user by a typed id and opens that user's profile, after showing the signed-in
 * user's own id from stored preferences. The save button posts the trimmed id to User/SearchId
 * with request code 1. receive_data_json then shows a not-found message for a null user or a
 * notice when the match is the current user, and otherwise starts UserDataActivity for the found
 * user code.
 */
package com.brivavan.nvdaijia.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import org.json.JSONObject;

public class ContactAddActivity extends BaseActivity {
    private EditText et_id;
    private Button btn_save;
    TextView tv_mine_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_add);
        bind_var();
        bind_event();
        base_set_mothod();
    }

    private void bind_var() {

        tv_mine_id =(TextView) findViewById(R.id.tv_mine_id);
        et_id =(EditText) findViewById(R.id.et_id);

        btn_save = (Button)findViewById(R.id.btn_save);

    }

    private void bind_event() {

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_click();
            }
        });

    }

    private void base_set_mothod() {
        set_ib_back();

        set_title(getResources().getString(R.string.add_friends));

        // The shown id comes from the FrontUser preferences, while the self check in
        // receive_data_json compares userCode values instead.
        String id = MyCommon.get_sp(mContext,"FrontUser", "id");
        tv_mine_id.setText("我的代驾号："+id);

    }
    private void save_click() {
        String id = et_id.getText().toString().trim();
        // A blank or whitespace-only entry sends nothing and shows no message.
        if (id.equals("")){
            return;
        }

        // 请求参数
        String timeStr = MyCommon.getTimestr();
        String mySign = MyCommon.getSign(timeStr);
        JSONObject object = new JSONObject();
        try {
            object.put("timeStr", timeStr);
            object.put("sign", mySign);
            object.put("id", id);

        } catch (Exception e) {
            e.printStackTrace();
        }
        String path = MyCommon.getHttpUrl("User/SearchId");

        // request code handed back to receive_data_json
        Integer type = 1;
        com_post_data_json(path, object, type);

    }
    @Override
    protected void receive_data_json(Object decodeObject, int type) {
        // 必须重写父类方法，父类已有方法

        if (type == 1) {
            try {
                JSONObject jsonObject = (JSONObject) decodeObject;
                // get("user").toString() yields "null" when the field holds JSON null, which marks
                // a failed lookup. A reply without the field throws JSONException, which is only
                // logged, and no message appears.
                String jsonuser= jsonObject.get("user").toString();
                if (jsonuser.equals("null")){
                    show_msg(getResources().getString(R.string.info_search_is_null));
                }else{
                    JSONObject user = jsonObject.getJSONObject("user");
                    String userCode = user.getString("userCode");
                    // Matching the signed-in user's code means the typed id is the user's own, so
                    // a notice is shown instead of opening a profile.
                    if (userCode.equals(getUserCode())){
                        //自己
                        show_msg(getResources().getString(R.string.info_search_is_self));
                    }else{
                        //不是自己，可以去添加好友
                        Intent my_app = new Intent(ContactAddActivity.this, UserDataActivity.class);
                        my_app.putExtra("userCodeClient", userCode);
                        my_app.putExtra("chat_back_tag", "false");
                        my_app.putExtra("chat_will_popall_other_tag", "false");
                        startActivity(my_app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
