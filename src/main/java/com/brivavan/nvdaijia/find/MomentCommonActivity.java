/*
 * Shows a paged, pull-to-refresh list of moments for one category, chosen by the "type" intent
 * extra. A bottom popup lets the user narrow the list by location level or start posting a new
 * moment. Requests go out through loadData or loadDataNotify with a numeric tag, and
 * receive_data_json uses that tag to replace the list (2, 4) or append to it (3), updating the
 * shared paging fields pageIndex and haveornot. Adapter_One binds each map in dataList to a row,
 * and each row's picture grid uses NineGridAdapter, whose thumbnails feed the full-screen preview
 * through computeBoundsBackward. A broadcast with action pyquan_add_ok resets paging and reloads
 * the first page.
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

import org.json.JSONObject;

/**
 * The tags passed to com_post_data_json_hidden (2, 3, 4) are the same values receive_data_json
 * dispatches on, so a new request kind needs a new tag on both sides.
 */
public class MomentCommonActivity extends BaseActivity {


    /**
     * Built over the very same dataList object, so it sees every in-place change once
     * notifyDataSetChanged is called.
     */
    private Adapter_One adapter_one;
    /**
     * Responses clear and refill this list in place rather than assigning a new one; reassigning
     * it would leave the adapter reading a stale list.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private PullToRefreshListView mPullRefreshListView;
    /**
     * One-based page number for the next request; it advances only when a full page arrives, so a
     * short page leaves it unchanged.
     */
    private int pageIndex;
    /**
     * Set to 10 before every fresh load; it is also the threshold used to detect the last page.
     */
    private int pageSize;
    /**
     * 1 means another page may exist and pull-up should request it; 0 means the last page was
     * reached and pull-up only ends the indicator.
     */
    private int haveornot;
    /**
     * getView fills a row only while this is "loadData" or "scroll"; it starts empty and is set
     * after a response or any scroll state change.
     */
    private String listViewUpdateTag = "";

    /**
     * Sent with every list request, passed to MomentAddActivity as "from" and mapped to the screen
     * title in onCreate.
     */
    private String type = "";

    /**
     * Recreated by initPopView on each press of the more button, so it holds only the latest
     * popup.
     */
    PopupWindow pop;
    /**
     * Location level of the filter: "city", "district", "town" or "landmark". It is sent with each
     * request and decides which location column getView draws in black.
     */
    private String loadStep = "city";
    /**
     * Location object from the latest tag 2 response; its city, district, town and landmark
     * strings label the popup's filter options.
     */
    JSONObject userLonLat;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Resets paging to the first page and reloads through tag 4, which replaces the list
            // but does not call onRefreshComplete, since no pull gesture is active.
            if (action.equals("pyquan_add_ok")) {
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
        setContentView(R.layout.activity_moment_common);
        // Read before registration and list setup because loadData sends it and the title mapping
        // below depends on it.
        type = getIntent().getStringExtra("type");


        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pyquan_add_ok");
        // Registered as not exported, so only broadcasts sent from within the app reach it;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // Gives the preview library its image loader before any grid tap can start
        // GPreviewBuilder.
        ZoomMediaLoader.getInstance().init(new TestImageLoader());

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

        // OnRefreshListener2 supplies separate callbacks for the header (pull down) and footer
        // (pull up) gestures.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Last-updated label showing the current date and time in abbreviated form.
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // A pull-down always restarts at page 1 with more pages assumed, and its tag 2
                // response replaces the list.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // With haveornot at 0, no request is sent; the indicator is closed 50 ms later
                // instead, so the footer does not stay in its refreshing state.
                if (haveornot == 1) {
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

        // BOTH enables the header and footer gestures, so refresh and load-more use one listener.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.e("mPullRefreshListView", "onScrollStateChanged");
                // Any scroll state change enables row binding in getView, even if no response has
                // arrived yet.
                listViewUpdateTag = "scroll";
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.e("mPullRefreshListView", "onScroll");
            }
        });
        // The (true, false) proxy targets only the header layout; the (false, true) proxy below
        // targets only the footer, which gets its own pull label.
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getResources().getString(R.string.label_pull));
        startLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));
        startLabels.setReleaseLabel(getResources().getString(R.string.label_release));

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getResources().getString(R.string.label_pullup));
        endLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));
        endLabels.setReleaseLabel(getResources().getString(R.string.label_release));

        // mContext comes from BaseActivity and is also used by the adapter's Glide calls and click
        // intents.
        adapter_one = new Adapter_One(mContext, dataList);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);


        // First load uses the pull-down path, so its tag 2 response also fills userLonLat for the
        // popup.
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        loadData("pullDown");


        // Maps each known type to a fixed title string; an unrecognised type leaves the title
        // empty.
        String titleName = "";
        if (type.equals("helpBad")) {
            titleName = "道路救援";
        } else if (type.equals("helpCheck")) {
            titleName = "代审车";
        } else if (type.equals("helpInsure")) {
            titleName = "保女郎";
        } else if (type.equals("teaGirl")) {
            titleName = "茶仙子";
        } else if (type.equals("mealGuid")) {
            titleName = "点菜师";
        } else if (type.equals("wineGuid")) {
            titleName = "酒艺师";
        } else if (type.equals("afterMeal")) {
            titleName = "茶余饭后";
        }


        set_ib_back();
        set_title(titleName);
        // Builds a fresh popup and then toggles it; the new popup is never showing yet, so the
        // toggle always opens it.
        set_rb_more(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPopView();
                changePopupWindowState();
            }
        });


    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Inflates the bottom popup, fills its four location options from userLonLat and wires every
     * option; each option closes the popup through changePopupWindowState.
     */
    private void initPopView() {

        View contentView = getLayoutInflater().inflate(R.layout.activity_moment_common_pop, null, false);
        // The final true makes the popup focusable, so it takes key input such as back while
        // shown.
        pop = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        pop.setAnimationStyle(R.style.MenuAnimationFade);
        pop.setBackgroundDrawable(new BitmapDrawable());

        // Restores full window opacity however the popup closes, whether by an option, cancel or
        // an outside dismissal.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        TextView tv_city = (TextView) contentView.findViewById(R.id.tv_city);
        TextView tv_district = (TextView) contentView.findViewById(R.id.tv_district);
        TextView tv_town = (TextView) contentView.findViewById(R.id.tv_town);
        TextView tv_landmark = (TextView) contentView.findViewById(R.id.tv_landmark);
        TextView tv_add = (TextView) contentView.findViewById(R.id.tv_add);
        TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);

        // Before the first tag 2 response, userLonLat is null and the options keep their layout
        // text. A missing key throws inside the try, so labels set before it keep their new text
        // and the rest keep the old.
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


        // Each level option closes the popup, switches loadStep and reloads page 1 through the
        // pull-down path, replacing the list.
        tv_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadStep = "city";
                changePopupWindowState();
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });

        tv_district.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadStep = "district";
                changePopupWindowState();
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });

        tv_town.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadStep = "town";
                changePopupWindowState();
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });
        tv_landmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadStep = "landmark";
                changePopupWindowState();
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
        });

        // Closes the popup and opens the post screen with the current category; when a post
        // succeeds, the pyquan_add_ok broadcast triggers the reload.
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePopupWindowState();
                Intent intent = new Intent(mContext, MomentAddActivity.class);
                intent.putExtra("from", type);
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
     * Needs pop to be non-null, which holds because every call happens after initPopView. Showing
     * dims the window; hiding relies on the dismiss listener to undo the dim.
     */
    private void changePopupWindowState() {
        if (pop.isShowing()) {
            pop.dismiss();
        } else {
            pop.showAtLocation(mPullRefreshListView, Gravity.BOTTOM, 0, 0);
            backgroundAlpha(0.5f);//0.0-1.0
        }
    }

    /**
     * Sets the whole activity window's alpha, from 0.0 (transparent) to 1.0 (opaque); 0.5 is used
     * while the popup is shown and 1 restores it.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }


    /**
     * Builds the signed request body: timestamp and its signature, user code, paging, category and
     * location level. A put failure is only logged, so the request is still sent with whatever was
     * added.
     */
    private void loadData(String tag) {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timeStr);
            json.put("sign", sign);
            json.put("userCode", getUserCode());
            json.put("pageIndex", pageIndex);
            json.put("pageSize", pageSize);
            json.put("type", type);
            json.put("loadStep", loadStep);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Moment/PageForType");
        // "pullDown" maps to tag 2 (replace the list); any other tag string, in practice "pullUp",
        // maps to tag 3 (append).
        if (tag.equals("pullDown")) {
            com_post_data_json_hidden(url, json, 2);
        } else {
            com_post_data_json_hidden(url, json, 3);
        }
    }


    /**
     * Same body and endpoint as loadData but always tag 4, used only by the broadcast reload,
     * which replaces the list without touching the refresh indicator.
     */
    private void loadDataNotify() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timeStr);
            json.put("sign", sign);
            json.put("userCode", getUserCode());
            json.put("pageIndex", pageIndex);
            json.put("pageSize", pageSize);
            json.put("type", type);
            json.put("loadStep", loadStep);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Moment/PageForType");
        com_post_data_json_hidden(url, json, 4);
    }


    /**
     * Handles the list responses by tag. Each one reads pageInfo.list into maps and updates
     * paging; tags 2 and 4 replace dataList while tag 3 appends to it.
     */
    @Override
    protected void receive_data_json(Object result, int tag) {

        if (tag == 2) {
            try {
                JSONObject jsonObject = (JSONObject) result;
                JSONObject pageInfo = jsonObject.getJSONObject("pageInfo");
                // Only the pull-down response refreshes the popup's location labels; pull-up and
                // broadcast reloads keep the previous object.
                userLonLat = jsonObject.getJSONObject("userLonLat");

                List<Map<String, Object>> list = MyCommon.getlistForJson(
                        pageInfo.getJSONArray("list").toString());
                // With pageSize 10, a reply of 10 items moves pageIndex from 1 to 2 for the next
                // pull-up, while a reply of 7 sets haveornot to 0 and leaves pageIndex alone.
                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                if (dataList.size() > 0) {
                    dataList.clear();
                }

                for (int i = 0; i < list.size(); i++) {
                    dataList.add(list.get(i));
                }

                // Ends the pull gesture, then marks rows as bindable before notifying the adapter
                // so getView fills them.
                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";

                adapter_one.notifyDataSetChanged();

            } catch (Exception ex) {
                // Any parse or cast failure leaves dataList as it was but still closes the
                // indicator so the list is not stuck refreshing.
                ex.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

        // Pull-up response: the same paging rule, but new items are appended after the existing
        // rows.
        if (tag == 3) {
            try {
                JSONObject jsonObject = (JSONObject) result;
                JSONObject pageInfo = jsonObject.getJSONObject("pageInfo");

                List<Map<String, Object>> list = MyCommon.getlistForJson(
                        pageInfo.getJSONArray("list").toString());
                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                for (int i = 0; i < list.size(); i++) {
                    dataList.add(list.get(i));
                }

                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";

                adapter_one.notifyDataSetChanged();

            } catch (Exception ex) {
                ex.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }


        // Broadcast reload: replaces the list like tag 2 but neither updates userLonLat nor calls
        // onRefreshComplete; failures are only logged.
        if (tag == 4) {
            try {
                JSONObject jsonObject = (JSONObject) result;
                JSONObject pageInfo = jsonObject.getJSONObject("pageInfo");

                List<Map<String, Object>> list = MyCommon.getlistForJson(
                        pageInfo.getJSONArray("list").toString());
                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }


                if (dataList.size() > 0) {
                    dataList.clear();
                }

                for (int i = 0; i < list.size(); i++) {
                    dataList.add(list.get(i));
                }

                listViewUpdateTag = "loadData";

                adapter_one.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Row adapter over the moment maps; rows are recycled through a ViewHolder stored in the
     * view's tag.
     */
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;

        public Adapter_One(Context context, List<Map<String, Object>> data) {
            mInflater = LayoutInflater.from(context);
            mData = data;
        }

        public final class ViewHolder {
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

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows rather than failing.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as one.
            return position;
        }

        /**
         * Reuses or inflates a row, then fills it only when listViewUpdateTag allows. Each map
         * must hold userHeadImg, createTime, city, district, town, landmark, userName, title,
         * userCode and listMomentImg, since toString is called on each.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final ViewHolder viewHolder;
            // A null convertView means a new row, so the views are looked up once and kept in the
            // holder; a recycled row takes its holder from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_moment_common_lv_item, null);

                viewHolder = new ViewHolder();
                viewHolder.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.gv_images = (NoScrollGridView) convertView.findViewById(R.id.gv_images);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.tv_city = (TextView) convertView.findViewById(R.id.tv_city);
                viewHolder.tv_district = (TextView) convertView.findViewById(R.id.tv_district);
                viewHolder.tv_town = (TextView) convertView.findViewById(R.id.tv_town);
                viewHolder.tv_landmark = (TextView) convertView.findViewById(R.id.tv_landmark);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // When neither tag value matches, the row comes back as inflated or recycled without
            // new data.
            if (listViewUpdateTag.equals("loadData") || listViewUpdateTag.equals("scroll")) {
                String headImgPath = mData.get(position).get("userHeadImg").toString();
                String headImgUrl = MyCommon.getImgHost + headImgPath;
                String createTime = MyCommon.dealDateFormatMin(mData.get(position).get("createTime").toString());
                String city = mData.get(position).get("city").toString();
                String district = mData.get(position).get("district").toString();
                String town = mData.get(position).get("town").toString();
                String landmark = mData.get(position).get("landmark").toString();

                String extensionName = MyCommon.getExtensionName(headImgUrl);
                RequestOptions options = new RequestOptions().error(R.mipmap.def_none)
                        .transform(new RoundedCorners(10)).dontAnimate();
                // Loads a sized variant by appending a suffix to the full URL; with extension
                // "jpg" the request is headImgUrl + "_64x64.jpg". On failure def_none is shown,
                // with corners rounded by 10.
                Glide.with(mContext).load(headImgUrl + "_64x64." + extensionName).apply(options).into(viewHolder.iv_headimg);

                viewHolder.tv_name.setText(mData.get(position).get("userName").toString());
                viewHolder.tv_title.setText(mData.get(position).get("title").toString());
                viewHolder.tv_time.setText(createTime);
                viewHolder.tv_city.setText(city);
                viewHolder.tv_district.setText(district);
                viewHolder.tv_town.setText(town);
                viewHolder.tv_landmark.setText(landmark);

                // All four location texts are reset to gray first because a recycled row may still
                // carry black from another row.
                viewHolder.tv_city.setTextColor(getResources().getColor(R.color.grayColor));
                viewHolder.tv_district.setTextColor(getResources().getColor(R.color.grayColor));
                viewHolder.tv_town.setTextColor(getResources().getColor(R.color.grayColor));
                viewHolder.tv_landmark.setTextColor(getResources().getColor(R.color.grayColor));

                // Only the column matching the current filter level is drawn black; for "town",
                // tv_town is black and the others stay gray.
                if (loadStep.equals("city")) {
                    viewHolder.tv_city.setTextColor(getResources().getColor(R.color.black));
                }
                if (loadStep.equals("district")) {
                    viewHolder.tv_district.setTextColor(getResources().getColor(R.color.black));
                }
                if (loadStep.equals("town")) {
                    viewHolder.tv_town.setTextColor(getResources().getColor(R.color.black));
                }
                if (loadStep.equals("landmark")) {
                    viewHolder.tv_landmark.setTextColor(getResources().getColor(R.color.black));
                }

                // Captured once per bind so both click listeners open the profile of the user who
                // posted this row.
                final String userCode = mData.get(position).get("userCode").toString();
                viewHolder.iv_headimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Compares against the signed-in user's code stored under FrontUser; a
                        // match opens the user's own profile, otherwise another user's profile
                        // with both chat flags set to "false".
                        String userCodeFront = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                        if (userCodeFront.equals(userCode)) {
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

                viewHolder.tv_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String userCodeFront = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                        if (userCodeFront.equals(userCode)) {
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

                // The listMomentImg value is a JSON string parsed into maps, each holding a "url"
                // path.
                List<Map<String, Object>> listMomentImg = MyCommon.getlistForJson(mData.get(position).get("listMomentImg").toString());

                int gvNum = 0;
                int gvLayoiutWidth = 0;
                // Caps the grid at three columns; for example, 5 images give 3 columns and wrap
                // onto a second row.
                if (listMomentImg.size() > 3) {
                    gvNum = 3;
                } else {
                    gvNum = listMomentImg.size();
                }

                // 宽度按列数设置，最多三列
                if (gvNum == 1) {
                    // Width scales a base of 100, 170 or 230 by the screen rate; with a rate of
                    // 2.0 and two images the grid is 340 px wide. No branch matches 0 images, so
                    // the width is left unchanged.
                    gvLayoiutWidth = (int) (MyCommon.getScreenRate(mContext) * 100f);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(gvLayoiutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewHolder.gv_images.setLayoutParams(lp);
                }
                if (gvNum == 2) {
                    gvLayoiutWidth = (int) (MyCommon.getScreenRate(mContext) * 170f);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(gvLayoiutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewHolder.gv_images.setLayoutParams(lp);
                }
                if (gvNum == 3) {
                    gvLayoiutWidth = (int) (MyCommon.getScreenRate(mContext) * 230f);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(gvLayoiutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewHolder.gv_images.setLayoutParams(lp);
                }

                viewHolder.gv_images.setNumColumns(gvNum);

                final List<String> momentImgUrl = new ArrayList<>();
                ArrayList<UserViewInfo> mThumbViewInfoList = new ArrayList<>();
                // Both lists are built in the same loop, so index j in the URL list and the
                // preview list names the same image.
                for (int j = 0; j < listMomentImg.size(); j++) {
                    String imgPath = listMomentImg.get(j).get("url").toString();
                    String imgUrl = MyCommon.getImgHost + imgPath;

                    mThumbViewInfoList.add(new UserViewInfo(imgUrl));
                    momentImgUrl.add(imgUrl);
                }

                final NoScrollGridView listView = viewHolder.gv_images;
                final ArrayList<UserViewInfo> finalmThumbViewInfoList = mThumbViewInfoList;
                // A new NineGridAdapter is set on every bind, so a recycled grid always shows this
                // row's images.
                listView.setAdapter(new NineGridAdapter(mThumbViewInfoList, momentImgUrl));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Bounds are computed at tap time, when the thumbnails are laid out, so
                        // the preview can start from each thumbnail's on-screen rectangle; the
                        // inner position is the tapped image index.
                        computeBoundsBackward(listView, listView.getFirstVisiblePosition(), finalmThumbViewInfoList);
                        GPreviewBuilder.from(MomentCommonActivity.this)
                                .setData(finalmThumbViewInfoList)
                                .setCurrentIndex(position)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start();
                    }
                });

            }


            return convertView;
        }
    }


    /**
     * 计算缩放前imageView的rect
     */
    private void computeBoundsBackward(NoScrollGridView gridView, int firstPosition, ArrayList<UserViewInfo> mThumbViewInfoList) {
        // Walks from the first visible grid position and maps each list index to its child view.
        // For example, firstPosition 0 with three images reads children 0, 1 and 2.
        for (int i = firstPosition; i < mThumbViewInfoList.size(); i++) {
            View itemView = gridView.getChildAt(i - firstPosition);
            Rect bounds = new Rect();
            // A position with no child view, for instance one not laid out, gets an empty Rect.
            if (itemView != null) {
                ImageView thumbView = (ImageView) itemView.findViewById(R.id.iv_thum);
                thumbView.getGlobalVisibleRect(bounds);
            }
            // Every entry from firstPosition onward receives bounds, so the preview has a
            // rectangle for each image it can page to.
            mThumbViewInfoList.get(i).setBounds(bounds);
        }
    }


    /**
     * Grid adapter for one row's images; it loads each thumbnail and links its view to the
     * matching preview entry.
     */
    private class NineGridAdapter extends CommonAdapter<String> {

        private ArrayList<UserViewInfo> mThumbViewInfoList;

        public NineGridAdapter(ArrayList<UserViewInfo> data, List<String> imgUrlList) {
            // The URL list drives the grid cells through CommonAdapter, while the UserViewInfo
            // list sits beside it with the same indexes.
            super(MomentCommonActivity.this, R.layout.item_image, imgUrlList);
            mThumbViewInfoList = data;
        }

        @Override
        protected void convert(ViewHolder holder, String url, int position) {
            final ImageView imageView = holder.getView(R.id.iv_thum);
            String extensionName = MyCommon.getExtensionName(url);
            RequestOptions options = new RequestOptions().error(R.mipmap.def_none).dontAnimate();
            // Requests the sized variant url + "_310x310." + extension, showing def_none if it
            // fails.
            Glide.with(MomentCommonActivity.this).load(url + "_310x310." + extensionName).apply(options).into(imageView);

            // Stores this cell's preview entry on the image view, keyed by the view id, so each
            // cell is linked to its UserViewInfo.
            imageView.setTag(R.id.iv_thum, mThumbViewInfoList.get(position));
        }
    }


}
