/*
 * Shows a paged feed of moments in a pull-to-refresh list, filtered by a type chosen from a bottom
 * popup menu. Each row shows the author's avatar, name, title and time, plus an image grid that
 * opens a zoomable preview. A pull-down, a menu choice or an in-app "pyquan_add_ok" broadcast
 * resets pageIndex to 1 and reloads, while a pull-up appends the next page as long as haveornot is
 * 1. Requests go out through com_post_data_json_hidden with tag 2, 3 or 4, and receive_data_json
 * uses that tag to decide whether to replace or append rows in dataList, which Adapter_One reads
 * by reference. Row contents are bound only once listViewUpdateTag is "loadData" or "scroll",
 * which the load handlers and the scroll listener set.
 */
package com.brivavan.nvdaijia.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.bean.UserViewInfo;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.NoScrollGridView;
import com.brivavan.nvdaijia.common.TestImageLoader;
import com.brivavan.nvdaijia.common.adapter.abslistview.CommonAdapter;
import com.brivavan.nvdaijia.common.adapter.abslistview.ViewHolder;
import com.brivavan.nvdaijia.mine.data.MineDataActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentAll2Activity extends BaseActivity {
    private PullToRefreshListView mPullRefreshListView;
    private Adapter_One adapter_one;
    /**
     * Backing list for Adapter_One, which holds this same instance, so the response handlers clear
     * and refill it in place instead of assigning a new list.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * Next page number to request; it is reset to 1 before every full reload and raised by one
     * only after a response returns a full page.
     */
    private int pageIndex;
    /**
     * Page size sent to the server and compared with each response's length; every reset sets it
     * to 10.
     */
    private int pageSize;
    /**
     * Starts at 1 on each reload and drops to 0 once a response holds fewer than pageSize rows,
     * after which a pull-up sends no request.
     */
    private int haveornot;//判断还有没有下一条数据
    /**
     * Holds "" until the first load or scroll, then "loadData" or "scroll"; getView fills row
     * contents only for those two values.
     */
    private String listViewUpdateTag = "";//listview刷新标志
    /**
     * Menu popup built by initPopView and toggled by changePopupWindowState.
     */
    PopupWindow pop;
    /**
     * Feed filter sent as "type" in every request; the popup sets it to "all", "stranger" or
     * "friend".
     */
    private String type = "all";
    private String loadStep = "city";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_all2);
        // The receiver is registered as not exported, so only broadcasts sent from inside this app
        // with action "pyquan_add_ok" reach it; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pyquan_add_ok");
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // bind_var must run before base_set_mothod because it creates the adapter and the popup
        // that the first load and the more button use.
        bind_var();
        bind_event();
        base_set_mothod();
    }

    //广播接收器
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Paging is reset and the shown tab reloads from page 1.
            if (intent.getAction().equals("pyquan_add_ok")) {
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                // loadDataNotify sends tag 4, so the response replaces the rows without touching
                // the refresh header.
                loadDataNotify();
            }
        }
    };

    private void bind_var() {
        // The preview library needs its image loader set before GPreviewBuilder is started from a
        // grid click.
        ZoomMediaLoader.getInstance().init(new TestImageLoader());//初始化图片预览框架
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        /** 上下都可以刷新设置*/
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down restarts paging at page 1, so the tag 2 response replaces the whole
                // list.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // With haveornot at 0 no request is made; instead the refresh is completed 50 ms
                // later through a Handler created on the main thread, which returns the footer
                // from its refreshing state.
                if (1 == haveornot) {
                    loadData("pullUp");
                } else {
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
        // BOTH enables the header for onPullDownToRefresh and the footer for onPullUpToRefresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                Log.e("mPullRefreshListView", "onScrollStateChanged");
                // Any scroll state change marks the tag as "scroll", which getView also accepts
                // for binding rows.
                listViewUpdateTag = "scroll";
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                Log.e("mPullRefreshListView", "onScroll");
            }
        });
        // The (true, false) proxy changes only the header labels, and the (false, true) proxy
        // below changes only the footer labels.
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        //这是更改下拉刷新过程中状态
        startLabels.setPullLabel(getResources().getString(R.string.label_pull));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        startLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 下拉达到一定距离时

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getResources().getString(R.string.label_pullup));// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        endLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 上拉达到一定距离时
        // The adapter receives dataList itself, so later changes to that list show up after
        // notifyDataSetChanged.
        adapter_one = new Adapter_One(this.mContext, dataList);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
        /** 加载popupwindow */
        initPopView();
    }

    /**
     * Sets the first page state and sends the initial pull-down load, then sets up the title bar;
     * the more button toggles the popup that bind_var already created.
     */
    private void base_set_mothod() {
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        loadData("pullDown");
        set_ib_back();
        set_title("遛街");
        set_rb_more(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changePopupWindowState();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver stops getting broadcasts once
        // the activity is destroyed.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void bind_event() {
    }

    /**
     * 初始化popupwindow
     */
    private void initPopView() {
        View headerView = getLayoutInflater().inflate(R.layout.activity_moment_all_pop, null, false);
        // The popup is focusable and spans the full width with its content's height.
        pop = new PopupWindow(headerView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //设置popouwindow进出动画
        pop.setAnimationStyle(R.style.MenuAnimationFade);
        pop.setBackgroundDrawable(new BitmapDrawable());
        // Every dismissal, whether from a menu item or otherwise, goes through this listener and
        // restores full window alpha.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        TextView tv_all = headerView.findViewById(R.id.tv_all);
        TextView tv_stranger = headerView.findViewById(R.id.tv_stranger);
        TextView tv_friend = headerView.findViewById(R.id.tv_friend);
        TextView tv_add = headerView.findViewById(R.id.tv_add);
        TextView tv_cancel = headerView.findViewById(R.id.tv_cancel);
        // Each filter item closes the menu, stores its type, resets paging and reloads with tag 2;
        // the three handlers differ only in the type string.
        tv_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = "all";
                changePopupWindowState();
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });
        tv_stranger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = "stranger";
                changePopupWindowState();
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });
        tv_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = "friend";
                changePopupWindowState();
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });
        // Opens the add screen with from set to "stall" and does not reload here; this list
        // reloads only when a "pyquan_add_ok" broadcast arrives.
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePopupWindowState();
                Intent intent = new Intent(mContext, MomentAddActivity.class);
                intent.putExtra("from", "stall");
                startActivity(intent);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePopupWindowState();
            }
        });


    }

    /**
     * Menu items call this while the popup is showing, so for them it dismisses it; the more
     * button opens it at the bottom of the list's window and dims the window to half alpha.
     */
    private void changePopupWindowState() {
        if (pop.isShowing()) {
            pop.dismiss();
        } else {
            pop.showAtLocation(mPullRefreshListView, Gravity.BOTTOM, 0, 0);
            backgroundAlpha(0.5f);
        }

    }

    /**
     * Changes the alpha of the whole activity window, for example 0.5 while the menu is open and 1
     * after dismiss; FLAG_DIM_BEHIND is added on each call.
     */
    public void backgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha; // 0.0-1.0
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * 加载动态数据
     *
     * @param pullstate 拉取状态
     */
    private void loadData(String pullstate) {
        // timeStr and sign from MyCommon go into the JSON body with the page fields; if a put
        // throws, the exception is printed and the request is still sent with the fields set so
        // far.
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("timeStr", timeStr);
            jsonobj.put("sign", sign);
            jsonobj.put("userCode", this.getUserCode());
            jsonobj.put("pageIndex", this.pageIndex);
            jsonobj.put("pageSize", this.pageSize);
            jsonobj.put("type", this.type);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        String httpUrl = null;
        httpUrl = MyCommon.getHttpUrl("Moment/PageAll");

        // "pullDown" maps to tag 2, which replaces the rows, and any other value maps to tag 3,
        // which appends them; receive_data_json branches on this tag.
        if (pullstate.equals("pullDown")) {
            this.com_post_data_json_hidden(httpUrl, jsonobj, 2);
        } else {
            this.com_post_data_json_hidden(httpUrl, jsonobj, 3);
        }
    }
    /**
     * Builds the same request body as loadData but sends it with tag 4 for the broadcast reload,
     * whose handler replaces rows without calling onRefreshComplete.
     */
    private void loadDataNotify() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("timeStr", timeStr);
            jsonobj.put("sign", sign);
            jsonobj.put("userCode", this.getUserCode());
            jsonobj.put("pageIndex", this.pageIndex);
            jsonobj.put("pageSize", this.pageSize);
            jsonobj.put("type", this.type);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        String httpUrl = null;
        httpUrl = MyCommon.getHttpUrl("Moment/PageAll");
        this.com_post_data_json_hidden(httpUrl, jsonobj, 4);
    }

    @Override
    protected void receive_data_json(Object obj, int Tag) {
        // Tag 2 replaces the list. With pageSize 10, a page of 10 rows raises pageIndex from 1 to
        // 2 and keeps haveornot at 1, while a page of 7 rows sets haveornot to 0 and leaves
        // pageIndex at 1.
        if (Tag == 2) {                            //下拉刷新
            try {
                JSONObject jsonObjectResult = ((JSONObject) obj);
                // The response must hold pageInfo.list; a missing key or a non-JSON object lands
                // in the catch, which still ends the refresh animation.
                JSONObject pageInfo = jsonObjectResult.getJSONObject("pageInfo");
                JSONArray array = pageInfo.getJSONArray("list");
                List<Map<String, Object>> list2 = MyCommon.getlistForJson(array.toString());
                if (list2.size() < this.pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // Clearing in place keeps the adapter's reference to dataList valid.
                if (this.dataList.size() > 0) {
                    this.dataList.clear();
                }
                for (int i = 0; i < list2.size(); i++) {
                    this.dataList.add(list2.get(i));
                }
                mPullRefreshListView.onRefreshComplete();
                // Setting "loadData" before notifying lets getView bind the rows it is about to
                // redraw.
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }

        }
        // Tag 3 appends the page to the existing rows; for example, 10 rows followed by 4 rows
        // gives 14 rows and sets haveornot to 0, which stops further pull-up requests.
        if (Tag == 3) {                            //上拉刷新
            try {
                JSONObject jsonObjectResult = ((JSONObject) obj);
                JSONObject pageInfo = jsonObjectResult.getJSONObject("pageInfo");
                JSONArray array = pageInfo.getJSONArray("list");
                List<Map<String, Object>> list2 = MyCommon.getlistForJson(array.toString());
                if (list2.size() < this.pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                for (int i = 0; i < list2.size(); i++) {
                    this.dataList.add(list2.get(i));
                }
                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }

        }
        // Tag 4 follows the replace logic of tag 2 but leaves the refresh view alone, because this
        // load comes from the broadcast rather than from a pull gesture.
        if (Tag == 4) {                          //添加动态成功被调用
            try {
                JSONObject jsonObjectResult = ((JSONObject) obj);
                JSONObject pageInfo = jsonObjectResult.getJSONObject("pageInfo");
                JSONArray array = pageInfo.getJSONArray("list");
                List<Map<String, Object>> list2 = MyCommon.getlistForJson(array.toString());
                if (list2.size() < this.pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                if (this.dataList.size() > 0) {
                    this.dataList.clear();
                }
                for (int i = 0; i < list2.size(); i++) {
                    this.dataList.add(list2.get(i));
                }
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Binds each moment map to a row, reading the same list the activity fills.
     */
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;

        public Adapter_One(Context context, List<Map<String, Object>> data) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;
        }

        /**
         * A null list counts as zero rows.
         */
        public int getCount() {
            if (mData == null) {
                return 0;
            } else {
                return mData.size();
            }
        }

        public Object getItem(int position) {
            if (mData == null) {
                return null;
            } else {
                return mData.get(position);
            }
        }

        /**
         * The row position doubles as the item id.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses inflated rows through the nested ViewHolder stored as the view's tag; this nested
         * class is distinct from the imported ViewHolder that NineGridAdapter.convert receives.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.activity_moment_all_lv_item, null);
                holder = new ViewHolder();
                holder.iv_headimg = (ImageView) convertView
                        .findViewById(R.id.iv_headimg);
                holder.tv_name = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.tv_title = (TextView) convertView
                        .findViewById(R.id.tv_title);
                holder.gv_images = (NoScrollGridView) convertView
                        .findViewById(R.id.gv_images);
                holder.tv_time = (TextView) convertView
                        .findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast UI access
                holder = (ViewHolder) convertView.getTag();
            }
            // While the tag is still "", a newly inflated row is returned empty and a recycled row
            // keeps what it last showed.
            if (MomentAll2Activity.this.listViewUpdateTag.equals("loadData") || MomentAll2Activity.this.listViewUpdateTag.equals("scroll")) {
                // The avatar URL is the image host prefix plus the row's userHeadImg, and the
                // request appends "_64x64." and the extension that MyCommon.getExtensionName
                // returns.
                String HeadImgRemoteUrl = mData.get(position).get("userHeadImg").toString();
                String headImgUrl = MyCommon.getImgHost + HeadImgRemoteUrl;
                String createTime = mData.get(position).get("createTime").toString();
                String createTimeView = MyCommon.dealDateFormatMin(createTime);
                String extname = MyCommon.getExtensionName(headImgUrl);
                RequestOptions options = new RequestOptions()
                        .error(R.mipmap.def_none);
                // Both option sets are applied: the error image comes from the first, and a 10 px
                // rounded-corner transform without animation comes from the second.
                RequestOptions options1 = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                Glide.with(MomentAll2Activity.this.mContext)
                        .load(headImgUrl + "_64x64." + extname)
                        .apply(options)
                        .apply(options1)
                        .into(holder.iv_headimg);
                holder.tv_name.setText(mData.get(position).get("userName").toString());
                holder.tv_title.setText(mData.get(position).get("title").toString());
                holder.tv_time.setText(createTimeView);
                // userCode is captured per row, so the click listeners, which are replaced on
                // every bind, open the profile of the row currently shown.
                final String userCode = mData.get(position).get("userCode").toString();
                holder.iv_headimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Compares the userCode stored under "FrontUser" with the row's author;
                        // the user's own rows open MineDataActivity, and other rows open
                        // UserDataActivity with the author's code and both chat flags set to
                        // "false".
                        if (MyCommon.get_sp(MomentAll2Activity.this.mContext, "FrontUser", "userCode").equals(userCode)) {
                            Intent intent = new Intent(MomentAll2Activity.this.mContext, MineDataActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MomentAll2Activity.this.mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            startActivity(intent);
                        }
                    }
                });
                // Tapping the name behaves the same as tapping the avatar.
                holder.tv_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MyCommon.get_sp(MomentAll2Activity.this.mContext, "FrontUser", "userCode").equals(userCode)) {
                            Intent intent = new Intent(MomentAll2Activity.this.mContext, MineDataActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MomentAll2Activity.this.mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            startActivity(intent);
                        }
                    }
                });
                // listMomentImg is a JSON array string whose entries each carry a "url".
                String listMomentImg = mData.get(position).get("listMomentImg").toString();
                List<Map<String, Object>> listMomentImgT = MyCommon.getlistForJson(listMomentImg);
                // The column count is the image count capped at 3: 1 image gives 1 column at 100
                // times the screen rate, 2 images give 170, and 5 images give 3 columns at 230.
                // With no images rowCount is 0, no width branch runs and the grid keeps its
                // current layout params.
                int rowCount = 1;
                if (listMomentImgT.size() > 3) {
                    rowCount = 3;
                } else {
                    rowCount = listMomentImgT.size();
                }
                if (rowCount == 1) {
                    int width = (int) (100 * MyCommon.getScreenRate(MomentAll2Activity.this.mContext)); // 宽度
                    LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                            width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(margin);
                }
                if (rowCount == 2) {
                    int width = (int) (170 * MyCommon.getScreenRate(MomentAll2Activity.this.mContext)); // 宽度
                    LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                            width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(margin);
                }
                if (rowCount == 3) {
                    int width = (int) (230 * MyCommon.getScreenRate(MomentAll2Activity.this.mContext)); // 宽度
                    LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                            width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(margin);
                }
                holder.gv_images.setNumColumns(rowCount);
                // Both lists are built in the same order, so index j in urlList and in
                // mThumbViewInfoList refers to the same image.
                final ArrayList<String> urlList = new ArrayList<String>();
                final ArrayList<UserViewInfo> mThumbViewInfoList = new ArrayList<>();
                for (int j = 0; j < listMomentImgT.size(); j++) {
                    String tempurlMax = listMomentImgT.get(j)
                            .get("url").toString();
                    tempurlMax = MyCommon.getImgHost + tempurlMax;
                    final UserViewInfo userViewInfo = new UserViewInfo(tempurlMax);
                    mThumbViewInfoList.add(userViewInfo);
                    urlList.add(tempurlMax);
                }
                final NoScrollGridView listView = holder.gv_images;
                // A new grid adapter is set on each bind, so a recycled grid shows this row's
                // images.
                NineGridAdapter nineGridAdapter = new NineGridAdapter(mThumbViewInfoList, urlList);
                listView.setAdapter(nineGridAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Thumbnail bounds are captured before the preview starts, so each
                        // UserViewInfo carries the image's on-screen rectangle; the position
                        // parameter here is the index of the clicked image inside the grid, not
                        // the row.
                        MomentAll2Activity.this.computeBoundsBackward(listView, listView.getFirstVisiblePosition(), mThumbViewInfoList);
                        // Opens the preview at the clicked image, with dot indicators, over this
                        // row's full image list.
                        GPreviewBuilder.from(MomentAll2Activity.this)
                                .setData(mThumbViewInfoList)
                                .setCurrentIndex(position)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start();
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView iv_headimg;
            public TextView tv_name, tv_title, tv_time;
            public NoScrollGridView gv_images;
        }

    }

    /**
     * GridView 显示九宫格
     */
    private class NineGridAdapter extends CommonAdapter<String> {
        /**
         * Parallel to the URL list handed to CommonAdapter; entry i describes the image at item i.
         */
        private ArrayList<UserViewInfo> mThumbViewInfoList;

        public NineGridAdapter(ArrayList<UserViewInfo> thumbViewInfoList, List<String> list) {
            super(MomentAll2Activity.this, R.layout.item_image, list);
            mThumbViewInfoList = thumbViewInfoList;
        }

        @Override
        protected void convert(ViewHolder holder, String o, int i) {
            // Loads the "_310x310." variant of each URL with the extension from
            // MyCommon.getExtensionName, falling back to def_none on error.
            ImageView imageView = holder.getView(R.id.iv_thum);
            String extname = MyCommon.getExtensionName(o);
            Glide.with(MomentAll2Activity.this)
                    .load(o + "_310x310." + extname)
                    .apply(new RequestOptions()
                            .error(R.mipmap.def_none)
                            .dontAnimate())
                    .into(imageView);
            // Tags the image view with its UserViewInfo under the iv_thum key.
            imageView.setTag(R.id.iv_thum, mThumbViewInfoList.get(i));
        }
    }

    /**
     * 计算九宫格中各缩略图在屏幕上的位置，供图片预览使用
     */
    private void computeBoundsBackward(NoScrollGridView list, int firstVisiblePosition, ArrayList<UserViewInfo> mThumbViewInfoList) {
        // Walks the thumbnails starting at the first visible item; child views are indexed from
        // that item, so item i maps to child i minus firstVisiblePosition. For 3 images with
        // firstVisiblePosition 0, children 0, 1 and 2 are read.
        int i = firstVisiblePosition;
        int visiblePosition = i;
        for (; i < mThumbViewInfoList.size(); i++) {
            View itemView = list.getChildAt(i - visiblePosition);
            Rect bounds = new Rect();
            // An item with no child view keeps an empty Rect, so every UserViewInfo from the start
            // index onward still gets bounds set.
            if (itemView != null) {
                ImageView thumbView = (ImageView) itemView.findViewById(R.id.iv_thum);
                // getGlobalVisibleRect fills bounds with the thumbnail's visible area in the root
                // view's coordinates.
                thumbView.getGlobalVisibleRect(bounds);
            }
            mThumbViewInfoList.get(i).setBounds(bounds);

        }

    }


}
