/*
 * Shows the signed-in customer's insurance orders as a paged list with pull-down to reload and
 * pull-up to load more. onCreate sets up the views, the listener and the paging state, then asks
 * for page 1. Both pull directions post the same request with a different flag, and
 * receive_data_json uses that flag to either replace or extend listOrder. pageIndex and haveornot
 * carry the paging state between calls, and clickEnable blocks row taps while a request is in
 * flight. Adapter_One reads the shared listOrder array and builds each row from its JSON fields.
 */
package com.brivavan.nvdaijia.mine.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureOrderInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户中心--订单--保险订单
 */
public class CustomerHelpInsureOrderActivity extends BaseActivity {

    /**
     * Page number to send with the next request. It starts at 1 and grows by one only after a full
     * page comes back.
     */
    private int pageIndex;
    private int pageSize;
    /**
     * Checked by pull-up only. It drops to 0 when a reply holds fewer than pageSize rows, and only
     * a pull-down sets it back to 1.
     */
    private int haveornot;         // 1-有，0-没有
    private PullToRefreshListView mPullRefreshListView;
    /**
     * All rows loaded so far. It stays null until the first reply arrives, and the adapter reports
     * 0 rows while it is null.
     */
    private JSONArray listOrder;
    private Adapter_One adapter_one;    // 适配器one

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_help_insure_order);

        bind_var();
        bind_event();
        base_set_mothod();

        // Runs after base_set_mothod so that pageIndex and pageSize are already 1 and 10 when the
        // first request is built.
        pulldown_data();
    }

    private void bind_var() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    }

    private void bind_event() {
        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);    // Update the LastUpdatedLabel

                // Resets paging so the reload asks for page 1 again and pull-up is re-enabled,
                // even after the end of the list was reached.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                pulldown_data();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);    // Update the LastUpdatedLabel

                // With no more pages nothing is sent, but the footer spinner still has to be
                // closed.
                if (haveornot == 1) {
                    pullup_data();
                } else {
                    // 没有更多数据了
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Posted 50 ms later, so it runs after this refresh callback has
                            // returned rather than inside it.
                            mPullRefreshListView.onRefreshComplete();   // Call onRefreshComplete when the list has been refreshed.
                        }
                    }, 50);
                }
            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("保险订单");
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;

        // 下拉刷新与上拉加载均可
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // 下拉刷新
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");                    // 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在玩命加载中...");           // 刷新时
        startLabels.setReleaseLabel("放开以刷新");                     // 下来达到一定距离时，显示的提示
        // 上拉加载更多
        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");                      // 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在玩命加载中...");              // 刷新时
        endLabels.setReleaseLabel("放开以刷新");

        // listOrder is still null here, so the list starts empty until the first reply calls
        // updateListView.
        adapter_one = new Adapter_One(mContext, listOrder);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
    }

    /**
     * 获取 下拉 -- 用户订单
     */
    private void pulldown_data() {
        // Each request carries a fresh timestamp and a sign computed from it, along with the user
        // code and the paging values.
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject data = new JSONObject();
        try {
            data.put("timeStr", timeStr);
            data.put("sign", sign);
            data.put("userCode", getUserCode());
            data.put("pageIndex", pageIndex);
            data.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Row taps are ignored from here until receive_data_json sets clickEnable back to true.
        clickEnable = false;
        // Flag 1 is the value receive_data_json checks to treat the reply as a full replacement.
        com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForCustomerHelpInsure"), data, 1);
    }

    /**
     * 获取 上拉 -- 用户订单
     */
    private void pullup_data() {
        // The body is the same as in pulldown_data. Because pageIndex was already advanced after
        // the previous full page, this asks for the next page.
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject data = new JSONObject();
        try {
            data.put("timeStr", timeStr);
            data.put("sign", sign);
            data.put("userCode", getUserCode());
            data.put("pageIndex", pageIndex);
            data.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;
        // Flag 2 makes receive_data_json append the reply instead of replacing the list.
        com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForCustomerHelpInsure"), data, 2);
    }

    @Override
    protected void receive_data_json(Object result, int flag) {
        if (flag == 1) {
            // 下拉
            try {
                clickEnable = true;
                JSONObject json = (JSONObject) result;
                // The reply replaces the whole list. For example, 10 rows with pageSize 10 moves
                // pageIndex to 2, while 7 rows sets haveornot to 0 and leaves pageIndex unchanged.
                listOrder = json.getJSONArray("listOrderDTO");

                if (listOrder.length() < pageSize) {
                    // 数据长度小，表示没有更多数据了
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                mPullRefreshListView.onRefreshComplete();   // Call onRefreshComplete when the list has been refreshed.
                adapter_one.updateListView(listOrder);      // 更新
            } catch (Exception e) {
                e.printStackTrace();
                // The spinner is closed on failure too, for example when the reply has no
                // listOrderDTO array. Otherwise it would stay open.
                mPullRefreshListView.onRefreshComplete();
            }
        }

        if (flag == 2) {
            // 上拉
            try {
                clickEnable = true;
                JSONObject json = (JSONObject) result;
                // Before the first page arrives, a pull-up can only have asked for that same page,
                // which the pending flag-1 response will show. Just close the footer.
                if (listOrder == null) {
                    mPullRefreshListView.onRefreshComplete();
                    return;
                }

                // Same end-of-data test as for a pull-down. A reply of exactly pageSize rows keeps
                // pull-up enabled, so the following request may return an empty page, which then
                // sets haveornot to 0.
                JSONArray jsonArray = json.getJSONArray("listOrderDTO");

                if (jsonArray.length() < pageSize) {
                    // 数据长度小，表示没有更多数据了
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                // The new rows are appended to the same array the adapter already holds, so
                // updateListView only has to trigger a redraw.
                for (int i = 0; i < jsonArray.length(); i++) {
                    listOrder.put(jsonArray.get(i));
                }

                mPullRefreshListView.onRefreshComplete();   // Call onRefreshComplete when the list has been refreshed.
                adapter_one.updateListView(listOrder);      // 更新
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    // 获取状态
    private String getStatusTitle(int status) {
        // Maps status codes 11 to 19 to their display labels. Any other code gets the fallback
        // label.
        if (status == 11) {
            return "待接单";
        } else if (status == 12) {
            return "已接单";
        } else if (status == 13) {
            return "服务中";
        } else if (status == 14) {
            return "待付款";
        } else if (status == 15) {
            return "已付款";
        } else if (status == 16) {
            return "已评价";
        } else if (status == 17) {
            return "已取消（用户）";
        } else if (status == 18) {
            return "已取消（保女郎）";
        } else if (status == 19) {
            return "已取消（系统）";
        } else {
            return "其它";
        }
    }

    /////////////////////////////////////////////////////////////////
    //                                                             //
    //  Adapter_One                                                //
    //                                                             //
    /////////////////////////////////////////////////////////////////
    public class Adapter_One extends BaseAdapter {
        /**
         * Declares two view types to the ListView, but getItemViewType returns TYPE_1 for every
         * position.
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

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        @Override
        public int getCount() {
            // Treats a null array as an empty list, which is the case before the first reply.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // Returns null instead of throwing when the array is null or the position cannot
                // be read.
                return jsonArray != null ? jsonArray.get(position) : null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder viewHolder = null;
            ViewHolder_right viewHolder_right = null;

            // New rows are inflated once and their child views cached in a holder stored as the
            // tag. Recycled rows read that holder back instead of calling findViewById again.
            if (convertView == null) {
                if (type == TYPE_1) {
                    viewHolder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.activity_customer_help_insure_order_lv_item, null);
                    viewHolder.ll_out = (LinearLayout) convertView.findViewById(R.id.ll_out);
                    viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    viewHolder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
                    viewHolder.tv_idcard = (TextView) convertView.findViewById(R.id.tv_idcard);
                    viewHolder.iv_idcardimg_front = (ImageView) convertView.findViewById(R.id.iv_idcardimg_front);
                    viewHolder.iv_idcardimg_back = (ImageView) convertView.findViewById(R.id.iv_idcardimg_back);
                    viewHolder.iv_driverimg_front = (ImageView) convertView.findViewById(R.id.iv_driverimg_front);
                    viewHolder.iv_driverimg_back = (ImageView) convertView.findViewById(R.id.iv_driverimg_back);
                    viewHolder.tv_xiaoji = (TextView) convertView.findViewById(R.id.tv_xiaoji);
                    viewHolder.tv_help_insure = (TextView) convertView.findViewById(R.id.tv_help_insure);
                    convertView.setTag(viewHolder);
                } else if (type == TYPE_2) {
                    viewHolder_right = new ViewHolder_right();
                    convertView = mInflater.inflate(R.layout.activity_customer_help_insure_order_lv_item, null);
                    convertView.setTag(viewHolder_right);
                }
            } else {
                if (type == TYPE_1) {
                    viewHolder = (ViewHolder) convertView.getTag();
                } else if (type == TYPE_2) {
                    viewHolder_right = (ViewHolder_right) convertView.getTag();
                }
            }

            // 数据处理 左
            if (type == TYPE_1) {
                try {
                    // Each field is read with get* calls that throw if the key is missing. The
                    // catch below then skips the rest of the binding for that row.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                    final String orderCode = jsonObject.getString("orderCode");
                    final int status = jsonObject.getInt("status");
                    final String createTime = jsonObject.getString("createTime");

                    final String idCard = jsonObject.getString("idCard");
                    final String idCardImgFront = jsonObject.getString("idCardImgFront");
                    final String idCardImgBack = jsonObject.getString("idCardImgBack");
                    final String driverImgFront = jsonObject.getString("driverImgFront");
                    final String driverImgBack = jsonObject.getString("driverImgBack");

                    final double price = jsonObject.getDouble("price");
                    final String helpInsureUserName = jsonObject.getString("helpInsureUserName");

                    viewHolder.tv_time.setText(MyCommon.dealDateFormatMin(createTime));
                    viewHolder.tv_status.setText(getStatusTitle(status));
                    viewHolder.tv_idcard.setText("身份证号：" + idCard);

                    // 申请图片
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + idCardImgFront + "_64x64." + MyCommon.getExtensionName(idCardImgFront))
                            .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                            .into(viewHolder.iv_idcardimg_front);
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + idCardImgBack + "_64x64." + MyCommon.getExtensionName(idCardImgBack))
                            .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                            .into(viewHolder.iv_idcardimg_back);
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + driverImgFront + "_64x64." + MyCommon.getExtensionName(driverImgFront))
                            .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                            .into(viewHolder.iv_driverimg_front);
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + driverImgBack + "_64x64." + MyCommon.getExtensionName(driverImgBack))
                            .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                            .into(viewHolder.iv_driverimg_back);

                    // The price is formatted with two decimals, so 12.5 becomes "¥12.50".
                    viewHolder.tv_xiaoji.setText("¥" + String.format("%.2f", price));

                    // 保险郎
                    if (status == 12 || status == 13 || status == 14 || status == 15 || status == 16 ||status == 18) {
                        viewHolder.tv_help_insure.setText("保女郎:" + helpInsureUserName);    // 保险郎姓名
                        viewHolder.tv_help_insure.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.tv_help_insure.setVisibility(View.GONE);
                    }

                    // The listener is set again on every bind so that a recycled row opens the
                    // order it now shows, not the one it showed before.
                    viewHolder.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickEnable) {
                                Intent intent = new Intent(mContext, HelpInsureOrderInfoActivity.class);
                                intent.putExtra("orderCode", orderCode);
                                startActivity(intent);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        public void updateListView(JSONArray jsonArray) {
            // Swaps in the given array and redraws. After a pull-up this is the same listOrder
            // object, now with more rows.
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }

        // 左
        public class ViewHolder {
            public LinearLayout ll_out;
            public TextView tv_time;
            public TextView tv_status;
            public TextView tv_idcard;
            public ImageView iv_idcardimg_front;
            public ImageView iv_idcardimg_back;
            public ImageView iv_driverimg_front;
            public ImageView iv_driverimg_back;
            public TextView tv_xiaoji;
            public TextView tv_help_insure;       // 保险郎
        }

        // 右
        public class ViewHolder_right {

        }
    }

}
