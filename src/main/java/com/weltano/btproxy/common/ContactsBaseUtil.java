/*
 * Turns a name into pinyin one character at a time. It asks pinyin4j for each character's readings
 * in a lower-case, toneless format and keeps the first reading. Characters with no reading, such
 * as Latin letters or digits, pass through unchanged.
 */
package com.weltano.btproxy.common;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactsBaseUtil {

    /**
     * Chinese characters as lower-case pinyin without tones; every other character is kept, so
     * names sort and their first letter is the initial.
     */
    public static String getPinYin(String text) {
        if (null == text) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyins = null;
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                BTLog.e(e.toString());
            }
            // A character with several readings keeps only the first one. A null or empty array
            // means there is no Chinese reading, so the character itself is appended.
            sb.append(null == pinyins || 0 == pinyins.length ? String.valueOf(c) : pinyins[0]);
        }
        return sb.toString();
    }
}
