/*
 * Generates hyphenated UUID keys and uses the first four characters of a key as two directory
 * levels.
 */
package com.callevex.power.fileconverter.storage;

import com.callevex.power.fileconverter.IFileStorageHelper;

import java.io.File;
import java.util.UUID;

/**
 * 专门针对uuid格式的file key存储
 * 
 * <ul>
 * <li>按Key的前四位生成两级目录</li>
 * </ul>
 * 
 *
 */
public class UUIDStorage implements IFileStorageHelper {

    @Override
    public String generateKey() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getRelativePathByKey(String key) {
        // 直接取前四位
        // 仅适用于固定的判断字符串，比如UUID格式
        return key.substring(0, 2) + File.separator + key.substring(2, 4);
    }

    @Override
    public void validateKey(String key) throws IllegalArgumentException {
        if (key == null) {
            throw new IllegalArgumentException("Key不能为null!");
        }
        // 用java自带的方法即可，不适用的会抛异常
        // 前四位不能包含-
        UUID.fromString(key);
    }

}
