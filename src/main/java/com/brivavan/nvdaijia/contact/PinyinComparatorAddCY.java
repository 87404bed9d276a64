/*
 * Compares two txl_item_add_cy_model entries only by their sortLetters, the order used for the
 * add-member picker list.
 */
package com.brivavan.nvdaijia.contact;

import java.util.Comparator;

/**
 * 按 sortLetters 排序：A-Z 在前，"#" 排在最后；字母相同时保持原顺序（Collections.sort 是稳定排序）。
 */
public class PinyinComparatorAddCY implements Comparator<txl_item_add_cy_model> {

    @Override
    public int compare(txl_item_add_cy_model o1, txl_item_add_cy_model o2) {
        boolean o1Other = "#".equals(o1.sortLetters);
        boolean o2Other = "#".equals(o2.sortLetters);
        if (o1Other && o2Other) {
            return 0;
        } else if (o1Other) {
            return 1;
        } else if (o2Other) {
            return -1;
        }
        // The "#" checks come first because plain compareTo would sort "#" (code 35) ahead of "A"
        // (code 65); null sortLetters would throw.
        return o1.sortLetters.compareTo(o2.sortLetters);
    }
}
