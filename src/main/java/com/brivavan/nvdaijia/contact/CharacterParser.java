/*
 * Holds one eagerly created instance whose pinyin4j output format is fixed once in the private
 * constructor, and getSelling applies that format to each char. Because of WITH_V, ü is written as
 * v, so a reading such as lü comes out as lv.
 */
package com.brivavan.nvdaijia.contact;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转换为拼音（小写、不带声调），非汉字原样保留
 */
public class CharacterParser {

    private static CharacterParser characterParser = new CharacterParser();

    private HanyuPinyinOutputFormat format;

    private CharacterParser() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        return characterParser;
    }

    /**
     * 词组解析：每个汉字取第一个读音拼接，例如 "张三" 得到 "zhangsan"，"A张" 得到 "Azhang"。
     * 非汉字字符不变，所以非空输入得到非空结果。
     */
    public String getSelling(String chs) {
        StringBuilder buffer = new StringBuilder();
        // An empty string returns an empty string, and chs must not be null because its length is
        // read at once.
        for (int i = 0; i < chs.length(); i++) {
            char c = chs.charAt(i);
            String[] pinyins = null;
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 非汉字返回 null，原样保留
            if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
                buffer.append(pinyins[0]);
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
