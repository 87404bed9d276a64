/*
 * Plain complaint form for the current user. submit validates the trimmed text and posts it, with
 * a signed time string and the user code, to Complaint/Add. When the reply for id 1 arrives,
 * clicks are re-enabled, the shared confirmation screen opens and this form finishes.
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

public class ComplaintActivity extends BaseActivity {

    EditText et_content;
    Button btn_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);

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
     * Empty text returns silently and text over 400 characters shows the too-long notice, so only
     * 1 to 400 characters reach the server. clickEnable stays false until receive_data_json runs.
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
            postdata.put("content", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("Complaint/Add"), postdata, 1);
    }

    @Override
    protected void receive_data_json(Object jb, int id) {

        switch (id) {
            case 1:
                try {
                    clickEnable = true;
                    // The reply body is not inspected: any JSON object reply counts as success,
                    // while a non-object reply throws here and skips navigation.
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
