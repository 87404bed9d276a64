/*
 * Plain holder for one contact in a pick list, where selected carries the row's chosen state. The
 * constructor copies its arguments unchanged, and the caller fills sortLetters and sortToken
 * afterwards.
 */
package com.brivavan.nvdaijia.contact;

/**
 * 选择联系人列表的一项。headImg 为服务器返回的相对路径，适配器显示时再拼图片主机。
 */
public class UserDTO {

    public String name;
    public String sortKey;
    public String headImg;
    public String userCode;
    public String id;
    public boolean selected;
    public String sortLetters;//显示数据拼音的首字母
    public SortToken sortToken = new SortToken();

    public UserDTO(String name, String sortKey, String headImg, String userCode, String id, boolean selected) {
        this.name = name;
        this.sortKey = sortKey;
        this.headImg = headImg;
        this.userCode = userCode;
        this.id = id;
        this.selected = selected;
    }
}
