/*
 * Result of a sort or dedup step: besides the inherited counts and path it reports the output
 * file's size and its sort key, GC_GROUP_KEY for a composite key.
 */
package com.callevex.power.data.quality.po;

import com.callevex.power.data.quality.component.ExecuteResult;

/**
 * 排序、去重的结果
 */
public class SortResult extends ExecuteResult {

    /**
     * 结果文件大小
     */
    private long fileSize;

    /**
     * 排序键，组合键为 GC_GROUP_KEY
     */
    private String keyColumn;

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }
}
