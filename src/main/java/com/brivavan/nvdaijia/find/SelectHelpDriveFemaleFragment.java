/*
 * Lets the user pick a female help-drive driver. The search box text is posted with gender "女" to
 * User/List50HelpDrive, and the returned listUser array is shown with each driver's avatar, name
 * and prices. toSearch runs once in onActivityCreated and again on every text change, numbering
 * each request with searchSeq so that receive_data_json applies only the newest reply through
 * updateListView. Tapping a row broadcasts the chosen driver's code and name under
 * update_helpDrive_userCode and then finishes the host activity.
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

public class SelectHelpDriveFemaleFragment extends BaseFragment {
    ListView listView;
    private Adapter_One adapter_one;
    /**
     * Latest listUser array; while it is null, the adapter reports zero rows.
     */
    private JSONArray list;
    EditText et_key;
    /**
     * Index of the newest search sent; responses carrying any other index are ignored.
     */
    private int searchSeq = 0;

    @Override
    protected View bindLayout(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.fragment_select_help_drive_female, null);
    }

    @Override
    protected void bind_var(View view) {
        listView = (ListView) view.findViewById(R.id.lv_main);
        et_key = (EditText) view.findViewById(R.id.et_key);
        // Every text change sends a new search. Only the response to the newest search replaces
        // the list.
        et_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("输入过程中执行该方法", "文字变化");
                toSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Log.e("输入前确认执行该方法", "开始输入");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e("输入结束执行该方法", "输入结束");
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);
        // The adapter receives list, which stays null until a reply is accepted, so it shows no
        // rows until then.
        adapter_one = new Adapter_One(mContext, list);
        listView.setAdapter(adapter_one);
        // Sends the initial search with whatever text the box currently holds.
        toSearch();
    }

    private void toSearch() {
        // Trimmed before sending, so "ab " and "ab" produce the same key.
        String key = et_key.getText().toString().trim();
        String timeStr = MyCommon.getTimestr();
        String MD5_String_32 = MyCommon.getSign(timeStr);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timeStr", timeStr);
            jsonObject.put("sign", MD5_String_32);
            jsonObject.put("userCode", getUserCode());
            jsonObject.put("key", key);
            jsonObject.put("gender", "女");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("User/List50HelpDrive");
        // Pre-increment makes this the newest request. Example: the initial search gets 1, typing
        // "a" sends 2 and "ab" sends 3, so a late reply tagged 2 is dropped.
        int index = ++searchSeq;
        com_post_data_json_hidden(url, jsonObject, index);
    }

    @Override
    protected void receive_data_json(Object obj, int index) {
        // A reply that is not a JSONObject or lacks listUser is only logged, and the list on
        // screen stays as it was.
        if (index == searchSeq) {
            try {
                JSONObject dataObject = (JSONObject) obj;
                list = dataObject.getJSONArray("listUser");
                adapter_one.updateListView(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * List adapter over a JSONArray of drivers. It declares two view types, but getItemViewType
     * returns TYPE_1 for every position, so rows are built and bound through ViewHolder.
     */
    public class Adapter_One extends BaseAdapter {
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        public Adapter_One(Context context, JSONArray jsonArray) {
            mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }

        @Override
        public int getCount() {
            return (jsonArray == null) ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int i) {
            try {
                // A null array yields null; an out-of-range index is caught, logged, and also
                // yields null.
                return (jsonArray == null) ? null : jsonArray.get(i);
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
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            int type = getItemViewType(position);

            ViewHolder viewHolder = null;
            ViewHolder_right viewHolder_right = null;

            // A new row is inflated and its child views cached in the tag; a recycled row's tag is
            // cast back to the holder for the same type.
            if (convertView == null) {
                if (type == TYPE_1) {
                    viewHolder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.activity_select_user_for_help_drive_lv_item, null);

                    //获得控件对象
                    viewHolder.ll_out = (LinearLayout) convertView.findViewById(R.id.ll_out);
                    viewHolder.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);
                    viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    viewHolder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
                    viewHolder.tv_info2 = (TextView) convertView.findViewById(R.id.tv_info2);

                    convertView.setTag(viewHolder);
                } else if (type == TYPE_2) {
                    viewHolder_right = new ViewHolder_right();
                    convertView = mInflater.inflate(R.layout.activity_select_user_for_help_drive_lv_item, null);

                    convertView.setTag(viewHolder_right);
                }
            } else {
                if (type == TYPE_1) {
                    viewHolder = (ViewHolder) convertView.getTag();
                } else if (type == TYPE_2) {
                    viewHolder_right = (ViewHolder_right) convertView.getTag();
                }
            }

            if (type == TYPE_1) {
                //获得相应数据
                try {
                    // A missing field or a non-object entry jumps to the catch below, leaving the
                    // row with whatever a recycled view showed before.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                    final String name = jsonObject.getString("name");
                    final String userCode = jsonObject.getString("userCode");
                    final String headImg = jsonObject.getString("headImg");
                    final double startPrice = jsonObject.getDouble("startPrice");
                    final double freeKilometre = jsonObject.getDouble("freeKilometre");
                    final double addPrice = jsonObject.getDouble("addPrice");
                    final double mostPrice = jsonObject.getDouble("mostPrice");

                    // 加载头像图片
                    String fileExtensionName = MyCommon.getExtensionName(headImg);
                    RequestOptions normalOptions = new RequestOptions().error(R.mipmap.def_none);
                    RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                    // The avatar URL is the image host, the server path, "_64x64." and the
                    // extension from MyCommon.getExtensionName, with 10px rounded corners and
                    // def_none on error.
                    Glide.with(mContext).load(MyCommon.getImgHost + headImg + "_64x64." + fileExtensionName).apply(requestOptions).apply(normalOptions).into(viewHolder.iv_headimg);

                    //绑定数据
                    viewHolder.tv_name.setText(name);
                    // Prices are cast to int, which truncates: startPrice 39.9 with freeKilometre
                    // 5.0 shows as "39元起步(含5公里)".
                    viewHolder.tv_info.setText((int) startPrice + "元起步(含" + (int) freeKilometre + "公里)");
                    viewHolder.tv_info2.setText("超出每公里(" + (int) addPrice + "元),最高(" + (int) mostPrice + "元)");

                    viewHolder.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The chosen driver is handed back by broadcast rather than as an
                            // activity result, and the host activity closes right after; receivers
                            // match this action string.
                            Intent intent = new Intent("update_helpDrive_userCode");
                            intent.putExtra("helpDriveUserCode", userCode);
                            intent.putExtra("helpDriveUserName", name);
                            mContext.sendBroadcast(intent);
                            getActivity().finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        public class ViewHolder {
            //控件
            public TextView tv_name, tv_info, tv_info2;
            public ImageView iv_headimg;
            public LinearLayout ll_out;
        }

        public class ViewHolder_right {
        }

        /**
         * Swaps in the new array by reference and redraws; every accepted search reply comes
         * through here.
         */
        public void updateListView(JSONArray list_temp) {
            this.jsonArray = list_temp;
            notifyDataSetChanged();
        }
    }
}
