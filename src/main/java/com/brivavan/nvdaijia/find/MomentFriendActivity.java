/*
 * Shows a paged, pull-to-refresh list of moment posts, each with an avatar, name, title, time and
 * a grid of thumbnails that opens a zoomable preview. Requests go out through
 * com_post_data_json_hidden with a numeric flag, and replies come back into receive_data_json,
 * which uses that flag to replace the list (2 and 4), append to it (3) or drop one entry (5). The
 * paging fields pageIndex, pageSize and haveornot are shared by the pull-down handler, the pull-up
 * handler, the broadcast receiver and the reply handler, so each reload path resets them before it
 * calls a load method. The row adapter reads the same dataList instance that the reply handler
 * fills, and listViewUpdateTag decides whether getView binds row data at all.
 */
package com.brivavan.nvdaijia.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class MomentFriendActivity extends BaseActivity {

    private PullToRefreshListView mPullRefreshListView;
    /**
     * Shared by reference with adapter_one, so changes made here only appear on screen after
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> dataList = new ArrayList();
    private Adapter_One adapter_one;

    /**
     * 1-based page to request next; it advances only after a full page arrives, so a short page
     * leaves it pointing at the same page.
     */
    private int pageIndex;
    private int pageSize;
    /**
     * 1 while more pages may exist and 0 once a reply held fewer than pageSize rows; pull-up sends
     * a request only while it is 1.
     */
    private int haveornot;
    /**
     * Gate read by getView: rows are bound only when it is "loadData" or "scroll". It is set after
     * each reply and on every scroll-state change.
     */
    private String listViewUpdateTag = "";

    /**
     * Compared with each row's momentCode in the flag-5 reply branch to pick the row to remove.
     */
    private String currentMomentCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_friend);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pyquan_add_ok");
        // Registered as not exported, so other apps cannot deliver this action to it; onDestroy
        // unregisters the same instance.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //使用此库查看大图
        ZoomMediaLoader.getInstance().init(new TestImageLoader());

        // The preview library's image loader is set up above, before any grid click can start a
        // preview.
        mPullRefreshListView = findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-down restarts paging at page 1 and re-enables pull-up before it asks for
                // the first page; that reply then replaces the whole list.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // After a short page no request is sent; the footer's refreshing state is closed
                // instead by posting onRefreshComplete 50 ms later on a handler for this thread.
                if (haveornot == 1) {
                    loadData("pullUp");
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50L);
                }
            }
        });
        // BOTH turns on the pull-down header and the pull-up footer, so both callbacks above can
        // fire.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.e("mPullRefreshListView", "onScrollStateChanged");
                // Any scroll-state change, such as the start of a drag, lets getView bind rows
                // again after the tag was set to another value.
                listViewUpdateTag = "scroll";
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                Log.e("mPullRefreshListView", "onScroll");
            }
        });
        // The flags (true, false) target only the header; (false, true) below target only the
        // footer.
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);// 设置下拉刷新标签
        startLabels.setPullLabel(getResources().getString(R.string.label_pull));
        startLabels.setRefreshingLabel(getResources().getString(
                R.string.label_refreshing));
        startLabels.setReleaseLabel(getResources().getString(
                R.string.label_release));

        ILoadingLayout endLabels = mPullRefreshListView
                .getLoadingLayoutProxy(false, true);// 设置上拉加载标签
        endLabels.setPullLabel(getResources().getString(R.string.label_pullup));
        endLabels.setRefreshingLabel(getResources().getString(
                R.string.label_refreshing));
        endLabels.setReleaseLabel(getResources()
                .getString(R.string.label_release));

        // The adapter receives dataList itself, so the reply handler's clear and add calls change
        // what the adapter reads.
        adapter_one = new Adapter_One(mContext, dataList);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);

        // The first load uses the same reset and the same flag-2 path as a pull-down.
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        loadData("pullDown");

        set_ib_back();
        set_title("朋友圈");
        //右上角按钮打开发布页面
        set_rb_more(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the publish page with an empty "from" extra; a pyquan_add_ok broadcast
                // later makes the receiver below reload the list.
                Intent intent = new Intent(mContext, MomentAddActivity.class);
                intent.putExtra("from", "");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Builds a signed page request from the current pageIndex and pageSize. Only the exact tag
     * "pullDown" gives reply flag 2 (replace); any other tag gives 3 (append). A failed put is
     * only printed, so a partial body can still be sent.
     */
    private void loadData(String getDataTag) {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("timeStr", timeStr);
            jsonObj.put("sign", sign);
            jsonObj.put("userCode", getUserCode());
            jsonObj.put("pageIndex", pageIndex);
            jsonObj.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String mURL = MyCommon.getHttpUrl("Moment/PageForFind");

        if (getDataTag.equals("pullDown")) {
            com_post_data_json_hidden(mURL, jsonObj, 2);
        } else {
            com_post_data_json_hidden(mURL, jsonObj, 3);
        }
    }

    /**
     * Same request body as loadData but always uses flag 4, whose reply branch replaces the list
     * without calling onRefreshComplete, since no pull gesture is active when a broadcast triggers
     * it.
     */
    private void loadDataNotify() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("timeStr", timeStr);
            jsonObj.put("sign", sign);
            jsonObj.put("userCode", getUserCode());
            jsonObj.put("pageIndex", pageIndex);
            jsonObj.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String mURL = MyCommon.getHttpUrl("Moment/PageForFind");
        com_post_data_json_hidden(mURL, jsonObj, 4);
    }

    @Override
    protected void receive_data_json(Object httpResult, int request_flag) {
        if (request_flag == 2) {// 下拉刷新
            try {
                JSONObject jsonObj = (JSONObject) httpResult;
                // 解析jsonArray对象
                JSONObject pageInfo = jsonObj.getJSONObject("pageInfo");
                // Expects a reply shaped like {"pageInfo":{"list":[...]}}; a missing key throws
                // into the catch, which still closes the refresh header so it does not keep
                // spinning.
                String listResult = pageInfo.getJSONArray("list").toString();

                List<Map<String, Object>> list = MyCommon
                        .getlistForJson(listResult);
                // With pageSize 10, a 10-row reply moves pageIndex from 1 to 2 and keeps pull-up
                // enabled; a 7-row reply sets haveornot to 0 and leaves pageIndex at 1.
                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // Clearing before appending keeps a reload of page 1 from duplicating rows already
                // shown.
                if (dataList.size() > 0) {
                    dataList.clear();
                }

                for (int j = 0; j < list.size(); j++) {
                    dataList.add(list.get(j));
                }
                mPullRefreshListView.onRefreshComplete();
                // Without this tag value getView would skip binding the freshly added rows.
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        if (request_flag == 3) {// 上拉加载
            try {
                JSONObject jsonObj = (JSONObject) httpResult;
                // 解析jsonArray对象
                JSONObject pageInfo = jsonObj.getJSONObject("pageInfo");
                String listResult = pageInfo.getJSONArray("list").toString();

                List<Map<String, Object>> list = MyCommon
                        .getlistForJson(listResult);
                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // Pull-up appends after the existing rows and never clears them.
                for (int j = 0; j < list.size(); j++) {
                    dataList.add(list.get(j));
                }
                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        if (request_flag == 4) {// 收到发布成功广播后刷新
            try {
                JSONObject jsonObj = (JSONObject) httpResult;
                // 解析jsonArray对象
                JSONObject pageInfo = jsonObj.getJSONObject("pageInfo");
                String listResult = pageInfo.getJSONArray("list").toString();

                List<Map<String, Object>> list = MyCommon
                        .getlistForJson(listResult);
                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // A broadcast reload replaces the list like a pull-down; the receiver reset
                // pageIndex to 1 before the request went out.
                if (dataList.size() > 0) {
                    dataList.clear();
                }

                for (int j = 0; j < list.size(); j++) {
                    dataList.add(list.get(j));
                }
                // No onRefreshComplete here because no header or footer was pulled for this
                // request.
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (request_flag == 5) {// 删除动态
            try {
                // Only the first row whose momentCode matches is removed, then the loop stops; a
                // row with no momentCode throws on toString, and the catch below only prints it.
                for (int i = 0; i < dataList.size(); i++) {
                    String code = dataList.get(i).get("momentCode").toString();
                    // 删除该条数据
                    if (code.equals(currentMomentCode)) {
                        dataList.remove(i);
                        break;
                    }
                }
                // With the tag set to "delete", getView binds no row data until a scroll-state
                // change sets it back to "scroll".
                listViewUpdateTag = "delete";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Row adapter over the activity's dataList; each position doubles as the item id.
     */
    public class Adapter_One extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;

        public Adapter_One(Context context, List<Map<String, Object>> data) {
            mInflater = LayoutInflater.from(context);
            mData = data;
        }

        @Override
        public int getCount() {
            // A null list is shown as empty instead of throwing.
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getItem(int arg0) {
            return (mData == null) ? null : mData.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int arg0, View convertView, ViewGroup arg2) {
            // 自定义视图
            final ViewHolder holder;
            // 如果缓存convertView为空，则需要创建View
            if (convertView == null) {
                // Inflated with no parent, so the item layout's root layout_* attributes are not
                // resolved against the ListView.
                convertView = mInflater.inflate(R.layout.activity_moment_friend_lv_item, null);
                holder = new ViewHolder();
                holder.iv_headimg = convertView.findViewById(R.id.iv_headimg);// 头像
                holder.tv_name = convertView
                        .findViewById(R.id.tv_name);// 昵称
                holder.tv_title = convertView.findViewById(R.id.tv_title);// 标题
                holder.gv_images = convertView.findViewById(R.id.gv_images);
                holder.tv_time = convertView
                        .findViewById(R.id.tv_time);// 时间
                // The holder is stored in the tag so recycled rows skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 设置资源
            if (listViewUpdateTag.equals("loadData")
                    || listViewUpdateTag.equals("scroll")) {
                // Every row must carry userHeadImg, createTime, userName, title, userCode and
                // listMomentImg, since toString on a missing key throws and getView catches
                // nothing.
                String userHeadImg = MyCommon.getImgHost + mData.get(arg0).get("userHeadImg").toString();
                String timefomat = mData.get(arg0).get("createTime").toString();
                timefomat = MyCommon.dealDateFormatMin(timefomat);

                String extensionName = MyCommon.getExtensionName(userHeadImg);
                RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
                options = options.apply(RequestOptions.bitmapTransform(new RoundedCorners(10))).dontAnimate();
                // Loads a sized variant by appending "_64x64." plus the result of getExtensionName
                // to the full avatar URL, with rounded corners of radius 10 and def_none on error.
                Glide.with(mContext).load(userHeadImg + "_64x64." + extensionName).apply(options).into(holder.iv_headimg);
                holder.tv_name.setText(mData.get(arg0).get("userName").toString());
                holder.tv_title.setText(mData.get(arg0).get("title").toString());
                holder.tv_time.setText(timefomat);
                // Listeners are set again on every bind, so a recycled row's avatar and name
                // always act on the row now shown.
                final String userCode = mData.get(arg0).get("userCode").toString();
                holder.iv_headimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Compares against the user code saved under "FrontUser": the user's own
                        // entry opens MineDataActivity, any other opens UserDataActivity for that
                        // code with both chat tags set to "false".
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
                    @Override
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

                // The image list is stored as JSON text and parsed again on every bind.
                List<Map<String, Object>> momentImgs = MyCommon.getlistForJson(mData.get(arg0).get("listMomentImg").toString());
                int pictureCount = momentImgs.size();
                // Only the column count is capped at 3; every image still goes into the grid, so
                // five images show as a row of 3 and a row of 2.
                if (pictureCount > 3) {
                    pictureCount = 3;
                }
                // Grid width scales with the screen rate: at rate 2.0, two images give a 340 px
                // wide grid with 2 columns; with no images none of these branches run, the layout
                // params stay as they were, and the grid gets 0 columns.
                if (pictureCount == 1) {
                    int width = (int) (MyCommon.getScreenRate(mContext) * 100);
                    LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(para);
                }
                if (pictureCount == 2) {
                    int width = (int) (MyCommon.getScreenRate(mContext) * 170);
                    LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(para);
                }
                if (pictureCount == 3) {
                    int width = (int) (MyCommon.getScreenRate(mContext) * 230);
                    LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(para);
                }
                holder.gv_images.setNumColumns(pictureCount);

                // Both lists are built from the same URLs in the same order, so a grid position
                // indexes the matching UserViewInfo for the preview and its bounds.
                List<String> pictures = new ArrayList<>();
                final ArrayList<UserViewInfo> mThumbViewInfoList = new ArrayList<>();
                for (int i = 0; i < momentImgs.size(); i++) {
                    String momentImgUrl = momentImgs.get(i).get("url").toString();
                    momentImgUrl = MyCommon.getImgHost + momentImgUrl;
                    UserViewInfo item = new UserViewInfo(momentImgUrl);
                    mThumbViewInfoList.add(item);
                    pictures.add(momentImgUrl);
                }

                final NoScrollGridView gridView = holder.gv_images;
                gridView.setAdapter(new NineGridAdapter(mThumbViewInfoList, pictures));
                // Bounds are computed just before the preview starts, so the open animation begins
                // from the thumbnails' current screen positions.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        computeBoundsBackward(gridView, gridView.getFirstVisiblePosition(), mThumbViewInfoList);

                        GPreviewBuilder.from(MomentFriendActivity.this)
                                .setData(mThumbViewInfoList)
                                .setCurrentIndex(position)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start();//启动
                    }
                });
            }
            return convertView;
        }

        /**
         * Shadows the imported ViewHolder only inside Adapter_One; NineGridAdapter below uses the
         * imported class.
         */
        class ViewHolder {
            public ImageView iv_headimg;
            public TextView tv_name;
            public TextView tv_title;
            public TextView tv_time;
            public NoScrollGridView gv_images;
        }

    }

    /**
     * For each thumbnail from the first visible one, reads the on-screen rectangle of its iv_thum
     * view and stores it on the matching UserViewInfo; a thumbnail with no attached child gets an
     * empty Rect.
     */
    private void computeBoundsBackward(NoScrollGridView gridView, int firstVisibleItem, ArrayList<UserViewInfo> mThumbViewInfoList) {
        for (int i = firstVisibleItem; i < mThumbViewInfoList.size(); i++) {
            // getChildAt counts only attached children, hence the offset: with firstVisibleItem 0
            // and three images, indices 0 to 2 map to children 0 to 2.
            View itemView = gridView.getChildAt(i - firstVisibleItem);
            Rect bounds = new Rect();
            if (itemView != null) {
                ImageView thumbView = itemView.findViewById(R.id.iv_thum);
                thumbView.getGlobalVisibleRect(bounds); //拿到绝对位置
            }
            mThumbViewInfoList.get(i).setBounds(bounds); //设置大图打开和关闭时的动画位置
        }
    }

    //定义一个九宫格图片适配器，和其它ListView适配器类似
    private class NineGridAdapter extends CommonAdapter<String> {
        /**
         * Same list instance the row's click listener passes to the preview, so tagged items and
         * preview data are the same objects.
         */
        private ArrayList<UserViewInfo> mThumbViewInfoList;

        public NineGridAdapter(ArrayList<UserViewInfo> mThumbViewInfoList, List<String> data) {
            super(MomentFriendActivity.this, R.layout.item_image, data);
            this.mThumbViewInfoList = mThumbViewInfoList;
        }

        @Override
        protected void convert(ViewHolder holder, String item, final int position) {
            ImageView imageView = holder.getView(R.id.iv_thum);
            String extensionName = MyCommon.getExtensionName(item);
            // Thumbnails load a "_310x310." variant of each URL, while the preview gets the plain
            // URL through UserViewInfo.
            Glide.with(MomentFriendActivity.this).load(item + "_310x310." + extensionName).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(imageView);
            // The tag, keyed by the iv_thum id, ties this view to the UserViewInfo at the same
            // grid position.
            imageView.setTag(R.id.iv_thum, mThumbViewInfoList.get(position));
        }

    }

    /**
     * On pyquan_add_ok, resets paging and reloads the first page through the flag-4 path.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("pyquan_add_ok")) {
                //刷新列表
                pageIndex = 1;
                // The reset must come before loadDataNotify reads pageIndex and pageSize into the
                // request body.
                pageSize = 10;
                haveornot = 1;
                loadDataNotify();
            }
        }
    };
}
