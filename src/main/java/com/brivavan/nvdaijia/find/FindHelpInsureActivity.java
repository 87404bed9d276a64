/*
 * Shows a pull-to-refresh list of users, ten per page, fetched from the "User/PageHelpInsure"
 * endpoint, plus a button that opens AddHelpInsureActivity. A pull-down resets paging and requests
 * page 1 with urlcode 1. A pull-up requests the next page with urlcode 2, but only while more
 * pages may exist. receive_data_json tells the two replies apart by urlcode: it either replaces or
 * extends listUser, advances pageIndex or clears haveornot, and hands the array to Adapter_One.
 * Tapping a row opens MineDataActivity for the signed-in user's own code and UserDataActivity for
 * anyone else.
 */
package com.brivavan.nvdaijia.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.data.MineDataActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import org.json.JSONArray;
import org.json.JSONObject;

// 保女郎
public class FindHelpInsureActivity extends BaseActivity {

    /**
     * Set to both pull-down and pull-up mode in base_set_mothod, so one widget drives the
     * first-page reload and the next-page load.
     */
    private PullToRefreshListView mPullRefreshListView;
    private Button btn_buy_insure;

    /**
     * pageIndex is the page the next request asks for. It starts at 1 and rises by one after each
     * full page comes back. pageSize stays 10 and is also the test for a short, final page.
     */
    private int pageIndex, pageSize;
    /**
     * Stays 1 while another page may exist. It becomes 0 once a reply holds fewer than pageSize
     * rows, after which pull-ups send no request.
     */
    private int haveornot;

    /**
     * Holds every row shown so far. It stays null until the first reply arrives.
     */
    private JSONArray listUser;
    private Adapter_One adapter_one;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // base_set_mothod must run before pulldown_data, because it sets pageIndex and pageSize
        // for the request body and creates adapter_one, which receive_data_json later updates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_help_insure);
        bind_var();
        bind_event();
        base_set_mothod();
        pulldown_data();
    }

    private void bind_var() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        btn_buy_insure = (Button) this.findViewById(R.id.btn_buy_insure);
    }

    private void bind_event() {
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The last-updated label shows the current date and time in abbreviated
                        // form each time a pull starts.
                        String label = DateUtils.formatDateTime(
                                mContext,
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);

                        // Paging restarts from page 1 with more pages assumed. Without this, a
                        // reload after reaching the end would keep haveornot at 0 and block
                        // pull-ups.
                        pageIndex = 1;
                        pageSize = 10;
                        haveornot = 1;
                        pulldown_data();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        String label = DateUtils.formatDateTime(
                                mContext,
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);
                        // With haveornot at 0 no request is sent, but the footer indicator is
                        // still closed after 50 ms so it does not stay spinning.
                        if (haveornot == 1) {
                            pullup_data();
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


        btn_buy_insure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen for adding an entry. This list does not reload when that screen
                // returns.
                Intent it = new Intent(mContext, AddHelpInsureActivity.class);
                startActivity(it);
            }
        });


    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("保女郎");

        // Initial paging state: request page 1 of 10 rows, and assume more pages exist.
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;

        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时显示的提示
        startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        startLabels.setReleaseLabel("放开以刷新");// 下来达到一定距离时显示的提示

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以刷新");

        // listUser is still null here, so the adapter starts with a count of 0 until
        // updateListView supplies data.
        adapter_one = new Adapter_One(mContext, listUser);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
    }


    /**
     * Requests the page in pageIndex (1 after a reset) with urlcode 1, so the reply replaces the
     * list. The body carries the time string, a sign built from that time, the user code and the
     * paging values.
     */
    private void pulldown_data() {
        String ts = MyCommon.getTimestr();
        String sign = MyCommon.getSign(ts);

        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("timeStr", ts);
            jsonbody.put("sign", sign);
            jsonbody.put("userCode", this.getUserCode());
            jsonbody.put("pageIndex", pageIndex);
            jsonbody.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // clickEnable is set back to true in receive_data_json once a reply is handled.
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/PageHelpInsure"), jsonbody, 1);
    }


    /**
     * Sends the same body as pulldown_data, but with urlcode 2, so the reply is appended instead.
     * pageIndex already points at the next page because the last full reply raised it.
     */
    private void pullup_data() {
        String ts = MyCommon.getTimestr();
        String sign = MyCommon.getSign(ts);

        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("timeStr", ts);
            jsonbody.put("sign", sign);
            jsonbody.put("userCode", this.getUserCode());
            jsonbody.put("pageIndex", pageIndex);
            jsonbody.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/PageHelpInsure"), jsonbody, 2);
    }


    @Override
    protected void receive_data_json(Object data_json, int urlcode) {

        //下拉刷新
        if (urlcode == 1) {
            try {
                clickEnable = true;
                JSONObject map = (JSONObject) data_json;
                listUser = map.getJSONArray("listUser");
                // Worked example: a full reply of 10 rows moves pageIndex from 1 to 2, so the next
                // pull-up asks for page 2. A reply of 7 rows sets haveornot to 0 and leaves
                // pageIndex unchanged.
                if (listUser.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // onRefreshComplete is called here and in the catch block, so the header closes
                // even when the reply cannot be read.
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listUser);
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

        // 上拉加载
        if (urlcode == 2) {
            try {
                clickEnable = true;
                JSONObject map = (JSONObject) data_json;
                JSONArray tempArray = map.getJSONArray("listUser");
                // Uses the same end-of-data rule as the page-1 branch, applied to the size of this
                // page alone rather than the running total.
                if (tempArray.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                // Appends into listUser itself, starting an empty one if no page-1 response has
                // set it yet. The adapter then gets the same array reference back.
                if (listUser == null) {
                    listUser = new JSONArray();
                }
                for (int m = 0; m < tempArray.length(); m++) {
                    listUser.put(tempArray.get(m));
                }
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listUser);
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

    }


    /* listview显示 */
    public class Adapter_One extends BaseAdapter {
        /**
         * Two view types are declared, but getItemViewType returns TYPE_1 for every position, so
         * each row is built with ViewHolder and the TYPE_1 layout binding.
         */
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;
        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        public Adapter_One(Context context, JSONArray jsonArray) {
            this.mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }

        public int getCount() {
            // A null array counts as empty. This covers the time before the first reply.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            Object tmp = null;
            try {
                // Returns null both for a null array and for an index outside the array.
                tmp = jsonArray == null ? null : jsonArray.get(position);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return tmp;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder = null;
            ViewHolder_right holder_right = null;
            // A new row inflates the item layout and stores its view lookups in the tag. A
            // recycled row reads them back from the tag instead of searching again.
            if (convertView == null) {
                switch (type) {
                    case TYPE_1:
                        holder = new ViewHolder();
                        convertView = mInflater
                                .inflate(
                                        R.layout.activity_find_help_insure_lv_item,
                                        null);
                        holder.ll_out = (LinearLayout) convertView
                                .findViewById(R.id.ll_out);
                        holder.iv_headimg = (ImageView) convertView
                                .findViewById(R.id.iv_headimg);
                        holder.tv_name = (TextView) convertView
                                .findViewById(R.id.tv_name);
                        convertView.setTag(holder);
                        break;
                    case TYPE_2:
                        holder_right = new ViewHolder_right();
                        convertView = mInflater
                                .inflate(
                                        R.layout.activity_find_help_insure_lv_item,
                                        null);
                        convertView.setTag(holder_right);
                        break;
                }
            } else {
                switch (type) {
                    case TYPE_1:
                        holder = (ViewHolder) convertView.getTag();
                        break;
                    case TYPE_2:
                        holder_right = (ViewHolder_right) convertView.getTag();
                        break;
                }
            }


            if (type == TYPE_1) {
                try {

                    // If the item lacks name, userCode or headImg, getString throws. The catch
                    // then leaves the row as inflated or as last bound.
                    JSONObject jsonitem = (JSONObject) jsonArray.get(position);
                    String name = jsonitem.getString("name");
                    String userCode = jsonitem.getString("userCode");
                    String headImg = jsonitem.getString("headImg");
                    String strExtName = MyCommon.getExtensionName(headImg);

                    RequestOptions options2 = new RequestOptions().
                            error(R.mipmap.def_none);
                    options2 = options2.transform(new RoundedCorners(10)).dontAnimate();
                    // The image URL is MyCommon.getImgHost, then headImg, then "_64x64.", then the
                    // extension returned by MyCommon.getExtensionName. A failed load shows
                    // def_none, and images are drawn with 10-pixel rounded corners and no fade-in.
                    Glide.with(mContext).load(
                            MyCommon.getImgHost + headImg + "_64x64." + strExtName)
                            .apply(options2).into(holder.iv_headimg);
                    holder.tv_name.setText(name);

                    holder.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Compares the row's userCode with the signed-in user's code to choose
                            // between the own-profile screen and another user's screen. For
                            // another user, the code is passed as "userCodeClient" along with two
                            // tag extras set to "false".
                            if (userCode.equals(getUserCode())) {
                                Intent it = new Intent(mContext, MineDataActivity.class);
                                startActivity(it);
                            } else {
                                Intent it = new Intent(mContext, UserDataActivity.class);
                                it.putExtra("userCodeClient", userCode);
                                it.putExtra("chat_back_tag", "false");
                                it.putExtra("chat_will_popall_other_tag", "false");
                                startActivity(it);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        // 更新listview
        public void updateListView(JSONArray jsonArray) {
            // Swaps in the given array reference, then asks the list to rebind its visible rows.
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }

        public class ViewHolder {
            public LinearLayout ll_out;
            public ImageView iv_headimg;
            public TextView tv_name;
        }

        public class ViewHolder_right {

        }
    }

}
