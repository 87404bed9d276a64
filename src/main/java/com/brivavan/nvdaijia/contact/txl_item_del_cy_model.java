/*
 * Adds sort and search fields to the parent item, and the constructor only forwards, leaving
 * sortLetters null until it is set.
 */
package com.brivavan.nvdaijia.contact;

/**
 * 删除群成员列表的一项：txl_item_del_cy 加上排序字母和搜索用拼音。
 */
public class txl_item_del_cy_model extends txl_item_del_cy {
	public String sortLetters;//显示数据拼音的首字母
	public SortToken sortToken = new SortToken();

	public txl_item_del_cy_model(String name, String sortKey, String headimg,
			String userCode) {
		super(name, sortKey, headimg, userCode);
	}

}
