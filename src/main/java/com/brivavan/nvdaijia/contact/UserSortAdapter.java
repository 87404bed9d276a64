/*
 * Feeds a ListView of contacts from a list of UserDTO, showing each row's avatar and name, plus an
 * alphabet header above the first row of each initial letter. getView uses getSectionForPosition
 * and getPositionForSection to decide whether that header shows, so the list is expected to arrive
 * grouped by sortLetters. Tapping a row posts that row's userCode, name, id and headImg to the
 * Handler given at construction. A separate selection list is changed through toggleChecked and
 * read back with getSelectedList.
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
 * 排序列表数据填充
 *
 */
public class UserSortAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Holds the caller's list by reference rather than a copy, so the caller's changes to that
     * same list show after the next notifyDataSetChanged.
     */
    private List<UserDTO> mListUserDTO;    //需要显示的数据
    private Context mContext;    //上下文
    /**
     * Rows marked by toggleChecked. It starts empty and is not cleared when updateListView swaps
     * the data.
     */
    private List<UserDTO> mSelectedListUserDTO;

    /**
     * Receives one Message per row tap, so it must be non-null before any row is clicked.
     */
    private Handler mHandler;
    //构造函数
    public UserSortAdapter(Context mContext, List<UserDTO> mListUserDTO, Handler mHandler) {
        this.mContext = mContext;
        this.mHandler=mHandler;
        mSelectedListUserDTO=new ArrayList<UserDTO>();
        //为空检查
        if (mListUserDTO == null) {
            this.mListUserDTO = new ArrayList<UserDTO>();    //新建空集合
        } else {
            this.mListUserDTO = mListUserDTO;
        }
    }

    /**
     * @description: 传入新的数据并刷新列表
     */
    public void updateListView(List<UserDTO> mListUserDTO) {
        // A null list becomes an empty one, so getCount and getView never work on null.
        if (mListUserDTO == null) {
            this.mListUserDTO = new ArrayList<UserDTO>();    //新建空集合
        } else {
            this.mListUserDTO = mListUserDTO;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.mListUserDTO.size();
    }

    @Override
    public Object getItem(int position) {
        return mListUserDTO.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {

        final UserDTO mUser = mListUserDTO.get(position);


        //内存优化
        ViewHolder holder;

        // The holder caches the four child views on the row, so recycled rows skip the
        // findViewById lookups.
        if (view == null) {//当第一次 或者 position超过一屏时 view为null
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_contact, null);
            holder.tvLetter = (TextView) view.findViewById(R.id.catalog);
            holder.ll_out=(LinearLayout)view.findViewById(R.id.ll_out);
            holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            holder.iv_headimg = (ImageView) view.findViewById(R.id.iv_headimg);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        int section = getSectionForPosition(position);

        // The section is the char code of the upper-cased first letter of sortLetters; for example
        // "b" gives 66. The header shows only when this row is the first row in the list with that
        // code.
        if (position == getPositionForSection(section)) {
            holder.tvLetter.setVisibility(View.VISIBLE);
            holder.tvLetter.setText(mUser.sortLetters);
        } else {
            // GONE rather than INVISIBLE, so a row that is not first of its letter reserves no
            // space for the header.
            holder.tvLetter.setVisibility(View.GONE);
        }


        String headImg=mListUserDTO.get(position).headImg;
        String extensionName= MyCommon.getExtensionName(headImg);
        RequestOptions options1 = new RequestOptions().error(R.mipmap.def_none);
        // Uses a 10 px corner radius with no fade-in animation; the second apply below adds
        // def_none as the image shown when loading fails.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate()
                ;

        // The URL is the image host plus headImg plus "_64x64." plus the extension; a headImg of
        // "u/p.png" whose extension comes back as "png" gives host + "u/p.png_64x64.png".
        Glide.with(mContext).load(MyCommon.getImgHost + headImg+"_64x64." + extensionName)
                .apply(requestOptions)
                .apply(options1)
                .into(holder.iv_headimg);
        holder.tv_title.setText(mListUserDTO.get(position).name);

        // Each bind replaces the previous listener, so a recycled row reports its current
        // position. The fields are read from the list at tap time, not at bind time.
        holder.ll_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String UserCodeTemp=mListUserDTO.get(position).userCode;
                String nameTemp=mListUserDTO.get(position).name;
                String idTemp=mListUserDTO.get(position).id;
                String headImgTemp=mListUserDTO.get(position).headImg;

                // The Message carries no what code; the receiver tells it apart by the "tag" value
                // "item_select" in its Bundle.
                Message message=Message.obtain();
                Bundle b=new Bundle();
                b.putString("userCode",UserCodeTemp);
                b.putString("name",nameTemp);
                b.putString("id",idTemp);
                b.putString("headImg",headImgTemp);
                b.putString("tag","item_select");
                message.setData(b);
                mHandler.sendMessage(message);
            }
        });
        //返回向用户展示的View
        return view;

    }

    public static class ViewHolder {
        public TextView tvLetter;
        public LinearLayout ll_out;
        public TextView tv_title;
        public ImageView iv_headimg;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns a char code rather than an index; for example, sortLetters "#" gives 35 and "a"
        // gives 65.
        return mListUserDTO.get(position).sortLetters.toUpperCase(Locale.CHINESE).charAt(0);    //获取ascii值
    }

    @Override
    public int getPositionForSection(int section) {
        // Scans linearly for the first row whose upper-cased initial equals section and returns -1
        // if no row has it.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mListUserDTO.get(i).sortLetters;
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

    //	---------多选
    private boolean isSelected(UserDTO  mUser) {
        // Membership relies on the equals method of UserDTO.
        return mSelectedListUserDTO.contains(mUser);
    }

    // 改变选择状态
    public void toggleChecked(int position) {
        // Flips one row: a selected row is removed and any other row is added. The contains checks
        // in both helpers keep duplicates out of the selection.
        if (isSelected(mListUserDTO.get(position))) {
            removeSelected(position);
        } else {
            setSelected(position);
        }
    }

    // 选中
    private void setSelected(int position) {
        if (!mSelectedListUserDTO.contains(mListUserDTO.get(position))) {
            mSelectedListUserDTO.add(mListUserDTO.get(position));
        }
    }

    // 未选中
    private void removeSelected(int position) {
        if (mSelectedListUserDTO.contains(mListUserDTO.get(position))) {
            mSelectedListUserDTO.remove(mListUserDTO.get(position));
        }
    }

    public List<UserDTO>  getSelectedList() {
        // Returns the live list itself, so callers see later toggles, and any change they make
        // alters the adapter's selection.
        return mSelectedListUserDTO;
    }

}
