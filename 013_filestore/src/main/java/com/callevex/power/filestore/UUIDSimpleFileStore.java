/*
 * A SimpleFileStore fixed to UUIDKeyStrategy, so keys are random UUIDs and files sit under two
 * folders taken from the key's first four characters.
 */
package com.callevex.power.filestore;

import com.callevex.power.filestore.strategy.UUIDKeyStrategy;

/**
 * 以UUID作为文件key的简单文件仓库，按key的前四位分两级目录存储
 */
public class UUIDSimpleFileStore extends SimpleFileStore {

    public UUIDSimpleFileStore(String strRootPath) {
        super(strRootPath, new UUIDKeyStrategy());
    }
}
