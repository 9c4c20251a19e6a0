/*
 * Shared naming for the key strategies: subclasses supply keys and folders. The stored file name
 * joins key and original name with an underscore, and the two extract methods split such a name
 * apart again.
 */
package com.callevex.power.filestore.strategy;

import org.apache.commons.io.FilenameUtils;

/**
 * 存储文件名为：key + "_" + 原文件名（不含路径），key中不含下划线
 */
public abstract class BaseKeyStrategy implements IKeyStrategy {

    @Override
    public String generateStoreFileName(String key, String originalFileName) {
        // Any directory part is dropped, so "dir/a.doc" becomes "a.doc", and null becomes "".
        String name = originalFileName == null ? "" : FilenameUtils.getName(originalFileName);
        return key + "_" + name;
    }

    @Override
    public String extractOriginalFileName(String storeFileName, String key) {
        // Skips the key and the underscore, so "abc_x_y.txt" with key "abc" gives "x_y.txt". The
        // name must start with that key.
        return storeFileName.substring(key.length() + 1);
    }

    @Override
    public String extractKey(String storeFileName) {
        int pos = storeFileName.indexOf('_');
        // Splits at the first underscore, so underscores in the original name survive. A name
        // without an underscore is taken whole as the key.
        return pos < 0 ? storeFileName : storeFileName.substring(0, pos);
    }
}
