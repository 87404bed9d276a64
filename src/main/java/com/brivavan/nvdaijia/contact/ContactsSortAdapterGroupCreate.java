/*
 * Fits SortModel contacts to the selection base without overriding isEnabled, so every row's
 * checkbox stays enabled. A row shows as checked exactly when guidMap has its userCode as a key.
 * The map's values are never read here, and the click sends the same userCode that decides the
 * checkmark.
 */
package com.brivavan.nvdaijia.contact;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.Map;

/**
 * 创建群聊时选择联系人。guidMap 的 key 为 userCode；点击一行发送 userCode 和 headimg。
 */
public class ContactsSortAdapterGroupCreate extends ContactsSortAdapterGroup<SortModel> {

    public ContactsSortAdapterGroupCreate(Context mContext, List<SortModel> mList, Map<String, Object> guidMap, Handler mHandler) {
        super(mContext, mList, guidMap, mHandler);
    }

    String nameOf(SortModel item) {
        return item.name;
    }

    String sortLettersOf(SortModel item) {
        return item.sortLetters;
    }

    String headimgOf(SortModel item) {
        return item.headimg;
    }

    boolean isChecked(SortModel item) {
        return guidMap.containsKey(item.userCode);
    }

    void putCode(Bundle bd, SortModel item) {
        bd.putString("userCode", item.userCode);
    }
}
