/*
 * Holds one contact row's display and search data. The constructor derives simpleNumber from
 * number, while the caller fills sortLetters and sortToken after construction.
 */
package com.brivavan.nvdaijia.contact;

/**
 * 联系人排序列表的一项。headimg 为完整图片地址（调用方已拼上图片主机）。
 */
public class SortModel {

    public String name;
    public String number;
    /**
     * number 去掉 "-" 和空白，供号码搜索。例如 "138-0013 8000" 得到 "13800138000"。
     */
    public String simpleNumber;
    public String sortKey;
    public String headimg;
    public String userCode;
    public String sortLetters;//显示数据拼音的首字母
    public SortToken sortToken = new SortToken();

    public SortModel(String name, String number, String sortKey, String headimg, String userCode) {
        this.name = name;
        this.number = number;
        this.sortKey = sortKey;
        this.headimg = headimg;
        this.userCode = userCode;
        // A null number leaves simpleNumber null.
        if (number != null) {
            this.simpleNumber = number.replaceAll("\\-|\\s", "");
        }
    }
}
