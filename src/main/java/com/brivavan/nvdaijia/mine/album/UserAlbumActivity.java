/*
 * Shows another user's moments in a pull-to-refresh list, one page at a time. Each row has an
 * avatar, name, title, time, location parts and a grid of up to three columns of thumbnails.
 * onCreate reads the user code from the intent, wires the pull gestures and requests page one.
 * loadData posts a signed JSON request with code 2 (pull down) or 3 (pull up), and
 * receive_data_json handles those codes: code 2 replaces the shared dataList, code 3 appends to
 * it, and both update pageIndex and haveornot. Adapter_One binds rows only once listViewUpdateTag
 * is set, and a tapped thumbnail opens a zoomable gallery that grows from the thumbnail's screen
 * bounds.
 */
package com.brivavan.nvdaijia.mine.album;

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

import org.json.JSONObject;

/*
 * 别人地盘
 **/
public class UserAlbumActivity extends BaseActivity {

    /**
     * Built over the same dataList object, so changing dataList and then calling
     * notifyDataSetChanged is how rows get updated.
     */
    private Adapter_One adapter_one;
    /**
     * Each map is one moment and must carry every key that getView reads: userHeadImg, createTime,
     * city, district, town, landmark, userName, title, userCode and listMomentImg.
     */
    private List<Map<String, Object>> dataList =new ArrayList<>();

    private PullToRefreshListView mPullRefreshListView;

    /**
     * The next page to request, counted from 1. It is reset to 1 on pull-down and advanced only
     * after a full page comes back.
     */
    private int pageIndex;
    private int pageSize;
    /**
     * 1 while more pages may exist, 0 once a reply held fewer than pageSize items. While it is 0,
     * pull-up sends no request.
     */
    private int haveornot;
    /**
     * getView binds data only when this is "loadData" or "scroll". While it is still empty, rows
     * are returned unbound.
     */
    private String listViewUpdateTag="";

    //initData:
    private String userCodeClient="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_album);

        // Registers the image loader that the preview library uses to show full images. This must
        // happen before any GPreviewBuilder gallery starts.
        ZoomMediaLoader.getInstance().init(new TestImageLoader());


        // The user whose moments are listed; it is sent as userCode in every request.
        userCodeClient = getIntent().getStringExtra("userCodeClient");

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-down restarts paging at page 1 with 10 items and assumes more pages exist.
                // The code 2 reply then replaces the whole list.
                pageIndex=1;
                pageSize=10;
                haveornot=1;

                loadData("pullDown");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Another page is requested only if the last reply was full. Otherwise the footer
                // spinner is closed through a Handler post delayed by 50 ms, without any request.
                if (haveornot==1){
                    loadData("pullUp");
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50);
                }
            }
        });
        // BOTH turns on the header (pull-down) and the footer (pull-up) gestures.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // This listener only sets listViewUpdateTag to "scroll". Nothing sets the tag back to
        // empty, so once it is set, row binding stays on.
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            //滚动状态改变时
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                Log.e("mPullRefreshListView","onScrollStateChanged");

                listViewUpdateTag="scroll";
            }

            //判断用户上下滚动的事件（listview在滚动的过程中不断回调该方法）
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                Log.e("mPullRefreshListView","onScroll");
            }
        });

        // (true, false) selects only the header labels; the call below with (false, true) selects
        // only the footer labels.
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        startLabels.setReleaseLabel("放开以刷新");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示

        // The adapter and the activity share one list reference, so receive_data_json never hands
        // the adapter a new list.
        adapter_one = new Adapter_One(mContext,dataList);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
        // The first load uses the same starting state as a pull-down and is sent as "pullDown".
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;

        loadData("pullDown");

        set_ib_back();
        set_title("地盘");
    }

    /**
     * Builds the body from timeStr, a sign derived from it, userCode, pageIndex and pageSize, then
     * posts it to Moment/PageForMine. Any argument other than "pullDown" is sent with code 3. If a
     * put throws, the exception is printed and the request is still sent.
     */
    private void loadData(String pull) {
        String timestrwg = MyCommon.getTimestr();
        String signwg = MyCommon.getSign(timestrwg);
        JSONObject pagerc = new JSONObject();
        try {
            pagerc.put("timeStr",timestrwg);
            pagerc.put("sign",signwg);
            pagerc.put("userCode",userCodeClient);
            pagerc.put("pageIndex", pageIndex);
            pagerc.put("pageSize", pageSize);
        } catch (Exception e){
            e.printStackTrace();
        }
        String address = MyCommon.getHttpUrl("Moment/PageForMine");
        if (pull.equals("pullDown")) {
            com_post_data_json_hidden(address, pagerc, 2);
        } else {
            com_post_data_json_hidden(address, pagerc, 3);
        }
    }

    /**
     * Both codes read pageInfo.list. A missing pageInfo or list throws before dataList changes,
     * but the spinner is still closed in the catch. Example with pageSize 10: page 1 returns 10
     * items, so pageIndex becomes 2 and the list holds 10. A pull-up then returns 4 items, so
     * haveornot becomes 0, pageIndex stays 2 and the list holds 14.
     */
    @Override
    protected void receive_data_json(Object object, int request_code) {
        if (request_code==2){
            try {
                JSONObject o = (JSONObject)object;
                String str1=o.getJSONObject("pageInfo").getJSONArray("list").toString();
                List<Map<String, Object>> daoList = MyCommon.getlistForJson(str1);
                //发现有新内容，so页面+1
                if (daoList.size()<pageSize){
                    haveornot=0;
                }else{
                    pageIndex=pageIndex+1;
                }
                // A pull-down reply replaces the list instead of adding to it, so rows already
                // shown are not repeated.
                if (dataList.size()>0) {
                    dataList.clear();
                }
                for (int i=0;i<daoList.size();i++){
                    dataList.add(daoList.get(i));
                }
                mPullRefreshListView.onRefreshComplete();

                // The tag must be "loadData" before notifyDataSetChanged, or getView would return
                // the rows unbound.
                listViewUpdateTag="loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e){e.printStackTrace();mPullRefreshListView.onRefreshComplete();}
        }
        // A pull-up reply appends to the rows already shown and follows the same page rule as code
        // 2.
        if (request_code==3){
            try {
                JSONObject oo = (JSONObject)object;
                String str2=oo.getJSONObject("pageInfo").getJSONArray("list").toString();
                List<Map<String, Object>> moreList=MyCommon.getlistForJson(str2);
                //发现有新内容，so页面+1
                if (moreList.size()<pageSize){
                    haveornot=0;
                }else{
                    pageIndex=pageIndex+1;
                }
                for (int i=0;i<moreList.size();i++){
                    dataList.add(moreList.get(i));
                }
                mPullRefreshListView.onRefreshComplete();

                listViewUpdateTag="loadData";
                adapter_one.notifyDataSetChanged();
            } catch (Exception e){e.printStackTrace();mPullRefreshListView.onRefreshComplete();}
        }
    }

    /**
     * 点击缩略图后，计算图片浏览器弹出动画开始的坐标位置
     *
     * @param mNineGridView 宫格控件
     * @param i             开始查找的位置，就是显示在屏幕的第一个图片的位置
     */
    private void computeBoundsBackward(NoScrollGridView mNineGridView, int i, ArrayList<UserViewInfo> mThumbViewInfoList) {

        // Grid child views exist only for visible cells, so item j maps to child j - i. An item
        // with no child view gets an empty Rect. Example: i = 0 with 5 images fills bounds for
        // items 0 to 4 from children 0 to 4.
        for (int j = i; j < mThumbViewInfoList.size(); j++) {
            View itemView = mNineGridView.getChildAt(j - i);
            Rect bounds = new Rect();
            if (itemView != null) {
                ImageView thumbView = (ImageView) itemView.findViewById(R.id.iv_thum);
                // Fills bounds with the thumbnail's visible area in screen coordinates; the
                // preview animates from there.
                thumbView.getGlobalVisibleRect(bounds);
            }
            mThumbViewInfoList.get(j).setBounds(bounds);
        }
    }

    /**
     * 带有缩略图的九宫格的Adapter
     */
    private class NineGridAdapter extends CommonAdapter<String> {

        /**
         * Holds the items in the same order as the URL list passed to the constructor, so a grid
         * position indexes both lists.
         */
        private ArrayList<UserViewInfo> mThumbViewInfoList;;

        public NineGridAdapter(ArrayList<UserViewInfo> mThumbViewInfoList,List<String> datas) {
            super(UserAlbumActivity.this, R.layout.item_image, datas);
            this.mThumbViewInfoList = mThumbViewInfoList;
        }

        @Override
        protected void convert(ViewHolder holder, String item, int position) {
            ImageView imageView = holder.getView(R.id.iv_thum);
            String imgeurlone = item;
            //用于获取图片的类型
            String imgExtensionName = MyCommon.getExtensionName(imgeurlone);
            // Requests the 310x310 variant by adding "_310x310." and the value from
            // getExtensionName to the full URL. For example, with extension "jpg" the request is
            // the URL followed by "_310x310.jpg". A failed load shows def_none.
            Glide.with(UserAlbumActivity.this).load(imgeurlone + "_310x310." + imgExtensionName).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(imageView);

            // Stores the matching UserViewInfo on the thumbnail under the R.id.iv_thum key.
            imageView.setTag(R.id.iv_thum, mThumbViewInfoList.get(position));
        }
    }

    /**
     * Binds the activity's moment maps. It keeps the list reference it was given, not a copy.
     */
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;

        public Adapter_One(Context context, List<Map<String, Object>> data) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * New rows are inflated with no parent and cache their views in this adapter's own
         * ViewHolder through setTag. Recycled rows get the holder back from getTag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_user_album_lv_item, null);
                holder = new ViewHolder();

                holder.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.gv_images = (NoScrollGridView) convertView.findViewById(R.id.gv_images);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tv_city = (TextView) convertView.findViewById(R.id.tv_city);
                holder.tv_district = (TextView) convertView.findViewById(R.id.tv_district);
                holder.tv_town = (TextView) convertView.findViewById(R.id.tv_town);
                holder.tv_landmark = (TextView) convertView.findViewById(R.id.tv_landmark);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // If neither tag value is set, the row is returned as it is. A recycled row then still
            // shows whatever it last held.
            if (listViewUpdateTag.equals("loadData") || listViewUpdateTag.equals("scroll") ) {
                // Each value is read with toString, so every key has to be present and non-null in
                // the row map.
                String headimgurl = mData.get(position).get("userHeadImg").toString();
                String headImgFullUrl = MyCommon.getImgHost + headimgurl;
                String momenttime = MyCommon.dealDateFormatMin(mData.get(position).get("createTime").toString());

                String city = mData.get(position).get("city").toString();
                String district = mData.get(position).get("district").toString();
                String town = mData.get(position).get("town").toString();
                String landmark = mData.get(position).get("landmark").toString();

                String extensionName = MyCommon.getExtensionName(headImgFullUrl);
                RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
                // The error placeholder and the rounded corners (radius 10) are applied in turn,
                // and animation is turned off.
                RequestOptions options1 = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                Glide.with(mContext).load(headImgFullUrl + "_64x64." + extensionName).apply(options).apply(options1).into(holder.iv_headimg);
                holder.tv_name.setText(mData.get(position).get("userName").toString());
                holder.tv_title.setText(mData.get(position).get("title").toString());
                holder.tv_time.setText(momenttime);
                holder.tv_city.setText(city);
                holder.tv_district.setText(district);
                holder.tv_town.setText(town);
                holder.tv_landmark.setText(landmark);

                //点击头像
                final String finalon_userCode = mData.get(position).get("userCode").toString();
                holder.iv_headimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The current user's own code opens MineDataActivity with no extras. Any
                        // other code opens UserDataActivity with that code and both flags set to
                        // "false".
                        if (MyCommon.get_sp(mContext, "FrontUser", "userCode").equals(finalon_userCode)) {
                            Intent reg_intent = new Intent(mContext, MineDataActivity.class);
                            startActivity(reg_intent);
                        } else {
                            //用户信息
                            Intent reg_intent = new Intent(mContext, UserDataActivity.class);
                            reg_intent.putExtra("userCodeClient", finalon_userCode);
                            reg_intent.putExtra("chat_back_tag", "false");
                            reg_intent.putExtra("chat_will_popall_other_tag", "false");
                            startActivity(reg_intent);
                        }
                    }
                });
                //点击名字
                holder.tv_name.setOnClickListener(new View.OnClickListener() {
                    // Routes exactly as the avatar click does.
                    @Override
                    public void onClick(View v) {
                        if (MyCommon.get_sp(mContext, "FrontUser", "userCode").equals(finalon_userCode)) {
                            Intent reg_intent = new Intent(mContext, MineDataActivity.class);
                            startActivity(reg_intent);
                        } else {
                            //用户信息
                            Intent reg_intent = new Intent(mContext, UserDataActivity.class);
                            reg_intent.putExtra("userCodeClient", finalon_userCode);
                            reg_intent.putExtra("chat_back_tag", "false");
                            reg_intent.putExtra("chat_will_popall_other_tag", "false");
                            startActivity(reg_intent);
                        }
                    }
                });

                //九图详情展示
                final NoScrollGridView listView = holder.gv_images;
                // listMomentImg holds a JSON string. It is parsed into maps whose "url" value is a
                // path relative to getImgHost.
                final List<Map<String, Object>> listImgUrl = MyCommon.getlistForJson(mData.get(position).get("listMomentImg").toString());

                // The column count is the image count capped at 3. For example, 5 images give 3
                // columns in 2 rows, and 2 images give 2 columns.
                int weight;
                if (listImgUrl.size()>3){
                    weight = 3;
                } else {
                    weight = listImgUrl.size();
                }
                //如果只有一张图片
                if (weight==1){
                    float rate = MyCommon.getScreenRate(UserAlbumActivity.this.mContext);
                    int ridt=(int)(100 * rate);
                    LinearLayout.LayoutParams linearParams =new LinearLayout.LayoutParams(ridt, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(linearParams);
                }
                //如果只有两张图片
                if (weight==2){
                    float rate = MyCommon.getScreenRate(UserAlbumActivity.this.mContext);
                    int ridt=(int)(170 * rate);
                    LinearLayout.LayoutParams linearParams =new LinearLayout.LayoutParams(ridt, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(linearParams);
                }
                //如果只有三张图片
                if (weight==3){
                    float rate = MyCommon.getScreenRate(UserAlbumActivity.this.mContext);
                    int ridt=(int)(230 * rate);
                    LinearLayout.LayoutParams linearParams =new LinearLayout.LayoutParams(ridt, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.gv_images.setLayoutParams(linearParams);
                }

                listView.setNumColumns(weight);

                // Both lists are filled in the same loop and order, so thumbnail index k and
                // preview index k refer to the same image.
                List<String> imageUrls = new ArrayList<>();
                final ArrayList<UserViewInfo> mThumbViewInfoList = new ArrayList<>();
                for (int i = 0; i < listImgUrl.size(); i++) {
                    String urlone = (String) listImgUrl.get(i).get("url").toString();
                    // The full image URL is getImgHost followed directly by the relative path.
                    String a = MyCommon.getImgHost + "" + urlone;

                    mThumbViewInfoList.add(new UserViewInfo(a));

                    imageUrls.add(a);
                }
                listView.setAdapter(new NineGridAdapter(mThumbViewInfoList, imageUrls));

                // Bounds are computed from the grid's first visible position before the gallery
                // starts. The gallery opens at the tapped index with dot indicators. This position
                // parameter hides the row position of getView.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        computeBoundsBackward(listView, listView.getFirstVisiblePosition(), mThumbViewInfoList);
                        GPreviewBuilder.from(UserAlbumActivity.this)
                                .setData(mThumbViewInfoList)
                                .setCurrentIndex(position)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start();
                    }
                });

            }

            return convertView;
        }

        /**
         * Caches one row's views. Inside Adapter_One this class hides the imported ViewHolder,
         * which NineGridAdapter's convert uses instead.
         */
        public class ViewHolder {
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
}
