/*
 * Shows the posts that "Moment/PageForMine" returns for getUserCode() in a pull-to-refresh list
 * that pages through results, and lets each post be deleted through "Moment/Delete". Each request
 * is built as signed JSON and sent with a numeric code. receive_data_json branches on that code to
 * replace, extend or prune dataList, which Adapter_One reads directly, and then calls
 * notifyDataSetChanged. pageIndex, pageSize and haveornot carry the paging state between requests,
 * and listViewUpdateTag gates whether getView binds row data. A "pyquan_add_ok" broadcast reloads
 * the first page.
 */
package com.brivavan.nvdaijia.mine.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.brivavan.nvdaijia.common.CustomDialog;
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

public class MineAlbumActivity extends BaseActivity {
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Backing list that Adapter_One holds by reference, so changes here show after
     * notifyDataSetChanged. Each map is one post and must hold every key getView reads, because a
     * missing key makes toString() throw.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private Adapter_One adapter_one;
    /**
     * Page to request next, starting at 1; it advances only when a response returns a full page.
     */
    private int pageIndex;
    /**
     * Set to 10 everywhere in this class; a response shorter than this marks the last page.
     */
    private int pageSize;
    /**
     * 1 while more pages may exist and 0 after a short page; a pull-up sends a request only when
     * it is 1.
     */
    private int haveornot;
    /**
     * Starts empty. getView binds row data only once this becomes loadData, scroll or delete, so
     * rows drawn before any load, delete or scroll keep their freshly inflated or recycled
     * contents.
     */
    private String listViewUpdateTag = "";
    /**
     * momentCode of the post whose delete request is in flight; the urlcode 5 branch reads it to
     * find the row to drop.
     */
    private String deleteMomentCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_album);
        // 动态注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pyquan_add_ok");
        // Not exported, so only broadcasts from within this app reach the receiver.
        // mBroadcastReceiver already exists here because field initializers run before onCreate,
        // and onDestroy unregisters it.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The preview library needs its image loader set before GPreviewBuilder starts a preview
        // from a grid click.
        ZoomMediaLoader.getInstance().init(new TestImageLoader());
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);// Update the LastUpdatedLabel
                // A pull-down restarts paging at page 1 and reopens haveornot, so a list that had
                // reached its end can page again after a refresh.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);// Update the LastUpdatedLabel
                // Once the last page has been seen, no request is made and the footer indicator is
                // only closed, posted 50 ms later on this thread's Handler instead of being called
                // inside the callback.
                if (haveornot == 1) {
                    loadData("pullUp");
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50);
                }
            }
        });
        // BOTH enables the header for pull-down and the footer for pull-up, which lead to the two
        // callbacks above.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.e("mPullRefreshListView", "onScrollStateChanged");
                // Any scroll state change sets the tag that lets getView bind rows, so recycled
                // rows scrolled into view get their post's data.
                listViewUpdateTag = "scroll";
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                Log.e("mPullRefreshListView", "onScroll");
            }
        });
        // The first flag selects the header labels and the second the footer labels, so the
        // pull-down and pull-up texts are set separately.
        ILoadingLayout startLabels = mPullRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getResources().getString(R.string.label_pull));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        startLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 下来达到一定距离时，显示的提示
        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(
                false, true);
        endLabels.setPullLabel(getResources().getString(R.string.label_pullup));// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        endLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 上拉达到一定距离时，显示的提示
        // The adapter gets dataList itself, which is why receive_data_json only edits dataList and
        // then notifies.
        adapter_one = new Adapter_One(mContext, dataList);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        set_ib_back();
        set_title("地摊");
        // The first load goes through the pullDown path, so its response is handled as urlcode 2
        // and also calls onRefreshComplete even though no pull started it.
        loadData("pullDown");
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not stay registered after
        // the activity is gone.
        unregisterReceiver(mBroadcastReceiver);//取消广播
        super.onDestroy();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A new post invalidates paging, so the state goes back to page 1 and loadDataNotify
            // replaces the list without touching the refresh indicator.
            if (action.equals("pyquan_add_ok")) {
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadDataNotify();
            }
        }
    };

    /**
     * Builds the page request from the current pageIndex and pageSize. A failure while filling the
     * JSON is only logged, and the request is still sent with the fields put so far. The tag
     * pullDown maps to urlcode 2, which replaces the list; any other tag maps to 3, which appends.
     */
    private void loadData(String tag) {
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject obj = new JSONObject();
        try {
            obj.put("timeStr", timestr);
            obj.put("sign", sign);
            obj.put("userCode", getUserCode());
            obj.put("pageIndex", pageIndex);
            obj.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String url = MyCommon.getHttpUrl("Moment/PageForMine");
        if (tag.equals("pullDown")) {
            com_post_data_json_hidden(url, obj, 2);
        } else {
            com_post_data_json_hidden(url, obj, 3);
        }
    }

    /**
     * Same page request as loadData, but sent with urlcode 4, whose branch replaces the list
     * without calling onRefreshComplete because no pull gesture is pending.
     */
    private void loadDataNotify() {
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject obj = new JSONObject();
        try {
            obj.put("timeStr", timestr);
            obj.put("sign", sign);
            obj.put("userCode", getUserCode());
            obj.put("pageIndex", pageIndex);
            obj.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String url = MyCommon.getHttpUrl("Moment/PageForMine");
        com_post_data_json_hidden(url, obj, 4);
    }

    /**
     * Codes: 2 = page 1 from pull-down, 3 = next page from pull-up, 4 = page 1 after the
     * broadcast, 5 = delete done. A missing "pageInfo" or "list" logs the exception and leaves the
     * list as it was; for codes 2 and 3 the refresh indicator is still closed.
     */
    @Override
    protected void receive_data_json(Object jobj, int urlcode) {
        // 下拉刷新
        if (urlcode == 2) {
            try {
                List<Map<String, Object>> list = MyCommon.getlistForJson(((JSONObject) jobj)
                        .getJSONObject("pageInfo").getJSONArray("list").toString());
                // Paging rule, with pageSize 10: a 10-item page moves pageIndex from 1 to 2 for
                // the next pull-up, while a 4-item page sets haveornot to 0 and leaves pageIndex
                // where it is.
                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // Page 1 replaces everything already shown, so the list is cleared before the
                // copy.
                if (dataList.size() > 0) {
                    dataList.clear();
                }
                for (int i = 0; i < list.size(); i++) {
                    dataList.add(list.get(i));
                }
                mPullRefreshListView.onRefreshComplete();
                // The tag is set before notifyDataSetChanged so the rows redrawn for this change
                // bind their data.
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        // 上拉加载
        if (urlcode == 3) {
            try {
                List<Map<String, Object>> list = MyCommon.getlistForJson(((JSONObject) jobj)
                        .getJSONObject("pageInfo").getJSONArray("list").toString());
                // Same paging rule as urlcode 2. A page of exactly pageSize items still advances
                // pageIndex, so the end is found only when a later page comes back short or empty.
                if (list.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // Appended without clearing, so earlier pages stay above the new rows.
                for (int i = 0; i < list.size(); i++) {
                    dataList.add(list.get(i));
                }
                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        // 动态发表成功后
        if (urlcode == 4) {
            // Same replace logic as urlcode 2, for the page 1 reload started by the broadcast.
            try {
                List<Map<String, Object>> list = MyCommon.getlistForJson(((JSONObject) jobj)
                        .getJSONObject("pageInfo").getJSONArray("list").toString());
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
        // 删除后
        if (urlcode == 5) {
            try {
                // Removes only the first row whose momentCode matches deleteMomentCode, and
                // breaking right after remove avoids stepping over indices that just shifted. This
                // branch never reads jobj. A row lacking momentCode throws before any removal, so
                // the catch leaves the list whole.
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).get("momentCode").toString().equals(deleteMomentCode)) {
                        dataList.remove(i);
                        break;
                    }
                }
                listViewUpdateTag = "delete";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills each preview item's bounds from the on-screen rect of its thumbnail, for items from
     * mFirstPosition onward. The child index is i minus mFirstPosition because grid children are
     * counted from the first visible item. An item with no child view gets an empty Rect, and
     * entries before mFirstPosition keep their old bounds.
     */
    private void computeBoundsBackward(NoScrollGridView listView, int mFirstPosition, ArrayList<UserViewInfo> thumbViewInfoList) {
        for (int i = mFirstPosition; i < thumbViewInfoList.size(); i++) {
            View itemView = listView.getChildAt(i - mFirstPosition);
            Rect bounds = new Rect();
            if (itemView != null) {
                ImageView thumbView = itemView.findViewById(R.id.iv_thum);
                thumbView.getGlobalVisibleRect(bounds);
            }
            thumbViewInfoList.get(i).setBounds(bounds);
        }
    }

    /**
     * The code is stored in deleteMomentCode before posting because the urlcode 5 branch matches
     * rows by that field. The request goes through com_post_data_json, not the hidden variant used
     * for paging.
     */
    private void del_item(String item_id) {
        deleteMomentCode = item_id;
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject obj = new JSONObject();
        try {
            obj.put("timeStr", timestr);
            obj.put("sign", sign);
            obj.put("momentCode", item_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String url = MyCommon.getHttpUrl("Moment/Delete");
        com_post_data_json(url, obj, 5);
    }

    //适配器类
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * The same object as the activity's dataList, so counts and items always match it.
         */
        private List<Map<String, Object>> mData;

        public Adapter_One(Context context, List<Map<String, Object>> list) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = list;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids shift after a row is deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewholder = null;
            // A row is inflated once and its views are cached in a ViewHolder tag; recycled rows
            // reuse that holder and are rebound below. Inflating with a null parent drops the root
            // layout's own layout attributes.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_mine_album_lv_item, null);
                viewholder = new ViewHolder();
                viewholder.iv_headimg = convertView.findViewById(R.id.iv_headimg);
                viewholder.tv_name = convertView.findViewById(R.id.tv_name);
                viewholder.tv_title = convertView.findViewById(R.id.tv_title);
                viewholder.gv_images = convertView.findViewById(R.id.gv_images);
                viewholder.tv_time = convertView.findViewById(R.id.tv_time);
                viewholder.iv_delete = convertView.findViewById(R.id.iv_delete);
                viewholder.tv_city = convertView.findViewById(R.id.tv_city);
                viewholder.tv_district = convertView.findViewById(R.id.tv_district);
                viewholder.tv_town = convertView.findViewById(R.id.tv_town);
                viewholder.tv_landmark = convertView.findViewById(R.id.tv_landmark);
                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }
            if (listViewUpdateTag.equals("loadData") || listViewUpdateTag.equals("scroll") || listViewUpdateTag.equals("delete")) {
                String headimg = mData.get(position).get("userHeadImg").toString();
                // The avatar URL is the image host plus the stored path, loaded as its 64x64
                // variant. For a path a/b.jpg where getExtensionName yields jpg, the request is
                // for host + a/b.jpg_64x64.jpg.
                headimg = MyCommon.getImgHost + headimg;
                String s_time = MyCommon.dealDateFormatMin(mData.get(position).get("createTime").toString());
                String city = mData.get(position).get("city").toString();
                String district = mData.get(position).get("district").toString();
                String town = mData.get(position).get("town").toString();
                String landmark = mData.get(position).get("landmark").toString();
                String extension = MyCommon.getExtensionName(headimg);
                RequestOptions myOptions = new RequestOptions()
                        .error(R.mipmap.def_none);
                // RoundedCorners takes its radius in pixels. The error fallback and the rounded
                // transform are applied as two option sets on the same request.
                RequestOptions myOptions2 = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                Glide
                        .with(mContext)
                        .load(headimg + "_64x64." + extension)
                        .apply(myOptions)
                        .apply(myOptions2)
                        .into(viewholder.iv_headimg);

                viewholder.tv_name.setText(mData.get(position).get("userName").toString());
                viewholder.tv_title.setText(mData.get(position).get("title").toString());
                viewholder.tv_time.setText(s_time);

                viewholder.tv_city.setText(city);
                viewholder.tv_district.setText(district);
                viewholder.tv_town.setText(town);
                viewholder.tv_landmark.setText(landmark);

                // Captured on each bind so a recycled row's click handlers act on the post it
                // shows now, not the one it held before.
                final String userCode = mData.get(position).get("userCode").toString();
                viewholder.iv_headimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //点自己的就跟个人信息页，点别人的就显示别人的信息页
                        String usercode = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                        // Compares against the user code kept in shared preferences. Own posts
                        // open MineDataActivity; other posts open UserDataActivity with that
                        // user's code and both chat flags set to false.
                        if (usercode.equals(userCode)) {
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
                // The name click repeats the avatar's routing.
                viewholder.tv_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //点自己的就跟个人信息页，点别人的就显示别人的信息页
                        String usercode = MyCommon.get_sp(mContext, "FrontUser", "userCode");
                        if (usercode.equals(userCode)) {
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

                //图片网格相关
                List<Map<String, Object>> images = MyCommon.getlistForJson(mData.get(position).get("listMomentImg").toString());
                // Columns are capped at 3, but every image still goes to the grid adapter, so 5
                // images lay out as rows of 3 and 2 in a grid sized for 3 columns.
                int numColumns = 0;
                if (images.size() > 3) {
                    numColumns = 3;//目的只有一个，控制显示的数量
                } else {
                    numColumns = images.size();
                }
                // The grid width grows with the column count: 100, 170 or 230 scaled by
                // getScreenRate. With no images none of these branches runs, so a recycled row
                // keeps the width set for its previous post.
                if (numColumns == 1) {
                    int width = (int) (100 * (MyCommon.getScreenRate(mContext)));
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewholder.gv_images.setLayoutParams(linearParams);
                }
                if (numColumns == 2) {
                    int width = (int) (170 * (MyCommon.getScreenRate(mContext)));
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewholder.gv_images.setLayoutParams(linearParams);
                }
                if (numColumns == 3) {
                    int width = (int) (230 * (MyCommon.getScreenRate(mContext)));
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewholder.gv_images.setLayoutParams(linearParams);
                }
                viewholder.gv_images.setNumColumns(numColumns);

                List<String> urlList = new ArrayList<>();
                // urlList and mThumbViewInfoList are filled in the same order, so grid item j
                // matches preview item j; NineGridAdapter relies on this when it tags thumbnails
                // by position.
                final ArrayList<UserViewInfo> mThumbViewInfoList = new ArrayList<>();
                for (int j = 0; j < images.size(); j++) {
                    String url = images.get(j).get("url").toString();
                    url = MyCommon.getImgHost + url;
                    mThumbViewInfoList.add(new UserViewInfo(url));
                    urlList.add(url);
                }
                final NoScrollGridView listView = viewholder.gv_images;
                listView.setAdapter(new NineGridAdapter(mThumbViewInfoList, urlList));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Bounds are read again on each click because the grid may have moved
                        // since binding; the preview then opens at the clicked index with dot
                        // indicators.
                        computeBoundsBackward(listView, listView.getFirstVisiblePosition(), mThumbViewInfoList);
                        GPreviewBuilder.from(MineAlbumActivity.this)
                                .setData(mThumbViewInfoList)
                                .setCurrentIndex(i)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start();
                    }
                });

                // Delete goes through a confirmation dialog, and only its positive button calls
                // del_item, after dismissing the dialog.
                final String item_id = mData.get(position).get("momentCode").toString();
                viewholder.iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
                        builder.setTitle(getResources().getString(R.string.label_tips));
                        builder.setMessage(getResources().getString(R.string.label_confirm));
                        builder.setPositiveButton(getResources().getString(R.string.label_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        del_item(item_id);
                                    }
                                });
                        builder.setNegativeButton(getResources().getString(R.string.label_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });
            }
            return convertView;
        }

        /**
         * Holds the row's views so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            public ImageView iv_headimg;
            public TextView tv_name;
            public TextView tv_title;
            public NoScrollGridView gv_images;
            public TextView tv_time;
            public ImageView iv_delete;
            public TextView tv_city;
            public TextView tv_district;
            public TextView tv_town;
            public TextView tv_landmark;
        }
    }

    //图片网格相关
    private class NineGridAdapter extends CommonAdapter<String> {
        /**
         * The list the row built alongside urlList, indexed by the same positions.
         */
        private ArrayList<UserViewInfo> mThumbViewInfoList;

        public NineGridAdapter(ArrayList<UserViewInfo> mThumbViewInfoList, List<String> urlList) {
            super(MineAlbumActivity.this, R.layout.item_image, urlList);
            this.mThumbViewInfoList = mThumbViewInfoList;
        }
        @Override
        protected void convert(ViewHolder viewHolder, String item, final int position) {
            // Thumbnails load the 310x310 variant, made by appending _310x310 and the extension to
            // the full URL, and fall back to def_none on error.
            ImageView iv_image = viewHolder.getView(R.id.iv_thum);
            String extension = MyCommon.getExtensionName(item);
            Glide
                    .with(MineAlbumActivity.this)
                    .load(item + "_310x310." + extension)
                    .apply(new RequestOptions()
                            .error(R.mipmap.def_none)
                            .dontAnimate())
                    .into(iv_image);
            // Keying the tag with R.id.iv_thum keeps it apart from the view's plain tag; it stores
            // the UserViewInfo at the same position as this URL.
            iv_image.setTag(R.id.iv_thum, mThumbViewInfoList.get(position));
        }
    }
}
