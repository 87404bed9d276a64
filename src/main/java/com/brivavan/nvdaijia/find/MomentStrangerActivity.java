/*
 * Shows a pull-to-refresh, paged list of moments from the Moment/PageForStranger endpoint, each
 * row with an avatar, name, title, time and a grid of image thumbnails. loadData posts a page
 * request tagged 2 for pull-down or 3 for pull-up, and receive_data_json then either replaces or
 * appends to the shared dataList, updates the paging fields and notifies Adapter_One. Adapter_One
 * fills rows only while listViewUpdateTag is "loadData" or "scroll", and builds a NineGridAdapter
 * for each row's thumbnails. Tapping a thumbnail records thumbnail bounds with
 * computeBoundsBackward and then opens the full-screen preview, whose image loader is set up in
 * onCreate.
 */
package com.brivavan.nvdaijia.find;

import android.content.Context;
import android.content.Intent;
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

public class MomentStrangerActivity extends BaseActivity {

    /**
     * Backing list shared by reference with Adapter_One, so it is cleared and appended in place
     * rather than reassigned; each map is one moment from the server's pageInfo.list.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private Adapter_One adapter_one;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Page number sent with the next request; it starts at 1 and advances only after a full page
     * arrives.
     */
    private int pageIndex;
    /**
     * Items per page sent to the server, and also compared with each response's size to detect the
     * last page.
     */
    private int pageSize;
    /**
     * 1 while further pages may exist, 0 once a response came back shorter than pageSize; pull-up
     * sends no request while it is 0.
     */
    private int haveornot;

    //一个关于listView界面刷新的标记，这用来防止图片闪烁的问题
    private String listViewUpdateTag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_stranger);
        // Registers TestImageLoader as the preview library's image loader, ahead of any
        // GPreviewBuilder start triggered by a thumbnail tap.
        ZoomMediaLoader.getInstance().init(new TestImageLoader());

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Shows the current date and time as the header's last-updated label.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-down restarts paging from page 1 and turns pull-up loading back on, even
                // after the last page was reached earlier.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                loadData("pullDown");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // With haveornot at 0 no request is sent, so no response will close the footer;
                // the refresh is ended here after 50 ms instead.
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
        // BOTH enables the pull-down header and the pull-up footer, which drive the two callbacks
        // above.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //这里用了一个listViewUpdateTag的属性来进行判断是否需要刷新listView，这是为了防止图片的闪烁
                Log.e("mPullRefreshListView", "onScrollStateChanged");
                // Any scroll state change lets later getView calls rebind rows; the tag stays
                // "scroll" until the next response sets "loadData".
                listViewUpdateTag = "scroll";
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.e("mPullRefreshListView", "onScroll");
            }
        });

        // (true, false) selects only the header labels; the (false, true) call below selects only
        // the footer labels.
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getResources().getString(R.string.label_pull));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        startLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getResources().getString(R.string.label_pullup));// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        endLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 上拉达到一定距离时，显示的提示


        // The adapter is attached before the first request, so receive_data_json always has an
        // adapter to notify.
        adapter_one = new Adapter_One(mContext, dataList);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);//设置初始界面数据
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        loadData("pullDown");//打开界面就请求数据

        set_ib_back();
        set_title("广场");
        // The right-hand button opens MomentAddActivity with an empty "from" extra.
        set_rb_more(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, MomentAddActivity.class);
                intent.putExtra("from", "");
                startActivity(intent);
            }
        });
    }


    /**
     * Builds the signed body (timestamp, sign from MyCommon.getSign, user code, current pageIndex
     * and pageSize) and posts it. The index passed along tells receive_data_json to replace (2) or
     * append (3); any typeString other than "pullDown" is treated as pull-up.
     */
    private void loadData(String typeString) {
        String timeStr = MyCommon.getTimestr();
        String MD5_String_32 = MyCommon.getSign(timeStr);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timeStr", timeStr);
            jsonObject.put("sign", MD5_String_32);
            jsonObject.put("userCode", getUserCode());
            jsonObject.put("pageIndex", pageIndex);
            jsonObject.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Moment/PageForStranger");
        if (typeString.equals("pullDown")) {
            int index = 2;
            com_post_data_json_hidden(url, jsonObject, index);
        } else {
            int index = 3;
            com_post_data_json_hidden(url, jsonObject, index);
        }
    }

    /**
     * Both branches read pageInfo.list. A list shorter than pageSize marks the end, and a full one
     * advances pageIndex. Example: the first load returns 10 items, so pageIndex becomes 2; a
     * pull-up then returns 4, so haveornot becomes 0 and pageIndex stays 2. On an exception the
     * refresh indicator is still closed.
     */
    @Override
    protected void receive_data_json(Object obj, int index) {
        if (index == 2) {//下拉
            try {
                //获得数据
                JSONObject dataObject = (JSONObject) obj;
                JSONObject pageInfo = dataObject.getJSONObject("pageInfo");
                JSONArray jsonArray = pageInfo.getJSONArray("list");
                List<Map<String, Object>> data_temp = MyCommon.getlistForJson(jsonArray.toString());

                if (data_temp.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                //加载入当前数据
                if (dataList.size() > 0) {
                    // Pull-down replaces the whole list, so rows added earlier by pull-up are
                    // dropped.
                    dataList.clear();
                }
                for (int i = 0; i < data_temp.size(); i++) {
                    dataList.add(data_temp.get(i));
                }

                mPullRefreshListView.onRefreshComplete();
                // Set before notifyDataSetChanged so that getView binds the new rows.
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();//刷新
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

        if (index == 3) {//上拉
            try {
                //获得数据
                JSONObject dataObject = (JSONObject) obj;
                JSONObject pageInfo = dataObject.getJSONObject("pageInfo");
                JSONArray jsonArray = pageInfo.getJSONArray("list");
                List<Map<String, Object>> data_temp = MyCommon.getlistForJson(jsonArray.toString());

                if (data_temp.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                //加载入当前数据
                for (int i = 0; i < data_temp.size(); i++) {
                    // Pull-up appends after the existing rows; repeated items from the server are
                    // not filtered out.
                    dataList.add(data_temp.get(i));
                }

                mPullRefreshListView.onRefreshComplete();
                listViewUpdateTag = "loadData";
                adapter_one.notifyDataSetChanged();//刷新
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    /**
     * Row adapter over the activity's dataList. When listViewUpdateTag is neither "loadData" nor
     * "scroll", getView returns the inflated or recycled view without binding any data.
     */
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;


        public Adapter_One(Context context, List<Map<String, Object>> mData) {
            mInflater = LayoutInflater.from(context);
            this.mData = mData;
        }


        @Override
        public int getCount() {
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return (mData == null) ? null : mData.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its child views cached in a ViewHolder tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_moment_stranger_lv_item, null);
                viewHolder = new ViewHolder();
                //获得控件对象
                viewHolder.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.gv_images = (NoScrollGridView) convertView.findViewById(R.id.gv_images);//注意这里不是GridView而是NoScrollGridView
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //防止listView界面刷新从而图片刷新，出现的图片闪烁问题
            if (listViewUpdateTag.equals("loadData") || listViewUpdateTag.equals("scroll")) {
                //获得相应数据
                String headImgUrl = mData.get(position).get("userHeadImg").toString();
                // The server's avatar path is made absolute with MyCommon.getImgHost; the request
                // below appends "_64x64." and the extension from MyCommon.getExtensionName, shows
                // def_none on error and crops to 10px rounded corners.
                headImgUrl = MyCommon.getImgHost + headImgUrl;
                String formatStr = mData.get(position).get("createTime").toString();
                formatStr = MyCommon.dealDateFormatMin(formatStr);

                // 加载头像图片
                String fileExtensionName = MyCommon.getExtensionName(headImgUrl);
                RequestOptions normalOptions = new RequestOptions().error(R.mipmap.def_none);
                RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                Glide.with(mContext).load(headImgUrl + "_64x64." + fileExtensionName).apply(normalOptions).apply(requestOptions).into(viewHolder.iv_headimg);

                //绑定数据
                viewHolder.tv_name.setText(mData.get(position).get("userName").toString());
                viewHolder.tv_title.setText(mData.get(position).get("title").toString());
                viewHolder.tv_time.setText(formatStr);

                // The avatar and the name both open a profile. If the stored FrontUser userCode
                // equals this item's code, MineDataActivity opens; otherwise UserDataActivity
                // opens with that code.
                final String userCode = mData.get(position).get("userCode").toString();
                viewHolder.iv_headimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (MyCommon.get_sp(mContext, "FrontUser", "userCode").equals(userCode)) {
                            Intent intent = new Intent(mContext, MineDataActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");//防止回退的时候跳转到聊天室
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            startActivity(intent);
                        }
                    }
                });

                viewHolder.tv_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (MyCommon.get_sp(mContext, "FrontUser", "userCode").equals(userCode)) {
                            Intent intent = new Intent(mContext, MineDataActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCode);
                            intent.putExtra("chat_back_tag", "false");//防止回退的时候跳转到聊天室
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            startActivity(intent);
                        }
                    }
                });

                //配置ListViewGridView
                //动态设置图片
                final List<Map<String, Object>> listMomentImg = MyCommon.getlistForJson(mData.get(position).get("listMomentImg").toString());
                //动态设置gridview的图片长度
                int columnWidthInt = 0;
                // Columns are the image count capped at 3, and the grid width grows with them: 1 →
                // 100, 2 → 170, 3 → 230, each scaled by MyCommon.getScreenRate. Example: 5 images
                // give 3 columns at 230 × rate. With no images the column count is 0 and the
                // layout params are left unchanged.
                if (listMomentImg.size() > 3) {
                    columnWidthInt = 3;
                } else {
                    columnWidthInt = listMomentImg.size();
                }
                if (columnWidthInt == 1) {
                    int width;
                    //单位dp
                    width = (int) (100 * MyCommon.getScreenRate(mContext));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewHolder.gv_images.setLayoutParams(layoutParams);
                }
                if (columnWidthInt == 2) {
                    int width;
                    //单位dp
                    width = (int) (170 * MyCommon.getScreenRate(mContext));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewHolder.gv_images.setLayoutParams(layoutParams);
                }
                if (columnWidthInt == 3) {
                    int width;
                    //单位dp
                    width = (int) (230 * MyCommon.getScreenRate(mContext));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewHolder.gv_images.setLayoutParams(layoutParams);
                }
                viewHolder.gv_images.setNumColumns(columnWidthInt);
                // The URL list feeds NineGridAdapter and the UserViewInfo list feeds the preview;
                // both are filled in the same loop, so index i names the same image in each.
                List<String> imgUrlList = new ArrayList<>();
                final ArrayList<UserViewInfo> mThumbViewInfoList = new ArrayList<>();
                for (int i = 0; i < listMomentImg.size(); i++) {
                    //获得图片名
                    String url = listMomentImg.get(i).get("url").toString();

                    //拼接成完整路径
                    url = MyCommon.getImgHost + url;

                    //加入imgUrlList
                    imgUrlList.add(url);

                    //加入mThumbViewInfoList
                    UserViewInfo userViewInfo = new UserViewInfo(url);
                    mThumbViewInfoList.add(userViewInfo);
                }
                final NoScrollGridView listView = viewHolder.gv_images;
                //绑定适配器
                NineGridAdapter mAdapter = new NineGridAdapter(mThumbViewInfoList, imgUrlList);
                listView.setAdapter(mAdapter);

                //完善gridView点击事件
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        computeBoundsBackward(listView, listView.getFirstVisiblePosition(), mThumbViewInfoList);
                        GPreviewBuilder.from(MomentStrangerActivity.this)
                                .setData(mThumbViewInfoList)
                                .setCurrentIndex(i)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start();
                    }
                });

                final String momentCode = mData.get(position).get("momentCode").toString();
            }
            return convertView;
        }

        //list_item各种组件的抽象容器
        public class ViewHolder {
            //控件
            public TextView tv_name, tv_title, tv_time;
            public ImageView iv_headimg;

            public NoScrollGridView gv_images;
        }

    }


    /**
     * Thumbnail adapter for one row's grid, built on CommonAdapter with the item_image layout;
     * infoList and datas must be in the same order.
     */
    private class NineGridAdapter extends CommonAdapter<String> {
        private ArrayList<UserViewInfo> mThumbViewInfoList;

        public NineGridAdapter(ArrayList<UserViewInfo> infoList, List<String> datas) {
            super(MomentStrangerActivity.this, R.layout.item_image, datas);
            mThumbViewInfoList = infoList;
        }

        @Override
        protected void convert(ViewHolder holder, String s, final int position) {
            ImageView imageView = (ImageView) holder.getView(R.id.iv_thum);
            String fileExtensionName = MyCommon.getExtensionName(s);
            // Loads the "_310x310." variant of each image, with def_none on error, and tags the
            // ImageView with the UserViewInfo at the same position.
            Glide.with(MomentStrangerActivity.this).load(s + "_310x310." + fileExtensionName).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(imageView);
            imageView.setTag(R.id.iv_thum, mThumbViewInfoList.get(position));
        }
    }


    //设置GPreviewBuilder数据
    private void computeBoundsBackward(NoScrollGridView nineGridView, int firstPosition, ArrayList<UserViewInfo> mUserViewInfoList) {
        // Walks items from firstPosition onward and maps item i to grid child i - firstPosition.
        // Each item gets its thumbnail's global visible rectangle, or an empty Rect when that
        // child does not exist. Example: firstPosition 0 with 4 images reads children 0 to 3.
        for (int i = firstPosition; i < mUserViewInfoList.size(); i++) {
            View itemView = nineGridView.getChildAt(i - firstPosition);
            Rect bounds = new Rect();
            if (itemView != null) {
                ImageView thumbView = (ImageView) itemView.findViewById(R.id.iv_thum);
                thumbView.getGlobalVisibleRect(bounds);
            }
            mUserViewInfoList.get(i).setBounds(bounds);
        }
    }

}
