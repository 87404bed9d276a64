/*
 * Profile tab that shows the user's name, id and avatar, and passes a new drive-order count on to
 * the rest of the app. Requests go out through com_post_data_json_hidden with a type tag, 1 for
 * User/Info and 2 for User/InfoForSkill. Replies come back in receive_data_json, which branches on
 * that tag. User/Info is requested at creation, and InfoForSkill on every resume. An "update_mine"
 * broadcast re-runs both; its receiver is registered in onActivityCreated and unregistered in
 * onDestroy. Each of six rows opens its own activity.
 */
package com.brivavan.nvdaijia.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseFragment;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.album.MineAlbumActivity;
import com.brivavan.nvdaijia.mine.data.DataMainActivity;
import com.brivavan.nvdaijia.mine.order.CustomerHelpDriveOrderActivity;
import com.brivavan.nvdaijia.mine.pay.PayCenterActivity;
import com.brivavan.nvdaijia.mine.setup.SetupCenterActivity;
import com.brivavan.nvdaijia.mine.skill.SkillCenterActivity;

import org.json.JSONObject;

/**
 * The fragment is the click listener for every row, so one onClick dispatches by view id.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener{

    private RelativeLayout rl_head;
    private RelativeLayout rl_pay;
    private RelativeLayout rl_album;
    private RelativeLayout rl_customer_order;
    private RelativeLayout rl_skill;
    private RelativeLayout rl_setup;

    private TextView tv_nickname;
    private TextView tv_id;
    private ImageView iv_headimg;

    @Override
    protected View bindLayout(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_mine,null);
        return view;
    }

    @Override
    protected void bind_var(View view) {
        rl_head = (RelativeLayout)view.findViewById(R.id.rl_head);
        tv_nickname = (TextView)view.findViewById(R.id.tv_nickname);
        tv_id = (TextView)view.findViewById(R.id.tv_id);
        iv_headimg = (ImageView)view.findViewById(R.id.iv_headimg);
        rl_pay = (RelativeLayout)view.findViewById(R.id.rl_pay);
        rl_album = (RelativeLayout)view.findViewById(R.id.rl_album);
        rl_customer_order = (RelativeLayout)view.findViewById(R.id.rl_customer_order);
        rl_skill = (RelativeLayout)view.findViewById(R.id.rl_skill);
        rl_setup = (RelativeLayout)view.findViewById(R.id.rl_setup);

        // A new row needs both a listener here and a matching case in onClick, or the tap does
        // nothing.
        rl_head.setOnClickListener(this);
        rl_pay.setOnClickListener(this);
        rl_album.setOnClickListener(this);
        rl_customer_order.setOnClickListener(this);
        rl_skill.setOnClickListener(this);
        rl_setup.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        //注册一个广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_mine");
        // RECEIVER_NOT_EXPORTED keeps other apps from triggering the refresh. The receiver is
        // registered on the host activity, so it must be unregistered from the same activity.
        ContextCompat.registerReceiver(getActivity(), mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        getInfoForSkill();
    }

    @Override
    public void onDestroy() {

        // This pairs with the registration in onActivityCreated; without it the activity keeps a
        // receiver that points at a destroyed fragment.
        getActivity().unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    //自定义一个广播接收器
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Refreshes both the profile fields and the order count in one go.
            if (intent.getAction().equals("update_mine"))
            {
                loadData();
                getInfoForSkill();
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_head:
                startActivity(new Intent(mContext, DataMainActivity.class));
                break;
            case R.id.rl_pay:
                startActivity(new Intent(mContext, PayCenterActivity.class));
                break;
            case R.id.rl_album:
                startActivity(new Intent(mContext, MineAlbumActivity.class));
                break;
            case R.id.rl_customer_order:
                startActivity(new Intent(mContext, CustomerHelpDriveOrderActivity.class));
                break;
            case R.id.rl_skill:
                startActivity(new Intent(mContext, SkillCenterActivity.class));
                break;
            case R.id.rl_setup:
                startActivity(new Intent(mContext, SetupCenterActivity.class));
                break;
        }
    }

    //向后台请求 数据
    private void loadData()
    {
        // The userCode is read from the "FrontUser" preferences. Each request carries timeStr, a
        // sign computed from that same time string, and userCode.
        String userCode = MyCommon.get_sp(getActivity(),"FrontUser","userCode");
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timestr);
            json.put("sign",sign);
            json.put("userCode",userCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tag 1 routes the reply to the profile branch of receive_data_json.
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/Info"), json, 1);
    }

    private void getInfoForSkill() {

        String userCode = MyCommon.get_sp(getActivity(),"FrontUser","userCode");
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timestr);
            json.put("sign", sign);
            json.put("userCode",userCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tag 2 routes the reply to the order-count branch.
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/InfoForSkill"), json,2);
    }

    @Override
    protected void receive_data_json(Object object, int type) {
        // The reply must hold a "user" object with "name", "id" and "headImg". A missing key
        // throws inside the try, and any fields not yet set keep their previous text.
        if (type == 1)
        {
            try {

                JSONObject json = ((JSONObject) object).getJSONObject("user");

                String name = json.getString("name");
                String id = json.getString("id");

                tv_nickname.setText(name);
                tv_id.setText("代驾号："+id);


                String iconUrl = json.getString("headImg");
                // The backend sends the literal string "null" when there is no avatar; the image
                // view then keeps whatever it already shows. Otherwise the URL is getImgHost +
                // path + "_64x64." + the path's extension name. A failed load shows def_none, with
                // corners rounded by 10.
                if (!iconUrl.equals("null"))
                {
                    RequestOptions requestOptions = new RequestOptions().error(R.mipmap.def_none);
                    requestOptions = requestOptions.transform(new RoundedCorners(10)).dontAnimate();
                    //使用Glide框架异步加载图片
                    Glide.with(mContext).load(MyCommon.getImgHost + iconUrl + "_64x64." + MyCommon.getExtensionName(iconUrl))
                            .apply(requestOptions).into(iv_headimg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (type == 2)
        {
            try {

                JSONObject json = (JSONObject)object;

                int newCountDrive = json.getInt("newCountDrive");

                Intent intent = new Intent("update_new_order_count");
                // The count goes out as a string extra on "update_new_order_count" for any
                // listening receiver. A missing "newCountDrive" throws before the send, so no
                // broadcast goes out.
                intent.putExtra("new_order_count",""+newCountDrive);
                mContext.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
