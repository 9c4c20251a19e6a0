/*
 * Generates dash-free random UUID keys and maps any alphanumeric key to a two-level relative
 * directory built from its last two lowercase characters.
 */
package com.callevex.power.doc.convert.storage;

import com.callevex.power.doc.convert.IFileStorageHelper;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class FreeStyleStorage implements IFileStorageHelper {

    /**
     * 生成去掉-的随机UUID作为key
     *
     * @return 不含-的随机UUID字符串
     */
    @Override
    public String generateKey() {
        return StringUtils.remove(UUID.randomUUID().toString(), '-');
    }

    /**
     * 根据key获取文件在存储目录中的相对路径：由小写key的倒数第二位和最后一位组成两级目录，
     * key只有一位时第一级目录为$
     *
     * @param key 文件的key
     * @return 文件相对路径
     */
    @Override
    public String getRelativePathByKey(String key) {

        // Must run first: it rejects null or empty keys, so at least one character exists for the
        // charAt calls below.
        validateKey(key);

        String lowCasekey = key.toLowerCase();
        if (lowCasekey.length() == 1) {
            return "$" + File.separator + lowCasekey.charAt(lowCasekey.length() - 1);
        }
        // Example: "AB12cD" lowercases to "ab12cd" and gives "c" + separator + "d"; a
        // one-character key "X" gives "$" + separator + "x" instead.
        return lowCasekey.charAt(lowCasekey.length() - 2) + File.separator + lowCasekey.charAt(lowCasekey.length() - 1);

    }

    @Override
    public void validateKey(String key) throws IllegalArgumentException {
        if (!StringUtils.isAlphanumeric(key)) {
            throw new IllegalArgumentException("Key必须是数字或英文字母，且至少有一位！当前Key为：" + key);
        }
    }
}
