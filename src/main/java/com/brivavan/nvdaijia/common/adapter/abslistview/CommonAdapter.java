/*
 * Backs a list view with a caller's list: count and items come straight from it, and each row
 * comes from ViewHolder.get with the fixed layoutId and is then filled by the subclass's convert.
 */
package com.brivavan.nvdaijia.common.adapter.abslistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用适配器：每行用 layoutId 填充，由子类在 convert 里绑定数据。
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    private Context mContext;
    /**
     * Must not be null; held by reference, not copied, so the adapter shows the caller's list as
     * it stands.
     */
    private List<T> mDatas;
    private int layoutId;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        this.mContext = context;
        this.layoutId = layoutId;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, layoutId);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    protected abstract void convert(ViewHolder holder, T item, int position);
}
