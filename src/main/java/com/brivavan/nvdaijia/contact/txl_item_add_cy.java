/*
 * Holds one contact entry for adding members, made up of name, sort key, avatar path, the friend's
 * user code and an inGroup flag. Equality and hashing use only name and sortKey. So two entries
 * that differ only in avatar, code or flag count as the same entry in list lookups, sets and maps.
 */
package com.brivavan.nvdaijia.contact;

public class txl_item_add_cy {
	public String name;
	public String sortKey;
	public String headimg;
	public String friendUserCode;
	public Boolean inGroup;

	public txl_item_add_cy(){

	}

	public txl_item_add_cy(String name, String sortKey, String headimg,
			String friendUserCode, Boolean inGroup) {
		super();
		this.name = name;
		this.sortKey = sortKey;
		this.headimg = headimg;
		this.friendUserCode = friendUserCode;
		this.inGroup = inGroup;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash as 0, which matches equals, where two null names count as equal.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((sortKey == null) ? 0 : sortKey.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		txl_item_add_cy other = (txl_item_add_cy) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (sortKey == null) {
			if (other.sortKey != null) {
				return false;
			}
		} else if (!sortKey.equals(other.sortKey)) {
			return false;
		}
		return true;
	}

}
