/*
 * Uses random UUIDs as keys and stores files under two folders built from each key's first four
 * characters.
 */
package com.callevex.power.filestore.strategy;

import com.callevex.power.filestore.FileStoreException;

import java.io.File;
import java.util.UUID;

/**
 * 以UUID（带减号）作为key，按key的前四位生成两级目录
 */
public class UUIDKeyStrategy extends BaseKeyStrategy {

    @Override
    public String generateKey() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getRelativePathByKey(String key) throws FileStoreException {
        try {
            // The length check and the case-insensitive round trip through UUID.fromString accept
            // only the canonical 36-character form. fromString's own IllegalArgumentException for
            // malformed text lands in the same catch.
            if (key == null || key.length() != 36 || !UUID.fromString(key).toString().equalsIgnoreCase(key)) {
                throw new IllegalArgumentException(key);
            }
        } catch (IllegalArgumentException e) {
            throw new FileStoreException("不是有效的UUID格式文件key：" + key, e);
        }
        // "0e9f5f6c-..." gives "0e" and "9f" joined by the file separator.
        return key.substring(0, 2) + File.separator + key.substring(2, 4);
    }
}
