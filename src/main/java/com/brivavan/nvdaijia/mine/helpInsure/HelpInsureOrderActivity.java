/*
 * Shows the user's help-insure orders in a pull-to-refresh list, ten rows per page. A pull-down,
 * and the first load from onCreate, resets paging and replaces the list (flag 1). A pull-up
 * appends the next page (flag 2) while haveornot is 1. Both requests send the same signed body,
 * and receive_data_json merges the reply according to its flag. Adapter_One renders each JSON
 * order with its status, time, ID number, four thumbnails and price, and a tap opens the order
 * detail while clickEnable is true.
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

public class HelpInsureOrderActivity extends BaseActivity {

    //变量
    private PullToRefreshListView mPullRefreshListView;//下拉刷新，上拉加载控件
    private Adapter_One adapter_one;  //adapter
    /**
     * Next page to request. It starts at 1 and is advanced only when a full page comes back.
     */
    private int pageIndex;      //第几页
    private int pageSize;//每页显示条数
    /**
     * Rows shown so far. It is null until the first flag 1 reply arrives, and pull-ups append to
     * this same array.
     */
    private JSONArray listOrder;//数据
    /**
     * 1 while more pages may exist; 0 once a page shorter than pageSize has arrived, which stops
     * further pull-up requests.
     */
    private int haveornot;//流水是否加载完的标志

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_insure_order);

        bind_var();
        bind_event();
        base_set_mothod();

        // The first load runs after base_set_mothod has set page 1, a page size of 10 and the
        // adapter, so the reply has an adapter to update.
        pulldown_data();
    }

    private void bind_var() {
        mPullRefreshListView=(PullToRefreshListView)findViewById(R.id.pull_refresh_list);
    }

    private void bind_event() {
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView> () {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Resetting the paging fields makes the flag 1 reply replace the list from page 1
                // and lets pull-up loading start again.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;

                pulldown_data();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // After the last page has been seen, no request is sent. The indicator is closed
                // from a Runnable posted 50 ms later rather than directly inside this callback.
                if(haveornot==1) {
                    pullup_data();
                }
                else {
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

    private void base_set_mothod() {
        set_ib_back();
        set_title("我的订单");

        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;

        // BOTH enables the pull-down and pull-up gestures, which call the two callbacks set in
        // bind_event.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);  //设置可以下拉刷新和上拉加载

        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        startLabels.setReleaseLabel("放开以刷新");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示

        // listOrder is still null at this point, so the adapter reports a count of 0 until the
        // first reply arrives.
        adapter_one = new Adapter_One(mContext, listOrder);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
    }

    //下拉数据 pulldown_data
    private void pulldown_data() {
        String timesrt = MyCommon.getTimestr();
        String sign    = MyCommon.getSign(timesrt);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("timeStr",timesrt);
            jsonObject.put("sign",sign);
            jsonObject.put("userCode",getUserCode());
            jsonObject.put("pageIndex",pageIndex);
            jsonObject.put("pageSize",pageSize);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.clickEnable=false;
        // Flag 1 marks a replacing load; the reply overwrites listOrder.
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForHelpInsure"), jsonObject, 1);
    }

    //上拉 pullup_data
    private void pullup_data() {
        String timesrt = MyCommon.getTimestr();
        String sign    = MyCommon.getSign(timesrt);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("timeStr",timesrt);
            jsonObject.put("sign",sign);
            jsonObject.put("userCode",getUserCode());
            jsonObject.put("pageIndex",pageIndex);
            jsonObject.put("pageSize",pageSize);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.clickEnable=false;
        // Flag 2 marks an appending load. The body is built the same way as in pulldown_data; only
        // the handling of the reply differs.
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForHelpInsure"), jsonObject, 2);
    }

    //解析JSONObject
    @Override
    protected void receive_data_json(Object data, int flag) {
        if(flag==1) {
            try {
                this.clickEnable=true;

                JSONObject jsonObject = (JSONObject)data;

                // The array is replaced outright, so rows from earlier pages are dropped on
                // refresh.
                listOrder = jsonObject.getJSONArray("listOrderDTO");

                // With pageSize 10, a page of 10 rows moves pageIndex from 1 to 2 for the next
                // pull-up. A page of 4 rows sets haveornot to 0 and leaves pageIndex unchanged.
                if(listOrder.length()<pageSize) {
                    haveornot = 0;
                }
                else {
                    pageIndex++;
                }

                // The refresh indicator is closed here and again in the catch, so it also ends
                // when parsing fails.
                mPullRefreshListView.onRefreshComplete();

                adapter_one.updateListView(listOrder);
            }
            catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

        if(flag==2) {
            try {
                this.clickEnable=true;

                JSONObject jsonObject = (JSONObject)data;

                // The new page is kept separate so that its length can be checked against pageSize
                // before it is merged.
                JSONArray listOrderNew = jsonObject.getJSONArray("listOrderDTO");

                if(listOrderNew.length()<pageSize) {
                    haveornot = 0;
                }
                else {
                    pageIndex++;
                }

                //数据累加
                for(int i=0;i<listOrderNew.length();i++) {
                    // Each new row is appended to the existing listOrder, so the adapter keeps the
                    // same array and only needs a notify.
                    listOrder.put(listOrderNew.get(i));
                }

                mPullRefreshListView.onRefreshComplete();

                //刷新ListView
                adapter_one.updateListView(listOrder);
            }
            catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    //ListView的Adapter
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        //Adapter的构造器
        public Adapter_One(Context context, JSONArray jsonArray) {
            this.mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }

        //返回的Item总数
        @Override
        public int getCount() {
            // A null array counts as empty, which covers the time before the first reply.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // A null array gives a null item, and an out-of-range get is caught and also
                // returns null.
                return jsonArray != null ? jsonArray.get(position) : null;
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //有多少种类型的ITEM布局 2
        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        //布局类型，所有Item都为第0种
        @Override
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder viewHolder = null;
            ViewHolder_right viewHolder_right = null;
            // A new row view is inflated and its child views are cached in a holder set as the
            // tag. Recycled views skip the findViewById calls and read the holder back from the
            // tag.
            if (convertView == null) {
                switch (type) {
                    case TYPE_1:
                        viewHolder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.activity_help_insure_order_lv_item, null);
                        viewHolder.ll_out=(LinearLayout) convertView.findViewById(R.id.ll_out);
                        viewHolder.tv_status=(TextView) convertView.findViewById(R.id.tv_status);
                        viewHolder.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
                        viewHolder.tv_idcard=(TextView) convertView.findViewById(R.id.tv_idcard);
                        viewHolder.iv_idcardimg_front=(ImageView) convertView.findViewById(R.id.iv_idcardimg_front);
                        viewHolder.iv_idcardimg_back=(ImageView) convertView.findViewById(R.id.iv_idcardimg_back);
                        viewHolder.iv_driverimg_front=(ImageView) convertView.findViewById(R.id.iv_driverimg_front);
                        viewHolder.iv_driverimg_back=(ImageView) convertView.findViewById(R.id.iv_driverimg_back);
                        viewHolder.tv_xiaoji=(TextView) convertView.findViewById(R.id.tv_xiaoji);
                        viewHolder.tv_help_insure=(TextView) convertView.findViewById(R.id.tv_help_insure);
                        convertView.setTag(viewHolder);
                        break;
                    case TYPE_2:
                        viewHolder_right = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.activity_help_insure_order_lv_item, null);

                        convertView.setTag(viewHolder_right);
                        break;
                }
            }
            else {
                switch (type) {
                    case TYPE_1:
                        viewHolder = (ViewHolder)convertView.getTag();
                        break;
                    case TYPE_2:
                        viewHolder_right = (ViewHolder_right)convertView.getTag();
                        break;
                }
            }

            if(type==TYPE_1) {
                try {
                    // A missing key makes the getter throw, so filling the row stops at that field
                    // and the catch only logs the error.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(position);

                    // orderCode is final so that the click listener below can capture the value
                    // for this row.
                    final String orderCode = jsonObject.getString("orderCode");
                    int status = jsonObject.getInt("status");
                    String createTime = jsonObject.getString("createTime");
                    String idCard = jsonObject.getString("idCard");
                    String idCardImgFront = jsonObject.getString("idCardImgFront");
                    String idCardImgBack = jsonObject.getString("idCardImgBack");
                    String driverImgFront = jsonObject.getString("driverImgFront");
                    String driverImgBack = jsonObject.getString("driverImgBack");
                    double price = jsonObject.getDouble("price");
                    String helpInsureUserName = jsonObject.getString("helpInsureUserName");

                    viewHolder.tv_status.setText(getStatusTitle(status));
                    viewHolder.tv_time.setText(MyCommon.dealDateFormatMin(createTime));
                    viewHolder.tv_idcard.setText("身份证号："+idCard);

                    // Each thumbnail URL is the image host, then the stored path, then "_64x64.",
                    // then the extension from getExtensionName. For example, path p.jpg gives host
                    // + "p.jpg_64x64.jpg" when the extension comes back as jpg. A failed load
                    // shows def_none.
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

                    // Price is formatted to two decimals after a ¥ sign, so 35.5 shows as ¥35.50.
                    viewHolder.tv_xiaoji.setText("¥"+String.format("%.2f",price));

                    // The helpInsureUserName line is shown only for statuses 12 to 16 and 18 and
                    // hidden for all others. GONE is set explicitly because recycled rows may
                    // still show it from an earlier order.
                    if(status==12||status==13||status==14||status==15||status==16||status==18) {
                        viewHolder.tv_help_insure.setText("保女郎:"+helpInsureUserName);
                        viewHolder.tv_help_insure.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.tv_help_insure.setVisibility(View.GONE);
                    }

                    //点击事件
                    viewHolder.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps are ignored while a page request is out, because clickEnable is
                            // false from sending until the reply is handled.
                            if(clickEnable) {
                                Intent intent = new Intent(mContext, HelpInsureOrderInfoActivity.class);
                                intent.putExtra("orderCode", orderCode);
                                startActivity(intent);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        //数据刷新
        public void updateListView(JSONArray jsonArray) {
            // Swaps in the given array and notifies the ListView, which calls getCount and getView
            // again for the visible rows.
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }

        //缓存优化
        public class ViewHolder {
            public LinearLayout ll_out;
            public TextView tv_status,tv_time,tv_idcard,tv_xiaoji,tv_help_insure;
            public ImageView iv_idcardimg_front,iv_idcardimg_back,iv_driverimg_front,iv_driverimg_back;
        }

        //缓存优化
        public class ViewHolder_right {
        }
    }

    //获取订单状态名称
    private String getStatusTitle(int status) {
        // Maps status codes 11 to 19 to display titles; any other code, including 0, gets the
        // fallback title at the end.
        if(status==11) {
            return "待接单";
        }
        else if(status==12) {
            return "已接单";
        }
        else if(status==13) {
            return "服务中";
        }
        else if(status==14) {
            return "待付款";
        }
        else if(status==15) {
            return "已付款";
        }
        else if(status==16) {
            return "已评价";
        }
        else if(status==17) {
            return "已取消（用户）";
        }
        else if(status==18){
            return "已取消（保女郎）";
        }
        else if(status==19) {
            return "已取消（系统）";
        }
        return "其它";
    }
}
