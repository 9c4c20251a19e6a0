/*
 * Checked exception thrown by the file stores and key strategies, for example for a key that does
 * not match the strategy's format. It can carry a message, a cause or both.
 */
package com.callevex.power.filestore;

/**
 * 文件仓库异常
 */
public class FileStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileStoreException(String message) {
        super(message);
    }

    public FileStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileStoreException(Throwable cause) {
        super(cause);
    }
}
