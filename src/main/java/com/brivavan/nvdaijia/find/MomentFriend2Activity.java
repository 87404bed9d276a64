/*
 * Shows a paged feed of moments in a pull-to-refresh list and lets the user like or unlike a
 * moment, comment on it, reply to a comment and delete a comment. Each action builds a signed JSON
 * body (timeStr plus a sign made from it), posts it through the inherited com_post_data_json or
 * com_post_data_json_hidden with a numeric code, and receive_data_json branches on that same code
 * to rewrite dataList. dataList is the one list the adapter reads, so each reply branch changes it
 * in place and sets listViewUpdateTag before notifyDataSetChanged to choose how much each row
 * rebinds. currentMomentCode must be set before a like, unlike, comment or delete request is sent,
 * because the reply branches find the row to rebuild by it. In-app broadcasts reload the feed,
 * open the comment bar for a reply, or ask the user to confirm a comment deletion.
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

public class MomentFriend2Activity extends BaseActivity {
    private PullToRefreshListView mPullRefreshListView;//下拉列表
    private ImageButton ib_add;
    private Adapter_One adapter_one;
    /**
     * haveornot is 1 while more pages may exist and 0 once a page came back shorter than pageSize,
     * and pageIndex is the next page to request. Every path that loads page one first sets
     * pageIndex to 1, pageSize to 10 and haveornot to 1.
     */
    private int haveornot, pageIndex, pageSize;//是否有数据
    /**
     * Adapter_One holds this same list object, so it is cleared and refilled in place and never
     * reassigned, because a new list here would leave the adapter showing the old one. Each entry
     * is a map whose values getView reads with toString, such as momentCode, title, createTime,
     * userCode, userName, userHeadImg, listMomentImg, listMomentCommentDTO, isSupported and
     * listMomentSupportDTO.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * Decides how much getView binds. "loadData" and "scroll" bind the whole row, while "dianzan"
     * and "pinglun" rebind only the like button and the like and comment lists. Any other value
     * binds nothing, so each row keeps whatever it last showed. A row view not yet showing its
     * moment always gets the whole bind.
     */
    private String listViewUpdateTag = "";

    private RelativeLayout rl_bottom;
    private EditText et_msg;
    private Button btn_fs;
    /**
     * Holds "hidden" or "visible". btn_pinglun toggles on it, and visible_pinglun_view uses it to
     * choose between toggling the keyboard and only showing it.
     */
    private String pinglunViewTag = "hidden";//评论view是否显示
    /**
     * Target moment and reply-to user for the next comment, set by visible_pinglun_view and read
     * by send_msg. btn_pinglun passes an empty to-user, while a huifu_pinglun broadcast passes the
     * one named in its extras.
     */
    private String pinglun_item_id = "";
    private String pinglun_to_uid = "";
    /**
     * Moment and comment codes taken from a delete_pinglun broadcast and read by send_msg_cancel
     * once the dialog is confirmed. hidden_pinglun_view resets both to empty.
     */
    private String pinglun_item_id_cancel = "";
    private String pinglun_pl_item_id_cancel = "";
    /**
     * Moment whose reply is awaited, because reply branches 5 to 9 of receive_data_json match rows
     * against it. It is overwritten by each like, unlike, comment and delete request just before
     * that request is sent.
     */
    private String currentMomentCode = "";

    /**
     * Fetched once in onCreate and used to raise and lower the keyboard together with the comment
     * bar.
     */
    private InputMethodManager inputMethodManager;

    /**
     * These point at the flow layouts built by the most recent getView call. Each bind creates new
     * ones and puts them into its own row, so the fields only ever refer to the last row bound.
     */
    private MYFlowLayoutPYQuan myfl_pyquan;
    private MYFlowLayoutPyqPl myfl_pyqpl;

    /**
     * Runs on the main thread for the three actions registered in onCreate. An intent has a single
     * action, so at most one of the independent if blocks below runs.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            // A new moment was posted, so paging is reset and page one is reloaded through code 4,
            // which replaces dataList without touching the refresh header.
            if (action.equals("pyquan_add_ok")) {
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadDataNotify();
            }

            if (action.equals("delete_pinglun")) {
                // The codes go into fields rather than being captured, because the confirm button
                // calls send_msg_cancel, which reads them from those fields.
                pinglun_item_id_cancel = intent.getStringExtra("pyq_item_id");
                pinglun_pl_item_id_cancel = intent.getStringExtra("pl_item_id");

                CustomDialog.Builder customBuilder = new CustomDialog.Builder(mContext);
                customBuilder
                        .setTitle(getResources().getString(R.string.label_tips))
                        .setMessage(getResources().getString(R.string.label_confirm))
                        .setPositiveButton(getResources().getString(R.string.label_ok),
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface dialog,
                                                        int which) {
                                        // send_msg_cancel posts the delete, and its reply comes
                                        // back as code 9, which rebuilds that moment's comment
                                        // list.
                                        dialog.dismiss();
                                        send_msg_cancel();

                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.label_cancel),
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface dialog,
                                                        int which) {
                                        // Cancelling leaves both cancel codes set until the next
                                        // hidden_pinglun_view call clears them.
                                        dialog.dismiss();
                                    }
                                });
                customBuilder.create().show();
            }

            // Reply to an existing comment: the to_uid extra later becomes the request's
            // toUserCode, and the comment bar opens for that moment.
            if (action.equals("huifu_pinglun")) {
                pinglun_item_id = intent.getStringExtra("pyq_item_id");
                pinglun_to_uid = intent.getStringExtra("to_uid");
                visible_pinglun_view(pinglun_item_id, pinglun_to_uid);
            }
        }
    };


    /**
     * Registers the receiver, wires the buttons and the list, attaches the adapter and then
     * requests page one. The adapter has to be attached before loadData, because the reply branch
     * calls notifyDataSetChanged on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_moment_friend2);


        //注册 广播
        IntentFilter intentFilter = new IntentFilter();
        // These action strings must match the ones tested in mBroadcastReceiver. An action tested
        // there but not added here is never delivered.
        intentFilter.addAction("pyquan_add_ok");
        intentFilter.addAction("delete_pinglun");
        intentFilter.addAction("huifu_pinglun");
        // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, which limits
        // it to broadcasts sent from within this app. Below that, the two-argument form is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // Sets the image loader used by the preview screen that a thumbnail tap starts, so it is
        // in place before any thumbnail can be tapped.
        ZoomMediaLoader.getInstance().init(new TestImageLoader());



        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ib_add = (ImageButton) findViewById(R.id.ib_add);
        ib_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(mContext, MomentAddActivity.class);
                intent.putExtra("from", "");
                startActivity(intent);
            }
        });

        rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        et_msg = (EditText) findViewById(R.id.et_msg);
        btn_fs = (Button) findViewById(R.id.btn_fs);
        btn_fs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // send_msg does nothing when the trimmed text is empty, so pressing the button on
                // an empty box sends no request.
                send_msg();
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(mContext.INPUT_METHOD_SERVICE);//输入控制

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // OnRefreshListener2 gives separate callbacks for pulling the header down and pulling the
        // footer up.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The label is the current date and time in abbreviated form, shown as the
                // last-updated text on the loading layout.
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);// 更新时间
                // A pull-down restarts paging. The code 2 reply then clears dataList and fills it
                // with page one.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // 更新时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The next page is requested only while the previous reply was a full page. After
                // a short page haveornot stays 0 until a pull-down or a pyquan_add_ok broadcast
                // resets it.
                if (haveornot == 1) {

                    loadData("pullUp");
                } else {
                    // Completion is posted 50 ms later instead of being called inline, so the
                    // footer is released on a later pass of the main loop rather than inside this
                    // refresh callback.
                    final Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    };

                    handler.postDelayed(r, 50);
                }
            }
        });

        // Mode.BOTH enables both the header and the footer, so either of the two callbacks above
        // can fire.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH); //设置可滚动的上下
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.e("mPullRefreshListView", "onScrollStateChanged");
                // Any change of scroll state sets the tag to "scroll", so rows bound afterwards
                // get a full bind. It also closes the comment bar, which clears its text and all
                // four target ids.
                listViewUpdateTag = "scroll";

                hidden_pinglun_view();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.e("mPullRefreshListView", "onScroll");
            }
        });


        // getLoadingLayoutProxy(true, false) returns the header layout only, and (false, true)
        // below returns the footer layout only.
        ILoadingLayout startLabels = mPullRefreshListView
                .getLoadingLayoutProxy(true, false);// 得到头部的loading图层
        startLabels.setPullLabel(getResources().getString(R.string.label_pull)); // 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        startLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 下来达到一定距离时，显示的提示


        ILoadingLayout endLabels = mPullRefreshListView
                .getLoadingLayoutProxy(false, true);// 得到底部的loading图层
        endLabels.setPullLabel(getResources().getString(R.string.label_pullup)); // 刚上拉时，显示的提示
        endLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        endLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 上拉达到一定距离时，显示的提示


        // The adapter receives the very dataList instance that receive_data_json edits, so each
        // change shows after notifyDataSetChanged.
        adapter_one = new Adapter_One(mContext, dataList);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);

        // On start the first page is requested just as a pull-down would request it: code 2
        // replaces dataList and releases the header.
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        loadData("pullDown");
    }


    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Without it the receiver would stay registered
        // after the activity is destroyed.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }


    /**
     * Builds the page request from the current pageIndex and pageSize, so callers set those first.
     * "pullDown" sends code 2, which replaces the list, and any other value sends code 3, which
     * appends to it. A JSONException while filling the body is only printed, and the request still
     * goes out with whatever keys were already put.
     */
    private void loadData(final String operate) {

        // The sign is derived from this timestr, so the two are sent together in the same body.
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject getData = new JSONObject();
        try {
            getData.put("timeStr", timestr);
            getData.put("sign", sign);
            getData.put("userCode", getUserCode());

            getData.put("pageIndex", pageIndex);
            getData.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String actionName = "Moment/PageForFind";
        String httpUrl = MyCommon.getHttpUrl(actionName);

        if (operate.equals("pullDown")) {
            com_post_data_json_hidden(httpUrl, getData, 2);
        } else {
            com_post_data_json_hidden(httpUrl, getData, 3);
        }

    }

    /**
     * Same body and endpoint as loadData, but it sends code 4, whose reply replaces the list
     * without calling onRefreshComplete.
     */
    private void loadDataNotify() {

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject getData = new JSONObject();
        try {
            getData.put("timeStr", timestr);
            getData.put("sign", sign);
            getData.put("userCode", getUserCode());

            getData.put("pageIndex", pageIndex);
            getData.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }


        String actionName = "Moment/PageForFind";
        String httpUrl = MyCommon.getHttpUrl(actionName);

        com_post_data_json_hidden(httpUrl, getData, 4);
    }

    /**
     * Each branch is chosen by the code sent with the request. Every branch catches any exception
     * and prints it, and codes 2 and 3 also release the refresh view in that case.
     */
    @Override
    protected void receive_data_json(Object data, int send_data_code) {
        // Reply for page one. With pageSize 10, a list of 10 moves pageIndex from 1 to 2 so the
        // next pull-up asks for page 2, while a list of 6 sets haveornot to 0 and leaves pageIndex
        // at 1.
        if (send_data_code == 2) {
            try {

                JSONObject response = (JSONObject) data;
                JSONObject jsonPage = response.getJSONObject("pageInfo");
                JSONArray array = jsonPage.getJSONArray("list");
                String backData = array.toString();
                List list = MyCommon.getlistForJson(backData);

                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                // The list is cleared only after the parse above has succeeded, so a malformed
                // reply leaves the old rows on screen.
                if (dataList.size() > 0) {
                    dataList.clear();
                }

                for (int i = 0; i < list.size(); i++) {
                    dataList.add((Map<String, Object>) list.get(i));
                }
                // This releases the header on success; if parsing throws, the catch releases it.
                mPullRefreshListView.onRefreshComplete();
                // Set before notify so that getView does a full bind of every row.
                listViewUpdateTag = "loadData";

                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        // Next page: the same paging rule as code 2, but the rows are appended to dataList instead
        // of replacing it. After two full pages of 10, a reply of 4 gives 24 rows and sets
        // haveornot to 0.
        if (send_data_code == 3) {
            try {

                JSONObject response = (JSONObject) data;
                JSONObject jsonPage = response.getJSONObject("pageInfo");
                JSONArray array = jsonPage.getJSONArray("list");
                String backData = array.toString();
                List list = MyCommon.getlistForJson(backData);

                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                for (int i = 0; i < list.size(); i++) {
                    dataList.add((Map<String, Object>) list.get(i));
                }

                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        // Reload after a new moment was added: the same as code 2, except that the refresh header
        // is never touched.
        if (send_data_code == 4) {
            try {

                JSONObject response = (JSONObject) data;
                JSONObject jsonPage = response.getJSONObject("pageInfo");
                JSONArray array = jsonPage.getJSONArray("list");
                String backData = array.toString();
                List list = MyCommon.getlistForJson(backData);

                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                if (dataList.size() > 0) {
                    dataList.clear();
                }

                for (int i = 0; i < list.size(); i++) {
                    dataList.add((Map<String, Object>) list.get(i));
                }
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Drops the first row whose momentCode equals currentMomentCode, and the break stops after
        // that one removal. If no row matches, the list stays unchanged. The reply data itself is
        // not read.
        if (send_data_code == 5) {
            try {

                for (int i = 0; i < dataList.size(); i++) {
                    String momentCode_need_remove = dataList.get(i).get("momentCode").toString();
                    if (momentCode_need_remove.equals(currentMomentCode)) {
                        dataList.remove(i);
                        break;
                    }

                }
                // With "delete", neither bind block runs for a row whose view still shows the same
                // moment. Rows that shift up after the removal now show a different moment, so the
                // stale check gives them a full bind. Removing row 3 of 10, for example, rebinds
                // the views that now show the former rows 4 to 10.
                listViewUpdateTag = "delete";
                adapter_one.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Like reply: the response's listMomentSupportDTO replaces the moment's like list and
        // isSupported becomes "true". The matching row is rebuilt as a new HashMap from its old
        // values converted to strings. The other rows are reused as they are, and dataList is
        // refilled in the same order.
        if (send_data_code == 6) {
            try {


                JSONObject jsonObj = (JSONObject) data;

                JSONArray array_dianzan_list = jsonObj.getJSONArray("listMomentSupportDTO");


                List list = new ArrayList();
                for (int i = 0; i < dataList.size(); i++) {
                    Map item_data = new HashMap();

                    String item_id = dataList.get(i).get("momentCode").toString();
                    if (item_id.equals(currentMomentCode)) {

                        String title = dataList.get(i).get("title").toString();
                        String createTime = dataList.get(i).get("createTime").toString();
                        String userCode2 = dataList.get(i).get("userCode").toString();
                        String userName = dataList.get(i).get("userName").toString();
                        String userHeadImg = dataList.get(i).get("userHeadImg").toString();
                        String listMomentImg = dataList.get(i).get("listMomentImg").toString();
                        // Every copied key must be present in the old map, since a missing one
                        // makes toString throw. In that case the catch runs before dataList is
                        // cleared, so the list stays as it was.
                        String listMomentCommentDTO = dataList.get(i).get("listMomentCommentDTO").toString();

                        item_data.put("momentCode", item_id);
                        item_data.put("title", title);
                        item_data.put("createTime", createTime);
                        item_data.put("userCode", userCode2);
                        item_data.put("userName", userName);
                        item_data.put("userHeadImg", userHeadImg);
                        item_data.put("listMomentImg", listMomentImg);
                        item_data.put("listMomentCommentDTO", listMomentCommentDTO);
                        item_data.put("isSupported", "true");
                        item_data.put("listMomentSupportDTO", array_dianzan_list.toString());

                        //更改源数据
                        list.add(item_data);
                    } else {
                        list.add(dataList.get(i));
                    }
                }

                // Refilled in place rather than reassigned, because the adapter holds this same
                // list object.
                dataList.clear();
                for (int i = 0; i < list.size(); i++) {
                    dataList.add((Map<String, Object>) list.get(i));
                }

                // "dianzan" rebinds only the like button, the like list and the comment list of
                // rows whose view still shows the same moment.
                listViewUpdateTag = "dianzan";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Unlike reply: the same as code 6, except that isSupported becomes "false", so the button
        // goes back to the like label.
        if (send_data_code == 7) {
            try {

                JSONObject jsonObj = (JSONObject) data;

                JSONArray array_dianzan_list = jsonObj.getJSONArray("listMomentSupportDTO");


                List list = new ArrayList();
                for (int i = 0; i < dataList.size(); i++) {
                    Map item_data = new HashMap();

                    String item_id = dataList.get(i).get("momentCode").toString();
                    if (item_id.equals(currentMomentCode)) {

                        String title = dataList.get(i).get("title").toString();
                        String createTime = dataList.get(i).get("createTime").toString();
                        String userCode2 = dataList.get(i).get("userCode").toString();
                        String userName = dataList.get(i).get("userName").toString();
                        String userHeadImg = dataList.get(i).get("userHeadImg").toString();
                        String listMomentImg = dataList.get(i).get("listMomentImg").toString();
                        String listMomentCommentDTO = dataList.get(i).get("listMomentCommentDTO").toString();

                        item_data.put("momentCode", item_id);
                        item_data.put("title", title);
                        item_data.put("createTime", createTime);
                        item_data.put("userCode", userCode2);
                        item_data.put("userName", userName);
                        item_data.put("userHeadImg", userHeadImg);
                        item_data.put("listMomentImg", listMomentImg);
                        item_data.put("listMomentCommentDTO", listMomentCommentDTO);
                        item_data.put("isSupported", "false");
                        item_data.put("listMomentSupportDTO", array_dianzan_list.toString());

                        //更改源数据
                        list.add(item_data);
                    } else {
                        list.add(dataList.get(i));
                    }
                }

                dataList.clear();
                for (int i = 0; i < list.size(); i++) {
                    dataList.add((Map<String, Object>) list.get(i));
                }

                listViewUpdateTag = "dianzan";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Comment reply: the response's listMomentCommentDTO replaces the moment's comment list,
        // while isSupported and the like list are copied unchanged from the old row.
        if (send_data_code == 8) {
            try {

                JSONObject jsonObj = (JSONObject) data;
                JSONArray array_pinglun_list = jsonObj.getJSONArray("listMomentCommentDTO");


                List list = new ArrayList();
                for (int i = 0; i < dataList.size(); i++) {
                    Map item_data = new HashMap();

                    String item_id = dataList.get(i).get("momentCode").toString();
                    if (item_id.equals(currentMomentCode)) {

                        String title = dataList.get(i).get("title").toString();
                        String createTime = dataList.get(i).get("createTime").toString();
                        String userCode2 = dataList.get(i).get("userCode").toString();
                        String userName = dataList.get(i).get("userName").toString();
                        String userHeadImg = dataList.get(i).get("userHeadImg").toString();
                        String listMomentImg = dataList.get(i).get("listMomentImg").toString();

                        item_data.put("momentCode", item_id);
                        item_data.put("title", title);
                        item_data.put("createTime", createTime);
                        item_data.put("userCode", userCode2);
                        item_data.put("userName", userName);
                        item_data.put("userHeadImg", userHeadImg);
                        item_data.put("listMomentImg", listMomentImg);
                        item_data.put("listMomentCommentDTO", array_pinglun_list.toString());

                        String isSupported = dataList.get(i).get("isSupported").toString();
                        String listMomentSupportDTO = dataList.get(i).get("listMomentSupportDTO").toString();

                        item_data.put("isSupported", isSupported);
                        item_data.put("listMomentSupportDTO", listMomentSupportDTO);

                        //更改源数据
                        list.add(item_data);
                    } else {
                        list.add(dataList.get(i));
                    }
                }

                dataList.clear();
                for (int i = 0; i < list.size(); i++) {
                    dataList.add((Map<String, Object>) list.get(i));
                }

                listViewUpdateTag = "pinglun";
                adapter_one.notifyDataSetChanged();

                // The box is emptied only after the reply has been applied. If parsing throws, the
                // typed text stays in the box.
                et_msg.setText("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Delete-comment reply: the same rebuild as code 8, using the comment list the response
        // returns after the deletion. The input box is not cleared here.
        if (send_data_code == 9) {
            try {

                JSONObject jsonObj = (JSONObject) data;
                JSONArray array_pinglun_list = jsonObj.getJSONArray("listMomentCommentDTO");


                List list = new ArrayList();
                for (int i = 0; i < dataList.size(); i++) {
                    Map item_data = new HashMap();

                    String item_id = dataList.get(i).get("momentCode").toString();
                    if (item_id.equals(currentMomentCode)) {

                        String title = dataList.get(i).get("title").toString();
                        String createTime = dataList.get(i).get("createTime").toString();
                        String userCode2 = dataList.get(i).get("userCode").toString();
                        String userName = dataList.get(i).get("userName").toString();
                        String userHeadImg = dataList.get(i).get("userHeadImg").toString();
                        String listMomentImg = dataList.get(i).get("listMomentImg").toString();

                        item_data.put("momentCode", item_id);
                        item_data.put("title", title);
                        item_data.put("createTime", createTime);
                        item_data.put("userCode", userCode2);
                        item_data.put("userName", userName);
                        item_data.put("userHeadImg", userHeadImg);
                        item_data.put("listMomentImg", listMomentImg);
                        item_data.put("listMomentCommentDTO", array_pinglun_list.toString());

                        String isSupported = dataList.get(i).get("isSupported").toString();
                        String listMomentSupportDTO = dataList.get(i).get("listMomentSupportDTO").toString();

                        item_data.put("isSupported", isSupported);
                        item_data.put("listMomentSupportDTO", listMomentSupportDTO);

                        //更改源数据
                        list.add(item_data);
                    } else {
                        list.add(dataList.get(i));
                    }
                }

                dataList.clear();
                for (int i = 0; i < list.size(); i++) {
                    dataList.add((Map<String, Object>) list.get(i));
                }

                listViewUpdateTag = "pinglun";

                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Row adapter over dataList. getView reads listViewUpdateTag and each holder's boundCode to
     * choose between a full bind, a rebind of only the likes and comments, or leaving the row as
     * it is.
     */
    public class Adapter_One extends BaseAdapter {
        private List<Map<String, Object>> mData;
        private LayoutInflater mInflater;

        public Adapter_One(Context context,
                           List<Map<String, Object>> list) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = list;
        }

        public int getCount() {
            // A null list gives 0 rows, and getItem returns null in that case.
            if (null == mData) {
                return 0;
            } else {
                return mData.size();
            }
        }

        public Object getItem(int position) {
            if (null == mData) {
                return null;
            } else {
                return mData.get(position);
            }

        }

        /**
         * The position serves as the id, so ids change whenever rows are inserted or removed
         * before a row.
         */
        public long getItemId(int position) {
            return position;
        }


        /**
         * The holder remembers which momentCode it was last fully bound to. Comparing that code
         * with this position's code tells whether a recycled view now stands for a different
         * moment.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            //没有缓存机制时性能响应慢
            if (convertView == null) {
                // Inflated with a null parent, so the layout_ parameters on the XML root are not
                // applied.
                convertView = mInflater.inflate(R.layout.activity_pyq_ac_lv_item, null);//生成布局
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
                convertView.setTag(holder);//重用convertView
            } else {
                holder = (ViewHolder) convertView.getTag();//直接获取convertView
            }
            //设置元素事件
            String boundCode = mData.get(position).get("momentCode").toString();
            // A view last fully bound to moment A and reused at a position holding B is stale, so
            // it gets a full bind whatever the tag is. Otherwise the tag alone decides what is
            // bound.
            boolean stale = !boundCode.equals(holder.boundCode);
            if (listViewUpdateTag.equals("loadData") || listViewUpdateTag.equals("scroll") || stale) {

                // Full bind: runs when the tag is "loadData" or "scroll", or the view shows
                // another moment.
                holder.boundCode = boundCode;
                // The stored image path is joined to the getImgHost prefix to form the full
                // head-image URL.
                String userHeadImg = mData.get(position).get("userHeadImg").toString();
                String userHeadImg_url = MyCommon.getImgHost + userHeadImg;
                String createTime = MyCommon.dealDateFormat(mData.get(position).get("createTime").toString());

                //显示元素数据
                Glide.with(mContext).load(userHeadImg_url).
                        apply(new RequestOptions().error(R.mipmap.def_none)//失败显示的图片
                                .dontAnimate())
                        .into((ImageView) holder.iv_headimg);


                holder.tv_name.setText(mData.get(position).get("userName").toString());
                holder.tv_title.setText(mData.get(position).get("title").toString());
                holder.tv_time.setText(createTime);

                // Kept as a final local so that both click listeners below compare against this
                // row's author.
                final String userCode = mData.get(position).get("userCode").toString();
                //查看资料
                holder.iv_headimg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The logged-in user code stored under "FrontUser" decides where the tap
                        // goes. A match opens the user's own profile screen, and any other code
                        // opens UserDataActivity with that code as userCodeClient.
                        if (MyCommon.get_sp(mContext, "FrontUser", "userCode").equals(userCode)) {

                            Intent intent = new Intent(mContext, MineDataActivity.class);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            startActivity(intent);
                        }
                    }
                });
                holder.tv_name.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (MyCommon.get_sp(mContext, "FrontUser", "userCode").equals(userCode)) {

                            Intent intent = new Intent(mContext, MineDataActivity.class);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            startActivity(intent);
                        }
                    }
                });

                //显示多张图片
                List listMomentImg = MyCommon.getlistForJson(mData.get(position).get("listMomentImg").toString());
                // Columns are capped at 3, and the grid width is set to 100, 170 or 230 times the
                // screen rate for 1, 2 or 3 or more images. Five images, for example, give 3
                // columns and a width of 230 times the rate, and all five URLs still go to the
                // grid, so they wrap onto a second row. With no images, no width is set and the
                // column count is 0.
                int count_images = 0;
                if (listMomentImg.size() > 3) {
                    count_images = 3;
                } else {
                    count_images = listMomentImg.size();
                }

                if (count_images == 1) {
                    int width = (int) (100 * MyCommon.getScreenRate(mContext));// 适配图片控件的宽度
                    LinearLayout.LayoutParams parames = new LinearLayout.LayoutParams(width,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(parames);

                }
                if (count_images == 2) {
                    int width = (int) (170 * MyCommon.getScreenRate(mContext));// 适配图片控件的宽度
                    LinearLayout.LayoutParams parames = new LinearLayout.LayoutParams(width,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(parames);

                }
                if (count_images == 3) {
                    int width = (int) (230 * MyCommon.getScreenRate(mContext));// 适配图片控件的宽度
                    LinearLayout.LayoutParams parames = new LinearLayout.LayoutParams(width,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(parames);
                }

                holder.gv_images.setNumColumns(count_images);

                List<String> photos = new ArrayList<>();
                final ArrayList<UserViewInfo> mThumbViewInfoList = new ArrayList<>();
                // Each image map's "url" is joined to the host. The same URL goes into both the
                // thumbnail grid and the preview list, so their indices line up.
                for (int i = 0; i < listMomentImg.size(); i++) {
                    String img = ((Map<String, Object>) listMomentImg.get(i)).get("url").toString();
                    String urlimg = MyCommon.getImgHost + img;
                    mThumbViewInfoList.add(new UserViewInfo(urlimg));
                    photos.add(urlimg);
                }

                final NoScrollGridView listView = holder.gv_images;
                listView.setAdapter(new NineGridAdapter(mThumbViewInfoList, photos));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Inside onItemClick, position is the tapped thumbnail's index in the
                        // grid, not getView's row position. The bounds are recorded just before
                        // the preview starts, so they reflect where the thumbnails sit on screen
                        // at the moment of the tap.
                        computeBoundsBackward(listView, listView.getFirstVisiblePosition(), mThumbViewInfoList);
                        GPreviewBuilder.from(MomentFriend2Activity.this)
                                .setData(mThumbViewInfoList)
                                .setCurrentIndex(position)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start();//启动
                    }
                });

                //显示点赞 评论

                final String item_id = mData.get(position).get("momentCode").toString();

                //点击 显示或隐藏评论view
                holder.btn_pinglun.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Tapping while the bar is open closes it instead of pointing it at this
                        // moment. A plain comment passes an empty to-user.
                        if (pinglunViewTag.equals("hidden")) {
                            visible_pinglun_view(item_id, "");
                        } else {
                            hidden_pinglun_view();
                        }

                    }
                });

                //点赞
                final String tag_dianzan = mData.get(position).get("isSupported").toString();
                // tag_dianzan is captured when the row is bound, so the listener has to be set
                // again whenever isSupported changes, which the rebind block further down does.
                // Only an exact "true" or "false" changes the label, and any other value leaves
                // whatever text the recycled button last had.
                if (tag_dianzan.equals("true")) {
                    holder.btn_zan.setText(getResources().getString(R.string.pyq_support_not));
                }
                if (tag_dianzan.equals("false")) {
                    holder.btn_zan.setText(getResources().getString(R.string.pyq_support));
                }

                holder.btn_zan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // "true" sends an unlike with code 7 and "false" sends a like with code 6.
                        // Both requests go to the same endpoint with only userCode and momentCode.
                        if (tag_dianzan.equals("true")) {
                            dianzan_cancel(item_id);
                        }

                        if (tag_dianzan.equals("false")) {
                            dianzan(item_id);
                        }
                    }
                });

                //可见性
                String myuserCode = getUserCode();
                // When the row's author equals getUserCode, both buttons are hidden, so the user
                // cannot like or comment on their own moments.
                if (userCode.equals(myuserCode)) {
                    holder.btn_pinglun.setVisibility(View.GONE);
                    holder.btn_zan.setVisibility(View.GONE);
                } else {
                    holder.btn_pinglun.setVisibility(View.VISIBLE);
                    holder.btn_zan.setVisibility(View.VISIBLE);
                }

                // The flow layouts are rebuilt from the JSON string on each bind, and the
                // containers are emptied first, so a recycled row never keeps another moment's
                // likes or comments.
                List<Map<String, Object>> listMomentSupportDTO = MyCommon.getlistForJson(mData.get(position).get("listMomentSupportDTO").toString());
                myfl_pyquan = new MYFlowLayoutPYQuan(mContext, listMomentSupportDTO);
                holder.rl_dianzan.removeAllViews();
                holder.rl_dianzan.addView(myfl_pyquan);
                if (listMomentSupportDTO.size() > 0) {
                    holder.rl_dianzan.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_dianzan.setVisibility(View.GONE);
                }

                List<Map<String, Object>> listMomentCommentDTO = MyCommon.getlistForJson(mData.get(position).get("listMomentCommentDTO").toString());
                myfl_pyqpl = new MYFlowLayoutPyqPl(mContext, listMomentCommentDTO);
                holder.rl_pinglun.removeAllViews();
                holder.rl_pinglun.addView(myfl_pyqpl);
                if (listMomentCommentDTO.size() > 0) {
                    holder.rl_pinglun.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_pinglun.setVisibility(View.GONE);
                }

                // The divider shows only when both the like list and the comment list are
                // non-empty.
                if ((listMomentSupportDTO.size() > 0) && (listMomentCommentDTO.size() > 0)) {
                    holder.v_line.setVisibility(View.VISIBLE);
                } else {
                    holder.v_line.setVisibility(View.GONE);
                }
            }

            // Rebind after a like, unlike, comment or comment delete. A stale view is skipped
            // because the full bind above has already drawn it. The header, text, images and
            // profile clicks keep their earlier binding.
            if (!stale && (listViewUpdateTag.equals("dianzan") || (listViewUpdateTag.equals("pinglun")))) {

                final String item_id = mData.get(position).get("momentCode").toString();
                //点赞
                final String tag_dianzan = mData.get(position).get("isSupported").toString();
                if (tag_dianzan.equals("true")) {
                    holder.btn_zan.setText(getResources().getString(R.string.pyq_support_not));
                }
                if (tag_dianzan.equals("false")) {
                    holder.btn_zan.setText(getResources().getString(R.string.pyq_support));
                }

                // Set again so that a click sends the opposite request now that isSupported has
                // changed.
                holder.btn_zan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (tag_dianzan.equals("true")) {
                            dianzan_cancel(item_id);
                        }

                        if (tag_dianzan.equals("false")) {
                            dianzan(item_id);
                        }
                    }
                });

                //显示点赞列表
                List<Map<String, Object>> listMomentSupportDTO = MyCommon.getlistForJson(mData.get(position).get("listMomentSupportDTO").toString());
                myfl_pyquan = new MYFlowLayoutPYQuan(mContext, listMomentSupportDTO);
                holder.rl_dianzan.removeAllViews();
                holder.rl_dianzan.addView(myfl_pyquan);
                if (listMomentSupportDTO.size() > 0) {
                    holder.rl_dianzan.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_dianzan.setVisibility(View.GONE);
                }

                //显示评论列表
                List<Map<String, Object>> listMomentCommentDTO = MyCommon.getlistForJson(mData.get(position).get("listMomentCommentDTO").toString());
                myfl_pyqpl = new MYFlowLayoutPyqPl(mContext, listMomentCommentDTO);
                holder.rl_pinglun.removeAllViews();
                holder.rl_pinglun.addView(myfl_pyqpl);
                if (listMomentCommentDTO.size() > 0) {
                    holder.rl_pinglun.setVisibility(View.VISIBLE);
                } else {
                    holder.rl_pinglun.setVisibility(View.GONE);
                }

                if ((listMomentSupportDTO.size() > 0) && (listMomentCommentDTO.size() > 0)) {
                    holder.v_line.setVisibility(View.VISIBLE);
                } else {
                    holder.v_line.setVisibility(View.GONE);
                }

            }

            return convertView;
        }

        /**
         * One holder per inflated row, stored as the view's tag. boundCode starts as null, so a
         * new view is always stale on its first bind.
         */
        private class ViewHolder {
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
            public String boundCode;
        }

    }

    /**
     * Records each thumbnail's on-screen rectangle into its UserViewInfo for the preview. Grid
     * child i minus firstVisiblePos is the view of item i, so with firstVisiblePos 0 and three
     * images, children 0 to 2 map to items 0 to 2. An item with no child view gets an empty Rect.
     */
    private void computeBoundsBackward(NoScrollGridView listView, int firstVisiblePos, ArrayList<UserViewInfo> mThumbViewInfoList) {

        for (int i = firstVisiblePos; i < mThumbViewInfoList.size(); i++) {
            //得到item,child一个条目
            //获取子view  减去第一个可见的位置 一般为0
            View child = listView.getChildAt(i - firstVisiblePos);
            Rect bounds = new Rect();//保存坐标坐标
            if (child != null) {
                //子view id为 iv_thum
                View thumView = child.findViewById(R.id.iv_thum);
                // getGlobalVisibleRect fills bounds with the visible part of the thumbnail in
                // root-view coordinates.
                thumView.getGlobalVisibleRect(bounds);
            }
            mThumbViewInfoList.get(i).setBounds(bounds);//设置大小区域  遍历datas所有的
        }
        return;
    }


    /**
     * Stores item_id in currentMomentCode before posting so that the code 6 reply can find the
     * row. It takes the user code from the "FrontUser" preferences.
     */
    private void dianzan(String item_id) {

        currentMomentCode = item_id;

        String userCode = MyCommon.get_sp(mContext, "FrontUser", "userCode");
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject getData = new JSONObject();
        try {
            getData.put("timeStr", timestr);
            getData.put("sign", sign);

            getData.put("userCode", userCode);
            getData.put("momentCode", item_id);

        } catch (Exception e) {
            e.printStackTrace();
        }
        String actionName = "Moment/AddDeleteMomentSupport";
        String httpUrl = MyCommon.getHttpUrl(actionName);

        com_post_data_json(httpUrl, getData, 6);
    }

    /**
     * The same request and endpoint as dianzan, but with code 7, so the reply marks the moment as
     * not liked.
     */
    private void dianzan_cancel(String item_id) {

        currentMomentCode = item_id;

        String userCode = MyCommon.get_sp(mContext, "FrontUser", "userCode");
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject getData = new JSONObject();
        try {
            getData.put("timeStr", timestr);
            getData.put("sign", sign);

            getData.put("userCode", userCode);
            getData.put("momentCode", item_id);

        } catch (Exception e) {
            e.printStackTrace();
        }
        String actionName = "Moment/AddDeleteMomentSupport";
        String httpUrl = MyCommon.getHttpUrl(actionName);

        com_post_data_json(httpUrl, getData, 7);
    }


    /**
     * 发送评论
     */
    private void send_msg() {
        // Sends a comment on the moment the bar was opened for. currentMomentCode is set even when
        // the message turns out to be empty and nothing is sent.
        currentMomentCode = pinglun_item_id;

        String msg = et_msg.getText().toString().trim();
        // The text is trimmed, so input that is only whitespace sends nothing and the bar stays
        // open.
        if (!msg.equals("")) {

            String userCode = MyCommon.get_sp(mContext, "FrontUser", "userCode");
            String timestr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timestr);
            JSONObject getData = new JSONObject();
            try {
                getData.put("timeStr", timestr);
                getData.put("sign", sign);
                getData.put("userCode", userCode);
                // Empty for a plain comment from btn_pinglun, and the replied-to user's code for a
                // huifu_pinglun reply.
                getData.put("toUserCode", pinglun_to_uid);
                getData.put("momentCode", pinglun_item_id);
                getData.put("msg", msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
            String actionName = "Moment/AddMomentComment";
            String httpUrl = MyCommon.getHttpUrl(actionName);

            com_post_data_json(httpUrl, getData, 8);
        }
    }

    /**
     * 删除评论
     */
    private void send_msg_cancel() {
        // The delete request carries only the comment code. The moment code is kept locally so
        // that the code 9 reply can find the row to rebuild.
        currentMomentCode = pinglun_item_id_cancel;
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject getData = new JSONObject();
        try {
            getData.put("timeStr", timestr);
            getData.put("sign", sign);
            getData.put("momentCommentCode", pinglun_pl_item_id_cancel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String actionName = "Moment/DeleteMomentComment";
        String httpUrl = MyCommon.getHttpUrl(actionName);

        com_post_data_json(httpUrl, getData, 9);
    }


    /**
     * Thumbnail adapter for one moment's images. The list holds the URLs, and mThumbViewInfoList
     * holds the matching preview entries at the same indices.
     */
    private class NineGridAdapter extends CommonAdapter<String> {

        private ArrayList<UserViewInfo> mThumbViewInfoList;

        public NineGridAdapter(ArrayList<UserViewInfo> mThumbViewInfoList, List<String> list) {
            super(MomentFriend2Activity.this, R.layout.item_image, list);
            this.mThumbViewInfoList = mThumbViewInfoList;
        }

        @Override
        protected void convert(ViewHolder viewHolder, String item, int position) {
            ImageView imageView = (ImageView) viewHolder.getView(R.id.iv_thum);
            Glide.with(MomentFriend2Activity.this)
                    .load(item)
                    .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(imageView);
            // 图片id当作key,把图片信息bean当作value,在后续图片预览事件里传递过去
            imageView.setTag(R.id.iv_thum, mThumbViewInfoList.get(position));
        }
    }


    /**
     * 显示评论view
     */
    private void visible_pinglun_view(String item_id, String to_uid) {

        // wasHidden is read before the tag is set to "visible", so it reflects the bar's state
        // before this call.
        boolean wasHidden = pinglunViewTag.equals("hidden");
        pinglunViewTag = "visible";

        rl_bottom.setVisibility(View.VISIBLE);
        et_msg.setFocusable(true);//获取焦点
        et_msg.setFocusableInTouchMode(true);
        et_msg.requestFocus();
        // toggleSoftInput flips the keyboard, so it is used only when the bar was hidden, which
        // means the keyboard was hidden too.
        if (wasHidden) {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            // When the bar is already open, showSoftInput only asks for the keyboard to be shown,
            // so opening the bar a second time never hides the keyboard.
            inputMethodManager.showSoftInput(et_msg, 0);
        }

        // The target ids are stored after the bar is shown. A second call while the bar is visible
        // just points the same bar at another moment or user.
        pinglun_item_id = item_id;
        pinglun_to_uid = to_uid;

    }

    /**
     * 隐藏评论view
     */
    private void hidden_pinglun_view() {

        // This also runs on every change of scroll state, so scrolling discards the typed text and
        // both the comment and delete targets.
        pinglunViewTag = "hidden";

        rl_bottom.setVisibility(View.GONE);
        // Focus is switched off so the box cannot take focus again until visible_pinglun_view
        // enables it.
        et_msg.setFocusable(false);
        et_msg.setFocusableInTouchMode(false);
        et_msg.clearFocus();
        et_msg.setText("");

        inputMethodManager.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);//关闭输入


        pinglun_item_id = "";
        pinglun_to_uid = "";

        pinglun_item_id_cancel = "";
        pinglun_pl_item_id_cancel = "";

    }

}
