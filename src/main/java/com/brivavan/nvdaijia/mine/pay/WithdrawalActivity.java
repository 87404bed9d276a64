/*
 * Lets the user withdraw part of their balance. Each time the screen resumes, loadData posts a
 * signed User/Info request; the reply, tagged 1, fills the balance and payout-account views and is
 * cached in jsonObjectUser. Submit checks the typed amount against that cached record, then posts
 * WithdrawalRecord/Add, tagged 2, whose reply opens the record list and closes this screen.
 * Replies come back through receive_data_json, keyed by the tag number passed to
 * com_post_data_json.
 */
package com.brivavan.nvdaijia.mine.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.data.AlipapyAccountSetActivity;

import org.json.JSONObject;

public class WithdrawalActivity extends BaseActivity {

    private TextView tv_balance;
    private EditText et_money;
    private TextView tv_alipayAccount;
    private RelativeLayout rl_alipayAccount;
    private Button btn_submit;
    /**
     * Last user record from User/Info; null until the first reply arrives, and submit depends on
     * it for its balance and account checks.
     */
    private JSONObject jsonObjectUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);

        bind_var();
        bind_event();
        base_set_mothod();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume, not only in onCreate, shows an account set on the
        // account-setup screen as soon as the user returns.
        loadData();
    }

    private void bind_var() {
        tv_balance = (TextView) findViewById(R.id.tv_balance);
        et_money = (EditText) findViewById(R.id.et_money);
        tv_alipayAccount = (TextView) findViewById(R.id.tv_alipayAccount);
        rl_alipayAccount = (RelativeLayout) findViewById(R.id.rl_alipayAccount);
        btn_submit = (Button) findViewById(R.id.btn_submit);
    }

    private void bind_event() {
        rl_alipayAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, AlipapyAccountSetActivity.class));
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("提现");
    }

    private void loadData() {
        String str = MyCommon.getTimestr();
        String sign = MyCommon.getSign(str);

        JSONObject requestJsonObject = new JSONObject();
        try {
            requestJsonObject.put("timeStr", str);
            requestJsonObject.put("sign", sign);
            requestJsonObject.put("userCode", getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("User/Info");
        com_post_data_json(url, requestJsonObject, 1);
    }

    private void submit() {
        String etMoney = et_money.getText().toString();
        // Empty input, or text that is not a number, ends submit silently with no message.
        if (etMoney.equals(""))
            return;
        double money;
        try {
            money = Double.parseDouble(etMoney);
        } catch (NumberFormatException e) {
            return;
        }

        try {
            // If user info has not loaded yet, jsonObjectUser is null, the exception is caught
            // below and nothing is sent. Example: balance 100 with input 120 shows the message and
            // stops; input 100 passes, since only a larger amount is rejected.
            double myMoney = jsonObjectUser.getDouble("balance");
            if (myMoney < money) {
                show_msg("余额不足");
                return;
            }
            String alipayAccount = jsonObjectUser.getString("alipayAccount");
            // org.json returns the text "null" for a JSON null field, so that string means no
            // payout account is set.
            if (alipayAccount.equals("null")) {
                show_msg("先添加收款账户");
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String str = MyCommon.getTimestr();
        String sign = MyCommon.getSign(str);

        JSONObject requestJsonObject = new JSONObject();
        try {
            requestJsonObject.put("timeStr", str);
            requestJsonObject.put("sign", sign);
            requestJsonObject.put("userCode", getUserCode());
            // The raw typed text is sent, not the parsed double, so "50.50" goes out unchanged.
            requestJsonObject.put("price", etMoney);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays false while the add request is outstanding; receive_data_json sets it back to
        // true.
        clickEnable = false;
        String url = MyCommon.getHttpUrl("WithdrawalRecord/Add");
        com_post_data_json(url, requestJsonObject, 2);
    }

    @Override
    protected void receive_data_json(Object obj, int index) {
        if (index == 1) {
            try {
                clickEnable = true;
                JSONObject jsonObject = ((JSONObject) obj).getJSONObject("user");
                String alipayAccount = jsonObject.getString("alipayAccount");
                // Blanked so the view shows nothing rather than the word null.
                if (alipayAccount.equals("null"))
                    alipayAccount = "";

                tv_balance.setText(jsonObject.getString("balance"));
                tv_alipayAccount.setText(alipayAccount);

                // Cached only after both views are set, so a reply without balance or
                // alipayAccount throws first and leaves the previous record in place.
                jsonObjectUser = jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (index == 2) {
            try {
                clickEnable = true;
                JSONObject jsonObject = ((JSONObject) obj);
                // Finishing after opening the record list keeps back from returning to the
                // filled-in form.
                startActivity(new Intent(mContext, WithdrawalRecordActivity.class));

                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
