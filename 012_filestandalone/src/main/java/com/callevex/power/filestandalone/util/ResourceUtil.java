/*
 * Decides whether the entry names inside a zip archive are UTF-8 or GBK and returns that encoding
 * name.
 */
package com.callevex.power.filestandalone.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 资源文件工具
 */
public class ResourceUtil {
    private static final Logger logger = LoggerFactory.getLogger(ResourceUtil.class);

    private ResourceUtil() {
    }

    /**
     * 判断zip文件中文件名的编码
     *
     * @param path zip文件路径
     * @return 全部文件名都是合法的UTF-8时为UTF-8，否则为GBK
     */
    public static String getFileEncodeUTFGBK(String path) {
        try (ZipFile zipFile = new ZipFile(new File(path), "UTF-8")) {
            for (Enumeration<ZipArchiveEntry> entries = zipFile.getEntries(); entries.hasMoreElements(); ) {
                try {
                    // Checks the raw name bytes with a fresh decoder, which reports malformed
                    // input instead of replacing it. The first entry that is not valid UTF-8 ends
                    // the scan with GBK.
                    StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(entries.nextElement().getRawName()));
                } catch (CharacterCodingException e) {
                    return "GBK";
                }
            }
        } catch (IOException e) {
            // An unreadable archive is logged and treated as UTF-8, and so is an archive with no
            // entries.
            logger.error("读取压缩文件异常", e);
        }
        return "UTF-8";
    }
}
