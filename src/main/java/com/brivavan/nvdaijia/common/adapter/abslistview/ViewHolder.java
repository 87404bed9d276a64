/*
 * Caches a list row's inflated view and the child views found in it, so a recycled row skips both
 * inflation and repeated findViewById. get either builds a new holder, whose constructor inflates
 * the row and stores itself in the row's tag, or reads the holder back from that tag. The adapter
 * takes the row through getConvertView, and getView fills the cache on the first lookup of each
 * id.
 */
package com.brivavan.nvdaijia.common.adapter.abslistview;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 通用 ViewHolder：缓存一行里查找过的子 View，保存在行 View 的 tag 中。
 */
public class ViewHolder {
    private SparseArray<View> mViews;
    private View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        this.mViews = new SparseArray<View>();
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /**
     * A null convertView inflates layoutId; otherwise the holder stored in its tag is reused.
     */
    static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        // convertView must be a row that an earlier get call produced, since only those rows carry
        // a holder in their tag.
        return (ViewHolder) convertView.getTag();
    }

    View getConvertView() {
        return mConvertView;
    }

    /**
     * 通过viewId获取控件
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            // A missing id stores null, so the lookup for that id runs again on every call.
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }
}
