/*
 * Shows the user's withdrawal history as a paged list with pull-down refresh and pull-up
 * load-more. Both gestures post a signed WithdrawalRecord/Page request with the current pageIndex
 * and pageSize. The pull-down reply, tagged 1, replaces the list; the pull-up reply, tagged 2,
 * appends to it; each then hands the whole JSONArray to Adapter_One. pageIndex, pageSize and
 * haveornot are paging state shared by the gesture listener, both request builders and
 * receive_data_json. A page shorter than pageSize clears haveornot, after which pull-up sends
 * nothing until a pull-down resets it.
 */
package com.brivavan.nvdaijia.mine.pay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawalRecordActivity extends BaseActivity {

    /**
     * pageIndex is the next page to request, pageSize the rows per page, and haveornot is 1 while
     * more pages may exist and 0 once a short page has arrived.
     */
    private int pageIndex, pageSize, haveornot;
    private PullToRefreshListView mPullRefreshListView;
    private Adapter_One adapter_one;
    /**
     * Rows currently shown; null until the first reply, which the adapter treats as an empty list.
     */
    private JSONArray listOrderSellerDTO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal_record);

        bind_var();         // 绑定变量
        bind_event();       // 绑定事件
        base_set_mothod();  // 设置基本方法
        // The first page is fetched only after base_set_mothod has set pageIndex 1, pageSize 10
        // and attached the adapter, so the request has valid paging values and the reply has a
        // list to fill.
        pulldown_data();
    }

    private void bind_var() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

    }

    private void bind_event() {
        // 下拉刷新控件的监听
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Refresh restarts from page 1 and turns load-more back on, because its reply
                // replaces the whole list.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;

                pulldown_data();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // With no more pages, no request is sent and the spinner the gesture opened is
                // closed after 50 ms.
                if (haveornot == 1)
                    pullup_data();
                else
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50);

            }

        });
    }

    private void base_set_mothod() {

        /**********************下拉刷新**********************/
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        // BOTH enables both gestures; the proxies below label the header with (true, false) and
        // the footer with (false, true).
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");
        startLabels.setRefreshingLabel("正在玩命加载中...");
        startLabels.setReleaseLabel("放开以刷新");

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以刷新");

        // The adapter starts with a null array, so getCount returns 0 until updateListView
        // supplies rows.
        adapter_one = new Adapter_One(mContext, listOrderSellerDTO);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);

        set_ib_back();
        set_title("提现记录");
    }

    private void pulldown_data() {
        String str = MyCommon.getTimestr();
        String sign = MyCommon.getSign(str);
        JSONObject requestJsonObject = new JSONObject();
        try {
            requestJsonObject.put("timeStr", str);
            requestJsonObject.put("sign", sign);
            requestJsonObject.put("userCode", getUserCode());
            requestJsonObject.put("pageIndex", pageIndex);
            requestJsonObject.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable=false;
        String url = MyCommon.getHttpUrl("WithdrawalRecord/Page");
        com_post_data_json_hidden(url, requestJsonObject, 1);
    }

    private void pullup_data() {
        String str = MyCommon.getTimestr();
        String sign = MyCommon.getSign(str);
        JSONObject requestJsonObject = new JSONObject();
        try {
            requestJsonObject.put("timeStr", str);
            // Unlike pulldown_data, the load-more request also sends from=table; the other fields
            // are the same.
            requestJsonObject.put("from", "table");
            requestJsonObject.put("sign", sign);
            requestJsonObject.put("userCode", getUserCode());
            requestJsonObject.put("pageIndex", pageIndex);
            requestJsonObject.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable=false;
        String url = MyCommon.getHttpUrl("WithdrawalRecord/Page");
        com_post_data_json_hidden(url, requestJsonObject, 2);
    }

    @Override
    protected void receive_data_json(Object obj, int index) {
        if (index == 1) {
            try {
                clickEnable=true;
                JSONObject jsonObject = ((JSONObject) obj).getJSONObject("pageInfoOrder");
                listOrderSellerDTO = jsonObject.getJSONArray("list");
                // With pageSize 10, a full first page moves pageIndex to 2 for the next pull-up; a
                // page of 7 sets haveornot to 0 and leaves pageIndex unchanged.
                if (listOrderSellerDTO.length() < pageSize)
                    haveornot = 0;
                else
                    pageIndex++;

                // The spinner is closed on both success and failure, so it never stays open after
                // a reply.
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listOrderSellerDTO);
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        if (index == 2) {
            try {
                clickEnable=true;
                JSONArray arrayTemp;
                int i;
                JSONObject jsonObject = ((JSONObject) obj).getJSONObject("pageInfoOrder");
                arrayTemp = jsonObject.getJSONArray("list");
                if (arrayTemp.length() < pageSize)
                    haveornot = 0;
                else
                    pageIndex++;
                // Covers a load-more reply arriving before any pull-down reply has set the list.
                if (listOrderSellerDTO == null)
                    listOrderSellerDTO = new JSONArray();
                // Rows are appended to the existing array; for example 10 shown rows plus a page
                // of 4 gives 14, and since 4 is below 10, haveornot becomes 0.
                for (i = 0; i < arrayTemp.length(); i++) {
                    listOrderSellerDTO.put(arrayTemp.get(i));
                }
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listOrderSellerDTO);
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }

        }
    }

    /**
     * Adapter that reads rows straight from a JSONArray; each row is a JSONObject with
     * withdrawalRecordCode, createTime, status and price.
     */
    public class Adapter_One extends BaseAdapter {

        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        public Adapter_One(Context mContext, JSONArray jsonArray) {
            mInflater = LayoutInflater.from(mContext);
            this.jsonArray = jsonArray;
        }

        @Override
        public int getCount() {
            // A null array counts as empty, which covers the time before the first reply.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int index) {
            try {
                return jsonArray == null ? null : jsonArray.get(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder = null;
            ViewHolder_right holder_right = null;
            // A new row view is inflated and its child views cached in a holder stored as the tag.
            // A recycled view reuses that holder, so findViewById runs once per row view rather
            // than once per bind.
            if (convertView == null) {
                switch (type) {
                    case TYPE_1:
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.activity_recharge_record_lv_item, null);

                        holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                        holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
                        holder.rl_out = (RelativeLayout) convertView.findViewById(R.id.rl_out);
                        holder.tv_pirce = (TextView) convertView.findViewById(R.id.tv_price);

                        convertView.setTag(holder);

                        break;

                    case TYPE_2:

                        holder_right = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.activity_recharge_record_lv_item, null);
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
                    JSONObject jsonObject = (JSONObject) jsonArray.get(position);

                    String withdrawalRecordCode = jsonObject.getString("withdrawalRecordCode");
                    String createTime = jsonObject.getString("createTime");
                    int status = jsonObject.getInt("status");
                    double price = jsonObject.getDouble("price");

                    String statu = "";
                    // Status codes map to labels: 2 rejected, 1 withdrawn, 0 pending; any other
                    // value leaves the label empty.
                    if (status == 2)
                        statu = "被驳回";
                    else if (status == 1)
                        statu = "提现成功";
                    else if (status == 0)
                        statu = "申请中";
                    
                    holder.tv_time.setText(MyCommon.dealDateFormat(createTime));
                    holder.tv_status.setText(statu);
                    // Shows two decimals after a yuan sign, so 50.5 is shown as ¥50.50.
                    holder.tv_pirce.setText("¥" + String.format("%.2f", price));
                    holder.rl_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(clickEnable){

                            }
                        }
                    });

                } catch (Exception e) {
                    // A missing or mistyped field skips the remaining setText calls, so the row
                    // keeps the recycled view's old text, or the layout defaults for a new view.
                    e.printStackTrace();
                }

            }


            return convertView;
        }

        /**
         * Callers pass the full list, not only the new page, because the backing array is replaced
         * outright before the redraw.
         */
        public void updateListView(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }

        public class ViewHolder {
            public TextView tv_time;
            public TextView tv_status;
            public TextView tv_pirce;
            public RelativeLayout rl_out;
        }

        public class ViewHolder_right {

        }
    }

}
