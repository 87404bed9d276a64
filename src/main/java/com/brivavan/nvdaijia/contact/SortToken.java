package com.brivavan.nvdaijia.contact;

/**
 * 模糊搜索用的拼音：简拼与全拼。初始为空串，调用方用 += 拼接。
 */
public class SortToken {
    public String simpleSpell = "";//简拼
    public String wholeSpell = "";//全拼
}
