/*
 * Static-only MD5 helper with a private constructor; the tests use it to predict GC_GROUP_KEY
 * values.
 */
package com.callevex.power.data.quality;

import org.apache.commons.codec.digest.DigestUtils;

public class HashUtils {

    private HashUtils() {
    }

    /**
     * 字符串（UTF-8）的MD5，32位小写十六进制
     */
    public static String md5(String value) {
        return DigestUtils.md5Hex(value);
    }
}
