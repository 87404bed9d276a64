/*
 * Lists drivers of a chosen gender in a paged pull-to-refresh list, and lets the user change the
 * gender filter, open a driver's profile, or go to AddHelpDriveActivity. onCreate runs bind_var,
 * bind_event, base_set_mothod and then pulldown_data in that order, because the events need the
 * views and the first reply needs the adapter that base_set_mothod creates. Pull-down and gender
 * picks reset paging and post under request code 1, which replaces the list. Pull-up posts under
 * code 2, which appends, and both replies are handled in receive_data_json. The fields pageIndex,
 * pageSize, haveornot and gender carry paging and filter state between requests, and Adapter_One
 * draws whatever JSONArray it was last given.
 */
package com.brivavan.nvdaijia.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.data.MineDataActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindHelpDriveActivity extends BaseActivity {
    private PullToRefreshListView mPullRefreshListView;
    private Button btn_call_drive;
    private Adapter_One adapter_one;
    /**
     * Rows currently shown. Null until the first reply, then replaced by each code-1 reply and
     * grown in place by each code-2 reply.
     */
    private JSONArray listUser;
    /**
     * Next page to request. It is reset to 1 before a fresh load and raised by one only when a
     * reply brings a full page.
     */
    private int pageIndex;
    private int pageSize;
    /**
     * 1 while more pages may exist, and 0 once a reply came back shorter than pageSize;
     * onPullUpToRefresh checks it before asking the server.
     */
    private int haveornot;

    /**
     * Gender filter sent with every request. It starts as "女" (female) and is changed by the
     * popup's two options.
     */
    String gender = "女";

    /**
     * Gender picker popup, built once in initPopView and opened or closed by
     * changePopupWindowState.
     */
    PopupWindow pop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_help_drive);
        bind_var();
        bind_event();
        base_set_mothod();
        pulldown_data();
    }

    private void bind_var() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        btn_call_drive = findViewById(R.id.btn_call_drive);
        // The popup is built here, before base_set_mothod wires the title-bar button that toggles
        // it.
        initPopView();
    }

    private void bind_event() {
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // 下拉刷新操作
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Paging goes back to page 1 with more pages assumed, so the code-1 reply replaces
                // the list instead of adding to it.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                pulldown_data();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉加载操作
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The server is only asked while more pages may exist. Otherwise no request is
                // made, and the refresh state is ended 50 ms later on the main thread so the list
                // does not stay stuck refreshing.
                if (haveornot == 1) {
                    pullup_data();
                } else {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            mPullRefreshListView.onRefreshComplete();

                        }
                    }, 50);
                }

            }

        });


        btn_call_drive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, AddHelpDriveActivity.class));
            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("女代驾");
        // Initial paging state for the first pulldown_data call from onCreate.
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        //设置可以下拉和上拉
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        startLabels.setReleaseLabel("放开以刷新");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示
        // listUser is still null here, so the adapter starts with zero rows. It must exist before
        // pulldown_data runs, because receive_data_json calls updateListView on it.
        adapter_one = new Adapter_One(mContext, listUser);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);


        // The title bar's extra button toggles the gender popup.
        set_rb_more(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePopupWindowState();
            }
        });
    }

    private void initPopView() {
        View pop_view = getLayoutInflater().inflate(R.layout.activity_find_help_drive_pop, null, false);
        // Full width, content height, and focusable so it takes input while shown.
        pop = new PopupWindow(pop_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setAnimationStyle(R.style.MenuAnimationFade);
        pop.setBackgroundDrawable(new BitmapDrawable());
        // Restores full window opacity however the popup closes, undoing the 0.5 dim applied when
        // it opens.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        TextView tv_male = pop_view.findViewById(R.id.tv_male);
        TextView tv_female = pop_view.findViewById(R.id.tv_female);
        TextView tv_cancel = pop_view.findViewById(R.id.tv_cancel);
        // Picking a gender closes the popup and restarts paging from page 1, so the list is
        // replaced by the first page for the new filter.
        tv_female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "女";
                changePopupWindowState();

                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                pulldown_data();
            }
        });

        tv_male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "男";
                changePopupWindowState();

                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                pulldown_data();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePopupWindowState();
            }
        });
    }

    /**
     * Toggles the popup. If it is closed, it is shown at the bottom of the window holding
     * btn_call_drive and the window is dimmed to 0.5. If it is open, it is dismissed, which fires
     * the listener that restores opacity.
     */
    private void changePopupWindowState() {
        if (pop.isShowing()) {
            pop.dismiss();
        } else {
            // 显示窗口
            pop.showAtLocation(btn_call_drive, Gravity.BOTTOM, 0, 0);
            // 设置PopupWindow以外部分的背景颜色  有一种变暗的效果
            backgroundAlpha(0.5f);
        }
    }

    /**
     * Sets the alpha of this activity's whole window and adds the dim-behind flag. It is called
     * with 0.5 when the popup opens and with 1 when it closes.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Builds the body for a fresh page: a time string, a signature that MyCommon computes from it,
     * the current user code, and the paging and gender fields. It posts under code 1, so
     * receive_data_json treats the reply as a replacement list.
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
            jsonObject.put("gender", gender);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // clickEnable is cleared while the request is out; receive_data_json sets it back to true
        // when a reply arrives.
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/PageHelpDrive"), jsonObject, 1);
    }

    /**
     * Same body as pulldown_data with the current pageIndex, but posted under code 2 so the reply
     * is appended.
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
            jsonObject.put("gender", gender);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/PageHelpDrive"), jsonObject, 2);
    }

    @Override
    protected void receive_data_json(Object myobj, int code) {
        // Code 1 replaces the list. With pageSize 10, ten rows back set pageIndex to 2, so the
        // next pull-up asks for page 2; seven rows back set haveornot to 0 and leave pageIndex at
        // 1.
        if (code == 1) {
            try {
                JSONObject jsonobj = (JSONObject) myobj;
                clickEnable = true;
                listUser = jsonobj.getJSONArray("listUser");
                if (listUser.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex += 1;
                }
                // The refresh indicator is ended both here and in the catch, so a reply without
                // "listUser" still stops the spinner.
                mPullRefreshListView.onRefreshComplete();

                adapter_one.updateListView(listUser);
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        // Code 2 appends to the list. Continuing the example, page 2 returning four rows adds them
        // after the first ten, giving 14 rows and haveornot 0, so later pull-ups make no request.
        if (code == 2) {
            try {
                JSONObject jsonobj = (JSONObject) myobj;
                clickEnable = true;
                JSONArray temp = jsonobj.getJSONArray("listUser");
                if (temp.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex += 1;
                }
                // listUser is still null if no code-1 reply has set it, so an empty array is
                // created to append into.
                if (listUser == null) {
                    listUser = new JSONArray();
                }
                // Elements are copied one by one into the existing array, so the rows already
                // shown stay in place and the new ones follow.
                for (int i = 0; i < temp.length(); i++) {
                    listUser.put(temp.get(i));
                }
                adapter_one.updateListView(listUser);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Ends the pull-up indicator whether parsing succeeded or threw.
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }


    /**
     * Draws driver rows from a JSONArray of objects. The array is swapped through updateListView,
     * and each row binds a name, an avatar, two price lines and a click target.
     */
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        public Adapter_One(Context context, JSONArray jsonArray) {
            this.mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }

        @Override
        public int getCount() {
            // A null array, as before the first reply, counts as an empty list.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // An out-of-range position throws inside get, is caught, and falls through to
                // return null.
                return jsonArray != null ? jsonArray.get(position) : null;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            ViewHolder_right holder_right = null;

            int type = getItemViewType(position);

            // A row view is inflated only when the list offers no recycled one. Recycled views
            // carry their holder in the tag, so the child lookups are not repeated.
            if (convertView == null) {

                switch (type) {
                    case TYPE_1:
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.activity_find_help_drive_lv_item, null);
                        holder.ll_out = (LinearLayout) convertView.findViewById(R.id.ll_out);
                        holder.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);
                        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                        holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
                        holder.tv_info2 = (TextView) convertView.findViewById(R.id.tv_info2);
                        convertView.setTag(holder);
                        break;
                    case TYPE_2:
                        holder_right = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.activity_find_help_drive_lv_item, null);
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
                    // Each element must be an object with name, userCode, headImg and the four
                    // price fields. A missing key throws, which skips the rest of this row's
                    // binding, but the view is still returned.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                    String name = jsonObject.getString("name");
                    final String userCode = jsonObject.getString("userCode");
                    String headImg = jsonObject.getString("headImg");
                    double startPrice = jsonObject.getDouble("startPrice");
                    double freeKilometre = jsonObject.getDouble("freeKilometre");
                    double addPrice = jsonObject.getDouble("addPrice");
                    double mostPrice = jsonObject.getDouble("mostPrice");

                    // The avatar URL is the image host plus headImg, then "_64x64." and the
                    // extension MyCommon extracts. For headImg "a/b.jpg" with extension "jpg",
                    // that gives host + "a/b.jpg_64x64.jpg". A failed load shows def_none, and
                    // corners are rounded with a 10 px radius.
                    String extname = MyCommon.getExtensionName(headImg);
                    RequestOptions options = new RequestOptions()
                            .error(R.mipmap.def_none);
                    RequestOptions requestOptions11 = RequestOptions.bitmapTransform(new RoundedCorners(10))
                            .dontAnimate();
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + headImg + "_64x64." + extname)
                            .apply(options)
                            .apply(requestOptions11)
                            .into(holder.iv_headimg);
                    holder.tv_name.setText(name);
                    // Prices are cast to int, which truncates: startPrice 29.9 and freeKilometre
                    // 5.0 give "29元起步(含5公里)".
                    holder.tv_info.setText((int) startPrice + "元起步(含" + (int) freeKilometre + "公里)");
                    holder.tv_info2.setText("超出每公里(" + (int) addPrice + "元),最高(" + (int) mostPrice + "元)");

                    // The listener is set on every bind, so a recycled row opens the profile of
                    // the driver it now shows. The current user's own row opens MineDataActivity
                    // instead of UserDataActivity.
                    holder.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (userCode.equals(getUserCode())) {
                                startActivity(new Intent(mContext, MineDataActivity.class));
                            } else {
                                Intent intent = new Intent(mContext, UserDataActivity.class);
                                intent.putExtra("userCodeClient", userCode);
                                intent.putExtra("chat_back_tag", "false");
                                intent.putExtra("chat_will_popall_other_tag", "false");
                                startActivity(intent);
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
         * Replaces the backing array and redraws. Passing the same array after appending to it
         * also refreshes, because notifyDataSetChanged makes the list re-read getCount and
         * getView.
         */
        public void updateListView(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }

        /**
         * Cached child views of one row, stored in that row's tag.
         */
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
