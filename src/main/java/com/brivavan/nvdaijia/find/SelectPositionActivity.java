/*
 * Lets the user search for a place and return it as either the departure or the arrival point. The
 * positionType extra, read once in onCreate, chooses the input hint and, later, the broadcast
 * action. Each edit in et_key calls toSearch, which posts the trimmed key with a timestamp, sign
 * and user code, tagged with an incremented searchSeq. receive_data_json applies only the reply
 * whose flag matches and passes its list array to Adapter_One. Tapping a row broadcasts its title,
 * address and coordinates, then closes the activity.
 */
package com.brivavan.nvdaijia.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectPositionActivity extends BaseActivity {
    ListView listView;
    EditText et_key;
    /**
     * Compared with start and end by equals, both in onCreate and in every row's click handler.
     */
    String positionType;
    private Adapter_One adapter_one;

    private JSONArray list;

    /**
     * Code of the most recent search request; receive_data_json drops replies whose flag differs.
     */
    private int searchSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_position);

        Intent intent = this.getIntent();
        positionType = intent.getStringExtra("positionType");

        // 绑定
        listView  = (ListView) findViewById(R.id.lv_main);
        et_key    = (EditText) findViewById(R.id.et_key);

        // Any value other than start, not only end, gets the arrival hint.
        if(positionType.equals("start")){
            et_key.setHint("输入出发地址");
        }else{
            et_key.setHint("输入到达地址");
        }

        // 监听输入事件
        et_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No search runs in onCreate, so the list stays empty until the first edit
                // triggers one.
                Log.e("输入过程中执行该方法", "文字变化");
                // Every text change sends a new request. Only the reply to the latest request
                // replaces the whole list.
                toSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("输入前确认执行该方法", "开始输入");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e("输入结束执行该方法", "输入结束");
            }
        });

        // Has to follow the findViewById calls above, because it attaches the adapter to listView.
        base_set_mothod();
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("选择地点");

        // list is null at this point, so the adapter starts with zero rows.
        adapter_one = new Adapter_One(mContext, list);
        listView.setAdapter(adapter_one);
    }

    private void toSearch() {
        String key = et_key.getText().toString().trim();

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timestr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());
            postData.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Incremented before the post, so the request and the later check in receive_data_json use
        // the same value; the third edit sends code 3, and only a reply with flag 3 is shown.
        searchSeq++;
        com_post_data_json_hidden(MyCommon.getHttpUrl("UserLonLat/ListPosition"), postData, searchSeq);
    }

    @Override
    protected void receive_data_json(Object data, int flag) {
        if(flag==searchSeq){
            try {
                JSONObject object = (JSONObject) data;
                // Places come from the list key; a reply without it throws, is logged, and leaves
                // the shown rows unchanged.
                JSONArray listUser = object.getJSONArray("list");
                list = listUser;
                adapter_one.updateListView(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray jsonArray;
        /**
         * getItemViewType returns 0 for every position, so getView only builds and binds TYPE_1
         * rows.
         */
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        public Adapter_One(Context context, JSONArray jsonArray) {
            this.mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }

        @Override
        public int getCount() {
            // Zero rows while no reply has been accepted yet.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // An out-of-range index makes JSONArray.get throw; the exception is logged and
                // null is returned.
                return jsonArray == null ? null : jsonArray.get(position);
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
            int dataType = 0;
            return dataType;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            int itemViewType = getItemViewType(position);
            View vMain = view;
            Adapter_One.ViewHolder holder = null;
            Adapter_One.ViewHolder_right holder_right = null;
            // First use of a row: inflate it and keep its three child views in the tag, so later
            // reuse skips findViewById.
            if(vMain == null) {
                switch (itemViewType){
                    case TYPE_1:
                        holder = new Adapter_One.ViewHolder();
                        vMain = mInflater.inflate(R.layout.activity_select_position_lv_item, null);

                        holder.tv_title   = (TextView) vMain.findViewById(R.id.tv_title);
                        holder.tv_address = (TextView) vMain.findViewById(R.id.tv_address);
                        holder.ll_out     = (LinearLayout)    vMain.findViewById(R.id.ll_out);
                        vMain.setTag(holder);
                        break;
                    case TYPE_2:
                        holder_right = new Adapter_One.ViewHolder_right();
                        vMain = mInflater.inflate(R.layout.activity_select_position_lv_item, null);
                        vMain.setTag(holder_right);
                        break;
                }
            }else{
                switch (itemViewType){
                    case TYPE_1:
                        holder = (Adapter_One.ViewHolder) vMain.getTag();
                        break;
                    case TYPE_2:
                        holder_right = (Adapter_One.ViewHolder_right) vMain.getTag();
                        break;
                }
            }
            switch (itemViewType){
                case TYPE_1:
                    try {
                        // Each element needs title, address and a location object holding lat and
                        // lng; if any is missing the exception is logged and the row keeps its
                        // previous text and listener.
                        JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                        final JSONObject location = jsonObject.getJSONObject("location");
                        final String title = jsonObject.getString("title");
                        final String address = jsonObject.getString("address");
                        // Coordinates are read with getString and forwarded as text, so a numeric
                        // 31.23 is sent as the string 31.23.
                        final String lat = location.getString("lat");
                        final String lng = location.getString("lng");

                        holder.tv_title.setText(title);
                        holder.tv_address.setText(address);

                        holder.ll_out.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // start sends update_lonlat_start and end sends update_lonlat_end,
                                // each with the same four extras; the lng value goes out under the
                                // key lon.
                                if(positionType.equals("start")){
                                    // 出发地
                                    Intent intent = new Intent("update_lonlat_start");
                                    intent.putExtra("lon", lng);
                                    intent.putExtra("lat", lat);
                                    intent.putExtra("title", title);
                                    intent.putExtra("address", address);
                                    sendBroadcast(intent);
                                }
                                if(positionType.equals("end")){
                                    // 目的地
                                    Intent intent = new Intent("update_lonlat_end");
                                    intent.putExtra("lon", lng);
                                    intent.putExtra("lat", lat);
                                    intent.putExtra("title", title);
                                    intent.putExtra("address", address);
                                    sendBroadcast(intent);
                                }

                                // Runs for every positionType, so a value that is neither start
                                // nor end closes the screen without broadcasting.
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return vMain;
        }

        public void updateListView(JSONArray jsonArray){
            // Replaces the array reference and makes the ListView redraw its rows from it.
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }

        /**
         * Holds the row views found when a row is first inflated, so rebinding a recycled row
         * needs no lookups.
         */
        public class ViewHolder {
            public LinearLayout ll_out;
            public TextView tv_title;
            public TextView tv_address;
        }
        public class ViewHolder_right {
        }
    }
}
