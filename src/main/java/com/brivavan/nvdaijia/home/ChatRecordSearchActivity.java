/*
 * Searches the chat history between the signed-in user and one other user (userCodeReceive from
 * the launching Intent) while the search box changes, and lists the matching messages. Each text
 * change runs toSearch, which posts a signed request for matches and tags it with a fresh request
 * code from searchSeq. The reply comes back to receive_data_json with that code. It is accepted
 * only while the code still equals searchSeq, and its "listMessageDTO" array then goes to
 * Adapter_One. The adapter reads each row straight from that JSONArray and shows the sender name,
 * time, message text and a rounded avatar loaded by Glide.
 */
package com.brivavan.nvdaijia.home;

import android.content.Context;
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

public class ChatRecordSearchActivity extends BaseActivity {
    EditText et_key;
    ListView listView;
    /**
     * Replaced in onCreate by the Intent extra, which is null when the extra is absent, and sent
     * as friendUserCode in every search.
     */
    String userCodeReceive="";
    /**
     * pageIndex and pageSize are set only in base_set_mothod, to 1 and 20, and never change here,
     * so every search asks for the first 20 matches.
     */
    private int pageIndex;
    private Adapter_One adapter;
    private int haveornot;
    /**
     * Last accepted result array, null until the first accepted reply; the adapter is built while
     * it is still null.
     */
    private JSONArray list;
    private int pageSize;
    // request code of the most recent search; replies carrying another code are ignored
    private int searchSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_record_search);

        userCodeReceive =  getIntent().getStringExtra("userCodeReceive");
        listView=(ListView) findViewById(R.id.lv_main);
        et_key=(EditText) findViewById(R.id.et_key);
        et_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("输入过程中执行该方法", "文字变化");
                // Each keystroke sends its own request. Only the response to the latest one
                // replaces the list.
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

        // Must run after et_key is bound, because it ends in toSearch, which reads the box; it
        // also creates the adapter that receive_data_json later updates.
        base_set_mothod();
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("查找聊天记录");

        // list is still null here, so the adapter starts with zero rows because getCount returns 0
        // for a null array.
        adapter = new Adapter_One(mContext,list);
        listView.setAdapter(adapter);
        pageIndex = 1;
        pageSize = 20;
        haveornot = 1;

        // Searches at once with whatever the box holds; an empty box makes toSearch return before
        // sending any request.
        toSearch();
    }

    private void toSearch() {
        String key = et_key.getText().toString().trim();
        // A blank or whitespace-only query sends nothing and uses no request code, so clearing the
        // box leaves the last results on screen.
        if (key.equals("")){
            return;
        }
        String timeStr = MyCommon.getTimestr();
        String mySign = MyCommon.getSign(timeStr);
        JSONObject object = new JSONObject();
        // A failing put is only logged; the request is still sent with the fields added so far.
        try {
            object.put("timeStr", timeStr);
            object.put("sign", mySign);

            object.put("mineUserCode", getUserCode());
            object.put("friendUserCode", userCodeReceive);
            object.put("key",key);
            object.put("pageIndex", pageIndex);
            object.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: typing "a" then "ab" raises searchSeq to 1 and then 2. If the reply for 1
        // arrives after the reply for 2, it no longer matches searchSeq and is dropped, so the
        // list keeps the matches for "ab".
        String path = MyCommon.getHttpUrl("Message/PageForChatSearch");
        // request code handed back to receive_data_json
        Integer type = ++searchSeq;
        // The request code of the latest search routes the reply to the branch below.
        com_post_data_json_hidden(path, object, type);
    }

    @Override
    protected void receive_data_json(Object decodeObject, int type) {
        // 必须重写父类方法，父类已有方法
        if (type == searchSeq) {
            // A reply that is not a JSONObject or has no listMessageDTO array throws inside the
            // try, leaving list and the adapter unchanged.
            try {
                JSONObject jsonObject = (JSONObject) decodeObject;
                JSONArray jsonArray = jsonObject.getJSONArray("listMessageDTO");
                list = jsonArray;
                // The adapter gets the same array object stored in list, which replaces the
                // earlier results rather than adding to them.
                adapter.updateListView(jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    // 聊天记录搜索结果适配器
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Rows are read straight from this array. updateListView replaces it whole, and it may be
         * null, which getCount treats as empty.
         */
        private JSONArray jsonArray;
        //viewtype的数量
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;


        public Adapter_One(Context context, JSONArray jsonArray) {
            //这里通过LayoutInflater的from()方法可以构建出LayoutInflater对象
            mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }


        @Override
        public int getCount() {
            // 返回ListView Item条目的总数
            if (jsonArray==null){
                return 0;
            }else {
                return jsonArray.length();
            }
        }


        @Override
        public Object getItem(int position) {
            // 返回ListView Item条目代表的对象
            try {
                if (jsonArray!=null) {
                    return jsonArray.get(position);
                } else {
                    return null;
                }
            }catch (Exception e){
                // An index outside the array makes get throw JSONException, which is logged and
                // ends in a null return, the same as a null array.
                e.printStackTrace();
            }

            return null;
        }


        @Override
        public long getItemId(int arg0) {
            // 返回ListView Item条目的ID
            return arg0;
        }

        // every row currently uses the first layout
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        /**
         * Two types are reported, so ListView keeps two recycle pools, although getItemViewType
         * returns only TYPE_1.
         */
        @Override
        public int getViewTypeCount() {
            //row的种类数量
            return VIEW_TYPE;
        }

        // 返回jsonArray的Item的具体View
        public View getView(final int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            ViewHolder holder = null;
            ViewHolder_right rHolder1 = null;
            // A new row is inflated and its child views are looked up once, then cached on the
            // view's tag. A recycled convertView skips the lookups and takes the cached ViewHolder
            // back from getTag.
            if (convertView == null) {
                switch (type) {
                    case TYPE_1:
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.activity_chat_record_search_lv_item, null);
                        holder.ll_out = (LinearLayout)convertView.findViewById(R.id.ll_out);
                        holder.iv_headimg =(ImageView) convertView.findViewById(R.id.iv_headimg);
                        holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
                        holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
                        holder.tv_msg=(TextView)convertView.findViewById(R.id.tv_msg);
                        convertView.setTag(holder);
                        break;
                    case TYPE_2:
                        //右侧
                        rHolder1 = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.activity_chat_record_search_lv_item, null);
                        convertView.setTag(rHolder1);
                        break;
                }
              } else {
                switch (type) {
                    case TYPE_1:
                        holder = (ViewHolder) convertView.getTag();
                        break;
                    case TYPE_2:
                        rHolder1= (ViewHolder_right) convertView.getTag();
                        break;
                }
            }

            //画面真正设置
            if (type == TYPE_1) {
                try {
                    // Every field is read before any view is set. A missing key throws before the
                    // views change, so a recycled row keeps the texts of the message it showed
                    // before.
                    JSONObject item = (JSONObject) jsonArray.get(position);
                    String name=item.getString("userSendName");
                    String userSendHeadImg=item.getString("userSendHeadImg");
                    String message=item.getString("message");
                    String createTime= MyCommon.dealDateFormatMin(item.getString("createTime"));

                    holder.tv_name.setText(name);
                    holder.tv_time.setText(createTime);
                    holder.tv_msg.setText(message);

                    String suffix = MyCommon.getExtensionName(userSendHeadImg);
                    // The URL is the image host, the stored path, "_64x64." and the extension
                    // MyCommon.getExtensionName gives for the path. For a path "u/a.png" with
                    // extension "png" this yields host + "u/a.png_64x64.png".
                    String url = MyCommon.getImgHost+userSendHeadImg+"_64x64."+suffix;
                    //圆角处理
                    RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
                    // options supplies the def_none image when loading fails, and options2 rounds
                    // the corners by 10 pixels and turns off the fade; both apply to the same
                    // request.
                    RequestOptions options2 = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                    Glide.with(mContext)
                            .load(url)
                            .apply(options)
                            .apply(options2)
                            .into(holder.iv_headimg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        //左边
        public class ViewHolder {
            public LinearLayout ll_out;
            public ImageView  iv_headimg  ;
            public TextView tv_name ;
            public TextView tv_time;
            public TextView tv_msg;
        }

        //右边
        public class ViewHolder_right {
        }

        /**
         * notifyDataSetChanged makes the ListView call getCount and getView again for the new
         * array; a null argument empties the list.
         */
        public void updateListView(JSONArray jsonArray) {
            //更新数据源
            this.jsonArray = jsonArray;
            //刷新
            notifyDataSetChanged();
        }
    }
}
