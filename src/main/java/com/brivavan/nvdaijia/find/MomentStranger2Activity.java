/*
 * Shows a paged, pull-to-refresh feed of moments from the "Moment/PageForStranger" endpoint and
 * lets the user like, unlike, comment on, reply to and delete comments on them. Every server call
 * carries a request code, and receive_data_json uses that code to pick how the reply is merged
 * into dataList. Pull-down replies (2) replace the list, pull-up replies (3) append to it, and the
 * other codes patch or remove the row whose momentCode equals currentMomentCode, so that field
 * must be set before each request is sent. Adapter_One renders dataList and reads
 * listViewUpdateTag to decide how much of each row to rebind. Comment replies and deletions arrive
 * as local broadcasts, which open the bottom comment box or a confirm dialog.
 */
package com.brivavan.nvdaijia.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.bean.UserViewInfo;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MYFlowLayoutPYQuan;
import com.brivavan.nvdaijia.common.MYFlowLayoutPyqPl;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.NoScrollGridView;
import com.brivavan.nvdaijia.common.TestImageLoader;
import com.brivavan.nvdaijia.common.adapter.abslistview.CommonAdapter;
import com.brivavan.nvdaijia.common.adapter.abslistview.ViewHolder;
import com.brivavan.nvdaijia.mine.data.MineDataActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the paging state, the comment-box state and the shared dataList that the adapter renders.
 * Every network reply is funnelled back through receive_data_json.
 */
public class MomentStranger2Activity extends BaseActivity {

    /**
     * pageIndex is the next page to request and pageSize is the page length, which is 10 wherever
     * it is set. haveornot is 1 while more pages may exist and 0 once a reply came back shorter
     * than pageSize.
     */
    private int pageSize, pageIndex, haveornot;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * The adapter keeps a reference to this exact list object, so every update mutates it in place
     * and it is never reassigned.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private Adapter_One adapter_one;
    /**
     * Values written in this file are "loadData", "scroll", "delete", "dianzan" and "pinglun". The
     * value stays in force until the next write, so it affects every getView call made in the
     * meantime.
     */
    private String listViewUpdateTag = "";//记录是滚动还是下拉更多数据
    private RelativeLayout rl_bottom;
    private EditText et_msg;
    private Button btn_fs;
    /**
     * Either "hidden" or "visible". The row comment button toggles the box based on this value.
     */
    private String pinglunViewTag = "hidden";
    /**
     * These hold the moment being commented on and the user being replied to, and send_msg reads
     * both. pinglun_to_uid is empty for a plain comment and set only by a reply broadcast.
     */
    private String pinglun_item_id = "";
    private String pinglun_to_uid = "";
    /**
     * These hold the moment and the comment chosen for deletion by a "delete_pinglun" broadcast.
     * send_msg_cancel reads them after the dialog is confirmed.
     */
    private String pinglun_item_id_cancel = "";
    private String pinglun_pl_item_id_cancel = "";
    /**
     * Set by each like, unlike, comment or delete-comment request just before it is sent. The
     * reply handlers match rows against whatever value it holds when the reply arrives.
     */
    private String currentMomentCode = "";

    private InputMethodManager inputMethodManager;
    /**
     * Each row bind overwrites these with a new layout, so they hold only the most recently bound
     * row's likes and comments views.
     */
    private MYFlowLayoutPYQuan myfl_pyquan;
    private MYFlowLayoutPyqPl myfl_pyqpl;

    /**
     * Wires up the views and listeners, registers the broadcast receiver, and starts the first
     * page load. The load must come after the adapter is attached, because the reply calls
     * adapter_one.notifyDataSetChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_stranger2);

        // Only these two actions reach mBroadcastReceiver. onDestroy unregisters it to pair with
        // this registration.
        IntentFilter intentFilter = new IntentFilter();
        //删除评论
        intentFilter.addAction("delete_pinglun");
        //回复评论
        intentFilter.addAction("huifu_pinglun");
        // From Android 13 a receiver registered at runtime must state whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // Sets up the image loader for the zoom preview before any grid thumbnail can start
        // GPreviewBuilder.
        ZoomMediaLoader.getInstance().init(new TestImageLoader());
        //返回
        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // rl_bottom holds the comment input box and its send button. It starts in whatever state
        // the layout gives and is later toggled by visible_pinglun_view and hidden_pinglun_view.
        rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        et_msg = (EditText) findViewById(R.id.et_msg);
        btn_fs = (Button) findViewById(R.id.btn_fs);
        btn_fs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_msg();
            }
        });

        // Kept so that showing and hiding the comment box can also open and close the soft
        // keyboard.
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        //下拉列表
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        //设置监听器
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // A pull-down always starts over from page 1 and re-enables paging, even if the last
            // page had already been reached.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // 显示最后更新的时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }

            // A pull-up fetches pageIndex as it stands. After a full page, receive_data_json has
            // already moved it on by one.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Example: page 1 returned 10 rows, so pageIndex is 2 and haveornot is 1, and this
                // pull asks for page 2. If page 2 returns 4 rows, haveornot becomes 0 and later
                // pulls send no request.
                if (haveornot == 1) {
                    loadData("pullUp");
                } else {
                    // With no more pages, no request is made. The footer is still closed by
                    // posting onRefreshComplete 50 ms later instead of calling it inside the
                    // listener.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50);
                }
            }
        });
        // BOTH turns on the pull-down header and the pull-up footer, which call the two listener
        // methods above.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        //为ListView设置滚动监听
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //滚动状态改变时触发的方法
                Log.e("mPullRefreshListView", "onScrollStateChanged");
                // Any scroll state change switches binding to a full rebind and closes the comment
                // box, clearing its draft and its target ids.
                listViewUpdateTag = "scroll";
                hidden_pinglun_view();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //滚动时一直在调用
                Log.e("mPullRefreshListView", "onScroll");
            }
        });

        //设置下拉刷新、加载更多时的文字变化
        ILoadingLayout startLabels = this.mPullRefreshListView.getLoadingLayoutProxy(true, false);
        // The (true, false) proxy sets the header labels for pull-down. The (false, true) proxy
        // below sets the footer labels for pull-up.
        startLabels.setPullLabel(this.getResources().getString(R.string.label_pull)); // 刚下拉时显示的提示
        startLabels.setRefreshingLabel(this.getResources().getString(R.string.label_refreshing)); // 刷新时
        startLabels.setReleaseLabel(this.getResources().getString(R.string.label_release)); // 下拉到一定程度，松开
        //上拉底部
        ILoadingLayout endLabels = this.mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(this.getResources().getString(R.string.label_pullup)); // 刚上拉时显示的提示
        endLabels.setRefreshingLabel(this.getResources().getString(R.string.label_refreshing)); // 刷新时
        endLabels.setReleaseLabel(this.getResources().getString(R.string.label_release)); // 上拉到一定程度，松开

        // The adapter is given dataList itself, not a copy. The reply handlers rely on this when
        // they clear and refill the list.
        adapter_one = new Adapter_One(this.mContext, dataList);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);

        // The first load uses the same values and tag as a manual pull-down, so its reply goes
        // through request code 2 and replaces the list.
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        loadData("pullDown");
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy to pair with the registration in onCreate. Without it
        // the receiver would outlive the activity.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    //获取数据
    private void loadData(String tag) {
        // Each request carries a fresh timestamp and a sign that MyCommon.getSign computes from
        // that timestamp. The same pair is built again for every other request in this class.
        String timeStr = MyCommon.getTimestr();

        String sign = MyCommon.getSign(timeStr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timeStr);
            json.put("sign", sign);
            json.put("userCode", getUserCode());
            json.put("pageIndex", pageIndex);
            json.put("pageSize", pageSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Moment/PageForStranger");

        // The tag only picks the request code. Code 2 replaces dataList on reply and code 3
        // appends to it, while the request body is the same for both.
        if (tag.equals("pullDown")) {
            this.com_post_data_json_hidden(url, json, 2);
        } else {
            this.com_post_data_json_hidden(url, json, 3);
        }
    }

    /**
     * Dispatches on requestCode. Each branch catches its own exceptions, so a malformed reply is
     * logged and leaves dataList unchanged, though for codes 2 and 3 the refresh spinner is still
     * stopped.
     */
    @Override
    protected void receive_data_json(Object object, int requestCode) {
        // Reply to a first load or pull-down. It expects pageInfo.list in the reply object.
        if (requestCode == 2) {
            JSONArray arrjson;
            try {
                JSONObject json = (JSONObject) object;
                arrjson = json.getJSONObject("pageInfo").getJSONArray("list");

                List<Map<String, Object>> listjinshi = MyCommon.getlistForJson(arrjson.toString());

                // A short page marks the end, and pageIndex is left as is. A full page moves
                // pageIndex on, so the next pull-up asks for the following page. For example, 10
                // rows on page 1 sets pageIndex to 2.
                if (listjinshi.size() < this.pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                // Cleared in place rather than replaced, because Adapter_One reads this same list
                // object.
                if (this.dataList.size() > 0) {
                    this.dataList.clear();
                }

                for (int i = 0; i < listjinshi.size(); i++) {
                    this.dataList.add(listjinshi.get(i));
                }

                // Stops the header animation and switches the adapter to a full rebind before it
                // is notified.
                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();

            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed parse must still close the refresh header, or the spinner would keep
                // running.
                mPullRefreshListView.onRefreshComplete();
            }
        }

        // Reply to a pull-up. The paging rule is the same as code 2, but the rows are appended to
        // the existing list instead of replacing it.
        if (requestCode == 3) {
            JSONArray arrjson;
            try {
                JSONObject json = (JSONObject) object;
                arrjson = json.getJSONObject("pageInfo").getJSONArray("list");

                List<Map<String, Object>> listjinshi = MyCommon.getlistForJson(arrjson.toString());

                if (listjinshi.size() < this.pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                for (int i = 0; i < listjinshi.size(); i++) {
                    this.dataList.add(listjinshi.get(i));
                }

                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();

            } catch (Exception ex) {
                ex.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

        //删除朋友圈成功后
        if (requestCode == 5) {
            // Removes only the first row whose momentCode matches currentMomentCode. With the
            // "delete" tag, getView rebinds only row views whose bound momentCode no longer
            // matches their position. For example, after B is removed from A, B, C, the view at
            // position 1 now maps to C and gets a full bind.
            try {
                for (int i = 0; i < this.dataList.size(); i++) {
                    String item_code = this.dataList.get(i).get("momentCode").toString();
                    if (item_code.equals(currentMomentCode)) {
                        this.dataList.remove(i);
                        break;
                    }
                }
                listViewUpdateTag = "delete";
                adapter_one.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //点赞成功后
        if (requestCode == 6) {
            // Reply to a like. The matching row is rebuilt as a fresh map with isSupported set to
            // "true" and the returned supporter list as a JSON string. Every other row is kept as
            // the same map object.
            try {
                JSONObject json = (JSONObject) object;
                JSONArray arr = json.getJSONArray("listMomentSupportDTO");

                Map<String, Object> map;
                List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < this.dataList.size(); i++) {
                    String item_code = this.dataList.get(i).get("momentCode").toString();
                    if (item_code.equals(currentMomentCode)) {
                        map = new HashMap<String, Object>();
                        // Each copied field is turned into a String with toString. If the row
                        // lacks any of these keys, a NullPointerException is caught below and the
                        // whole update is dropped.
                        map.put("momentCode", this.dataList.get(i).get("momentCode").toString());
                        map.put("title", this.dataList.get(i).get("title").toString());
                        map.put("createTime", this.dataList.get(i).get("createTime").toString());
                        map.put("userCode", this.dataList.get(i).get("userCode").toString());
                        map.put("userName", this.dataList.get(i).get("userName").toString());
                        map.put("userHeadImg", this.dataList.get(i).get("userHeadImg").toString());
                        map.put("listMomentImg", this.dataList.get(i).get("listMomentImg").toString());
                        map.put("listMomentCommentDTO", this.dataList.get(i).get("listMomentCommentDTO").toString());
                        map.put("isSupported", "true");
                        map.put("listMomentSupportDTO", arr.toString());
                        listMap.add(map);
                    } else {
                        listMap.add(this.dataList.get(i));
                    }
                }

                // Refills the original list instead of assigning listMap, so the adapter, which
                // holds dataList, sees the change.
                this.dataList.clear();
                for (int i = 0; i < listMap.size(); i++) {
                    this.dataList.add(listMap.get(i));
                }
                // "dianzan" makes getView refresh only the like button and the likes and comments
                // panels of already-bound rows.
                listViewUpdateTag = "dianzan";
                adapter_one.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //取消点赞成功后
        if (requestCode == 7) {
            // Reply to an unlike. It is the same as code 6 except that isSupported becomes
            // "false". The flag decides whether the next tap on the button sends a like or an
            // unlike.
            try {
                JSONObject json = (JSONObject) object;
                JSONArray arr = json.getJSONArray("listMomentSupportDTO");

                Map<String, Object> map;
                List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < this.dataList.size(); i++) {
                    String item_code = this.dataList.get(i).get("momentCode").toString();
                    if (item_code.equals(currentMomentCode)) {
                        map = new HashMap<String, Object>();
                        map.put("momentCode", this.dataList.get(i).get("momentCode").toString());
                        map.put("title", this.dataList.get(i).get("title").toString());
                        map.put("createTime", this.dataList.get(i).get("createTime").toString());
                        map.put("userCode", this.dataList.get(i).get("userCode").toString());
                        map.put("userName", this.dataList.get(i).get("userName").toString());
                        map.put("userHeadImg", this.dataList.get(i).get("userHeadImg").toString());
                        map.put("listMomentImg", this.dataList.get(i).get("listMomentImg").toString());
                        map.put("listMomentCommentDTO", this.dataList.get(i).get("listMomentCommentDTO").toString());
                        map.put("isSupported", "false");
                        map.put("listMomentSupportDTO", arr.toString());
                        listMap.add(map);
                    } else {
                        listMap.add(this.dataList.get(i));
                    }
                }

                this.dataList.clear();
                for (int i = 0; i < listMap.size(); i++) {
                    this.dataList.add(listMap.get(i));
                }
                listViewUpdateTag = "dianzan";
                adapter_one.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //评论成功后
        if (requestCode == 8) {
            // Reply to a new comment. Only listMomentCommentDTO is replaced from the reply, while
            // isSupported and the supporter list are copied over unchanged.
            try {
                JSONObject json = (JSONObject) object;
                JSONArray arr = json.getJSONArray("listMomentCommentDTO");

                Map<String, Object> map;
                List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < this.dataList.size(); i++) {
                    String item_code = this.dataList.get(i).get("momentCode").toString();
                    if (item_code.equals(currentMomentCode)) {
                        map = new HashMap<String, Object>();
                        map.put("momentCode", this.dataList.get(i).get("momentCode").toString());
                        map.put("title", this.dataList.get(i).get("title").toString());
                        map.put("createTime", this.dataList.get(i).get("createTime").toString());
                        map.put("userCode", this.dataList.get(i).get("userCode").toString());
                        map.put("userName", this.dataList.get(i).get("userName").toString());
                        map.put("userHeadImg", this.dataList.get(i).get("userHeadImg").toString());
                        map.put("listMomentImg", this.dataList.get(i).get("listMomentImg").toString());
                        map.put("listMomentCommentDTO", arr.toString());
                        map.put("isSupported", this.dataList.get(i).get("isSupported").toString());
                        map.put("listMomentSupportDTO", this.dataList.get(i).get("listMomentSupportDTO").toString());
                        listMap.add(map);
                    } else {
                        listMap.add(this.dataList.get(i));
                    }
                }

                this.dataList.clear();
                for (int i = 0; i < listMap.size(); i++) {
                    this.dataList.add(listMap.get(i));
                }
                listViewUpdateTag = "pinglun";
                adapter_one.notifyDataSetChanged();
                // The input is emptied only after a successful comment. A failed parse keeps the
                // draft.
                et_msg.setText("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //删除评论成功后
        if (requestCode == 9) {
            // Reply to a comment deletion. The matching row's comment list is replaced with the
            // one returned, and the row is found through currentMomentCode, which send_msg_cancel
            // set from the broadcast's moment id.
            try {
                JSONObject json = (JSONObject) object;
                JSONArray arr = json.getJSONArray("listMomentCommentDTO");

                Map<String, Object> map;
                List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < this.dataList.size(); i++) {
                    String item_code = this.dataList.get(i).get("momentCode").toString();
                    if (item_code.equals(currentMomentCode)) {
                        map = new HashMap<String, Object>();
                        map.put("momentCode", this.dataList.get(i).get("momentCode").toString());
                        map.put("title", this.dataList.get(i).get("title").toString());
                        map.put("createTime", this.dataList.get(i).get("createTime").toString());
                        map.put("userCode", this.dataList.get(i).get("userCode").toString());
                        map.put("userName", this.dataList.get(i).get("userName").toString());
                        map.put("userHeadImg", this.dataList.get(i).get("userHeadImg").toString());
                        map.put("listMomentImg", this.dataList.get(i).get("listMomentImg").toString());
                        map.put("listMomentCommentDTO", arr.toString());
                        map.put("isSupported", this.dataList.get(i).get("isSupported").toString());
                        map.put("listMomentSupportDTO", this.dataList.get(i).get("listMomentSupportDTO").toString());
                        listMap.add(map);
                    } else {
                        listMap.add(this.dataList.get(i));
                    }
                }

                this.dataList.clear();
                for (int i = 0; i < listMap.size(); i++) {
                    this.dataList.add(listMap.get(i));
                }
                listViewUpdateTag = "pinglun";
                adapter_one.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles the two actions registered in onCreate. The sender supplies the moment id, and also
     * the comment id or the reply target.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //删除评论
            if (action.equals("delete_pinglun")) {
                // The ids are stored first and the request is sent only when the dialog's positive
                // button is pressed. Cancel just dismisses the dialog and leaves the stored ids as
                // they are.
                pinglun_item_id_cancel = intent.getStringExtra("pyq_item_id");
                pinglun_pl_item_id_cancel = intent.getStringExtra("pl_item_id");

                CustomDialog.Builder builder = new CustomDialog.Builder(MomentStranger2Activity.this.mContext);
                builder.setTitle(MomentStranger2Activity.this.getResources().getString(R.string.label_tips));
                builder.setMessage(MomentStranger2Activity.this.getResources().getString(R.string.label_confirm));
                builder.setPositiveButton(MomentStranger2Activity.this.getResources().getString(R.string.label_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //发送删除评论请求
                                send_msg_cancel();
                            }
                        });
                builder.setNegativeButton(MomentStranger2Activity.this.getResources().getString(R.string.label_cancel),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }

            //回复评论
            if (action.equals("huifu_pinglun")) {
                // Opens the comment box aimed at the given moment, with pinglun_to_uid as the user
                // being replied to. send_msg then sends that user as toUserCode.
                pinglun_item_id = intent.getStringExtra("pyq_item_id");
                pinglun_to_uid = intent.getStringExtra("to_uid");
                visible_pinglun_view(pinglun_item_id, pinglun_to_uid);
            }

        }
    };

    //GridView 点击放大图片前计算各缩略图的位置
    private void computeBoundsBackward(NoScrollGridView listView, int firstCompletelyVisiblePos, ArrayList<UserViewInfo> mThumbViewInfoList) {
        // Walks the thumbnails from the grid's first visible position. Thumbnail i corresponds to
        // child i minus that position, because getChildAt indexes only the children currently
        // attached.
        for (int i = firstCompletelyVisiblePos; i < mThumbViewInfoList.size(); i++) {
            View itemView = listView.getChildAt(i - firstCompletelyVisiblePos);
            Rect bounds = new Rect();
            // A thumbnail with no attached child keeps an empty Rect. Every UserViewInfo therefore
            // gets bounds before the preview starts.
            if (itemView != null) {
                ImageView thumbView = (ImageView) itemView.findViewById(R.id.iv_thum);
                thumbView.getGlobalVisibleRect(bounds);
            }
            mThumbViewInfoList.get(i).setBounds(bounds);
        }
    }

    /**
     * Adapter over the activity's dataList. Rows are maps whose nested lists (images, likes,
     * comments) are stored as JSON strings and parsed again on each bind.
     */
    public class Adapter_One extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;

        public Adapter_One(Context c, List<Map<String, Object>> listData) {
            mInflater = LayoutInflater.from(c);
            this.mData = listData;
        }

        /**
         * A null list counts as empty. getItem returns null for it instead of throwing.
         */
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Row views are recycled, so each bind must reset every view it touches. This is why
         * panels are emptied with removeAllViews and visibilities are set in both branches.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            class ViewHolder {
                public ImageView iv_headimg;
                public TextView tv_name;
                public TextView tv_title;
                public NoScrollGridView gv_images;
                public TextView tv_time;
                public Button btn_pinglun;
                public Button btn_zan;

                public RelativeLayout rl_dianzan;
                public View v_line;
                public RelativeLayout rl_pinglun;
                /**
                 * The momentCode this row view was last fully bound to. It is null on a fresh
                 * view, so the first bind always counts as stale.
                 */
                public String boundCode;
            }

            // General ListView optimization code.
            final ViewHolder holder;

            // The row layout is inflated with a null parent, and the holder is stored in the
            // view's tag so that recycled views skip the findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_pyq_ac_lv_item, null);

                holder = new ViewHolder();

                holder.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.gv_images = (NoScrollGridView) convertView.findViewById(R.id.gv_images);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);

                holder.btn_pinglun = (Button) convertView.findViewById(R.id.btn_pinglun);
                holder.btn_zan = (Button) convertView.findViewById(R.id.btn_zan);

                holder.rl_dianzan = (RelativeLayout) convertView.findViewById(R.id.rl_dianzan);
                holder.v_line = (View) convertView.findViewById(R.id.v_line);
                holder.rl_pinglun = (RelativeLayout) convertView.findViewById(R.id.rl_pinglun);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // listViewUpdateTag decides how much of a row is rebound. "loadData" and "scroll"
            // rebind everything. "dianzan" and "pinglun" rebind only the like button and the like
            // and comment panels. Any other value, such as "delete", leaves the row's views as
            // they already are. A row view not yet showing its moment always gets the whole bind.
            String boundCode = mData.get(position).get("momentCode").toString();
            // Reads momentCode from the map without a null check. A row without that key throws
            // here.
            boolean stale = !boundCode.equals(holder.boundCode);
            if (listViewUpdateTag.equals("loadData") || listViewUpdateTag.equals("scroll") || stale) {
                holder.boundCode = boundCode;
                //加载数据
                String headImg = mData.get(position).get("userHeadImg").toString();
                // The server sends a relative image path, so the host prefix is added before
                // loading. Glide shows def_none if the load fails.
                headImg = MyCommon.getImgHost + headImg;

                String dt = MyCommon.dealDateFormat(mData.get(position).get("createTime").toString());

                Glide.with(mContext).load(headImg).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(holder.iv_headimg);
                holder.tv_name.setText(mData.get(position).get("userName").toString());
                holder.tv_title.setText(mData.get(position).get("title").toString());
                holder.tv_time.setText(dt);

                // The author's code is captured for the click handlers below. It decides whether a
                // tap opens the current user's own profile or another user's profile.
                final String userCode = mData.get(position).get("userCode").toString();

                holder.iv_headimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current user is read from the "FrontUser" preferences at click time.
                        // MineDataActivity opens for your own moment, and UserDataActivity opens
                        // for anyone else with their code passed as userCodeClient.
                        String userCodeCurrent = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                        if (userCodeCurrent.equals(userCode)) {
                            //单独创建activity当前用户的详情
                            Intent intent = new Intent(MomentStranger2Activity.this.mContext, MineDataActivity.class);
                            MomentStranger2Activity.this.startActivity(intent);
                        } else {
                            Intent intent = new Intent(MomentStranger2Activity.this.mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            MomentStranger2Activity.this.startActivity(intent);
                        }
                    }
                });

                holder.tv_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userCodeCurrent = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                        if (userCodeCurrent.equals(userCode)) {
                            //单独创建activity当前用户的详情
                            Intent intent = new Intent(MomentStranger2Activity.this.mContext, MineDataActivity.class);
                            MomentStranger2Activity.this.startActivity(intent);
                        } else {
                            Intent intent = new Intent(MomentStranger2Activity.this.mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            MomentStranger2Activity.this.startActivity(intent);
                        }
                    }
                });

                // Column count is the image count capped at 3. For example, 5 images give 3
                // columns in a grid 230 times the screen rate wide, and 2 images give 2 columns in
                // a grid 170 times the rate wide.
                final List<Map<String, Object>> list_imgs = MyCommon.getlistForJson(mData.get(position).get("listMomentImg").toString());
                //gv_images
                int num = 3;
                if (list_imgs.size() > 3) {
                    num = 3;
                } else {
                    num = list_imgs.size();
                }

                // With zero images none of these width branches runs, so a recycled view keeps the
                // layout params set by its previous bind.
                if (num == 1) {
                    int widh = (int) (100 * MyCommon.getScreenRate(MomentStranger2Activity.this.mContext));
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(widh, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(params1);
                }

                if (num == 2) {
                    int widh = (int) (170 * MyCommon.getScreenRate(MomentStranger2Activity.this.mContext));
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(widh, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(params1);
                }

                if (num == 3) {
                    int widh = (int) (230 * MyCommon.getScreenRate(MomentStranger2Activity.this.mContext));
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(widh, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(params1);
                }

                holder.gv_images.setNumColumns(num);
                // ninegridImage
                List<String> list_src = new ArrayList<String>();
                // mThumbViewInfoList and list_src are filled in the same loop, so they stay the
                // same length and order. NineGridAdapter looks up the view info by the same
                // position it uses for the URL.
                final ArrayList<UserViewInfo> mThumbViewInfoList = new ArrayList<>();
                for (int i = 0; i < list_imgs.size(); i++) {
                    String url = list_imgs.get(i).get("url").toString();
                    url = MyCommon.getImgHost + url;
                    UserViewInfo userViewInfo = new UserViewInfo(url);
                    mThumbViewInfoList.add(userViewInfo);
                    list_src.add(url);
                }

                final NoScrollGridView listView = holder.gv_images;
                NoScrollGridView gridview = holder.gv_images;
                // A new grid adapter is made on every full bind. The previous row's images are
                // never shown on a recycled view.
                NineGridAdapter myAdapter = new NineGridAdapter(mThumbViewInfoList, list_src);

                gridview.setAdapter(myAdapter);
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                        // Thumbnail bounds are measured at tap time, not at bind time, so they
                        // match where the grid is currently on screen.
                        int firstCompletelyVisiblePos = listView.getFirstVisiblePosition();
                        computeBoundsBackward(listView, firstCompletelyVisiblePos, mThumbViewInfoList);
                        GPreviewBuilder.from(MomentStranger2Activity.this)
                                .setData(mThumbViewInfoList)
                                .setCurrentIndex(pos)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start();
                    }
                });

                final String item_id = mData.get(position).get("momentCode").toString();

                // Toggles the comment box for this moment, as a plain comment with no reply
                // target. Tapping again while it is open closes it, whichever row opened it.
                holder.btn_pinglun.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pinglunViewTag.equals("hidden")) {
                            visible_pinglun_view(item_id, "");
                        } else {
                            hidden_pinglun_view();
                        }
                    }
                });

                // isSupported is captured at bind time. The click listener sends an unlike (code
                // 7) when it is "true" and a like (code 6) when it is "false", and does nothing
                // for any other value.
                final String tag_dianzan = mData.get(position).get("isSupported").toString();
                if (tag_dianzan.equals("true")) {
                    holder.btn_zan.setText(MomentStranger2Activity.this.getResources().getString(R.string.pyq_support_not));
                }
                if (tag_dianzan.equals("false")) {
                    holder.btn_zan.setText(MomentStranger2Activity.this.getResources().getString(R.string.pyq_support));
                }

                holder.btn_zan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tag_dianzan.equals("true")) {
                            //取消点赞
                            dianzan_cancel(item_id);
                        }
                        if (tag_dianzan.equals("false")) {
                            // 点赞
                            dianzan(item_id);
                        }
                    }
                });

                //当前用户的动态隐藏评论和点赞按钮
                if (userCode.equals(MomentStranger2Activity.this.getUserCode())) {
                    // The author check uses getUserCode(), not the preferences value that the
                    // avatar click uses. When the two match, the user's own moments show no
                    // comment or like buttons.
                    holder.btn_pinglun.setVisibility(View.GONE);
                    holder.btn_zan.setVisibility(View.GONE);
                } else {
                    holder.btn_pinglun.setVisibility(View.VISIBLE);
                    holder.btn_zan.setVisibility(View.VISIBLE);
                }

                //点赞
                List<Map<String, Object>> list_quan = MyCommon.getlistForJson(mData.get(position).get("listMomentSupportDTO").toString());
                // The likes panel is emptied before the new flow layout is added. Otherwise a
                // recycled view would stack layouts from earlier binds. The panel is shown only if
                // there are supporters.
                myfl_pyquan = new MYFlowLayoutPYQuan(MomentStranger2Activity.this.mContext, list_quan);
                holder.rl_dianzan.removeAllViews();
                holder.rl_dianzan.addView(myfl_pyquan);
                if (list_quan.size() > 0) {
                    holder.rl_dianzan.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_dianzan.setVisibility(View.GONE);
                }

                //评论
                List<Map<String, Object>> list_pl = MyCommon.getlistForJson(mData.get(position).get("listMomentCommentDTO").toString());
                myfl_pyqpl = new MYFlowLayoutPyqPl(MomentStranger2Activity.this.mContext, list_pl);
                holder.rl_pinglun.removeAllViews();
                holder.rl_pinglun.addView(myfl_pyqpl);
                if (list_pl.size() > 0) {
                    holder.rl_pinglun.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_pinglun.setVisibility(View.GONE);
                }

                // The divider appears only when both likes and comments are present, to separate
                // the two panels.
                if (list_quan.size() > 0 && list_pl.size() > 0) {
                    holder.v_line.setVisibility(View.VISIBLE);
                } else {
                    holder.v_line.setVisibility(View.GONE);
                }
            }

            // Runs for every non-stale visible row after a like or comment reply, not only the row
            // that changed. Button visibility and boundCode are left as the full bind set them.
            if (!stale && (listViewUpdateTag.equals("dianzan") || listViewUpdateTag.equals("pinglun"))) {
                //仅仅更新点赞和评论的内容
                final String item_id = mData.get(position).get("momentCode").toString();

                // The click listener must be rebuilt here, because the one from the full bind
                // captured the old isSupported value and would send the opposite request.
                final String tag_dianzan = mData.get(position).get("isSupported").toString();

                if (tag_dianzan.equals("true")) {
                    holder.btn_zan.setText(MomentStranger2Activity.this.getResources().getString(R.string.pyq_support_not));
                }
                if (tag_dianzan.equals("false")) {
                    holder.btn_zan.setText(MomentStranger2Activity.this.getResources().getString(R.string.pyq_support));
                }

                holder.btn_zan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tag_dianzan.equals("true")) {
                            //取消点赞
                            dianzan_cancel(item_id);
                        }
                        if (tag_dianzan.equals("false")) {
                            // 点赞
                            dianzan(item_id);
                        }
                    }
                });

                //点赞
                List<Map<String, Object>> list_quan = MyCommon.getlistForJson(mData.get(position).get("listMomentSupportDTO").toString());
                // This is the same rebuild of the likes panel, comments panel and divider as in
                // the full bind, using the updated JSON strings in the row map.
                myfl_pyquan = new MYFlowLayoutPYQuan(MomentStranger2Activity.this.mContext, list_quan);
                holder.rl_dianzan.removeAllViews();
                holder.rl_dianzan.addView(myfl_pyquan);
                if (list_quan.size() > 0) {
                    holder.rl_dianzan.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_dianzan.setVisibility(View.GONE);
                }

                //评论
                List<Map<String, Object>> list_pl = MyCommon.getlistForJson(mData.get(position).get("listMomentCommentDTO").toString());
                myfl_pyqpl = new MYFlowLayoutPyqPl(MomentStranger2Activity.this.mContext, list_pl);
                holder.rl_pinglun.removeAllViews();
                holder.rl_pinglun.addView(myfl_pyqpl);
                if (list_pl.size() > 0) {
                    holder.rl_pinglun.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_pinglun.setVisibility(View.GONE);
                }

                if (list_quan.size() > 0 && list_pl.size() > 0) {
                    holder.v_line.setVisibility(View.VISIBLE);
                } else {
                    holder.v_line.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    //图片展示
    private class NineGridAdapter extends CommonAdapter<String> {

        /**
         * Same order as the source URL list. convert uses position to pair each thumbnail with its
         * view info.
         */
        private ArrayList<UserViewInfo> mThumbViewInfoList;

        public NineGridAdapter(ArrayList<UserViewInfo> thumbViewInfoList, List<String> srcs) {
            super(MomentStranger2Activity.this, R.layout.item_image, srcs);

            mThumbViewInfoList = thumbViewInfoList;
        }

        @Override
        protected void convert(ViewHolder holder, String s, int position) {
            ImageView img = holder.getView(R.id.iv_thum);
            Glide.with(MomentStranger2Activity.this).load(s).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(img);
            // Stores the thumbnail's UserViewInfo on the ImageView under the iv_thum id key, so
            // that image and entry stay paired.
            img.setTag(R.id.iv_thum, mThumbViewInfoList.get(position));
        }
    }

    //点赞
    private void dianzan(String item_id) {
        // currentMomentCode must be set before the request, because the code 6 reply handler uses
        // it to find the row. A later request made before this reply arrives replaces it.
        currentMomentCode = item_id;

        String userCodeCurrent = MyCommon.get_sp(mContext, "FrontUser", "userCode");
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timestr);
            json.put("sign", sign);
            json.put("userCode", userCodeCurrent);
            json.put("momentCode", item_id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Moment/AddDeleteMomentSupport");
        // Like and unlike post to the same endpoint with the same body. Only the request code
        // differs, and it decides whether the reply sets isSupported to "true" or "false".
        this.com_post_data_json(url, json, 6);
    }

    //取消点赞
    private void dianzan_cancel(String item_id) {
        // Identical to dianzan except for request code 7, whose reply marks the row as not
        // supported.
        currentMomentCode = item_id;

        String userCodeCurrent = MyCommon.get_sp(mContext, "FrontUser", "userCode");
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timestr);
            json.put("sign", sign);
            json.put("userCode", userCodeCurrent);
            json.put("momentCode", item_id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Moment/AddDeleteMomentSupport");
        this.com_post_data_json(url, json, 7);
    }

    //发表评论
    private void send_msg() {
        // The target moment is recorded before the empty check. A blank or whitespace-only message
        // returns without sending anything, leaving the box and draft untouched.
        currentMomentCode = pinglun_item_id;

        String msg = et_msg.getText().toString().trim();
        if (msg.equals("")) {
            return;
        }

        String userCodeCurrent = MyCommon.get_sp(mContext, "FrontUser", "userCode");
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timestr);
            json.put("sign", sign);
            json.put("userCode", userCodeCurrent);
            // toUserCode is empty for a direct comment from a row button and holds the reply
            // target when the box was opened by a "huifu_pinglun" broadcast.
            json.put("toUserCode", pinglun_to_uid);
            json.put("momentCode", pinglun_item_id);
            json.put("msg", msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Moment/AddMomentComment");
        this.com_post_data_json(url, json, 8);
    }

    //删除评论
    private void send_msg_cancel() {
        // The body names only the comment to delete. currentMomentCode comes from the broadcast's
        // moment id so that the code 9 reply updates the right row.
        currentMomentCode = pinglun_item_id_cancel;

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timestr);
            json.put("sign", sign);
            json.put("momentCommentCode", pinglun_pl_item_id_cancel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Moment/DeleteMomentComment");
        this.com_post_data_json(url, json, 9);
    }

    //显示评论框
    private void visible_pinglun_view(String item_id, String toUid) {
        // The state is read before pinglunViewTag is overwritten, because it decides how the
        // keyboard is shown below.
        boolean wasHidden = pinglunViewTag.equals("hidden");
        pinglunViewTag = "visible";

        rl_bottom.setVisibility(View.VISIBLE);
        et_msg.setFocusable(true);
        et_msg.setFocusableInTouchMode(true);
        et_msg.requestFocus();
        // toggleSoftInput flips the keyboard, so it is used only when the box was hidden, which
        // means the keyboard was hidden too.
        if (wasHidden) {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        } else {
            inputMethodManager.showSoftInput(et_msg, 0);
        }

        // The targets are set last, overwriting whatever an earlier open stored. The next send
        // goes to this moment and reply target.
        pinglun_item_id = item_id;
        pinglun_to_uid = toUid;
    }

    //隐藏评论框
    private void hidden_pinglun_view() {
        // Called from the comment toggle and from every scroll state change. Closing the box
        // discards any typed draft.
        pinglunViewTag = "hidden";

        rl_bottom.setVisibility(View.GONE);
        et_msg.setFocusable(false);
        et_msg.setFocusableInTouchMode(false);
        et_msg.clearFocus();
        et_msg.setText("");
        // The keyboard is hidden through the input's window token, since the input has just lost
        // focus.
        inputMethodManager.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);

        // All four target ids are cleared, so a send after closing has no moment or reply target.
        pinglun_item_id = "";
        pinglun_to_uid = "";

        pinglun_item_id_cancel = "";
        pinglun_pl_item_id_cancel = "";
    }
}
