/*
 * Complaint form opened with a complaint type, a receiving user code and a group code in its
 * intent. submit checks the text and posts it, together with those values and a sign, to
 * Complain/Add. The reply, routed back by id 1, re-enables clicks, opens the confirmation screen
 * and closes this form.
 */
package com.brivavan.nvdaijia.mine.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class ComplainChatActivity extends BaseActivity {

    EditText et_content;
    Button btn_submit;

    /**
     * onCreate replaces these defaults. getStringExtra gives null for a missing extra, and
     * JSONObject.put with a null value leaves that key out of the request.
     */
    String complainType = "";
    String userCodeReceive = "";
    String groupCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_chat);

        complainType = getIntent().getStringExtra("complainType");
        userCodeReceive = getIntent().getStringExtra("userCodeReceive");
        groupCode = getIntent().getStringExtra("groupCode");

        bind_var();
        bind_event();
        base_set_mothod();

    }

    private void bind_var() {

        et_content = (EditText) findViewById(R.id.et_content);
        btn_submit = (Button) findViewById(R.id.btn_submit);

    }

    private void bind_event() {

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("投诉");
    }

    /**
     * Text that is blank after trimming is ignored with no message, and more than 400 chars shows
     * the too-long notice. clickEnable is cleared before posting and is set back only in the reply
     * handler.
     */
    private void submit() {
        String content = et_content.getText().toString().trim();
        if (content.equals("")) {
            return;
        }
        if (content.length() > 400) {
            show_msg("内容太长");
            return;
        }
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("timeStr", timestr);
            postdata.put("sign", sign);
            postdata.put("userCode", getUserCode());
            postdata.put("complainType", complainType);
            postdata.put("userCodeReceive", userCodeReceive);
            postdata.put("groupCode", groupCode);
            postdata.put("content", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("Complain/Add"), postdata, 1);
    }

    @Override
    protected void receive_data_json(Object jb, int id) {

        switch (id) {
            case 1:
                try {
                    // Clicks are re-enabled first, so a failed cast below still leaves the form
                    // usable; on success the confirmation screen replaces this one.
                    clickEnable = true;
                    JSONObject jb_obj = (JSONObject) jb;
                    startActivity(new Intent(mContext,ComplainPostOverActivity.class));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

}
