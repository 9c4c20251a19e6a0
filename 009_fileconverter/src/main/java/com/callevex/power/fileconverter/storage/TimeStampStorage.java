package com.callevex.power.fileconverter.storage;

import com.callevex.power.fileconverter.IFileStorageHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间戳存储方式
 * 
 * <ul>
 * <li>Key为yyyyMMddHHmmssSSS加4位序号，共21位数字，与文件仓库的时间戳key格式相同</li>
 * <li>同一毫秒内序号递增，序号用完则等到下一毫秒，因此并发调用也不会重复</li>
 * <li>按Key中的日期生成yyyy/MM/dd三级目录</li>
 * </ul>
 */
public class TimeStampStorage implements IFileStorageHelper {

    public static final int KEY_LENGTH = 21;

    private static long lastTime = 0;

    private static int sequence = 0;

    @Override
    public String generateKey() {
        long now;
        int seq;
        synchronized (TimeStampStorage.class) {
            now = System.currentTimeMillis();
            if (now < lastTime) {
                now = lastTime;
            }
            if (now == lastTime) {
                sequence++;
                if (sequence > 9999) {
                    now++;
                    sequence = 0;
                }
            } else {
                sequence = 0;
            }
            lastTime = now;
            seq = sequence;
        }
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now)) + String.format("%04d", seq);
    }

    @Override
    public String getRelativePathByKey(String key) {
        validateKey(key);
        return key.substring(0, 4) + File.separator + key.substring(4, 6) + File.separator + key.substring(6, 8);
    }

    @Override
    public void validateKey(String key) throws IllegalArgumentException {
        if (key == null || !key.matches("\\d{" + KEY_LENGTH + "}")) {
            throw new IllegalArgumentException("不是有效的时间戳格式Key：" + key);
        }
    }

}
