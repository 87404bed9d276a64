/*
 * Shows the user's consumption records as a paged list that reloads on pull-down and appends on
 * pull-up. onCreate wires the view and listener, sets paging state and labels, attaches an adapter
 * with no data, then loads page one. Both pulls post to ConsumeRecord/Page with the shared
 * pageIndex and pageSize. The request id (1 reload, 2 append) tells receive_data_json whether to
 * replace or extend listOrderSellerDTO before handing it to Adapter_One. pageIndex and haveornot
 * carry paging state between requests, and only the pull-down listener resets them.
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

public class ConsumeRecordActivity extends BaseActivity {

    /**
     * pageIndex is the next page to request and pageSize the rows per page; haveornot is 1 while
     * more pages may exist and 0 once a short page has arrived.
     */
    private int pageIndex,pageSize,haveornot;
    /**
     * Rows shown so far; null until the first successful response, replaced by a reload and grown
     * in place by pull-up responses.
     */
    private JSONArray listOrderSellerDTO;
    private PullToRefreshListView mPullRefreshListView;
    private Adapter_One adapter_one;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consume_record);

        bind_var();
        bind_event();
        base_set_mothod();

        // Runs after base_set_mothod so the first request already carries pageIndex 1 and pageSize
        // 10.
        pulldown_data();
    }

    private void bind_var(){
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    }

    private void bind_event(){
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Paging is reset so a reload always starts from page one and allows pull-up again
                // even after the last page was reached.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;

                pulldown_data();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // When haveornot is 0 no request is sent, but the refreshing state still has to be
                // ended with onRefreshComplete.
                if(haveornot == 1){
                    pullup_data();
                }
                else {
                    // onRefreshComplete is posted 50 ms later on the main thread instead of being
                    // called directly inside the listener callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50);
                }
            }
        });
    }

    //初始化变量
    private void base_set_mothod() {

        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;

        // BOTH enables the pull-down and pull-up gestures that drive the two listener methods.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);//设置刷新模式

        // The proxy for (true, false) changes only the header shown on pull-down; the (false,
        // true) proxy below changes only the footer.
        ILoadingLayout startLabels = mPullRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        startLabels.setReleaseLabel("放开以刷新");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示

        // listOrderSellerDTO is still null here, so the adapter starts with a count of zero until
        // a response arrives.
        adapter_one = new Adapter_One(mContext, listOrderSellerDTO);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);

        set_ib_back();
        set_title("消费记录");
    }

    ////刷新获取数据
    private void pulldown_data() {

        // Each request gets a fresh timestamp and a sign computed from it by MyCommon.
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject term = new JSONObject();
        try {
            term.put("timeStr", timeStr);
            term.put("sign", sign);
            term.put("userCode", getUserCode());
            term.put("pageIndex", pageIndex);
            term.put("pageSize", pageSize);
        }catch(Exception e){
            e.printStackTrace();
        }

        // clickEnable stays false until receive_data_json handles a response with a matching id;
        // row click handlers check it.
        clickEnable = false;
        String mUrl = MyCommon.getHttpUrl("ConsumeRecord/Page");
        // Request id 1 makes receive_data_json replace the whole list.
        com_post_data_json_hidden(mUrl, term, 1);
    }

    //加载获取数据
    private void pullup_data() {

        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject term = new JSONObject();
        try {
            term.put("timeStr", timeStr);
            // Extra field sent only with pull-up requests; otherwise the body matches
            // pulldown_data.
            term.put("from","table");
            term.put("sign", sign);
            term.put("userCode", getUserCode());
            term.put("pageIndex", pageIndex);
            term.put("pageSize", pageSize);
        }catch(Exception e){
            e.printStackTrace();
        }

        clickEnable = false;
        String mUrl = MyCommon.getHttpUrl("ConsumeRecord/Page");
        // Request id 2 makes receive_data_json append to the current list.
        com_post_data_json_hidden(mUrl, term, 2);
    }

    @Override
    protected void receive_data_json(Object response, int requestId) {
        if (requestId == 1){
            try{
                clickEnable = true;

                JSONObject jsonObjectResult = (JSONObject) response;

                JSONObject pageInfoOrder = jsonObjectResult.getJSONObject("pageInfoOrder");

                listOrderSellerDTO = pageInfoOrder.getJSONArray("list");

                // A page shorter than pageSize is the last one. With pageSize 10, a full page of
                // 10 moves pageIndex from 1 to 2 for the next pull-up, while 4 rows set haveornot
                // to 0 and keep pageIndex at 1.
                if (listOrderSellerDTO.length() < pageSize) haveornot = 0;
                else pageIndex++;

                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listOrderSellerDTO);

            }catch(Exception e){
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

        if(requestId == 2){
            try {
                clickEnable = true;

                JSONObject jsonObjectResult = (JSONObject) response;

                JSONObject pageInfoOrder = jsonObjectResult.getJSONObject("pageInfoOrder");

                JSONArray listarr = pageInfoOrder.getJSONArray("list");

                // Same end-of-data rule as the reload branch; pageIndex advances only after a full
                // page.
                if (listarr.length() < pageSize) haveornot = 0;
                else pageIndex++;

                if (listOrderSellerDTO == null) listOrderSellerDTO = new JSONArray();
                for (int i = 0; i < listarr.length(); i++) {
                    // Appends to the array from the last reload, or to a new one if no reload
                    // has succeeded yet.
                    listOrderSellerDTO.put(listarr.get(i));
                }

                mPullRefreshListView.onRefreshComplete();
                // The adapter re-reads the grown array and redraws through notifyDataSetChanged.
                adapter_one.updateListView(listOrderSellerDTO);
            }catch(Exception e){
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    /**
     * Adapter over a JSONArray of record objects; it keeps the array reference, so updateListView
     * must be called after the array changes for the list to redraw.
     */
    public class Adapter_One extends BaseAdapter {
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0, TYPE_2 = 1;
        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        public Adapter_One(Context mContext, JSONArray jArray) {
            mInflater = LayoutInflater.from(mContext);
            this.jsonArray = jArray;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getCount() {
            // A null array, as before the first response, shows an empty list.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports TYPE_1, so getView always builds or reuses a ViewHolder row.
            return TYPE_1;
        }

        @Override
        public Object getItem(int position) {
            try{
                return jsonArray != null ? jsonArray.get(position) : null;
            }catch(Exception e){e.printStackTrace(); return null;}
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled convertView is reused, and its holder is read from the tag instead of calling
         * findViewById again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder = null;
            ViewHolder_right holderR = null;

            if (convertView == null) {
                switch (type) {
                    case TYPE_1:
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.activity_consume_record_lv_item,null);
                        holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                        holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
                        holder.rl_out = (RelativeLayout) convertView.findViewById(R.id.rl_out);
                        holder.tv_pirce = (TextView) convertView.findViewById(R.id.tv_price);
                        convertView.setTag(holder);
                        break;

                    case TYPE_2:
                        holderR = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.activity_consume_record_lv_item,null);
                        convertView.setTag(holderR);
                        break;
                }
            }
            else {
                switch (type) {
                    case TYPE_1:
                        holder = (ViewHolder) convertView.getTag();
                        break;

                    case TYPE_2:
                        holderR = (ViewHolder_right) convertView.getTag();
                        break;
                }
            }

            if (type == TYPE_1) {
                try {
                    // Every key read here must exist with the right type, since the org.json
                    // getters throw otherwise; a throw skips the setText calls, so a recycled row
                    // keeps the text it was last bound with.
                    JSONObject job = (JSONObject) jsonArray.get(position);
                    JSONArray listOrderGoodsDTO = job.getJSONArray("listOrderGoodsDTO");
                    JSONObject order = job.getJSONObject("order");
                    String orderBusinessCode = job.getString("orderBusinessCode");
                    String createTime = job.getString("createTime");
                    int status = job.getInt("status");
                    int orderType = job.getInt("orderType");
                    double price = job.getDouble("price");

                    holder.tv_time.setText(MyCommon.dealDateFormat(createTime));
                    holder.tv_status.setText("");
                    // Price always shows two decimals, e.g. 12.5 becomes ¥12.50.
                    holder.tv_pirce.setText("¥"+String.format("%.2f",price));

                    holder.rl_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(clickEnable){

                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        /**
         * Swaps in the new array reference and asks the ListView to redraw.
         */
        public void updateListView(JSONArray array) {
            this.jsonArray = array;
            notifyDataSetChanged();
        }

        public class ViewHolder {
            public TextView tv_time,tv_status,tv_pirce;
            public RelativeLayout rl_out;
        }

        public class ViewHolder_right {

        }
    }
}
