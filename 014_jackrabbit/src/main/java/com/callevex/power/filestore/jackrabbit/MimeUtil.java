/*
 * Maps a file name to a MIME type with one shared Apache Tika instance.
 */
package com.callevex.power.filestore.jackrabbit;

import org.apache.tika.Tika;

/**
 * 根据文件名得到MIME类型，全文检索按此类型选择文本提取器
 */
class MimeUtil {

    private static final Tika TIKA = new Tika();

    private MimeUtil() {
    }

    /**
     * @param fileName 文件名
     * @return MIME类型，未知类型为application/octet-stream，不会返回null
     */
    static String getMimeType(String fileName) {
        // Tika's detect(String) judges by the name alone, without reading any content.
        return TIKA.detect(fileName);
    }
}
