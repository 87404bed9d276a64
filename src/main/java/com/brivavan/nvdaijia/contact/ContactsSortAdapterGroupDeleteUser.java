/*
 * Fits txl_item_del_cy_model members to the selection base, and every row can be toggled because
 * isEnabled is not overridden. Only key membership of userCode in guidMap decides the checkmark,
 * and the values stored there are never read. The click puts the same userCode into the message,
 * so the caller can add or remove that key.
 */
package com.brivavan.nvdaijia.contact;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.Map;

/**
 * 删除群成员时选择成员。guidMap 的 key 为 userCode；点击一行发送 userCode 和 headimg。
 */
public class ContactsSortAdapterGroupDeleteUser extends ContactsSortAdapterGroup<txl_item_del_cy_model> {

    public ContactsSortAdapterGroupDeleteUser(Context mContext, List<txl_item_del_cy_model> mList, Map<String, Object> guidMap, Handler mHandler) {
        super(mContext, mList, guidMap, mHandler);
    }

    String nameOf(txl_item_del_cy_model item) {
        return item.name;
    }

    String sortLettersOf(txl_item_del_cy_model item) {
        return item.sortLetters;
    }

    String headimgOf(txl_item_del_cy_model item) {
        return item.headimg;
    }

    boolean isChecked(txl_item_del_cy_model item) {
        return guidMap.containsKey(item.userCode);
    }

    void putCode(Bundle bd, txl_item_del_cy_model item) {
        bd.putString("userCode", item.userCode);
    }
}
