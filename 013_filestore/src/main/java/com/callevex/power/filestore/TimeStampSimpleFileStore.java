/*
 * A SimpleFileStore fixed to TimeStampKeyStrategy, so keys are 21-digit timestamps and files sit
 * under year/month/day folders.
 */
package com.callevex.power.filestore;

import com.callevex.power.filestore.strategy.TimeStampKeyStrategy;

/**
 * 以时间戳作为文件key的简单文件仓库，按 年/月/日 分目录存储
 */
public class TimeStampSimpleFileStore extends SimpleFileStore {

    public TimeStampSimpleFileStore(String strRootPath) {
        super(strRootPath, new TimeStampKeyStrategy());
    }
}
