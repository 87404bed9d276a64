/*
 * List adapter that shows each contact row with a letter header, a rounded avatar and a name.
 * getView reuses rows through a private holder and shows the header only when the row is the first
 * of its letter. Row clicks post a Message to the handler given at construction. The header rule
 * assumes that entries sharing a first letter are adjacent, as sorting with PinyinComparator
 * arranges.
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
import java.util.List;
import java.util.Locale;

/**
 * 黑名单列表：按首字母分组显示头像和名字。点击一行向 handler 发送 tag "item_select" 和该用户的 userCode。
 * headimg 是完整图片地址。
 */
public class ContactsSortAdapter extends BaseAdapter implements SectionIndexer {

    private List<SortModel> mList;
    private Context mContext;
    private Handler hd;

    public ContactsSortAdapter(Context mContext, List<SortModel> mList, Handler mHandler) {
        this.mContext = mContext;
        // Every row click sends to this handler, so it must not be null.
        this.hd = mHandler;
        // A null list is replaced by an empty one, so getCount and getItem never see null.
        if (mList == null) {
            this.mList = new ArrayList<SortModel>();
        } else {
            this.mList = mList;
        }
    }

    /**
     * 传入新的数据并刷新列表
     */
    public void updateListView(List<SortModel> list) {
        if (list == null) {
            this.mList = new ArrayList<SortModel>();
        } else {
            this.mList = list;
        }
        // notifyDataSetChanged makes the ListView ask getCount and getView again against the new
        // list.
        notifyDataSetChanged();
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
        // Ids are plain positions, so they change whenever the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent ignores the layout_ attributes on the item's root, and
            // the ListView supplies row layout parameters.
            view = LayoutInflater.from(mContext).inflate(R.layout.fragment_contact_lv_item, null);
            viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
            viewHolder.ll_out = (LinearLayout) view.findViewById(R.id.ll_out);
            viewHolder.iv_headimg = (ImageView) view.findViewById(R.id.iv_headimg);
            viewHolder.ll_one = (LinearLayout) view.findViewById(R.id.ll_one);
            viewHolder.tv_title_one = (TextView) view.findViewById(R.id.tv_title_one);
            viewHolder.ll_two = (LinearLayout) view.findViewById(R.id.ll_two);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Example: with sortLetters A, A, B, position 0 and position 2 show headers A and B, while
        // position 1 hides its header because the first A is at position 0.
        SortModel mContent = mList.get(position);

        // 根据position获取分类的首字母的Char ascii值
        int section = getSectionForPosition(position);
        // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(mContent.sortLetters);
        } else {
            viewHolder.tvLetter.setVisibility(View.GONE);
        }

        String img_path = mContent.headimg;
        // The thumbnail address is headimg followed by "_64x64." and the extension that
        // getExtensionName returns for headimg; corners are rounded by 10 pixels, a failed load
        // shows def_none, and dontAnimate skips the fade when a recycled row gets a new image.
        String extenName = MyCommon.getExtensionName(img_path);
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).error(R.mipmap.def_none).dontAnimate();
        Glide.with(mContext).load(img_path + "_64x64." + extenName).apply(options).into(viewHolder.iv_headimg);

        // Everyone in this list is blacklisted already, so no tag line: only the single-title row.
        viewHolder.ll_one.setVisibility(View.VISIBLE);
        viewHolder.ll_two.setVisibility(View.GONE);
        viewHolder.tv_title_one.setText(mContent.name);

        // Each bind sets a fresh listener that replaces the one left from the row's previous
        // position, and it captures position rather than the item.
        viewHolder.ll_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the entry at click time from whichever list the adapter holds then.
                String userCode = mList.get(position).userCode;

                // Message.obtain takes a pooled message whose what stays 0, so the receiving
                // handler tells clicks apart by the tag key in the Bundle.
                Message message = Message.obtain();
                Bundle bd = new Bundle();
                bd.putString("userCode", userCode);
                bd.putString("tag", "item_select");
                message.setData(bd);
                hd.sendMessage(message);
            }
        });

        return view;
    }

    final private static class ViewHolder {
        ImageView iv_headimg;

        LinearLayout ll_out;
        LinearLayout ll_one;
        LinearLayout ll_two;

        TextView tvLetter;
        TextView tv_title_one;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the char code of the first letter, so "A" gives section 65; sortLetters must be
        // non-empty or charAt throws.
        return mList.get(position).sortLetters.charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first entry whose upper-cased first letter equals section, so each
        // bound row costs a pass over the list; -1 means that no entry has that letter.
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
        // No section objects are returned, so only the two position methods above carry the
        // grouping.
        return null;
    }
}
