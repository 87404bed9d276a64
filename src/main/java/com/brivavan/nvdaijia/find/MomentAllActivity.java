/*
 * Shows a paginated, pull-to-refresh list of posts of type "stall" from the Moment/PageAll
 * endpoint, filtered by a location level (city, district, town or landmark) picked from a bottom
 * popup. Every fetch goes through loadData or loadDataNotify, which post a signed JSON request
 * through the inherited com_post_data_json_hidden. Replies return in receive_data_json under
 * request code 2 (replace), 3 (append) or 4 (replace after a broadcast). The fields pageIndex,
 * pageSize and haveornot carry paging state between requests and replies, and callers reset them
 * to 1, 10 and 1 before any request that should start from page one. Adapter_One renders each post
 * with its avatar, location labels and an image grid backed by NineGridAdapter, and tapping a grid
 * image records thumbnail bounds before opening a full-screen preview.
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

public class MomentAllActivity extends BaseActivity {
    /**
     * The one list Adapter_One reads from; replies clear and refill it in place rather than
     * assigning a new list, because the adapter keeps this same reference.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private Adapter_One adapter_one;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Gate for Adapter_One.getView, which fills rows only when this is "loadData" or "scroll". It
     * starts empty, becomes "scroll" on any scroll-state change and "loadData" after each
     * successful reply, and nothing sets it back to empty.
     */
    private String listViewUpdateTag = "";
    /**
     * Rebuilt by initPopView on every tap of the more button, so it is null until the first tap
     * and changePopupWindowState must not run before initPopView.
     */
    PopupWindow pop;
    /**
     * Location names from the latest code 2 reply. While it is null, the popup labels keep the
     * text from their layout.
     */
    JSONObject userLonLat;
    //分页加载
    private int pageIndex;
    /**
     * Each reset sets this to 10, and a reply with fewer rows than this is treated as the last
     * page.
     */
    private int pageSize;
    /**
     * 1 while more pages may exist, 0 once a short page has arrived; pull-up sends a request only
     * while it is 1.
     */
    private int haveornot;

    /**
     * Sent as the post type with every request and passed to MomentAddActivity as the "from"
     * extra; nothing here changes it.
     */
    private String type = "stall";
    /**
     * Filters results on the server side and decides which location label each row draws in black;
     * only the four popup labels change it.
     */
    private String loadStep = "city";//district town landmark

    /**
     * On the "pyquan_add_ok" broadcast, resets paging and reloads page one through loadDataNotify,
     * which replaces the list without touching the pull-to-refresh indicator.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("pyquan_add_ok")){
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadDataNotify();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_all);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pyquan_add_ok");
        // Not exported, so broadcasts sent by other apps are not delivered to it; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Sets the preview library's global image loader before any grid tap can open a preview.
        ZoomMediaLoader.getInstance().init(new TestImageLoader());

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the refresh header with the current date and time in abbreviated form.
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                //下拉刷新
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                // Restarting at page one makes the reply arrive with code 2, so it replaces
                // dataList; pageIndex then advances only if a full page of 10 comes back.
                loadData("pullDown");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // With haveornot at 0 the last page is already loaded, so no request is sent, but
                // the indicator the gesture started still has to be closed, which is posted 50 ms
                // later.
                if (haveornot == 1) {
                    //上拉加载更多
                    loadData("pullUp");
                } else {
                    //加载完全部数据
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50);
                }
            }
        });
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);//同时支持下拉刷新和上拉加载
        // Any scroll-state change, even one before the first reply, sets listViewUpdateTag to
        // "scroll", and from then on getView fills rows.
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.e("mPullRefreshListView", "onScrollStateChanged");
                //listView的状态改变时使用
                listViewUpdateTag = "scroll";
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.e("mPullRefreshListView", "onScroll");
                //listView可见的顶层index，可见的item的总数，listView所有item的总数
            }
        });
        //改变下拉和上拉时的文字状态
        ILoadingLayout startLabels = mPullRefreshListView
                .getLoadingLayoutProxy(true, false);// 只取下拉头部
        startLabels.setPullLabel(getResources().getString(R.string.label_pull));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        startLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 下拉达到一定距离时，显示的提示
        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getResources().getString(R.string.label_pullup));// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        endLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 上拉达到一定距离时，显示的提示

        // Passes dataList by reference; each reply changes this same list and then notifies the
        // adapter.
        adapter_one = new Adapter_One(mContext, dataList);//构造adapter
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);

        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        // The first load takes the pullDown path, so its reply arrives with code 2 and also fills
        // userLonLat for the popup.
        loadData("pullDown");

        set_ib_back();
        set_title("逛地摊");

        // Each tap inflates a fresh popup and then toggles it. A new window is not yet showing, so
        // the toggle always opens it.
        set_rb_more(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomentAllActivity.this.initPopView();
                MomentAllActivity.this.changePopupWindowState();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * Builds the location filter popup: four labels show names from userLonLat, and each one sets
     * loadStep and reloads page one. An add entry and a cancel entry complete it. It is created
     * focusable and given a background, and its dismiss listener restores full window opacity.
     */
    private void initPopView() {
        View view = getLayoutInflater().inflate(R.layout.activity_moment_common_pop,
                null, false);
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setAnimationStyle(R.style.MenuAnimationFade);
        pop.setBackgroundDrawable(new BitmapDrawable());
        //添加pop窗口关闭事件
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MomentAllActivity.this.backgroundAlpha(1);
            }
        });

        TextView tv_city = (TextView) view.findViewById(R.id.tv_city);
        TextView tv_district = (TextView) view.findViewById(R.id.tv_district);
        TextView tv_town = (TextView) view.findViewById(R.id.tv_town);
        TextView tv_landmark = (TextView) view.findViewById(R.id.tv_landmark);
        TextView tv_add = (TextView) view.findViewById(R.id.tv_add);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        // getString throws on a missing key, and the catch skips the rest of the block. For
        // example, if "district" is absent, the city label is set but the district, town and
        // landmark labels keep their layout text.
        if (userLonLat != null) {
            try {
                tv_city.setText(userLonLat.getString("city"));
                tv_district.setText(userLonLat.getString("district"));
                tv_town.setText(userLonLat.getString("town"));
                tv_landmark.setText(userLonLat.getString("landmark"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each location label first closes the showing popup, which also restores opacity through
        // the dismiss listener. It then restarts paging at page one with the new loadStep.
        tv_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStep = "city";
                MomentAllActivity.this.changePopupWindowState();
                //点击刷新
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });
        tv_district.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStep = "district";
                MomentAllActivity.this.changePopupWindowState();
                //点击刷新
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });
        tv_town.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStep = "town";
                MomentAllActivity.this.changePopupWindowState();
                //点击刷新
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });
        tv_landmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStep = "landmark";
                MomentAllActivity.this.changePopupWindowState();
                //点击刷新
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });
        // Closes the popup, then opens MomentAddActivity with type passed as "from".
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomentAllActivity.this.changePopupWindowState();
                Intent intent = new Intent(mContext, MomentAddActivity.class);
                intent.putExtra("from", type);
                startActivity(intent);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭弹窗
                MomentAllActivity.this.changePopupWindowState();
            }
        });
    }

    /**
     * Toggles pop. Dismissing goes through the dismiss listener, which resets alpha to 1. Showing
     * anchors it at the bottom of the window over the list and dims the activity to half opacity.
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
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha 透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Sets the activity window's alpha: 0.5 while the popup is open, 1 once it is dismissed.
        // FLAG_DIM_BEHIND is added on both calls and never cleared.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Builds the signed page request from the current pageIndex, pageSize, type and loadStep, then
     * routes it by tag. "pullDown" is sent with request code 2, whose reply replaces dataList; any
     * other tag uses code 3, whose reply appends. If putting a field fails, the error is only
     * logged, and the request still goes out with the fields added before it.
     */
    private void loadData(String tag) {
        String timeStr = MyCommon.getTimestr();
        // sign is computed from this same timeStr, and both are sent together in the request body.
        String sign = MyCommon.getSign(timeStr);
        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timeStr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());
            postData.put("pageIndex", pageIndex);
            postData.put("pageSize", pageSize);
            postData.put("type", type);
            postData.put("loadStep", loadStep);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String saveHttpUrl = MyCommon.getHttpUrl("Moment/PageAll");
        if (tag.equals("pullDown")) {
            com_post_data_json_hidden(saveHttpUrl, postData, 2);
        } else {
            com_post_data_json_hidden(saveHttpUrl, postData, 3);
        }
    }

    /**
     * Sends the same request as loadData but with request code 4. Its reply replaces dataList
     * without calling onRefreshComplete, because no pull gesture started it.
     */
    private void loadDataNotify() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timeStr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());
            postData.put("pageIndex", pageIndex);
            postData.put("pageSize", pageSize);
            postData.put("type", type);
            postData.put("loadStep", loadStep);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String saveHttpUrl = MyCommon.getHttpUrl("Moment/PageAll");
        com_post_data_json_hidden(saveHttpUrl, postData, 4);
    }

    @Override
    protected void receive_data_json(Object obj, int requestCode) {
        if (requestCode == 2) {
            try {
                JSONObject jsonObject = (JSONObject) obj;

                JSONObject pageInfo = jsonObject.getJSONObject("pageInfo");
                // Only the code 2 reply refreshes userLonLat. If the object is missing, this line
                // throws before the list is read, so the whole reply is dropped and only the
                // indicator is closed.
                userLonLat = jsonObject.getJSONObject("userLonLat");
                JSONArray list = pageInfo.getJSONArray("list");
                List<Map<String, Object>> retList = MyCommon.getlistForJson(list.toString());
                if (retList.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                if (dataList.size() > 0) {
                    // Cleared in place, not reassigned, because adapter_one holds this same list.
                    dataList.clear();
                }
                for (int i = 0; i < retList.size(); i++) {
                    dataList.add(retList.get(i));
                }
                // Called on both the success and the failure path, so the pull-to-refresh header
                // leaves its refreshing state either way.
                mPullRefreshListView.onRefreshComplete();
                // Setting the tag before notifying lets getView fill rows even if the user has
                // never scrolled.
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        if (requestCode == 3) {
            try {
                JSONObject jsonObject = (JSONObject) obj;

                JSONObject pageInfo = jsonObject.getJSONObject("pageInfo");
                JSONArray list = pageInfo.getJSONArray("list");
                List<Map<String, Object>> retList = MyCommon.getlistForJson(list.toString());
                if (retList.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // Appends after the rows already loaded; an empty page adds nothing but still sets
                // haveornot to 0.
                for (int i = 0; i < retList.size(); i++) {
                    dataList.add(retList.get(i));
                }
                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        if (requestCode == 4) {
            try {
                JSONObject jsonObject = (JSONObject) obj;

                JSONObject pageInfo = jsonObject.getJSONObject("pageInfo");
                JSONArray list = pageInfo.getJSONArray("list");
                List<Map<String, Object>> retList = MyCommon.getlistForJson(list.toString());
                if (retList.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                if (dataList.size() > 0) {
                    dataList.clear();
                }
                for (int i = 0; i < retList.size(); i++) {
                    dataList.add(retList.get(i));
                }

                // No onRefreshComplete here, since this path is started by the broadcast, not by a
                // pull.
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter over the shared post list. Rows are recycled through a ViewHolder kept as the row's
     * tag, and a filled row is rebuilt in full on every getView call.
     */
    public class Adapter_One extends BaseAdapter {
        private List<Map<String, Object>> mData;
        private LayoutInflater mInflater;

        public Adapter_One(Context context, List<Map<String, Object>> data) {
            mInflater = LayoutInflater.from(context);
            mData = data;
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of throwing.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData == null ? null : mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder = null;
            // A new row inflates the item layout once and caches its child views in a ViewHolder
            // tag; a recycled row takes its holder back from the tag.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.activity_moment_common_lv_item, null);

                holder = new ViewHolder();
                holder.iv_headimg = (ImageView) view.findViewById(R.id.iv_headimg);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
                holder.gv_images = (NoScrollGridView) view.findViewById(R.id.gv_images);
                holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
                holder.tv_city = (TextView) view.findViewById(R.id.tv_city);
                holder.tv_district = (TextView) view.findViewById(R.id.tv_district);
                holder.tv_town = (TextView) view.findViewById(R.id.tv_town);
                holder.tv_landmark = (TextView) view.findViewById(R.id.tv_landmark);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Until the tag is "loadData" or "scroll", rows are returned without any data bound.
            if (listViewUpdateTag.equals("loadData") || listViewUpdateTag.equals("scroll")) {
                //数据初始化
                String userHeadImg = mData.get(position).get("userHeadImg").toString();
                // The avatar URL is the image host plus the stored path. Glide requests it with
                // "_64x64." and the extension from getExtensionName appended after it.
                userHeadImg = MyCommon.getImgHost + userHeadImg;
                String time = MyCommon.dealDateFormatMin(mData.get(position).get("createTime").toString());
                String city = mData.get(position).get("city").toString();
                String district = mData.get(position).get("district").toString();
                String town = mData.get(position).get("town").toString();
                String landmark = mData.get(position).get("landmark").toString();
                String headExtension = MyCommon.getExtensionName(userHeadImg);
                // A failed load shows def_none. RoundedCorners(10) rounds the corners with a
                // 10-pixel radius, and dontAnimate turns off the crossfade.
                RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
                options = options.transform(new RoundedCorners(10)).dontAnimate();
                Glide.with(mContext).load(userHeadImg + "_64x64." + headExtension)
                        .apply(options).into(holder.iv_headimg);
                holder.tv_name.setText(mData.get(position).get("userName").toString());
                holder.tv_title.setText(mData.get(position).get("title").toString());
                holder.tv_time.setText(time);
                holder.tv_city.setText(city);
                holder.tv_district.setText(district);
                holder.tv_town.setText(town);
                holder.tv_landmark.setText(landmark);

                // All four labels are reset to gray first, because a recycled row may still carry
                // another row's highlight; then the label that matches loadStep is drawn in black.
                holder.tv_city.setTextColor(getResources().getColor(R.color.grayColor));
                holder.tv_district.setTextColor(getResources().getColor(R.color.grayColor));
                holder.tv_town.setTextColor(getResources().getColor(R.color.grayColor));
                holder.tv_landmark.setTextColor(getResources().getColor(R.color.grayColor));
                if (loadStep.equals("city")) {
                    holder.tv_city.setTextColor(getResources().getColor(R.color.black));
                }
                if (loadStep.equals("district")) {
                    holder.tv_district.setTextColor(getResources().getColor(R.color.black));
                }
                if (loadStep.equals("town")) {
                    holder.tv_town.setTextColor(getResources().getColor(R.color.black));
                }
                if (loadStep.equals("landmark")) {
                    holder.tv_landmark.setTextColor(getResources().getColor(R.color.black));
                }

                //事件设置
                final String userCode = mData.get(position).get("userCode").toString();
                holder.iv_headimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        String userCode_me = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                        if (userCode_me.equals(userCode)) {
                            intent = new Intent(mContext, MineDataActivity.class);
                            //跳转
                            MomentAllActivity.this.startActivity(intent);
                        } else {
                            intent = new Intent(mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            //跳转
                            MomentAllActivity.this.startActivity(intent);
                        }
                    }
                });
                holder.tv_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        String userCode_me = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                        if (userCode_me.equals(userCode)) {
                            intent = new Intent(mContext, MineDataActivity.class);
                            //跳转
                            MomentAllActivity.this.startActivity(intent);
                        } else {
                            intent = new Intent(mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            //跳转
                            MomentAllActivity.this.startActivity(intent);
                        }
                    }
                });

                //动态属性布局
                List<Map<String, Object>> retList = MyCommon.getlistForJson(mData.get(position).get("listMomentImg").toString());
                int len = retList.size();
                if (retList.size() > 3) {
                    len = 3;
                }
                if (len == 1) {
                    int width = (int) (100 * MyCommon.getScreenRate(mContext));
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(linearParams);
                }
                if (len == 2) {
                    int width = (int) (170 * MyCommon.getScreenRate(mContext));
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(linearParams);
                }
                if (len == 3) {
                    int width = (int) (230 * MyCommon.getScreenRate(mContext));
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(linearParams);
                }
                holder.gv_images.setNumColumns(len);
                //图片预览数据
                final List<String> imageDataList = new ArrayList<>();
                final ArrayList<UserViewInfo> mThumbViewInfoList = new ArrayList<>();
                for (int i = 0; i < retList.size(); i++) {
                    String url = retList.get(i).get("url").toString();
                    url = MyCommon.getImgHost + url;
                    mThumbViewInfoList.add(new UserViewInfo(url));
                    imageDataList.add(url);
                }
                // Kept as final so the click listener measures the same grid it was attached to.
                final NoScrollGridView listView = holder.gv_images;
                NineGridAdapter mNineGridAdapter = new NineGridAdapter(mThumbViewInfoList, imageDataList);
                listView.setAdapter(mNineGridAdapter);
                //图片预览
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Records each thumbnail's on-screen rectangle before the preview starts.
                        // The index passed is the tapped cell's position, which shadows the row
                        // position.
                        computeBoundsBackward(listView, listView.getFirstVisiblePosition(), mThumbViewInfoList);
                        GPreviewBuilder.from(MomentAllActivity.this)
                                .setData(mThumbViewInfoList)
                                .setCurrentIndex(position)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start();//启动
                    }
                });

            }
            return view;
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            public ImageView iv_headimg;
            public TextView tv_name;
            public TextView tv_title;
            public NoScrollGridView gv_images;
            public TextView tv_time;
            public TextView tv_city;
            public TextView tv_district;
            public TextView tv_town;
            public TextView tv_landmark;
        }
    }

    /**
     * Grid adapter over image URLs, built on CommonAdapter with the item_image layout. It keeps
     * the matching UserViewInfo list so each thumbnail can be tagged with its preview entry.
     */
    private class NineGridAdapter extends CommonAdapter<String> {
        private ArrayList<UserViewInfo> mThumbViewInfoList;

        public NineGridAdapter(ArrayList<UserViewInfo> mThumbViewInfoList, List<String> datas) {
            super(MomentAllActivity.this, R.layout.item_image, datas);
            this.mThumbViewInfoList = mThumbViewInfoList;
        }

        @Override
        protected void convert(ViewHolder holder, String item, int position) {
            ImageView mImageView = (ImageView) holder.getView(R.id.iv_thum);

            String imgUrl = item;
            String imageExtension = MyCommon.getExtensionName(imgUrl);
            RequestOptions options = new RequestOptions().error(R.mipmap.def_none).dontAnimate();
            // Loads a 310x310 variant by appending "_310x310." and the extension to the full URL;
            // failures show def_none.
            Glide.with(MomentAllActivity.this)
                    .load(imgUrl + "_310x310." + imageExtension)
                    .apply(options)
                    .into(mImageView);

            // Tags the thumbnail with its UserViewInfo under the iv_thum key. This needs
            // mThumbViewInfoList to match the URL list in length and order.
            mImageView.setTag(R.id.iv_thum, mThumbViewInfoList.get(position));
        }
    }

    /**
     * Stores an on-screen rectangle for each preview item from firstShow onward. Item i is read
     * from grid child i - firstShow, since getChildAt counts only attached children. A child that
     * is not attached gets an empty Rect, and items before firstShow keep their earlier bounds.
     * Example: with firstShow 0 and three children, items 0 to 2 get their thumbnails' visible
     * rectangles.
     */
    private void computeBoundsBackward(NoScrollGridView mGridView, int firstShow, ArrayList<UserViewInfo> mThumbViewInfoList) {
        View itemView;
        ImageView thumbView;
        for (int i = firstShow; i < mThumbViewInfoList.size(); i++) {
            itemView = mGridView.getChildAt(i - firstShow);
            Rect bounds = new Rect();
            if (itemView != null) {
                thumbView = (ImageView) itemView.findViewById(R.id.iv_thum);
                thumbView.getGlobalVisibleRect(bounds);
            }
            mThumbViewInfoList.get(i).setBounds(bounds);
        }
    }
}
