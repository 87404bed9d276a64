/*
 * Lets the user search for another user by keyword, pick one, and send the pick back by broadcast
 * before closing. onCreate wires the search box and the list. toSearch posts the trimmed key with
 * a signed timestamp, and receive_data_json swaps the returned "listUser" array into the adapter.
 * The list and searchSeq fields are shared between requests and replies, and searchSeq makes only
 * the latest search's reply count. base_set_mothod creates the adapter before the first toSearch,
 * so a reply to that search finds an adapter to update.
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

public class SelectUserForHelpInsureActivity extends BaseActivity {

    /**
     * Latest "listUser" array from the server; it is null until the first reply succeeds, and the
     * adapter reports that as zero rows.
     */
    private JSONArray list;
    // request code of the most recent search; replies carrying another code are ignored
    private int searchSeq;
    private Adapter_One adapter_one;
    ListView listView;
    EditText et_key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user_for_help_insure);
        listView = (ListView)findViewById(R.id.lv_main);
        et_key = (EditText)findViewById(R.id.et_key);
        // Every text change starts a new search, so typing five characters sends five requests.
        // Only the reply to the latest one replaces the whole list.
        et_key.addTextChangedListener(new TextWatcher() {
            //改变过程中监听
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("输入过程中执行该方法","文字变化");
                toSearch();
            }
            //改变前进行监听
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("输入前确认执行该方法","开始输入");
            }
            //改变后进行监听
            @Override
            public void afterTextChanged(Editable s) {
                Log.e("输入结束执行该方法","输入结束");
            }
        });
        base_set_mothod();
        // Initial search with whatever the box holds, so the list fills before any typing.
        toSearch();
    }
    private void base_set_mothod(){
        set_ib_back();
        set_title("选择保女郎");
        adapter_one = new Adapter_One(mContext,list);
        listView.setAdapter(adapter_one);
    }
    /**
     * Each call builds a fresh timestamp and signature and uses a new request code; for example,
     * after the initial search (code 1), typing "ab" sends codes 2 and 3.
     */
    private void toSearch(){
        String key = et_key.getText().toString().trim();
        //获取时间戳字符串
        final String time_mss = MyCommon.getTimestr();
        final String sign = MyCommon.getSign(time_mss);
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr",time_mss);
            json.put("sign",sign);
            json.put("userCode",getUserCode());
            json.put("key",key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //发送查询请求
        String url = MyCommon.getHttpUrl("User/List50HelpInsure");
        // The pre-increment leaves searchSeq equal to the code of the request just sent, which is
        // the value receive_data_json compares against.
        com_post_data_json_hidden(url,json,++searchSeq);
    }
    @Override
    protected void receive_data_json(Object data, int requestCode) {
        // With searchSeq at 3, a late reply carrying code 2 is dropped, so an older result set
        // cannot overwrite a newer one.
        if(requestCode==searchSeq) {
            try {
                JSONObject json = (JSONObject) data;
                // If the reply is not a JSONObject or has no "listUser", the exception skips both
                // this assignment and the update, so the rows already shown stay as they were.
                list = json.getJSONArray("listUser");
                adapter_one.updateListView(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Renders each JSON user row as an avatar plus a name and turns a tap into the selection
     * result; updateListView replaces its whole array.
     */
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray jsonArray;
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        public Adapter_One(Context context,JSONArray array){
            mInflater = LayoutInflater.from(context);
            jsonArray = array;
        }

        @Override
        public int getCount() {
            // A null array, as at construction before any reply, gives an empty list instead of an
            // exception.
            return jsonArray==null?0:jsonArray.length();
        }

        @Override
        public Object getItem(int i) {
            try {
                // An index outside the array makes JSONArray.get throw, and the method then falls
                // through to return null.
                return jsonArray==null?null:jsonArray.get(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports TYPE_1, so each row is inflated and bound through the
            // ViewHolder path.
            return TYPE_1;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup viewGroup) {
            int type = getItemViewType(position);
            ViewHolder holder = null;
            ViewHolder_right holder_right = null;
            // A new row inflates the item layout and caches its views in the tag; a recycled row
            // reuses the cached holder, so findViewById runs once per row view.
            if(contentView==null){
                switch (type) {
                    case TYPE_1:
                        holder = new ViewHolder();
                        contentView = mInflater.inflate(R.layout.activity_select_user_for_help_insure_lv_item,null);
                        holder.tv_title = (TextView)contentView.findViewById(R.id.tv_title);
                        holder.iv_headimg = (ImageView)contentView.findViewById(R.id.iv_headimg);
                        holder.ll_out = (LinearLayout)contentView.findViewById(R.id.ll_out);
                        contentView.setTag(holder);
                        break;
                    case TYPE_2:
                        holder_right = new ViewHolder_right();
                        contentView = mInflater.inflate(R.layout.activity_select_user_for_help_insure_lv_item,null);
                        contentView.setTag(holder_right);
                        break;
                }
            }else{
                switch (type) {
                    case TYPE_1:
                        holder = (ViewHolder)contentView.getTag();
                        break;
                    case TYPE_2:
                        holder_right = (ViewHolder_right)contentView.getTag();
                        break;
                }

            }

            //设置数据和点击监听
            try {
                if (type == TYPE_1) {

                    // If a row lacks name, userCode or headImg, getString throws here, and the
                    // catch returns the view without binding this row's data.
                    final JSONObject joRow = (JSONObject)jsonArray.get(position);
                    String name = joRow.getString("name");
                    final String userCode = joRow.getString("userCode");
                    String headImg = joRow.getString("headImg");
                    final String nickname = name;

                    //取头像图片文件的后缀名
                    String extensionName = MyCommon.getExtensionName(headImg);

                    //加载图片使用
                    RequestOptions options = new RequestOptions()
                            .error(R.mipmap.def_none);
                    // RoundedCorners takes its radius in pixels, so avatars get 10-pixel corners;
                    // dontAnimate turns off the transition when a recycled row receives a new
                    // image.
                    RequestOptions options1 = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                    //拼接64x64图片路径
                    Glide.with(mContext).load(MyCommon.getImgHost+headImg+"_64x64."+extensionName).apply(options).apply(options1).into(holder.iv_headimg);

                    holder.tv_title.setText(nickname);

                    // userCode and nickname are captured at each bind, and rebinding a recycled
                    // view installs a new listener, so a tap always reports the row currently
                    // shown.
                    holder.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The broadcast carries the picked code and name under the action
                            // "update_helpInsure_userCode" for any registered receiver, and finish
                            // then closes this picker.
                            Intent intent = new Intent("update_helpInsure_userCode");
                            intent.putExtra("helpInsureUserCode",userCode);
                            intent.putExtra("helpInsureUserName",nickname);
                            sendBroadcast(intent);
                            finish();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return contentView;
        }
        //刷新LISTVIEW
        public void updateListView(JSONArray array) {
            // Swaps in the new array and notifies the ListView, which queries getCount again and
            // rebinds the visible rows.
            jsonArray = array;
            this.notifyDataSetChanged();
        }
        public class ViewHolder{
            public TextView tv_title;
            public ImageView iv_headimg;
            public LinearLayout ll_out;
        }
        public class ViewHolder_right{
        }
    }

}
