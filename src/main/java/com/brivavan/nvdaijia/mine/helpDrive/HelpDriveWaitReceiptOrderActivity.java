/*
 * Shows a pull-to-refresh list of help-drive orders waiting to be taken, fetched page by page from
 * the Order/PageForHelpDriveReceipt endpoint. onCreate binds the list, sets paging to page 1 of
 * 10, and fires the first request. A pull down resets paging and replaces the list; a pull up
 * appends the next page, but only while haveornot is 1. Both requests carry a request type (1 or
 * 2) that receive_data_json branches on, and that handler advances pageIndex or marks the end.
 * When a fileName extra is given, onCreate first writes "1-0" into that file inside an app-private
 * folder, deleting every other entry there.
 */
package com.brivavan.nvdaijia.mine.helpDrive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpDriveWaitReceiptOrderActivity extends BaseActivity {


    private PullToRefreshListView mPullRefreshListView;


    /**
     * Null until the first type-1 response. That response replaces it, and each type-2 response
     * appends into this same array, which is then handed back to the adapter.
     */
    private JSONArray listOrder;

    /**
     * pageIndex is the next page to request. pageSize is the page length and also the threshold
     * for detecting the last page. haveornot is 1 while more pages may exist and 0 once a short
     * page arrives.
     */
    private int pageIndex;
    private int pageSize;
    private int haveornot;

    private com.brivavan.nvdaijia.mine.helpDrive.HelpDriveWaitReceiptOrderActivity.Adapter_One adapter_one;

    /**
     * Writes the string's bytes in the platform default charset, replacing any existing content
     * because FileOutputStream truncates. Write failures are printed and swallowed here, so
     * callers never actually receive the declared IOException.
     */
    public void writeFileSdcardFile(String fileName, String write_str) throws IOException {

        try (FileOutputStream fout = new FileOutputStream(fileName)) {
            byte[] bytes = write_str.getBytes();

            fout.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A separator is appended to the folder path so a sibling such as ".../nvdaijia2/x" does not
     * pass as inside ".../nvdaijia". Canonical paths resolve ".." and links, so a name like "../x"
     * that lands outside the folder returns false. If canonicalization fails, the file is treated
     * as outside.
     */
    private static boolean isWithinFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Refuses a null name or a name whose resolved path leaves path. It then clears every other
     * entry from the folder, creates the folder if absent, and writes contents into
     * path/fileNames.
     */
    void out_write(String path, String fileNames, String contents) {
        File folder = new File(path);
        if (fileNames == null || !isWithinFolder(folder, new File(path + File.separator + fileNames))) {
            Log.e("out_write", "invalid file name");
            return;
        }
        // 删除过时文件
        File[] files = folder.listFiles();
        // Every other entry in the folder is deleted, keeping only fileNames, so at most this one
        // file is left. With a missing folder, listFiles gives null and nothing is deleted.
        if (files != null) {
            for (File file : files) {
                if (!file.getName().equals(fileNames)) {
                    file.delete();
                }
            }
        }

        // The folder is created only after the cleanup, which is harmless because a missing folder
        // has nothing to delete.
        File file1 = new File(path);
        Log.e("path", path);
        if (!file1.exists()) {
            Boolean a = file1.mkdirs();
        }

        File f = new File(path + File.separator + fileNames);
        // The empty write just creates the file. The following write truncates again and stores
        // contents, so the final file holds only contents either way.
        if (!f.exists()) {
            try {
                writeFileSdcardFile(path + File.separator + fileNames, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            writeFileSdcardFile(path + File.separator + fileNames, contents);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_drive_wait_receipt_order);

        // A missing extra skips the write. Any exception, including from out_write, is only logged
        // so the screen still loads.
        try {
            Intent intent = getIntent();
            String fileName = intent.getStringExtra("fileName");

            if (fileName != null) {
                // The folder lives under the app's private files directory, so no storage
                // permission is involved.
                String path = this.getFilesDir().getAbsolutePath() + "/" + "nvdaijia";
                out_write(path, fileName, "1-0");
            }
        } catch (Exception ex) {
            Log.e("onCreate", ex.getMessage());
        }

        // The order matters: bind_var must assign the list view before bind_event and
        // base_set_mothod use it, and base_set_mothod sets pageIndex and pageSize before
        // pulldown_data puts them in the request.
        bind_var();

        bind_event();

        base_set_mothod();

        pulldown_data();

    }

    private void bind_var() {
        mPullRefreshListView = findViewById(R.id.pull_refresh_list);
    }


    private void bind_event() {
        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Resetting haveornot to 1 lets pull-up paging work again after an earlier pull
                // reached the last page.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;

                // Do work to refresh the list here.
                pulldown_data();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // When haveornot is 0 no request is sent. The refresh indicator is instead stopped
                // from a Runnable posted 50 ms later rather than inline within this callback.
                if (haveornot == 1) { // 加载更多
                    pullup_data();
                } else { // 已经是最后一页了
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

    /**
     * Besides the header and pull labels, this creates the adapter while listOrder is still null.
     * The adapter then reports zero rows until updateListView supplies data.
     */
    private void base_set_mothod() {
        set_ib_back();
        set_title("待接订单");

        // 设置公共的变量
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;

        // Allow pulling from both ends
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");
        startLabels.setRefreshingLabel("正在玩命加载中...");
        startLabels.setReleaseLabel("放开以刷新");

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以刷新");

        adapter_one = new com.brivavan.nvdaijia.mine.helpDrive.HelpDriveWaitReceiptOrderActivity.Adapter_One(mContext, listOrder);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);

    }

    /**
     * Builds the signed paging request with the current pageIndex and pageSize. Type 1 tells
     * receive_data_json to replace the list. clickEnable stays false until that handler runs, so
     * row taps are ignored meanwhile.
     */
    private void pulldown_data() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timeStr", timeStr);
            jsonObject.put("sign", sign);
            jsonObject.put("userCode", getUserCode());
            jsonObject.put("pageIndex", pageIndex);
            jsonObject.put("pageSize", pageSize);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 防止重复点击
        clickEnable = false;

        com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForHelpDriveReceipt"), jsonObject, 1);

    }

    /**
     * Identical body to pulldown_data except for request type 2, which makes receive_data_json
     * append rather than replace. Because that handler already advanced pageIndex after the
     * previous full page, this asks for the following page.
     */
    private void pullup_data() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timeStr", timeStr);
            jsonObject.put("sign", sign);
            jsonObject.put("userCode", getUserCode());
            jsonObject.put("pageIndex", pageIndex);
            jsonObject.put("pageSize", pageSize);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 防止重复点击
        clickEnable = false;

        com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForHelpDriveReceipt"), jsonObject, 2);

    }

    /**
     * Each branch re-enables clicks, reads pageInfoOrder.list, and decides whether paging
     * continues. It stops the refresh indicator on success and in the catch block alike, so a
     * malformed response does not leave the spinner running.
     */
    @Override
    protected void receive_data_json(Object response, int requestType) {

        if (requestType == 1) {
            try {
                // 防止重复点击
                clickEnable = true;

                JSONObject jsonObject = (JSONObject) response;

                listOrder = jsonObject.getJSONObject("pageInfoOrder").getJSONArray("list");

                //判断是否已经加载完毕
                if (listOrder.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listOrder);

            } catch (Exception ex) {
                ex.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

        if (requestType == 2) {
            try {
                // 防止重复点击
                clickEnable = true;

                JSONObject jsonObject = (JSONObject) response;

                JSONArray temp = jsonObject.getJSONObject("pageInfoOrder").getJSONArray("list");

                //判断是否已经加载完毕
                if (temp.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                //追加新加载的数据
                for (int i = 0; i < temp.length(); i++) {
                    listOrder.put(temp.get(i));
                }

                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listOrder);

            } catch (Exception ex) {
                ex.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

    }


    /*
        订单列表用的适配器
     */

    public class Adapter_One extends BaseAdapter {

        private LayoutInflater mInflater;

        private JSONArray jsonArray;

        public class ViewHolder {
            public TextView tv_status;
            public TextView tv_time;
            public TextView tv_nameStart;
            public TextView tv_nameEnd;
            public TextView tv_distance;
            public TextView tv_xiaoji;
            public LinearLayout ll_out; // 点击跳转

        }

        public class ViewHolder_right {

        }

        /**
         * Two view types are declared for the ListView's recycling pools. Each row reports TYPE_1
         * from getItemViewType, and both cases inflate the same item layout.
         */
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        /**
         * Keeps a reference to the given array without copying it. A null array is allowed and
         * yields an empty list.
         */
        public Adapter_One(Context context, JSONArray jsonArray) {
            this.mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }

        @Override
        public int getCount() {
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // The getter throws for an out-of-range position. That exception is caught and
                // printed, and null is returned as for a null array.
                return jsonArray != null ? jsonArray.get(position) : null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        /**
         * Swaps in the array and asks the ListView to redraw. Callers must call this on the UI
         * thread.
         */
        public void updateListView(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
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
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the holder pattern. A fresh row inflates the item layout and caches its views in
         * the tag, and a recycled convertView reuses the cached holder. In both cases the row is
         * then refilled from the order at position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            ViewHolder_right holder_right = null;
            int type = getItemViewType(position);

            if (null == convertView) {
                switch (type) {
                    case TYPE_1:
                        holder = new ViewHolder();
                        // The layout is inflated with a null parent, so the root's layout params
                        // from the XML are not applied against the list.
                        convertView = mInflater.inflate(R.layout.activity_help_drive_wait_receipt_order_lv_item, null);

                        holder.ll_out = convertView.findViewById(R.id.ll_out);

                        holder.tv_status = convertView.findViewById(R.id.tv_status);
                        holder.tv_time = convertView.findViewById(R.id.tv_time);
                        holder.tv_nameStart = convertView.findViewById(R.id.tv_nameStart);
                        holder.tv_nameEnd = convertView.findViewById(R.id.tv_nameEnd);
                        holder.tv_distance = convertView.findViewById(R.id.tv_distance);
                        holder.tv_xiaoji = convertView.findViewById(R.id.tv_xiaoji);

                        convertView.setTag(holder);
                        break;
                    case TYPE_2:
                        holder_right = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.activity_help_drive_wait_receipt_order_lv_item, null);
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

            switch (type) {
                case TYPE_1:

                    try {
                        // Every field is read with a throwing getter. One missing key leaves
                        // this row blank, and the exception is only printed.
                        JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                        final String orderCode = jsonObject.getString("orderCode");
                        final int status = jsonObject.getInt("status");
                        String createTime = jsonObject.getString("createTime");
                        String nameStart = jsonObject.getString("nameStart");
                        String nameEnd = jsonObject.getString("nameEnd");
                        // The raw integer is divided by 1000.0, e.g. 2500 becomes 2.5 and displays
                        // as "代驾距离：2.50km". A fractional JSON value is truncated by getInt before
                        // the division.
                        double distance = jsonObject.getInt("distance") / 1000.0; // 单位是公里

                        double price = jsonObject.getDouble("price"); // 代驾价格

                        holder.tv_status.setText(getStatusTitle(status));

                        holder.tv_time.setText(MyCommon.dealDateFormatMin(createTime));
                        holder.tv_nameStart.setText("出发点：" + nameStart);
                        holder.tv_nameEnd.setText("目的地：" + nameEnd);
                        holder.tv_distance.setText("代驾距离：" + String.format("%.2f", distance) + "km");

                        holder.tv_xiaoji.setText("¥" + String.format("%.2f", price));

                        holder.ll_out.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps are ignored while a page request is outstanding, because
                                // pulldown_data and pullup_data clear clickEnable and
                                // receive_data_json restores it.
                                if (clickEnable) {
                                    Intent intent = new Intent(mContext, HelpDriveOrderInfoActivity.class);
                                    intent.putExtra("orderCode", orderCode);
                                    startActivity(intent);
                                }
                            }
                        });

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Rows are recycled, so a failed bind must clear the listener and every
                        // text. Otherwise the row would keep showing, and opening, the previous
                        // order.
                        holder.ll_out.setOnClickListener(null);
                        holder.tv_status.setText("");
                        holder.tv_time.setText("");
                        holder.tv_nameStart.setText("");
                        holder.tv_nameEnd.setText("");
                        holder.tv_distance.setText("");
                        holder.tv_xiaoji.setText("");
                    }

                    break;
                case TYPE_2:

                    break;
            }

            return convertView;
        }
    }

    /**
     * 返回订单状态中文注释
     */
    private String getStatusTitle(int status) {
        if (status == 11) {
            return "待接单";
        }

        if (status == 12) {
            // 接单成功
            return "已接单";
        }

        if (status == 13) {
            return "服务中";
        }

        if (status == 14) {
            return "待付款";
        }

        if (status == 15) {
            return "已付款";
        }

        if (status == 16) {
            return "已评价";
        }

        if (status == 17) {
            return "已取消（用户）";
        }

        if (status == 18) {
            return "已取消（司机）";
        }

        if (status == 19) {
            return "已取消（系统）";
        }

        return "其它";
    }


}
