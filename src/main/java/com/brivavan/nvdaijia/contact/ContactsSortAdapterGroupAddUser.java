/*
 * Fits txl_item_add_cy_model items to the selection base, with friendUserCode as the selection
 * key. inGroup is a Boolean that may be null; every check goes through Boolean.TRUE.equals, so
 * null counts as not in the group.
 */
package com.brivavan.nvdaijia.contact;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.Map;

/**
 * 添加群成员时选择联系人。guidMap 的 key 为 friendUserCode；已在群里的（inGroup）显示为已勾选且不可改。
 * 点击一行发送 friendUserCode、headimg 和 inGroup。
 */
public class ContactsSortAdapterGroupAddUser extends ContactsSortAdapterGroup<txl_item_add_cy_model> {

    public ContactsSortAdapterGroupAddUser(Context mContext, List<txl_item_add_cy_model> mList, Map<String, Object> guidMap, Handler mHandler) {
        super(mContext, mList, guidMap, mHandler);
    }

    String nameOf(txl_item_add_cy_model item) {
        return item.name;
    }

    String sortLettersOf(txl_item_add_cy_model item) {
        return item.sortLetters;
    }

    String headimgOf(txl_item_add_cy_model item) {
        return item.headimg;
    }

    // Members already in the group show as checked and greyed out; the caller ignores their taps.
    boolean isEnabled(txl_item_add_cy_model item) {
        return !Boolean.TRUE.equals(item.inGroup);
    }

    boolean isChecked(txl_item_add_cy_model item) {
        // A member already in the group shows as checked even when its code is absent from
        // guidMap, so guidMap need hold only newly picked friends.
        return Boolean.TRUE.equals(item.inGroup) || guidMap.containsKey(item.friendUserCode);
    }

    void putCode(Bundle bd, txl_item_add_cy_model item) {
        bd.putString("friendUserCode", item.friendUserCode);
        // Sent as a primitive boolean, with a null inGroup sent as false.
        bd.putBoolean("inGroup", Boolean.TRUE.equals(item.inGroup));
    }
}
