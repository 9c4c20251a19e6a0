package com.callevex.power.filestore.strategy;

import com.callevex.power.filestore.FileStoreException;

/**
 * 通过文件的唯一标识对应的存储路径
 */
public interface IKeyStrategy {

    /**
     * 根据key来获取相对路径
     *
     * @param key key
     * @return 相对路径
     */
    String getRelativePathByKey(String key)throws FileStoreException;

    /**
     * 生成文件的唯一标识
     *
     * @return key
     */
    String generateKey();

    /**
     * 根据文件key和文件名称生成存储文件名称
     *
     * @param key              key
     * @param originalFileName 原文件名称
     * @return 存储文件名称
     */
    String generateStoreFileName(String key, String originalFileName);

    /**
     * 从存储文件名称中提取原文件名称
     *
     * @param storeFileName 存储文件名称
     * @param key           key
     * @return 原文件名称
     */
    String extractOriginalFileName(String storeFileName, String key);

    /**
     * 从存储文件名称中提取key
     *
     * @param storeFileName 存储文件名称
     * @return key
     */
    String extractKey(String storeFileName);
}
