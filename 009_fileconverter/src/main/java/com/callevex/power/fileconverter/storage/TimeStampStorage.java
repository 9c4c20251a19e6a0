/*
 * Generates storage keys and maps each key to a relative directory from its first eight digits,
 * split as 4, 2 and 2 digits; for example a key starting 12345678 gives 1234/56/78 with the
 * platform separator.
 */
package com.callevex.power.fileconverter.storage;

import com.callevex.power.fileconverter.IFileStorageHelper;
import com.callevex.power.filestore.strategy.TimeStampKeyStrategy;

import java.io.File;

/**
 * 时间戳存储方式
 * 
 * <ul>
 * <li>Key由文件仓库的TimeStampKeyStrategy生成：yyyyMMddHHmmssSSS加4位序号，共21位数字，
 * 仓库与转换服务在同一进程中生成的key也不会重复</li>
 * <li>按Key中的日期生成yyyy/MM/dd三级目录</li>
 * </ul>
 */
public class TimeStampStorage implements IFileStorageHelper {

    private final TimeStampKeyStrategy keyStrategy = new TimeStampKeyStrategy();

    @Override
    public String generateKey() {
        return keyStrategy.generateKey();
    }

    @Override
    public String getRelativePathByKey(String key) {
        validateKey(key);
        return key.substring(0, 4) + File.separator + key.substring(4, 6) + File.separator + key.substring(6, 8);
    }

    @Override
    public void validateKey(String key) throws IllegalArgumentException {
        // matches needs the whole string to match, so a shorter, longer or non-digit key throws.
        if (key == null || !key.matches("\\d{" + TimeStampKeyStrategy.KEY_LENGTH + "}")) {
            throw new IllegalArgumentException("不是有效的时间戳格式Key：" + key);
        }
    }

}
