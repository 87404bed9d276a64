/*
 * Lets the user search one group's chat history as they type and lists the matching messages with
 * sender, time and text. Every text change triggers toSearch, which posts a signed request tagged
 * with a new sequence number. receive_data_json accepts only the reply carrying the current number
 * and hands its message array to Adapter_One, which renders each item with a head image.
 */
package com.brivavan.nvdaijia.home;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches a group's chat history for the typed keyword. The reply to the latest search replaces
 * the whole result list.
 */
public class GroupChatRecordSearchActivity extends BaseActivity {
    ListView listView ;
    EditText et_key ;
    private Adapter_One adapter_one ;
    String groupCode = "" ;
    /**
     * Stays null until the first accepted reply, and the adapter treats null as an empty list.
     */
    private JSONArray list ;
    // request code of the most recent search; replies carrying another code are ignored
    private int searchSeq;
    /**
     * The paging values are fixed at page 1 of 20 items, so each search returns at most one page.
     */
    private int pageIndex,pageSize,haveornot ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat_record_search);

        Intent intent = getIntent();
        groupCode = intent.getStringExtra("groupCode");
        listView = (ListView) findViewById(R.id.lv_main);
        et_key = (EditText) findViewById(R.id.et_key);
        et_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("输入前确认执行该方法", "开始输入");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("输入过程中执行该方法", "文字变化");
                // Runs on every keystroke, so fast typing sends several requests, and only the
                // last one's reply is shown.
                toSearch() ;
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e("输入结束执行该方法", "输入结束");
            }
        });

        base_set_mothod();
    }

    private void base_set_mothod(){
        set_ib_back();
        set_title("查找聊天记录");
        // The adapter starts with the null list and shows nothing until a reply arrives.
        adapter_one = new Adapter_One(mContext,list) ;
        listView.setAdapter(adapter_one);
        pageIndex = 1 ;
        pageSize = 20 ;
        haveornot = 1 ;

        // The search box is normally empty at this point, so this call returns without sending a
        // request.
        toSearch();
    }


    private void toSearch(){
        String keystr = et_key.getText().toString().trim();
        // A blank or whitespace-only key sends no request and leaves the previous results on
        // screen.
        if(keystr.equals("")){
            return;
        }

        String timestamp = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestamp) ;
        JSONObject jsonObject = new JSONObject() ;
        try{
            jsonObject.put("timeStr",timestamp);
            jsonObject.put("sign",sign);
            jsonObject.put("groupCode",groupCode);
            jsonObject.put("userCodeReceive",getUserCode());
            jsonObject.put("key",keystr);
            jsonObject.put("pageIndex",pageIndex);
            jsonObject.put("pageSize",pageSize);
        }catch(Exception e){
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("MessageGroup/PageForChatSearch");
        // The reply arrives in receive_data_json with what == searchSeq while no newer search was sent.
        com_post_data_json_hidden(url,jsonObject,++searchSeq);
    }

    @Override
    protected void receive_data_json(Object obj, int what) {
        // Older replies are dropped because their code no longer equals searchSeq.
        if(what==searchSeq){
            try{
                JSONObject jsonObject = (JSONObject)obj ;
                // The adapter gets the new array reference rather than merged data, so each
                // accepted reply fully replaces the list.
                list = jsonObject.getJSONArray("listMessageGroupDTO");
                adapter_one.updateListView(list);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray jsonArray;
        /**
         * Two view types are declared, but getItemViewType returns 0 for every position, so each
         * row is built as TYPE_1.
         */
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        public Adapter_One(Context context, JSONArray array) {
            this.mInflater = LayoutInflater.from(context);

            this.jsonArray = array;
        }

        @Override
        public int getCount() {
            // A null array, as before the first accepted reply, counts as zero rows.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // The JSON lookup can throw for an out-of-range index, and that case returns null.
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
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            ViewHolder_right holder_right = null;
            int type = getItemViewType(position);
            // A new row view is inflated only when none is recycled. A recycled view already holds
            // the ViewHolder matching its type in its tag.
            if (convertView == null) {

                switch (type) {
                    case TYPE_1:
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.activity_group_chat_record_search_lv_item,null);
                        holder.ll_out = (LinearLayout) convertView.findViewById(R.id.ll_out);
                        holder.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);
                        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                        holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                        holder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
                        convertView.setTag(holder);
                        break;
                    case TYPE_2:
                        holder_right = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.activity_group_chat_record_search_lv_item,null);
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

            if(type==TYPE_1){
                try{
                    JSONObject jsonObject = (JSONObject)jsonArray.get(position) ;
                    String userSendName = jsonObject.getString("userSendName");
                    String userSendHeadImg = jsonObject.getString("userSendHeadImg");
                    String message = jsonObject.getString("message");
                    String createTime = jsonObject.getString("createTime");
                    // The server time string is reformatted for display before binding.
                    createTime = MyCommon.dealDateFormatMin(createTime) ;

                    holder.tv_name.setText(userSendName);
                    holder.tv_time.setText(createTime);
                    holder.tv_msg.setText(message);

                    String exname = MyCommon.getExtensionName(userSendHeadImg);
                    // Builds a thumbnail URL from the image host, the path and a "_64x64." suffix
                    // with the same extension. For example, a path "a/b.jpg" with extension "jpg"
                    // becomes host + "a/b.jpg_64x64.jpg".
                    userSendHeadImg = MyCommon.getImgHost +userSendHeadImg + "_64x64." +exname;

                    RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
                    options = options.transform(new RoundedCorners(10)).dontAnimate();
                    // On a load error Glide shows the default image, and recycled rows get their
                    // image replaced by the new request.
                    Glide.with(mContext).load(userSendHeadImg).apply(options).into(holder.iv_headimg);

                    holder.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });

                }catch (Exception e){
                    // A row with a missing field keeps whatever values its recycled view last
                    // showed for the fields that were not set.
                    e.printStackTrace();
                }
            }


            return convertView;
        }

        /**
         * Replaces the backing array and redraws, and accepts null to show an empty list.
         */
        public void updateListView(JSONArray array) {
            this.jsonArray = array;
            notifyDataSetChanged();
        }

        public class ViewHolder {
            public LinearLayout ll_out ;
            public ImageView iv_headimg ;
            public TextView tv_name,tv_time,tv_msg ;

        }

        public class ViewHolder_right {

        }
    }
}
