/*
 * Holds one contact entry for removal, made up of name, sort key, avatar path and user code.
 * Equality and hash use only name and sortKey, so userCode and headimg never affect contains,
 * remove or set lookups.
 */
package com.brivavan.nvdaijia.contact;

public class txl_item_del_cy {
	public String name;
	public String sortKey;
	public String headimg;
	public String userCode;

	public txl_item_del_cy(){

	}

	public txl_item_del_cy(String name, String sortKey, String headimg,
			String userCode) {
		super();
		this.name = name;
		this.sortKey = sortKey;
		this.headimg = headimg;
		this.userCode = userCode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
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
		txl_item_del_cy other = (txl_item_del_cy) obj;
		// Two null names match, but a null and a non-null name do not; sortKey below follows the
		// same rule.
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
