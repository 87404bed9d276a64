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
 * 添加群成员时选择联系人。选中状态由调用方的 guidMap 决定（key 为 friendUserCode），本适配器只负责显示勾选；
 * 已在群里的（inGroup）显示为已勾选且不可改。点击一行向 handler 发送 tag "item_select"、friendUserCode、
 * headimg（完整图片地址）和 inGroup，由调用方切换选中。
 */
public class ContactsSortAdapterGroupAddUser extends BaseAdapter implements SectionIndexer {

    private List<txl_item_add_cy_model> mList;
    private Map<String, Object> guidMap;
    private Context mContext;
    private Handler hd;

    public ContactsSortAdapterGroupAddUser(Context mContext, List<txl_item_add_cy_model> mList, Map<String, Object> guidMap, Handler mHandler) {
        this.mContext = mContext;
        this.hd = mHandler;
        setData(mList, guidMap);
    }

    /**
     * 传入新的数据和选中集合并刷新列表
     */
    public void updateListView(List<txl_item_add_cy_model> list, Map<String, Object> guidMap) {
        setData(list, guidMap);
        notifyDataSetChanged();
    }

    private void setData(List<txl_item_add_cy_model> list, Map<String, Object> guidMap) {
        // Both are kept by reference, so later changes by the caller show on the next refresh.
        if (list == null) {
            this.mList = new ArrayList<txl_item_add_cy_model>();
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

        txl_item_add_cy_model mContent = mList.get(position);

        // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(mContent.sortLetters);
        } else {
            viewHolder.tvLetter.setVisibility(View.GONE);
        }

        String img_path = mContent.headimg;
        String extenName = MyCommon.getExtensionName(img_path);
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).error(R.mipmap.def_none).dontAnimate();
        Glide.with(mContext).load(img_path + "_64x64." + extenName).apply(options).into(viewHolder.iv_headimg);

        viewHolder.tv_title.setText(mContent.name);
        // Members already in the group show as checked and greyed out; the caller ignores their
        // taps.
        boolean inGroup = Boolean.TRUE.equals(mContent.inGroup);
        viewHolder.cb_select.setEnabled(!inGroup);
        viewHolder.cb_select.setChecked(inGroup || guidMap.containsKey(mContent.friendUserCode));

        viewHolder.ll_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txl_item_add_cy_model item = mList.get(position);

                Message message = Message.obtain();
                Bundle bd = new Bundle();
                bd.putString("friendUserCode", item.friendUserCode);
                bd.putString("headimg", item.headimg);
                bd.putBoolean("inGroup", Boolean.TRUE.equals(item.inGroup));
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
        return mList.get(position).sortLetters.charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mList.get(i).sortLetters;
            char firstChar = sortStr.toUpperCase(Locale.CHINESE).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
