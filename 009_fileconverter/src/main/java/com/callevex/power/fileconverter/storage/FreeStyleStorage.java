/*
 * Generates alphanumeric file keys and maps each key to a two-level relative directory built from
 * its last two lowercased characters; getRelativePathByKey validates first, so a bad key fails
 * before any path is built.
 */
package com.callevex.power.fileconverter.storage;

import com.callevex.power.fileconverter.IFileStorageHelper;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 散列存储方式
 * 
 * <ul>
 * <li>Key由数字或英文字母组成</li>
 * <li>按Key的最后两位（小写）生成两级目录</li>
 * </ul>
 * 
 *
 */
public class FreeStyleStorage implements IFileStorageHelper {

    @Override
    public String generateKey() {
        // Removing the hyphens leaves 32 hex characters, which passes validateKey.
        return StringUtils.remove(UUID.randomUUID().toString(), '-');
    }

    @Override
    public String getRelativePathByKey(String key) {
        validateKey(key);
        String lowCasekey = key.toLowerCase();
        // 只有一位的Key使用"$"作为第一级目录
        if (lowCasekey.length() == 1) {
            return "$" + File.separator + lowCasekey.charAt(lowCasekey.length() - 1);
        }
        // Example: "AbC9f" lowercases to "abc9f", giving "9" + separator + "f".
        return lowCasekey.charAt(lowCasekey.length() - 2) + File.separator
                + lowCasekey.charAt(lowCasekey.length() - 1);
    }

    @Override
    public void validateKey(String key) throws IllegalArgumentException {
        // isAlphanumeric is false for null and for the empty string, so both are rejected here.
        if (!StringUtils.isAlphanumeric(key)) {
            throw new IllegalArgumentException("Key必须是数字或英文字母，且至少有一位！当前Key为：" + key);
        }
    }

}
