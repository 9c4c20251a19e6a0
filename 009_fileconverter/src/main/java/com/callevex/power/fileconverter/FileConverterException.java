/*
 * Checked exception for conversion failures, carrying a message and optionally the underlying
 * cause.
 */
package com.callevex.power.fileconverter;

/**
 * 文件转换异常
 *
 */
public class FileConverterException extends Exception {

    private static final long serialVersionUID = 8519993511747259005L;

    public FileConverterException(String desc) {
        super(desc);
    }

    public FileConverterException(String desc, Throwable e) {
        super(desc, e);
    }

}
