/*
 * Shows the home screen's conversation list, one row per single or group chat, and a panel for
 * designated-driver status, all backed by signed JSON posts to the server. Each request carries
 * timeStr, a sign computed from it, and the user code from the FrontUser preferences, and is sent
 * with an integer tag; replies come back through receive_data_json, which branches on that same
 * tag. The list is reloaded on every resume, after each deletion and whenever an update_home
 * broadcast arrives. Driver status is read from the cached FrontUser preferences and is written
 * back only from the server's reply to a status change.
 */
package com.brivavan.nvdaijia.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseFragment;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.find.AddHelpDriveActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
   
    /**
     * The list of conversations. It is wired to adapter_one at the end of bind_var.
     */
    private ListView lv_main;
    /**
     * Adapter rendering dataList. It holds the same list instance, so refilling dataList and
     * calling updateListView redraws the rows.
     */
    private Adapter_One adapter_one;
    /**
     * Backing rows, one map per conversation as parsed from listNewsDTO. The list is created once
     * and then cleared and refilled in place on every list reply.
     */
    private List<Map<String, Object>> dataList;

    /**
     * Non-null only while the add menu is shown or about to be shown. Every dismiss path sets it
     * back to null, and the rl_add click handler relies on this to toggle the menu.
     */
    private PopupWindow popupwindow;

    /**
     * Container for the whole driver panel. onResume shows it only when the cached isHelpDrive
     * flag is "1".
     */
    private LinearLayout ll_help_drive_status;
    /**
     * Label showing the serve status. It is set from the cache in onResume and from the server
     * reply under tag 5.
     */
    private TextView tv_serve_status;
    /**
     * Shown instead of ll_serve_status when the cached helpDriveWorkStatus is anything other than
     * "0".
     */
    private LinearLayout ll_work_status;
    /**
     * Shown when helpDriveWorkStatus is "0". Tapping it opens the idle/rest dialog.
     */
    private LinearLayout ll_serve_status;

    /**
     * Reloads the list in notify mode (tag 2) whenever an update_home broadcast arrives. It is
     * registered in onActivityCreated and unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("update_home")) {
                loadData("notify");
            }
        }
    }; 


    //设置View
    @Override
    protected View bindLayout(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        return view;
    }

    //初始化控件
    @Override
    protected void bind_var(View view) {

        // All views are looked up here, once per inflated layout. onResume and the reply handlers
        // use these fields, so this must run before them.
        lv_main = (ListView) view.findViewById(R.id.lv_main);
        ll_help_drive_status = (LinearLayout) view.findViewById(R.id.ll_help_drive_status);
        ll_serve_status = (LinearLayout) view.findViewById(R.id.ll_serve_status);
        ll_work_status = (LinearLayout) view.findViewById(R.id.ll_work_status);
        tv_serve_status = (TextView) view.findViewById(R.id.tv_serve_status);

        // The add button is local because it is only needed to attach its click handler, which
        // opens or closes the dropdown menu.
        RelativeLayout rl_add = (RelativeLayout) view.findViewById(R.id.rl_add);
        rl_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                  
                // A second tap while the menu is visible closes it and clears the field. Otherwise
                // a new popup is built and anchored under the tapped view.
                if (popupwindow != null && popupwindow.isShowing()){
                    popupwindow.dismiss();
                    popupwindow = null;
                }else {
                    initmPopupWindowView(v);
                }
            }
        });

        ll_serve_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            //点击状态按钮  空闲 忙碌 休息 

                final String helpDriveServeStatus = MyCommon.get_sp(mContext, "FrontUser", "helpDriveServeStatus");
                // The dialog is offered only when the cached status is not "1" (busy). A busy
                // driver cannot switch to idle or rest from here, and tapping does nothing.
                if (helpDriveServeStatus.equals("1")==false) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
                    builder.setTitle("更新");
                    builder.setMessage("代驾服务状态");
                    // The positive button asks the server for status "2" (rest). The negative
                    // button asks for "0" (idle).
                    builder.setPositiveButton("休息",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed before the request goes out, so the label
                            // keeps its old text until the tag 5 reply arrives.
                            dialog.dismiss();
                           //点击休息
                           if (helpDriveServeStatus.equals("2")==false) {
                               //修改到服务器
                               final String userCode = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                               // Each request gets a fresh timestamp string, and the sign is
                               // derived from that string by MyCommon.getSign. The two are always
                               // sent together.
                               final String timeStr = MyCommon.getTimestr();
                               final String sign = MyCommon.getSign(timeStr);
                               JSONObject object_find = new JSONObject();
                               try {
                                   object_find.put("timeStr", timeStr);
                                   object_find.put("sign", sign);
                                   object_find.put("userCode", userCode);
                                   //0空闲，1忙碌，2休息
                                   object_find.put("serveStatus", "2");
                               } catch (Exception e) {
                                   // If building the JSON fails, the trace is printed and the
                                   // request is still posted with whatever fields were added
                                   // before the failure.
                                   e.printStackTrace();
                               }
                               String url = MyCommon.getHttpUrl("HelpDrive/UpdateServeStatus");                                  
                               // Tag 5 sends the reply to the status branch of receive_data_json.
                               // That branch, not this click, updates the cache and the label.
                               com_post_data_json(url, object_find, 5);                                                      
                           }
                        }
                    });
                    builder.setNegativeButton("空闲",
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //点击空闲
                            if (helpDriveServeStatus.equals("0")==false) {
                                //修改到服务器
                                final String userCode = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                                final String timeStr = MyCommon.getTimestr();
                                final String sign = MyCommon.getSign(timeStr);
                                JSONObject object_find = new JSONObject();
                                try {
                                    object_find.put("timeStr", timeStr);
                                    object_find.put("sign", sign);
                                    object_find.put("userCode", userCode);
                                    //0空闲，1忙碌，2休息
                                    object_find.put("serveStatus", "0");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String url = MyCommon.getHttpUrl("HelpDrive/UpdateServeStatus");                                  
                                // This posts to the same endpoint with the same tag as the rest
                                // button. Only the serveStatus value differs.
                                com_post_data_json(url, object_find, 5);                                                      
                            }                            
                        }
                    });
                    builder.create().show();
                }
            }
        });

        // Starts empty, so the adapter reports 0 rows until the first list reply fills it.
        dataList = new ArrayList<>();
        adapter_one = new Adapter_One(mContext, dataList);
        lv_main.setAdapter(adapter_one);

    }

    //在onCreate方法之后执行
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_home");
        // The receiver is registered on the host activity and marked not exported, so other apps
        // cannot trigger the update_home reload. It must be unregistered on that same activity,
        // which onDestroy does.
        ContextCompat.registerReceiver(getActivity(), mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);  
    }

    @Override
    public void onResume() {
        // Status flags are re-read from the cache on every resume, so changes stored elsewhere
        // while the fragment was hidden appear when it returns.
        super.onResume();

        //是否有代驾功能显示隐藏
        String isHelpDrive = MyCommon.get_sp(mContext, "FrontUser", "isHelpDrive");
        if (isHelpDrive.equals("1")) {
            ll_help_drive_status.setVisibility(View.VISIBLE);
            //已经是代驾用户
            String helpDriveWorkStatus = MyCommon.get_sp(mContext, "FrontUser", "helpDriveWorkStatus");
            // Work status "0" shows the serve-status selector. Any other value, including an empty
            // one, shows the work-status block instead.
            if (helpDriveWorkStatus.equals("0")) {
                ll_work_status.setVisibility(View.GONE);
                ll_serve_status.setVisibility(View.VISIBLE);
                //显示代驾状态：空闲 忙碌 休息
                String helpDriveServeStatus = MyCommon.get_sp(mContext, "FrontUser", "helpDriveServeStatus");
                // The three checks are independent. A value other than "0", "1" or "2" leaves the
                // label's previous text in place.
                if (helpDriveServeStatus.equals("0")) {
                    tv_serve_status.setText("代驾状态：空闲");
                }
                if (helpDriveServeStatus.equals("1")) {
                    tv_serve_status.setText("代驾状态：忙碌");
                }
                if (helpDriveServeStatus.equals("2")) {
                    tv_serve_status.setText("代驾状态：休息"); 
                }
            } else {
                ll_work_status.setVisibility(View.VISIBLE);
                ll_serve_status.setVisibility(View.GONE);
            }
        } else {
            ll_help_drive_status.setVisibility(View.GONE);
        }

        // Each resume refreshes the list through the notify path, tag 2, which parses its reply
        // the same way as tag 1.
        loadData("notify");   
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered on the same activity it was registered on in
        // onActivityCreated, and before the superclass teardown.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();    
    }



    //开启popupwindow
    public void initmPopupWindowView(View v) {
        View customView = getLayoutInflater().inflate(R.layout.fragment_home_pop, null, false);

        // Sizes are fixed design units scaled by getScreenRate. With a rate of 2.0, width is 300
        // and height is (int)(352 + 4) + (int)60 = 416.
        int width = (int) (150 * MyCommon.getScreenRate(mContext));
        int height = (int) (176 * MyCommon.getScreenRate(mContext) + (2 * MyCommon.getScreenRate(mContext))) + (int) (30 * MyCommon.getScreenRate(mContext));
        // The last argument makes the popup focusable, so it takes input focus while it is shown.
        popupwindow = new PopupWindow(customView, width, height, true);
        // Because touches reach this listener only when no child consumes them, tapping an empty
        // part of the menu dismisses it. Returning false leaves the event unconsumed.
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                return false;
            }
        });
        // 调用showAsDropDown()定位弹出在某个控件的下方位置
        int aa = (int) (2 * MyCommon.getScreenRate(mContext));
        // The popup is shown before the item listeners are attached. This is fine because those
        // listeners are only needed once a tap arrives.
        popupwindow.showAsDropDown(v, 0, aa);

        LinearLayout ll_add_help_drive = (LinearLayout) customView.findViewById(R.id.ll_add_help_drive);
        ll_add_help_drive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started first, and then the menu is dismissed and the field
                // cleared, so the next rl_add tap builds a fresh popup.
                startActivity(new Intent(mContext, AddHelpDriveActivity.class));
                popupwindow.dismiss();
                popupwindow = null;
            }
        });

        LinearLayout ll_add_friend = (LinearLayout) customView.findViewById(R.id.ll_add_friend);
        ll_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the item above: launch, dismiss, then null the field so toggling
                // stays consistent.
                startActivity(new Intent(mContext, ContactAddActivity.class));
                popupwindow.dismiss();
                popupwindow = null;
            }
        });

        LinearLayout ll_create_group = (LinearLayout) customView.findViewById(R.id.ll_create_group);
        ll_create_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens group creation and closes the menu the same way as the other items.
                startActivity(new Intent(mContext, GroupCreateActivity.class));
                popupwindow.dismiss();
                popupwindow = null;
            }
        });

        LinearLayout ll_scan = (LinearLayout) customView.findViewById(R.id.ll_scan);
        ll_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the scan screen and closes the menu the same way as the other items.
                startActivity(new Intent(mContext, ScanActivity.class));
                popupwindow.dismiss();
                popupwindow = null;
            }
        });
    }

    //获取消息列表
    private void loadData(String mode) {
        // Builds the signed list request for the logged-in user. Mode "init" posts with tag 1
        // through com_post_data_json, and mode "notify" posts with tag 2 through
        // com_post_data_json_hidden. Any other mode string builds the request but sends nothing.
        final String userCode = MyCommon.get_sp(mContext, "FrontUser", "userCode");
        final String timeStr = MyCommon.getTimestr();
        final String sign = MyCommon.getSign(timeStr);
        JSONObject object_find = new JSONObject();
        try {
            object_find.put("timeStr", timeStr);
            object_find.put("sign", sign);
            object_find.put("userCode", userCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both modes hit the same endpoint. They differ only in which BaseFragment post method is
        // used and in the reply tag.
        String url = MyCommon.getHttpUrl("Home/List");
        if (mode.equals("init")) {
            com_post_data_json(url, object_find, 1);
        }
        if (mode.equals("notify")) {
            com_post_data_json_hidden(url, object_find, 2);
        }
    }
    //删除消息(聊天)
    private void del_item_chat(String UserCodeSend, String UserCodeReceive, String OptUserCode) {
        // The userCode field carries OptUserCode, the user performing the delete, while the
        // send/receive pair identifies the single-chat conversation. The reply comes back as tag
        // 3.
        final String timeStr = MyCommon.getTimestr();
        final String sign = MyCommon.getSign(timeStr);
        JSONObject object_find = new JSONObject();
        try {
            object_find.put("timeStr", timeStr);
            object_find.put("sign", sign);
            // Callers pass the logged-in user's code here, read from the cache when the row was
            // bound.
            object_find.put("userCode", OptUserCode);
            object_find.put("userCodeSend", UserCodeSend);
            object_find.put("userCodeReceive", UserCodeReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Home/DeleteNewsChat");
        com_post_data_json_hidden(url, object_find, 3);
    }

    //删除消息(群聊)
    private void del_item_qunliao(String GroupCode, String UserCode) {
        // The group and acting user identify the group conversation to remove. The reply arrives
        // as tag 4, which triggers a reload.
        final String timeStr = MyCommon.getTimestr();
        final String sign = MyCommon.getSign(timeStr);
        JSONObject object_find = new JSONObject();
        try {
            object_find.put("timeStr", timeStr);
            object_find.put("sign", sign);
            object_find.put("groupCode", GroupCode);
            object_find.put("userCode", UserCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Home/DeleteNewsGroupChat");
        com_post_data_json_hidden(url, object_find, 4);
    }

    //访问服务器 返回
    @Override
    protected void receive_data_json(Object dataObj, int tag) {
        // Tags 1 and 2 run identical parsing, tags 3 and 4 both reload, and tag 5 stores the new
        // driver status. Each branch catches its own exceptions, so a malformed reply only prints
        // a trace.
        if (tag == 1) {
            //初始载入
            try {
                // A reply that is not a JSONObject throws here. The catch then leaves the list and
                // the unread count untouched.
                JSONObject jsonObject = (JSONObject)dataObj;                
                JSONArray listNewsDTO = jsonObject.getJSONArray("listNewsDTO");
                // Both fields are read before dataList is cleared. If either is missing, the
                // exception skips the clear, and the previous rows stay visible.
                String countWaitReadAll = jsonObject.getString("countWaitReadAll");
                
                // The array goes through its string form into maps. getView later expects each map
                // to hold every key it reads.
                List<Map<String, Object>> listNewsData = MyCommon.getlistForJson(listNewsDTO.toString());
                
                // The list is refilled in place rather than replaced, because adapter_one holds
                // this same list instance.
                dataList.clear();            
                for (int i = 0; i < listNewsData.size(); i++) {
                    dataList.add(listNewsData.get(i));
                }
                adapter_one.updateListView(dataList);

                //发送全局通知
                Intent intent_update_news_count = new Intent("update_news_count");
                // The total unread count is forwarded as a string extra, exactly as the server
                // sent it.
                intent_update_news_count.putExtra("news_count", countWaitReadAll);
                // The app-wide unread badge is refreshed on every successful load, both init and
                // notify.
                mContext.sendBroadcast(intent_update_news_count); 


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (tag == 2) {
            //后台更新            
            try {
                JSONObject jsonObject = (JSONObject)dataObj;                
                JSONArray listNewsDTO = jsonObject.getJSONArray("listNewsDTO");
                String countWaitReadAll = jsonObject.getString("countWaitReadAll");
                
                List<Map<String, Object>> listNewsData = MyCommon.getlistForJson(listNewsDTO.toString());
                
                // The same in-place refill as tag 1. The previous rows are kept if parsing above
                // fails.
                dataList.clear();            
                for (int i = 0; i < listNewsData.size(); i++) {
                    dataList.add(listNewsData.get(i));
                }
                adapter_one.updateListView(dataList);
                
                //发送全局通知
                Intent intent_update_news_count = new Intent("update_news_count");
                intent_update_news_count.putExtra("news_count", countWaitReadAll);
                mContext.sendBroadcast(intent_update_news_count); 


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (tag == 3) {
            //删除后 更新
            try {
                // The delete reply's contents are not examined. Any JSONObject reply triggers a
                // quiet reload, and a cast failure skips the reload.
                JSONObject jsonObject = (JSONObject)dataObj;
                loadData("notify");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (tag == 4) {
            //删除后 更新
            try {
                // Group deletion is handled the same way as single-chat deletion: reload in notify
                // mode.
                JSONObject jsonObject = (JSONObject)dataObj;
                loadData("notify");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  
        if (tag == 5) {
            //修改状态 后，更新 返回
            try {
                JSONObject jsonObject = (JSONObject)dataObj;
                // The stored status comes from the server's helpDrive object rather than from the
                // button tapped, so the cache reflects what the server accepted.
                JSONObject helpDriveObj = jsonObject.getJSONObject("helpDrive");
                String serveStatus = helpDriveObj.getString("serveStatus");
                //修改缓存
                SharedPreferences mySharedPreferences = mContext.getSharedPreferences("FrontUser", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor= mySharedPreferences.edit();
                editor.putString("helpDriveServeStatus", serveStatus);
                // commit writes synchronously, so a later onResume or dialog reading
                // helpDriveServeStatus sees the new value.
                editor.commit(); 

                //修改状态显示
                if (serveStatus.equals("0")) {
                    tv_serve_status.setText("代驾状态：空闲");
                }
                if (serveStatus.equals("2")) {
                    tv_serve_status.setText("代驾状态：休息"); 
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  
    }

    //适配器:列表
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;
        public Adapter_One(Context context, List<Map<String, Object>> data) {
            mInflater = LayoutInflater.from(context);
            this.mData = data;
        }
        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows instead of failing.
            return mData == null ? 0 : mData.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns null when there is no list. A position outside a non-null list throws from
            // List.get.
            return mData == null ? null : mData.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids are not stable across reloads.
            return position;
        }

        /**
         * Two view types are declared, but getItemViewType returns TYPE_1 for every position, so
         * each row takes the message-holder path.
         */
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only one holder is set per call, matching the row type. Code below dereferences
            // holder_Msg only inside the TYPE_1 branch.
            ViewHolder_Msg holder_Msg = null;
            ViewHolder_right holder_right = null;
            int type = getItemViewType(position);
            // Fresh rows are inflated and their child views cached in a holder. Recycled rows
            // reuse that holder from the tag.
            if (convertView == null) {
                if (type == TYPE_1) {
                    convertView = mInflater.inflate(R.layout.fragment_home_lv_item, null);
                    holder_Msg = new ViewHolder_Msg();
                    holder_Msg.ll_out = (LinearLayout) convertView.findViewById(R.id.ll_out);
                    holder_Msg.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);                   
                    holder_Msg.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    holder_Msg.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
                    holder_Msg.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    holder_Msg.rl_count = (RelativeLayout) convertView.findViewById(R.id.rl_count);
                    holder_Msg.tv_count = (TextView) convertView.findViewById(R.id.tv_count);                    
                    convertView.setTag(holder_Msg);  
                }else if(type == TYPE_2) {
                    convertView = mInflater.inflate(R.layout.fragment_home_lv_item, null);
                    holder_right = new ViewHolder_right();
                    convertView.setTag(holder_right);
                }
            } else {
                if (type == TYPE_1) {
                    holder_Msg = (ViewHolder_Msg) convertView.getTag();
                }else if(type == TYPE_2) {
                    holder_right = (ViewHolder_right) convertView.getTag();
                }
            }
            if (type == TYPE_1) {
               
                //消息列表 据groupCode判断 
                final String groupCode = mData.get(position).get("groupCode").toString();

                //其他信息
                final String content = mData.get(position).get("content").toString();

                final String contentType = mData.get(position).get("contentType").toString();
                // createTime is reformatted by MyCommon.dealDateFormatMin before it is shown.
                final String createTime = MyCommon.dealDateFormatMin(mData.get(position).get("createTime").toString());
                final String userCodeSend = mData.get(position).get("userCodeSend").toString();
                final String userCodeReceive = mData.get(position).get("userCodeReceive").toString();

                //登录用户编号
                final String userCode_self = MyCommon.get_sp(mContext, "FrontUser", "userCode");

                //未读数量
                //发送人未读数量
                int sendWaitReadCount =(int) mData.get(position).get("sendWaitReadCount");
                //接收人未读数量
                int receiveWaitReadCount =(int) mData.get(position).get("receiveWaitReadCount");

                //是否是群
                if (groupCode.toString().equals("null")==true) {
                    //单聊
                    final String userNameSend = mData.get(position).get("userNameSend").toString();
                    final String userHeadImgSend = mData.get(position).get("userHeadImgSend").toString();

                    final String userNameReceive = mData.get(position).get("userNameReceive").toString();
                    final String userHeadImgReceive = mData.get(position).get("userHeadImgReceive").toString();

                    //按住删除单聊会话
                    holder_Msg.ll_out.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
                            builder.setTitle(getResources().getString(R.string.label_tips));
                            builder.setMessage(getResources().getString(R.string.label_confirm_delete));
                            builder.setPositiveButton(getResources().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    //操作删除
                                    del_item_chat(userCodeSend, userCodeReceive, userCode_self);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.label_cancel),
                            new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                            });
                            builder.create().show();
                            // Returning true consumes the long press, so the row's click handler
                            // does not also open the chat.
                            return true;
                        }
                    });

                    // When the latest message came from the other user, the row shows the sender
                    // and their unread count. Example: self A, send B, receive A gives B's name
                    // and avatar, the receiveWaitReadCount badge, and a tap opens the chat with B.
                    if (userCodeSend.equals(userCode_self)==false) {
                        //对方发的消息 加载发送人头像
                        String extensionName = MyCommon.getExtensionName(userHeadImgSend);
                        // The thumbnail URL is the image host, then the stored path, then
                        // "_64x64.", then the extension that getExtensionName returns for that
                        // path.
                        String url = MyCommon.getImgHost + userHeadImgSend + "_64x64."+extensionName;
                        RequestOptions req_options = new RequestOptions().error(R.mipmap.def_none);
                        // Rounded corners of radius 10, no fade. If loading fails, the def_none
                        // image is shown.
                        req_options = req_options.transform(new RoundedCorners(10)).dontAnimate();
                        Glide.with(mContext).load(url).apply(req_options).into(holder_Msg.iv_headimg);
                       
                        //未读数量显示
                        if (receiveWaitReadCount>0) {
                            holder_Msg.rl_count.setVisibility(View.VISIBLE);
                            // The concatenation turns the int into text. Passing the int alone
                            // would be treated as a resource id.
                            holder_Msg.tv_count.setText(""+receiveWaitReadCount);
                        } else {
                            holder_Msg.rl_count.setVisibility(View.GONE);
                        }

                        holder_Msg.tv_name.setText(userNameSend);
                        holder_Msg.tv_time.setText(createTime);
                        // Text messages show their content. Other known types show a bracketed
                        // label. An unmatched type leaves tv_msg as it was.
                        if (contentType.equals("text") == true)
                        {
                            holder_Msg.tv_msg.setText(content);   
                        }              
                        if (contentType.equals("amr") == true)
                        {
                            holder_Msg.tv_msg.setText("[语音]");
                        }
                        if (contentType.equals("img") == true)
                        {
                            holder_Msg.tv_msg.setText("[图片]");
                        }
                        if (contentType.equals("audio") == true)
                        {
                            holder_Msg.tv_msg.setText("[语音通话]");
                        }
                        if (contentType.equals("video") == true)
                        {
                            holder_Msg.tv_msg.setText("[视频通话]");
                        }
                        if (contentType.equals("user") == true)
                        {
                            holder_Msg.tv_msg.setText("[名片]");
                        }
                        if (contentType.equals("position") == true)
                        {
                            holder_Msg.tv_msg.setText("[位置]");
                        }

                        holder_Msg.ll_out.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, ChatActivity.class);
                                // The chat is keyed by the other party's code, which for this
                                // branch is the sender.
                                intent.putExtra("userCodeClient", userCodeSend);
                                intent.putExtra("chat_will_popall_other_tag", "false"); 
                                startActivity(intent);
                            }
                        });
                    } else {
                        //自己发的消息 加载接收人头像
                        String extensionName = MyCommon.getExtensionName(userHeadImgReceive);
                        String url = MyCommon.getImgHost + userHeadImgReceive + "_64x64."+extensionName;
                        RequestOptions req_options = new RequestOptions().error(R.mipmap.def_none);
                        req_options = req_options.transform(new RoundedCorners(10)).dontAnimate();
                        Glide.with(mContext).load(url).apply(req_options).into(holder_Msg.iv_headimg);
                        
                        //未读数量显示
                        if (sendWaitReadCount>0) {
                            holder_Msg.rl_count.setVisibility(View.VISIBLE);
                            holder_Msg.tv_count.setText(""+sendWaitReadCount);
                        } else {
                            holder_Msg.rl_count.setVisibility(View.GONE);
                        }

                        holder_Msg.tv_name.setText(userNameReceive);
                        holder_Msg.tv_time.setText(createTime);
                        if (contentType.equals("text") == true)
                        {
                            holder_Msg.tv_msg.setText(content);   
                        }              
                        if (contentType.equals("amr") == true)
                        {
                            holder_Msg.tv_msg.setText("[语音]");
                        }
                        if (contentType.equals("img") == true)
                        {
                            holder_Msg.tv_msg.setText("[图片]");
                        }
                        if (contentType.equals("audio") == true)
                        {
                            holder_Msg.tv_msg.setText("[语音通话]");
                        }
                        if (contentType.equals("video") == true)
                        {
                            holder_Msg.tv_msg.setText("[视频通话]");
                        }
                        if (contentType.equals("user") == true)
                        {
                            holder_Msg.tv_msg.setText("[名片]");
                        }
                        if (contentType.equals("position") == true)
                        {
                            holder_Msg.tv_msg.setText("[位置]");
                        }

                        holder_Msg.ll_out.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, ChatActivity.class);
                                // For messages this user sent, the chat opens with the receiver's
                                // code.
                                intent.putExtra("userCodeClient", userCodeReceive);
                                intent.putExtra("chat_will_popall_other_tag", "false");                                 
                                startActivity(intent);
                            }
                        });                      
                    }
                }
                //群聊
                if (groupCode.toString().equals("null")==false) {

                    RequestOptions req_options = new RequestOptions().error(R.mipmap.def_none);
                    // This line replaces the options built above with new bitmapTransform options,
                    // so only the rounded corners and dontAnimate apply to the local group icon.
                    req_options = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                    Glide.with(mContext).load(R.mipmap.qun).apply(req_options).into(holder_Msg.iv_headimg);

                    // The badge is chosen as in single chats: receive count when someone else
                    // wrote last, send count when this user did.
                    if (userCodeSend.equals(userCode_self)==false){
                        //接收消息状态
                        //未读数量显示
                        if (receiveWaitReadCount>0) {
                            holder_Msg.rl_count.setVisibility(View.VISIBLE);
                            holder_Msg.tv_count.setText(""+receiveWaitReadCount);
                        } else {
                            holder_Msg.rl_count.setVisibility(View.GONE);
                        }
                    }else{
                        //发送消息状态
                        //未读数量显示
                        if (sendWaitReadCount>0) {
                            holder_Msg.rl_count.setVisibility(View.VISIBLE);
                            holder_Msg.tv_count.setText(""+sendWaitReadCount);
                        } else {
                            holder_Msg.rl_count.setVisibility(View.GONE);
                        }
                    }

                    // groupName must be present in the map. Its string form decides between the
                    // dissolved-group display and the normal one.
                    final String groupName = mData.get(position).get("groupName").toString();

                    holder_Msg.tv_time.setText(createTime);
                    // An empty group name is shown as a dissolved group. In that case the message
                    // text is cleared and the click handler is removed.
                    if (groupName.equals("") == true) {                   
                        holder_Msg.tv_name.setText("群已解散");                    
                        holder_Msg.tv_msg.setText("");
                        // Clearing the click listener stops a recycled row from still opening a
                        // previous group.
                        holder_Msg.ll_out.setOnClickListener(null);
                    }else{
                        holder_Msg.tv_name.setText(groupName);

                        // Group rows label text, amr, img, user and position messages. There are
                        // no call labels here, so other types leave tv_msg unchanged.
                        if (contentType.equals("text") == true)
                        {
                            holder_Msg.tv_msg.setText(content);   
                        }              
                        if (contentType.equals("amr") == true)
                        {
                            holder_Msg.tv_msg.setText("[语音]");
                        }
                        if (contentType.equals("img") == true)
                        {
                            holder_Msg.tv_msg.setText("[图片]");
                        }
                        if (contentType.equals("user") == true)
                        {
                            holder_Msg.tv_msg.setText("[名片]");
                        }
                        if (contentType.equals("position") == true)
                        {
                            holder_Msg.tv_msg.setText("[位置]");
                        }

                        holder_Msg.ll_out.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, GroupChatActivity.class);
                                // Opens the group chat for this row's groupCode, passing the same
                                // popall tag value as single chats.
                                intent.putExtra("groupCode", groupCode.toString());
                                intent.putExtra("chat_will_popall_other_tag", "false"); 
                                startActivity(intent);
                            }
                        });
                    }

                    //按住删除群会话
                    holder_Msg.ll_out.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
                            builder.setTitle(getResources().getString(R.string.label_tips));
                            builder.setMessage(getResources().getString(R.string.label_confirm_delete));
                            builder.setPositiveButton(getResources().getString(R.string.label_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    //操作删除
                                    del_item_qunliao(groupCode.toString(), userCode_self);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.label_cancel),
                            new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                            });
                            builder.create().show();
                            // Consumes the long press so it does not also fire the click handler.
                            return true;
                        }
                    });

                }
               
            }
            // The same view is returned whether it was inflated or recycled, now filled for this
            // position.
            return convertView;
        }      
        /**
         * A null argument becomes a new empty list. Otherwise the adapter keeps the given
         * reference itself, so later in-place changes to it show on the next notify.
         */
        public void updateListView(List<Map<String, Object>> flist) {
            if (flist == null) {
                mData = new ArrayList<Map<String, Object>>();
            }else {
                mData = flist;
            }
            // Tells the ListView to re-query the count and rebind the visible rows.
            this.notifyDataSetChanged();
        }       
        /**
         * Caches the row's child views so recycled rows skip findViewById. It is filled only when
         * a row is first inflated.
         */
        public class ViewHolder_Msg {
            public LinearLayout ll_out;
            public ImageView iv_headimg;
            public TextView tv_name;
            public TextView tv_msg;
            public TextView tv_time;
            public RelativeLayout rl_count;
            public TextView tv_count;
        }
        /**
         * Holds no views. It is stored only for rows whose type is TYPE_2.
         */
        public class ViewHolder_right {
           
        }
    }
}
