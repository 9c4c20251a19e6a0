/*
 * Generates 21-digit time-based keys and maps each key to a year/month/day folder. The last
 * millisecond and the sequence are static and guarded by the class lock, so all instances in the
 * JVM share one counter.
 */
package com.callevex.power.filestore.strategy;

import com.callevex.power.filestore.FileStoreException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 以时间戳作为key：yyyyMMddHHmmssSSS + 4位序号，共21位数字。
 * 同一毫秒内序号递增，序号用完则等到下一毫秒，因此并发调用也不会重复。
 * 按key中的日期生成 yyyy/MM/dd 三级目录。
 * 与文件转换服务的TimeStampStorage使用同一格式。
 */
public class TimeStampKeyStrategy extends BaseKeyStrategy {

    public static final int KEY_LENGTH = 21;

    private static long lastTime = 0;

    private static int sequence = 0;

    @Override
    public String generateKey() {
        long now;
        int seq;
        synchronized (TimeStampKeyStrategy.class) {
            now = System.currentTimeMillis();
            // If the clock steps back, the last used millisecond is reused, so keys never go
            // backwards.
            if (now < lastTime) {
                now = lastTime;
            }
            if (now == lastTime) {
                sequence++;
                // After sequence 9999 the key time moves one millisecond past the clock instead of
                // waiting, and later calls reuse that millisecond until the clock catches up. For
                // example, 10001 calls in one millisecond get sequences 0 to 9999, and the last
                // call gets the next millisecond with sequence 0.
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
        // Formats outside the lock with a new SimpleDateFormat on each call, in the default time
        // zone.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now)) + String.format("%04d", seq);
    }

    @Override
    public String getRelativePathByKey(String key) throws FileStoreException {
        // Only exactly 21 digits pass, so a key containing "/" or ".." never reaches the path.
        if (key == null || !key.matches("\\d{" + KEY_LENGTH + "}")) {
            throw new FileStoreException("不是有效的时间戳格式文件key：" + key);
        }
        // The key "202401011200000000001" gives "2024", "01" and "01" joined by the file
        // separator.
        return key.substring(0, 4) + File.separator + key.substring(4, 6) + File.separator + key.substring(6, 8);
    }
}
