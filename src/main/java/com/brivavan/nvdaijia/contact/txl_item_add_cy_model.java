/*
 * Adds sort and search fields to the parent item, and the constructor only forwards its arguments,
 * so sortLetters stays null until the caller sets it.
 */
package com.brivavan.nvdaijia.contact;

/**
 * 添加群成员列表的一项：txl_item_add_cy 加上排序字母和搜索用拼音。
 */
public class txl_item_add_cy_model extends txl_item_add_cy {
	public String sortLetters;//显示数据拼音的首字母
	public SortToken sortToken = new SortToken();

	public txl_item_add_cy_model(String name, String sortKey, String headimg,
			String friendUserCode, Boolean inGroup) {
		super(name, sortKey, headimg, friendUserCode, inGroup);
	}

}
