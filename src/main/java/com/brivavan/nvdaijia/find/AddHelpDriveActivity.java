/*
 * Lets a user book a designated driver. Tapping the start or end row opens SelectPositionActivity
 * and tapping the service row opens FindHelpDriveFemaleMaleActivity; the choices come back as
 * broadcasts caught by mBroadcastReceiver. Each broadcast stores its values in fields and calls
 * getPrice, which asks for a quote only once start, end and a driver other than the current user
 * are all set. submit repeats those checks, showing a message for the first one that fails, then
 * posts the order. receive_data_json shows the quote for request id 2 and moves on to the next
 * screen for id 1.
 */
package com.brivavan.nvdaijia.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderInfoActivity;

import org.json.JSONObject;

public class AddHelpDriveActivity extends BaseActivity {

    RelativeLayout rl_start;
    RelativeLayout rl_end;
    TextView tv_start;
    TextView tv_end;

    RelativeLayout rl_serve;
    TextView tv_serve;

    LinearLayout ll_price;
    TextView tv_price;
    TextView tv_distance;

    Button btn_submit;

    String lon="";
    String lat="";
    /**
     * An empty string means a point has not been chosen yet. Only lon_start and lon_end are tested
     * against it, so the lat, title and address fields are never checked on their own.
     */
    String lon_start="";
    String lat_start="";
    String lon_end="";
    String lat_end="";

    String title_start="";
    String title_end="";
    String address_start="";
    String address_end="";

    /**
     * Set only by the update_helpDrive_userCode broadcast, and empty until a driver is picked.
     */
    String helpDriveUserCode="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_help_drive);

        lon=MyCommon.get_sp(mContext,"FrontUser","lon");
        lat=MyCommon.get_sp(mContext,"FrontUser","lat");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_lonlat_start");
        intentFilter.addAction("update_lonlat_end");
        intentFilter.addAction("update_helpDrive_userCode");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // bind_var must run before bind_event, because the listeners are set on the views that
        // bind_var looks up.
        bind_var();
        bind_event();

        base_set_mothod();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; if the receiver stayed registered after
        // destroy, the activity would leak.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void bind_var(){
        rl_start=(RelativeLayout)findViewById(R.id.rl_start);
        rl_end=(RelativeLayout)findViewById(R.id.rl_end);
        tv_start=(TextView)findViewById(R.id.tv_start);
        tv_end=(TextView)findViewById(R.id.tv_end);

        rl_serve=(RelativeLayout)findViewById(R.id.rl_serve);
        tv_serve=(TextView)findViewById(R.id.tv_serve);

        ll_price=(LinearLayout)findViewById(R.id.ll_price);
        tv_price=(TextView)findViewById(R.id.tv_price);
        tv_distance=(TextView)findViewById(R.id.tv_distance);

        btn_submit=(Button)findViewById(R.id.btn_submit);
    }

    private void bind_event(){
        rl_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // positionType "start" marks this pick as the departure point. Because
                // startActivity is used, the result is read back only through the broadcast
                // receiver.
                Intent intent=new Intent(mContext,SelectPositionActivity.class);
                intent.putExtra("positionType","start");
                startActivity(intent);
            }
        });

        rl_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,SelectPositionActivity.class);
                intent.putExtra("positionType","end");
                startActivity(intent);
            }
        });

        rl_serve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,FindHelpDriveFemaleMaleActivity.class);
                startActivity(intent);
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void base_set_mothod(){
        set_ib_back();
        set_title("叫代驾");
    }

    private void submit(){
        // Checks run in the order start, end, driver, not-self, so only the first gap is reported;
        // with neither point chosen, the message asks for the start.
        if(lon_start.equals("")){
            show_msg("选择出发地点");
            return;
        }
        if(lon_end.equals("")){
            show_msg("选择到达地点");
            return;
        }

        if(helpDriveUserCode.equals("")){
            show_msg("选择驾驶员");
            return;
        }
        if(helpDriveUserCode.equals(this.getUserCode())){
            show_msg("选择其它司机");
            return;
        }

        // The request is stamped with the current time string and a sign that MyCommon.getSign
        // derives from it.
        String timeStr= MyCommon.getTimestr();
        String sign=MyCommon.getSign(timeStr);
        JSONObject postData=new JSONObject();
        try{
            postData.put("timeStr",timeStr);
            postData.put("sign",sign);
            postData.put("userCode",this.getUserCode());
            postData.put("lonStart",lon_start);
            postData.put("latStart",lat_start);
            postData.put("nameStart",title_start);
            postData.put("addressStart",address_start);
            postData.put("lonEnd",lon_end);
            postData.put("latEnd",lat_end);
            postData.put("nameEnd",title_end);
            postData.put("addressEnd",address_end);

            postData.put("helpDriveUserCode",helpDriveUserCode);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Request id 1 sends the reply to the first branch of receive_data_json.
        this.com_post_data_json(MyCommon.getHttpUrl("Order/AddHelpDrive"),postData,1);
    }

    private void getPrice(){
        // Returns silently on the same conditions that submit reports, so a partial set of choices
        // never sends a quote request.
        if(lon_start.equals("")){
            return;
        }
        if(lon_end.equals("")){
            return;
        }
        if(helpDriveUserCode.equals("")){
            return;
        }
        if(helpDriveUserCode.equals(this.getUserCode())){
            return;
        }

        String timeStr= MyCommon.getTimestr();
        String sign=MyCommon.getSign(timeStr);
        JSONObject postData=new JSONObject();
        try{
            postData.put("timeStr",timeStr);
            postData.put("sign",sign);
            postData.put("userCode",this.getUserCode());
            postData.put("lonStart",lon_start);
            postData.put("latStart",lat_start);
            postData.put("lonEnd",lon_end);
            postData.put("latEnd",lat_end);

            postData.put("helpDriveUserCode",helpDriveUserCode);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Request id 2 sends the reply to the price branch. Unlike submit, this request leaves out
        // the names and addresses.
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("Order/GetPriceDistance"),postData,2);
    }


    @Override
    protected void receive_data_json(Object result, int request_id) {
        if(request_id==1){
            try{
                JSONObject response=(JSONObject)result;

                String orderCode=response.getString("orderCode");
                String step=response.getString("step");

                // Step wait_helpDrive_receipt opens the waiting screen and wait_helpDrive_come
                // opens the order details. Any other step opens nothing, but the activity still
                // finishes.
                if(step.equals("wait_helpDrive_receipt")){
                    Intent intent=new Intent(mContext,WaitReceiptHelpDriveActivity.class);
                    intent.putExtra("orderCode",orderCode);
                    startActivity(intent);
                }

                if(step.equals("wait_helpDrive_come")){
                    Intent intent=new Intent(mContext,HelpDriveOrderInfoActivity.class);
                    intent.putExtra("orderCode",orderCode);
                    startActivity(intent);
                }

                // Reached only when orderCode and step both parse; a missing key jumps to the
                // catch and leaves the form open.
                finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(request_id==2){
            try{
                JSONObject response=(JSONObject)result;

                int price=response.getInt("price");
                // The integer distance is divided by 1000 to match the km label, so 12340 becomes
                // 12.34 and shows as "(12.34km)".
                double distance=((double) response.getInt("distance"))/1000.00;

                // The price row stays hidden until the first successful quote arrives.
                ll_price.setVisibility(View.VISIBLE);
                tv_price.setText(price+"元");
                tv_distance.setText("("+String.format("%.2f",distance)+"km)");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /*接收广播*/
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This field is set up when the instance is built, so it is already non-null when
            // onCreate registers it. Each action overwrites one group of fields and retries
            // getPrice, so the quote appears after whichever pick completes the set.
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if (action.equals("update_lonlat_start")){
                lon_start=intent.getStringExtra("lon");
                lat_start=intent.getStringExtra("lat");
                title_start=intent.getStringExtra("title");
                address_start=intent.getStringExtra("address");
                tv_start.setText(title_start);

                getPrice();
            }

            if (action.equals("update_lonlat_end")){
                lon_end=intent.getStringExtra("lon");
                lat_end=intent.getStringExtra("lat");
                title_end=intent.getStringExtra("title");
                address_end=intent.getStringExtra("address");
                tv_end.setText(title_end);

                getPrice();
            }

            if (action.equals("update_helpDrive_userCode")){
                // The display name is only shown on screen; the code is what getPrice and submit
                // send.
                helpDriveUserCode=intent.getStringExtra("helpDriveUserCode");
                String helpDriveUserName=intent.getStringExtra("helpDriveUserName");
                tv_serve.setText(helpDriveUserName);

                getPrice();
            }
        }
    };
}
