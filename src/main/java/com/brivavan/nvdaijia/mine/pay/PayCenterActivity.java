/*
 * Shows the user's account balance and links to recharge, withdrawal and the record screens.
 * onResume calls getData each time the screen comes to the front, which posts to User/Info.
 * receive_data_json then fills the balance text and stores alipayAccount. The withdrawal entry
 * reads that stored account to choose between the account setup screen and the withdrawal screen,
 * so its choice depends on the latest response having arrived.
 */
package com.brivavan.nvdaijia.mine.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.data.AlipapyAccountSetActivity;

import org.json.JSONObject;

public class PayCenterActivity extends BaseActivity {

    RelativeLayout rl_alipayAccount,rl_recharge,rl_withdrawal,rl_recharge_record,rl_withdrawal_record,rl_purchase_record;
    TextView tv_balance;
    /**
     * Starts empty, so a withdrawal tap before the first User/Info response goes to account setup.
     */
    String alipayAccount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_center);

        bind_var();
        bind_event();
        base_set_mothod();
    }

    @Override
    protected void onResume(){
        super.onResume();
        getData();
    }

    private void bind_var(){
        tv_balance = (TextView) findViewById(R.id.tv_balance);
        rl_alipayAccount = (RelativeLayout) findViewById(R.id.rl_alipayAccount);
        rl_recharge = (RelativeLayout) findViewById(R.id.rl_recharge);
        rl_withdrawal = (RelativeLayout) findViewById(R.id.rl_withdrawal);
        rl_recharge_record = (RelativeLayout) findViewById(R.id.rl_recharge_record);
        rl_withdrawal_record = (RelativeLayout) findViewById(R.id.rl_withdrawal_record);
        rl_purchase_record = (RelativeLayout) findViewById(R.id.rl_purchase_record);
    }

    private void bind_event(){
        rl_alipayAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        rl_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext,RechargeActivity.class));
            }
        });

        rl_withdrawal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // org.json's getString returns the text "null" for a JSON null, so both an unset
                // field and an empty account send the user to AlipapyAccountSetActivity first.
                if(alipayAccount.equals("") || alipayAccount.equals("null")){
                    startActivity(new Intent(mContext,AlipapyAccountSetActivity.class));
                }
                else {
                    startActivity(new Intent(mContext,WithdrawalActivity.class));
                }
            }
        });

        rl_recharge_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startActivity(new Intent(mContext,RechargeRecordActivity.class));
            }
        });

        rl_withdrawal_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext,WithdrawalRecordActivity.class));
            }
        });

        rl_purchase_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("支付");
    }

    private void getData(){
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject term = new JSONObject();
        try {
            term.put("timeStr",timeStr);
            term.put("sign",sign);
            term.put("userCode",getUserCode());
        }catch (Exception e){e.printStackTrace();}

        // clickEnable is cleared while the request is outstanding and set again in
        // receive_data_json.
        clickEnable= false;
        String mUrl = MyCommon.getHttpUrl("User/Info");
        // Request id 1 is the only id receive_data_json handles here.
        com_post_data_json_hidden(mUrl,term,1);
    }

    @Override
    protected void receive_data_json(Object response, int requestId) {
        if (requestId == 1){
            try{
                clickEnable = true;

                JSONObject jsonObjectResult = (JSONObject) response;
                JSONObject jsonObject = jsonObjectResult.getJSONObject("user");

                double balance = jsonObject.getDouble("balance");
                tv_balance.setText(MyCommon.formatTwo(balance));

                alipayAccount = jsonObject.getString("alipayAccount");

            }catch (Exception e){e.printStackTrace();}
        }
    }
}
