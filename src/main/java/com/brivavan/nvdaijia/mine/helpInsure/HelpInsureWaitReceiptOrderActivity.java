/*
 * Shows a pull-to-refresh list of orders fetched page by page from the
 * "Order/PageForHelpInsureReceipt" endpoint, as status, time, ID number, four thumbnails and a
 * price per row. Pulling down resets paging to page 1 and replaces the list; pulling up asks for
 * the next page and appends it, unless the last reply was a short page. Both requests share
 * pageIndex, pageSize and haveornot with receive_data_json, which tells a replace from an append
 * by the tag each request passes (1 or 2). Adapter_One renders whatever JSONArray it was last
 * handed, and a row tap opens the order's detail screen only while no request is in flight.
 */
package com.brivavan.nvdaijia.mine.helpInsure;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpInsureWaitReceiptOrderActivity extends BaseActivity {

    /**
     * pageIndex is the next page to request, pageSize the rows per page, and haveornot is 1 while
     * more pages may exist and 0 once a reply came back shorter than pageSize.
     */
    private int pageIndex, pageSize,haveornot;

    /**
     * Holds every row loaded so far; pull-down replies replace it and pull-up replies append into
     * it, and the adapter is pointed at this same array.
     */
    private JSONArray listOrder;
    private PullToRefreshListView mPullRefreshListView;

    private Adapter_One adapter_one;

    /**
     * Call order matters: bind_var must set mPullRefreshListView before bind_event and
     * base_set_mothod use it, and base_set_mothod sets pageIndex to 1 before the first
     * pulldown_data request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_insure_wait_receipt_order);
        bind_var();
        bind_event();
        base_set_mothod();
        pulldown_data();
    }

    private void bind_var() {
        mPullRefreshListView = (PullToRefreshListView) super.findViewById(R.id.pull_refresh_list);
    }

    private void bind_event() {
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the header with the current date and time, abbreviated, as the
                // last-updated label.
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down always restarts at page 1 and re-enables paging, so a list that had
                // reached its end can load more again after a refresh.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                pulldown_data();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // With haveornot at 0 no request is sent, so nothing else would end the pull-up
                // spinner; the posted runnable closes it after 50 ms instead.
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
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("待接订单");

        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;

        // BOTH enables the header (pull-down) and the footer (pull-up) so both listener callbacks
        // can fire.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        // The (true, false) proxy covers only the header labels; the (false, true) proxy below
        // covers only the footer.
        ILoadingLayout startLabels = mPullRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        startLabels.setReleaseLabel("放开以刷新");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullRefreshListView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示

        // listOrder is still null here, so the adapter reports zero rows until the first reply
        // arrives and updateListView hands it an array.
        adapter_one = new Adapter_One(mContext, listOrder);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
    }

    private void pulldown_data() {
        // 得到参数
        String timeStr = MyCommon.getTimestr();
        // The sign is derived from the same timeStr sent alongside it, so both must come from this
        // one call.
        String sign = MyCommon.getSign(timeStr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timeStr);
            json.put("sign", sign);
            json.put("userCode", getUserCode());
            json.put("pageIndex", pageIndex);
            json.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Row taps are ignored from here until receive_data_json sets clickEnable back to true.
        clickEnable = false;

        // 发出请求
        com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForHelpInsureReceipt"), json, 1);
    }

    /**
     * Builds the same request as pulldown_data, but pageIndex already points past the last page
     * loaded, because each full-page reply advanced it.
     */
    private void pullup_data() {
        // 得到参数
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timeStr);
            json.put("sign", sign);
            json.put("userCode", getUserCode());
            json.put("pageIndex", pageIndex);
            json.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;
        // 发出请求
        com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForHelpInsureReceipt"), json, 2);
    }

    /**
     * sign is the tag given to com_post_data_json_hidden: 1 replaces the list with the reply's
     * pageInfoOrder.list, 2 appends that list to the rows already shown.
     */
    @Override
    protected void receive_data_json(Object loadobj, int sign) {

        if (sign == 1) {
            try {
                clickEnable = true;
                // The reply array becomes the list outright, so rows from earlier pages are
                // dropped.
                listOrder = ((JSONObject) loadobj).getJSONObject("pageInfoOrder").getJSONArray("list");
                // With pageSize 10: a reply of 10 rows moves pageIndex from 1 to 2 and keeps
                // paging on; a reply of 7 sets haveornot to 0 and leaves pageIndex alone, so later
                // pull-ups only close the spinner.
                if (listOrder.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                // The spinner is ended on success here and again in the catch, so a malformed
                // reply still leaves the list usable.
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listOrder);

            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        if (sign == 2) {
            try {
                clickEnable = true;
                JSONObject jo = (JSONObject) loadobj;
                // The same short-page rule as above decides whether this was the last page.
                JSONArray list = jo.getJSONObject("pageInfoOrder").getJSONArray("list");
                if (list.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                // Appends each new row into the existing listOrder in reply order, so page 2 rows
                // follow page 1 rows.
                for (int i = 0; i < list.length(); i++) {
                    listOrder.put(list.get(i));
                }
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listOrder);

            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    /**
     * Maps order status codes 11 to 19 to their Chinese labels; for example 14 gives "待付款", and
     * any other code, including 0 for a missing status, falls back to "其它".
     */
    private String getStatusTitle(int status) {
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
            return "已取消（司机）";
        } else if (status == 19) {
            return "已取消（系统）";
        }
        return "其它";
    }

    /**
     * Adapts the activity's JSONArray of orders to list rows, reusing each row's views through a
     * holder stored in the view's tag.
     */
    public class Adapter_One extends BaseAdapter {

        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        public Adapter_One(Context context, JSONArray _list) {
            // 根据context上下文加载布局
            this.mInflater = LayoutInflater.from(context);
            jsonArray = _list;
        }

        @Override
        public int getCount() {
            // A null array counts as empty, which covers the time before the first reply.
            return (jsonArray == null) ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                if (jsonArray != null) {
                    return jsonArray.get(position);
                } else {
                    return null;
                }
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
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override//这个方法具体说明position是哪个位置了，
        //同时在下面方法里面else if这样加防止了position的位置混乱问题，不用自己去计算position
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder1 = null;
            ViewHolder_right holder2 = null;
            View view = null;
            // getItemViewType returns TYPE_1 for every position, so the TYPE_1 branches are the
            // ones that build and fill rows.
            int type = getItemViewType(position);
            if (convertView == null) {
                //这个地方是if type==0设置一个view的界面，否则是第二个界面了即else if 里的
                if (type == TYPE_1) {
                    holder1 = new ViewHolder();
                    // Each new row's child views are looked up once here and kept in holder1, so
                    // recycled rows skip findViewById.
                    view = mInflater.inflate(R.layout.activity_help_insure_wait_receipt_order_lv_item, null);
                    holder1.ll_out = (LinearLayout) view.findViewById(R.id.ll_out);
                    holder1.tv_status = (TextView) view.findViewById(R.id.tv_status);
                    holder1.tv_time = (TextView) view.findViewById(R.id.tv_time);
                    holder1.tv_idcard = (TextView) view.findViewById(R.id.tv_idcard);
                    holder1.iv_idcardimg_front = (ImageView) view.findViewById(R.id.iv_idcardimg_front);
                    holder1.iv_idcardimg_back = (ImageView) view.findViewById(R.id.iv_idcardimg_back);
                    holder1.iv_driverimg_front = (ImageView) view.findViewById(R.id.iv_driverimg_front);
                    holder1.iv_driverimg_back = (ImageView) view.findViewById(R.id.iv_driverimg_back);
                    holder1.tv_xiaoji = (TextView) view.findViewById(R.id.tv_xiaoji);
                    view.setTag(holder1);
                } else if (type == TYPE_2) {
                    holder2 = new ViewHolder_right();
                    view = mInflater.inflate(R.layout.activity_help_insure_wait_receipt_order_lv_item, null);
                    view.setTag(holder2);
                }
            } else {//复用convertView，不再重新初始化holder
                //这个getTag方法就是拿到上面储存的holder
                if (type == TYPE_1) {
                    // A recycled row carries the ViewHolder set by setTag when it was first
                    // inflated.
                    holder1 = (ViewHolder) convertView.getTag();
                } else if (type == TYPE_2) {
                    holder2 = (ViewHolder_right) convertView.getTag();
                }
                view = convertView;
            }
            //这个地方通过type==0 to id的处理，就能实现对这两种情况分别赋值
            if (type == TYPE_1) {
                try {
                    // A missing key in the item reads as an empty or default value, so the rest
                    // of the row is still rewritten.
                    JSONObject item = (JSONObject) jsonArray.get(position);
                    // orderCode is final because the click listener below captures it for this
                    // row.
                    final String orderCode = item.optString("orderCode");
                    final int status = item.optInt("status");
                    String createTime = item.optString("createTime");
                    String idCard = item.optString("idCard");
                    String idCardImgFront = item.optString("idCardImgFront");
                    String idCardImgBack = item.optString("idCardImgBack");
                    String driverImgFront = item.optString("driverImgFront");
                    String driverImgBack = item.optString("driverImgBack");
                    // optDouble yields NaN when price is absent, which the %.2f format below
                    // prints as "¥NaN".
                    double price = item.optDouble("price");

                    holder1.tv_status.setText(getStatusTitle(status));
                    holder1.tv_time.setText(MyCommon.dealDateFormatMin(createTime));
                    holder1.tv_idcard.setText("身份证号：" + idCard);
                    // Thumbnail URLs are built as image host + stored path + "_64x64." + that
                    // path's extension; a failed load shows def_none, and dontAnimate skips
                    // Glide's transition so recycled rows swap images directly.
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + idCardImgFront + "_64x64." + MyCommon.getExtensionName(idCardImgFront))
                            .apply(new RequestOptions()
                                    .error(R.mipmap.def_none)
                                    .dontAnimate())
                            .into(holder1.iv_idcardimg_front);
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + idCardImgBack + "_64x64." + MyCommon.getExtensionName(idCardImgBack))
                            .apply(new RequestOptions()
                                    .error(R.mipmap.def_none)
                                    .dontAnimate())
                            .into(holder1.iv_idcardimg_back);
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + driverImgFront + "_64x64." + MyCommon.getExtensionName(driverImgFront))
                            .apply(new RequestOptions()
                                    .error(R.mipmap.def_none)
                                    .dontAnimate())
                            .into(holder1.iv_driverimg_front);
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + driverImgBack + "_64x64." + MyCommon.getExtensionName(driverImgBack))
                            .apply(new RequestOptions()
                                    .error(R.mipmap.def_none)
                                    .dontAnimate())
                            .into(holder1.iv_driverimg_back);
                    // Prices always show two decimals, so 12.5 becomes "¥12.50".
                    holder1.tv_xiaoji.setText("¥" + String.format("%.2f", price));

                    // The listener is set again on every bind so a recycled row opens its current
                    // order and not the one it showed before.
                    holder1.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // clickEnable is false while a page request is in flight, so taps
                            // during loading do nothing.
                            if (clickEnable) {
                                Intent intentx = new Intent(mContext, HelpInsureOrderInfoActivity.class);
                                intentx.putExtra("orderCode", orderCode);
                                startActivity(intentx);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return view;
        }

        /**
         * Swaps the backing array and asks the list to redraw; for appends the array is the same
         * listOrder object, now longer.
         */
        public void updateListView(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
            // 通知listView刷新
            notifyDataSetChanged();
        }

        /**
         * Child views of one TYPE_1 row, filled once on inflate and reused on every later bind of
         * that row.
         */
        public class ViewHolder {
            public LinearLayout ll_out;
            public TextView tv_status;
            public TextView tv_time;
            public TextView tv_idcard;
            public ImageView iv_idcardimg_front;
            public ImageView iv_idcardimg_back;
            public ImageView iv_driverimg_front;
            public ImageView iv_driverimg_back;
            public TextView tv_xiaoji;
        }

        public class ViewHolder_right {

        }
    }
}
