/*
 * Generates standard random UUID keys and stores each file under two directory levels named by the
 * key's first and second character pairs.
 */
package com.callevex.power.doc.convert.storage;

import com.callevex.power.doc.convert.IFileStorageHelper;

import java.io.File;
import java.util.UUID;

/**
 * 以UUID作为key，按key前四位字符分成两级文件夹存储文件
 */
public class UUIDStorage implements IFileStorageHelper {

    /**
     * 生成随机UUID作为key。
     *
     * @return 随机UUID字符串
     */
    @Override
    public String generateKey() {
        return UUID.randomUUID().toString();
    }

    /**
     * 根据key获取文件在存储目录中的相对路径（key前四位组成的两级目录）
     *
     * @param key 文件的key
     * @return 文件相对路径
     */
    @Override
    public String getRelativePathByKey(String key) {

        // Example: a key starting "3f2a" gives "3f" + separator + "2a"; a key shorter than four
        // characters throws StringIndexOutOfBoundsException.
        return key.substring(0, 2) + File.separator + key.substring(2, 4);
    }

    @Override
    public void validateKey(String key) throws IllegalArgumentException {
        if (key == null) {
            throw new IllegalArgumentException("Key不能为null!");
        }
        // Only the parse matters: a key not in UUID string form throws IllegalArgumentException.
        UUID.fromString(key);
    }

}
