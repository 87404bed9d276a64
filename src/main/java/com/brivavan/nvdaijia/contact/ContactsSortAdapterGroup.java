/*
 * Shared base for the group member pickers, turning an item of type T into a row with a letter
 * header, a rounded avatar, a name and a checkbox. Each field is read through the abstract
 * accessors that a subclass gives. setData stores the list and the selection map by reference, and
 * every bind sets the checkbox from isChecked and isEnabled. A row click only posts a Message, so
 * the caller changes guidMap and then calls updateListView to show the new state.
 */
package com.brivavan.nvdaijia.contact;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 群成员选择列表（创建群聊、添加成员、删除成员）共用的适配器。选中状态由调用方的 guidMap 决定，
 * 本适配器只负责显示勾选；点击一行向 handler 发送 tag "item_select"、headimg（完整图片地址）和
 * 子类放入的成员 code，由调用方切换选中。子类给出每一项的字段。
 */
abstract class ContactsSortAdapterGroup<T> extends BaseAdapter implements SectionIndexer {

    private List<T> mList;
    /**
     * Protected so subclasses can test key membership in isChecked; setData keeps it non-null.
     */
    protected Map<String, Object> guidMap;
    private Context mContext;
    private Handler hd;

    ContactsSortAdapterGroup(Context mContext, List<T> mList, Map<String, Object> guidMap, Handler mHandler) {
        this.mContext = mContext;
        this.hd = mHandler;
        // setData runs before the ListView can call getView, so mList and guidMap are never null
        // when rows are bound.
        setData(mList, guidMap);
    }

    /**
     * 传入新的数据和选中集合并刷新列表
     */
    public void updateListView(List<T> list, Map<String, Object> guidMap) {
        setData(list, guidMap);
        notifyDataSetChanged();
    }

    // 每一项的名字、排序字母、头像地址
    abstract String nameOf(T item);

    abstract String sortLettersOf(T item);

    abstract String headimgOf(T item);

    // 该项是否勾选
    abstract boolean isChecked(T item);

    // 是否可以改变勾选（已在群里的成员不可改）
    boolean isEnabled(T item) {
        return true;
    }

    // 点击时放入消息的成员 code
    abstract void putCode(Bundle bd, T item);

    private void setData(List<T> list, Map<String, Object> guidMap) {
        // Both are kept by reference, so later changes by the caller show on the next refresh.
        if (list == null) {
            this.mList = new ArrayList<T>();
        } else {
            this.mList = list;
        }
        if (guidMap == null) {
            this.guidMap = new HashMap<String, Object>();
        } else {
            this.guidMap = guidMap;
        }
    }

    @Override
    public int getCount() {
        return this.mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent ignores the layout_ attributes on the item's root, and
            // the ListView supplies row layout parameters.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_contacts_sort_adapter_group, null);
            viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
            viewHolder.ll_out = (LinearLayout) view.findViewById(R.id.ll_out);
            viewHolder.cb_select = (CheckBox) view.findViewById(R.id.cb_select);
            viewHolder.iv_headimg = (ImageView) view.findViewById(R.id.iv_headimg);
            viewHolder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        T mContent = mList.get(position);

        // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
        int section = getSectionForPosition(position);
        // Example: with sortLettersOf giving B, B, C, rows 0 and 2 show headers B and C, and row 1
        // hides its header because the first B is at row 0.
        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(sortLettersOf(mContent));
        } else {
            viewHolder.tvLetter.setVisibility(View.GONE);
        }

        String img_path = headimgOf(mContent);
        // The thumbnail address is the item's headimg followed by "_64x64." and the extension that
        // getExtensionName returns, rounded by 10 pixels, with def_none shown when the load fails.
        String extenName = MyCommon.getExtensionName(img_path);
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).error(R.mipmap.def_none).dontAnimate();
        Glide.with(mContext).load(img_path + "_64x64." + extenName).apply(options).into(viewHolder.iv_headimg);

        viewHolder.tv_title.setText(nameOf(mContent));
        // Both the enabled state and the checked state are set on every bind, because a recycled
        // row still shows the checkbox state of the item it held before.
        viewHolder.cb_select.setEnabled(isEnabled(mContent));
        viewHolder.cb_select.setChecked(isChecked(mContent));

        // A new listener replaces the one from the row's previous binding and reads the item at
        // click time from whichever list the adapter holds then.
        viewHolder.ll_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                T item = mList.get(position);

                Message message = Message.obtain();
                Bundle bd = new Bundle();
                // putCode runs before the fixed keys, so a subclass key named headimg or tag would
                // be overwritten.
                putCode(bd, item);
                bd.putString("headimg", headimgOf(item));
                bd.putString("tag", "item_select");
                message.setData(bd);
                hd.sendMessage(message);
            }
        });

        return view;
    }

    final private static class ViewHolder {
        TextView tvLetter;
        LinearLayout ll_out;
        CheckBox cb_select;
        ImageView iv_headimg;
        TextView tv_title;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the char code of the first sort letter, for example 66 for "B"; an empty or null
        // sort string throws here.
        return sortLettersOf(mList.get(position)).charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first item whose upper-cased first letter equals section, returning
        // -1 when none matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = sortLettersOf(mList.get(i));
            char firstChar = sortStr.toUpperCase(Locale.CHINESE).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        // No section objects are returned, so only the two position methods carry the grouping.
        return null;
    }
}
