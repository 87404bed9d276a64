/*
 * Lists help-drive users that match a search key, with the gender filter fixed to 男, and lets the
 * user pick one of them. Each edit in et_key calls toSearch, which posts the trimmed key with a
 * timestamp, a sign and the user code, tagged with a newly incremented searchSeq.
 * receive_data_json accepts only the reply whose flag equals the current searchSeq and passes its
 * listUser array to Adapter_One. Adapter_One is created in onActivityCreated, which also runs a
 * search with the key as it stands. Tapping a row broadcasts the chosen userCode and name, then
 * finishes the host activity.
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
import com.brivavan.nvdaijia.BaseFragment;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectHelpDriveMaleFragment extends BaseFragment {
    ListView listView;
    EditText et_key;

    private Adapter_One adapter_one;

    /**
     * Starts null, so the adapter built in onActivityCreated shows zero rows until the first
     * accepted reply replaces this array.
     */
    private JSONArray list;
    // request code of the most recent search; replies carrying another code are ignored
    private int searchSeq;

    @Override
    protected View bindLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_select_help_drive_male, null);
    }

    @Override
    protected void bind_var(View view) {
        // 绑定
        listView  = (ListView) view.findViewById(R.id.lv_main);
        et_key    = (EditText) view.findViewById(R.id.et_key);

        // 监听输入事件
        et_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged fires once per edit, deletions and pastes included, so typing
                // three characters issues three requests with rising codes.
                Log.e("输入过程中执行该方法", "文字变化");
                // Every text change sends a new request. Only the reply to the latest one replaces the whole list.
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
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // list is still null here, so the adapter starts empty; later replies swap its array
        // through updateListView instead of building a new adapter.
        adapter_one = new Adapter_One(mContext, list);
        listView.setAdapter(adapter_one);

        // Searches with whatever et_key already holds, so a list can appear before any typing; an
        // empty key is sent as an empty string.
        toSearch();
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
            // This gender value goes with every search from this fragment, while the key changes
            // per call.
            postData.put("gender", "男");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The latest search's code routes its reply to the branch of receive_data_json below.
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/List50HelpDrive"), postData, ++searchSeq);
    }

    @Override
    protected void receive_data_json(Object data, int flag) {
        // Trace: two edits send codes 1 and 2; if reply 1 arrives after request 2 was posted, flag
        // 1 differs from searchSeq 2 and the reply is dropped, so an older reply cannot overwrite
        // newer results.
        if(flag==searchSeq){
            try {
                JSONObject object = (JSONObject) data;
                // A reply without a listUser array, or data that is not a JSONObject, throws here
                // and is only logged, leaving the current rows on screen.
                JSONArray listUser = object.getJSONArray("listUser");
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
         * getViewTypeCount reports two types; getItemViewType returns 0 (TYPE_1) for every
         * position, which stays inside that range.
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
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // JSONArray.get throws for an index outside the array; the exception is logged and
                // null is returned instead.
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
            // A null view means no recycled row is available; the new row has its child views
            // looked up once and kept in the tag, so reused rows skip findViewById.
            if(vMain == null) {
                switch (itemViewType){
                    case TYPE_1:
                        holder = new Adapter_One.ViewHolder();
                        vMain = mInflater.inflate(R.layout.activity_select_user_for_help_drive_lv_item, null);

                        holder.ll_out = (LinearLayout) vMain.findViewById(R.id.ll_out);
                        holder.iv_headimg = (ImageView) vMain.findViewById(R.id.iv_headimg);
                        holder.tv_name = (TextView) vMain.findViewById(R.id.tv_name);
                        holder.tv_info  = (TextView) vMain.findViewById(R.id.tv_info);
                        holder.tv_info2  = (TextView) vMain.findViewById(R.id.tv_info2);

                        vMain.setTag(holder);
                        break;
                    case TYPE_2:
                        holder_right = new Adapter_One.ViewHolder_right();
                        vMain = mInflater.inflate(R.layout.activity_select_user_for_help_drive_lv_item, null);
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
                        // A missing key or a non-numeric price throws JSONException, caught below;
                        // the row then keeps what it last showed, including any earlier click
                        // listener.
                        JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                        final String name = jsonObject.getString("name");
                        final String userCode = jsonObject.getString("userCode");
                        String headImg = jsonObject.getString("headImg");
                        double startPrice = jsonObject.getDouble("startPrice");
                        double freeKilometre = jsonObject.getDouble("freeKilometre");
                        double addPrice = jsonObject.getDouble("addPrice");
                        double mostPrice = jsonObject.getDouble("mostPrice");

                        String extensionName = MyCommon.getExtensionName(headImg);
                        // Shows the def_none image if the avatar load fails.
                        RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
                        // Rounds the avatar corners with a radius of 10 pixels and turns off
                        // Glide's transition animation.
                        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                        // The URL appends _64x64. and the extension from MyCommon.getExtensionName
                        // to headImg; if headImg is u/1.png and the extension is png, the path
                        // after getImgHost is u/1.png_64x64.png.
                        Glide.with(mContext)
                                .load(MyCommon.getImgHost + headImg + "_64x64." + extensionName)
                                .apply(options)
                                .apply(requestOptions)
                                .into(holder.iv_headimg);
                        holder.tv_name.setText(name);

                        // The int casts truncate toward zero: startPrice 29.9 with freeKilometre
                        // 5.0 displays as 29元起步(含5公里).
                        holder.tv_info.setText((int) startPrice + "元起步(含" + (int) freeKilometre + "公里)");
                        holder.tv_info2.setText("超出每公里(" + (int) addPrice + "元),最高(" + (int) mostPrice + "元)");

                        // The listener is replaced on each successful bind, so a recycled row
                        // reports the userCode and name of the position it now shows.
                        holder.ll_out.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The action string and the two extra keys must match what the
                                // receiving side registers and reads; renaming either side breaks
                                // the hand-off.
                                Intent intent = new Intent("update_helpDrive_userCode");
                                intent.putExtra("helpDriveUserCode", userCode);
                                intent.putExtra("helpDriveUserName", name);
                                mContext.sendBroadcast(intent);

                                // Closes the hosting activity straight after the broadcast, so one
                                // tap both delivers the choice and leaves the picker.
                                getActivity().finish();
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
            // Stores the new array reference and notifies the ListView, which then calls getCount
            // and getView again for its visible rows.
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }

        public class ViewHolder {
            public LinearLayout ll_out;
            public ImageView iv_headimg;
            public TextView tv_name;
            public TextView tv_info;
            public TextView tv_info2;
        }
        public class ViewHolder_right {
        }
    }
}
