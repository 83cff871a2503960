/*
 * Null-or-zero-length check plus a substring helper; whitespace-only text counts as non-empty.
 */
package com.pelvaren.common.core.util;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具类
 */
public class StringUtil {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * 截取分隔符之后的字符串
     *
     * @param isLastSeparator 是否以最后一个分隔符为准
     */
    public static String subAfter(String str, String separator, boolean isLastSeparator) {
        // Delegates to Commons Lang. For example, "a.b.c" after "." gives "b.c", or "c" with the
        // last-separator flag.
        return isLastSeparator ? StringUtils.substringAfterLast(str, separator) : StringUtils.substringAfter(str, separator);
    }
}
