/*
 * Lists the entries of zip, jar, tar, 7z and rar archives as maps with "filename" and "filesize"
 * keys for display on a preview page. Zip, jar, 7z and rar input is first copied to a temp file by
 * StreamToTmpFile, because those readers open a File, and the file is deleted in a finally block;
 * tar is read straight from the stream. Each listing is capped at MAX_DISPLAY_ITEMS entries plus a
 * notice map. Read failures return the shared READ_ERROR_RESULT list, and sizes are rendered by
 * getDataSize.
 */
package com.callevex.power.filepreview.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @描述: 读取压缩文件内容列表
 */
public class CompressFileReader {

    private static Logger logger = LoggerFactory.getLogger(CompressFileReader.class);
    private static final String MSG_READ_ERROR = "读取压缩文件异常";

    /**
     * Collator for the default locale; only the rar listing uses it, to order names.
     */
    private static final Collator TEXT_COMPARATOR = Collator.getInstance();
    /**
     * 前端最多显示记录条数
     */
    private static final int MAX_DISPLAY_ITEMS = 100;
    /**
     * 压缩包读取异常异常情况
     */
    private static final List<Map<String, String>> READ_ERROR_RESULT = new ArrayList<>();

    static {
        // This one-entry list is returned by reference from every failure path, so a caller that
        // modifies it changes what all later failures return.
        READ_ERROR_RESULT.add(createFileInfo("读取文件失败！", ""));
    }

    /**
     * 最多显示条数的提示信息
     */
    private static final Map<String, String> MAX_ITEMS_MESSAGE = createFileInfo("---预览界面最多只显示" + MAX_DISPLAY_ITEMS + "条记录---", "");

    /**
     * Only static methods, so no instances.
     */
    private CompressFileReader() {

    }

    /**
     * 读取Zip文件内容列表
     *
     * @param is       文件输入流
     * @param viewtype 文件类型
     * @return
     */
    public static List<Map<String, String>> readZipFile(InputStream is, String viewtype) {
        // A viewtype matching none of zip, jar, tar or 7z skips every branch and returns this
        // empty list.
        List<Map<String, String>> filelist = new ArrayList<Map<String, String>>();
        int count = 0;
        if ("zip".equalsIgnoreCase(viewtype) || "jar".equalsIgnoreCase(viewtype)) {
            // Null means creating or filling the temp file failed; the input stream has already
            // been closed either way.
            File tmpfile = StreamToTmpFile(is);
            if (tmpfile == null) {
                return READ_ERROR_RESULT;
            }
            // The encoding for entry names is chosen per file by ResourceUtil.getFileEncodeUTFGBK
            // before the ZipFile is opened.
            try (ZipFile zipFile =
                         new ZipFile(tmpfile, ResourceUtil.getFileEncodeUTFGBK(tmpfile.getAbsolutePath()));) {

                for (Enumeration<ZipArchiveEntry> entries = zipFile.getEntries(); entries.hasMoreElements(); ) {
                    ZipArchiveEntry entry = entries.nextElement();
                    filelist.add(createFileInfo(entry.getName(),
                            entry.isDirectory(),
                            entry.getSize()));
                    // Pre-increment cap: when the 100th entry is added, count becomes 100, the
                    // notice is appended and the loop stops, giving at most 101 maps. The notice
                    // is added even if the archive holds exactly 100 entries.
                    if (++count >= MAX_DISPLAY_ITEMS) {
                        filelist.add(MAX_ITEMS_MESSAGE);
                        break;
                    }
                }
            } catch (IOException e) {
                logger.error(MSG_READ_ERROR, e);
                return READ_ERROR_RESULT;
            } finally {
                // Runs after try-with-resources has closed the ZipFile, on both the success and
                // the error path.
                deleteTmpFile(tmpfile);
            }
        } else if ("tar".equalsIgnoreCase(viewtype)) {
            // Tar is read sequentially from the caller's stream with a 2048-byte buffer, so no
            // temp file is needed.
            TarArchiveInputStream tarIn = new TarArchiveInputStream(is, 1024 * 2);
            TarArchiveEntry entry = null;

            try {
                while ((entry = tarIn.getNextTarEntry()) != null) {
                    filelist.add(createFileInfo(entry.getName(), entry.isDirectory(), entry.getSize()));
                    if (++count >= MAX_DISPLAY_ITEMS) {
                        filelist.add(MAX_ITEMS_MESSAGE);
                        break;
                    }
                }
            } catch (IOException e) {
                logger.error(MSG_READ_ERROR, e);
                return READ_ERROR_RESULT;
            } finally {
                // Closing the tar stream also closes the wrapped input stream.
                IoUtil.close(tarIn);
            }
        } else if ("7z".equalsIgnoreCase(viewtype)) {
            File tmpfile = StreamToTmpFile(is);
            if (tmpfile == null) {
                return READ_ERROR_RESULT;
            }
            // SevenZFile needs a File, hence the temp copy above.
            try (SevenZFile sevenZFile = new SevenZFile(tmpfile)) {
                SevenZArchiveEntry entry = null;
                while ((entry = sevenZFile.getNextEntry()) != null) {
                    filelist.add(createFileInfo(entry.getName(), entry.isDirectory(), entry.getSize()));
                    if (++count >= MAX_DISPLAY_ITEMS) {
                        filelist.add(MAX_ITEMS_MESSAGE);
                        break;
                    }
                }
            } catch (IOException e) {
                logger.error(MSG_READ_ERROR, e);
                return READ_ERROR_RESULT;
            } finally {
                deleteTmpFile(tmpfile);
            }
        }
        return filelist;
    }


    /**
     * 读取Rar文件内容列表
     *
     * @param is
     * @return
     */
    public static List<Map<String, String>> readRarFile(InputStream is) {

        List<Map<String, String>> filelist = new ArrayList<Map<String, String>>();
        // Unlike readZipFile, rar input is always copied to a temp file, because Archive is opened
        // on a File.
        File tmpfile = StreamToTmpFile(is);
        if (tmpfile == null) {
            return READ_ERROR_RESULT;
        }
        try (Archive archive = new Archive(tmpfile);) {
            List<FileHeader> headers = archive.getFileHeaders();
            String fileName;
            // An archive with no headers is reported as a read failure, whereas an empty zip, tar
            // or 7z yields an empty list.
            if (headers.size() == 0) {
                return READ_ERROR_RESULT;
            }
            // Sorting happens before the cap, so with more than 100 entries the folders are the
            // ones kept.
            sortHeaders(headers);
            int count = 0;
            for (FileHeader header : headers) {
                //Unicode文件名取宽字符名称
                if (header.isUnicode()) {
                    fileName = header.getFileNameW();
                } else {
                    fileName = header.getFileNameString();
                }
                // Uses the full unpacked size, not the compressed size.
                filelist.add(createFileInfo(fileName, header.isDirectory(), header.getFullUnpackSize()));
                if (++count >= MAX_DISPLAY_ITEMS) {
                    filelist.add(MAX_ITEMS_MESSAGE);
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("读取Rar文件异常", e);
            return READ_ERROR_RESULT;
        } finally {
            deleteTmpFile(tmpfile);
        }
        return filelist;
    }

    /**
     * 将文件夹放到文件之前
     *
     * @param headers
     */
    public static void sortHeaders(List<FileHeader> headers) {
        // Sorts in place and changes the caller's list; both sides compare the name that is shown.
        Collections.sort(headers, new Comparator<FileHeader>() {
            public int compare(FileHeader o1, FileHeader o2) {
                // Two folders or two files compare by collated display name; a folder against a
                // file always puts the folder first, e.g. folder "z" sorts before file "a".
                if (o1.isDirectory() == o2.isDirectory()) {
                    return TEXT_COMPARATOR.compare(getFullName(o1), getFullName(o2));
                } else if (o1.isDirectory()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
    }

    /**
     * Unicode文件名取宽字符名称，其他取普通文件名
     *
     * @param header
     * @return
     */
    private static String getFullName(FileHeader header) {
        return header.isUnicode() ? header.getFileNameW() : header.getFileNameString();
    }

    /**
     * 创建文件信息对象
     *
     * @param fileName
     * @param fileSize
     * @return
     */
    private static Map<String, String> createFileInfo(String fileName, String fileSize) {
        Map<String, String> fileInfo = new HashMap<String, String>();
        fileInfo.put("filename", fileName);
        fileInfo.put("filesize", fileSize);
        return fileInfo;
    }

    /**
     * 创建文件信息对象
     *
     * @param fileName
     * @param isDirectory
     * @param fileSize
     * @return
     */
    private static Map<String, String> createFileInfo(String fileName, boolean isDirectory, long fileSize) {
        Map<String, String> fileInfo;
        // Folders get an empty size string instead of a formatted one.
        if (isDirectory) {
            fileInfo = createFileInfo(fileName, "");
        } else {
            fileInfo = createFileInfo(fileName, getDataSize(fileSize));
        }
        return fileInfo;
    }


    /**
     * 获取文件大小
     *
     * @param size
     * @return
     */
    public static String getDataSize(long size) {
        //保留两位小数
        DecimalFormat formater = new DecimalFormat("####.00");
        // Worked values: 0 or negative gives "0", 500 gives "500bytes", 1536 gives 1536/1024 =
        // 1.5, formatted as "1.50KB".
        if (size <= 0) {
            return "0";
        } else if (size < 1024) {
            return size + "bytes";
        } else if (size < 1024 * 1024) {
            float kbsize = size / 1024f;
            return new StringBuilder(formater.format(kbsize)).append("KB").toString();
        } else if (size < 1024 * 1024 * 1024) {
            float mbsize = size / 1024f / 1024f;
            return new StringBuilder(formater.format(mbsize)).append("MB").toString();
        } else if (size < 1024L * 1024 * 1024 * 1024) {
            float gbsize = size / 1024f / 1024f / 1024f;
            return new StringBuilder(formater.format(gbsize)).append("GB").toString();
        } else {
            return "size: error";
        }
    }

    /**
     * 数据流转临时文件
     *
     * @param is
     * @return
     */
    public static File StreamToTmpFile(InputStream is) {
        // Null if creating the temp file or copying the stream into it fails; a partly written
        // file is deleted.
        File tmpfile = null;
        OutputStream os = null;
        try {
            // Hutool temp file with prefix "filepreview"; suffix and directory are left to the
            // library defaults.
            tmpfile = FileUtil.createTempFile("filepreview", null, null, true);
            os = new FileOutputStream(tmpfile);
            IoUtil.copy(is, os, 8192);
        } catch (Exception e) {
            logger.error("数据流写入文件异常", e);
            // Closed before the delete so the partial file is no longer held open by this stream.
            IoUtil.close(os);
            deleteTmpFile(tmpfile);
            tmpfile = null;
        } finally {
            IoUtil.close(os);
            // The caller's stream is closed in every case, so it cannot be reused after this call.
            IoUtil.close(is);
        }
        return tmpfile;

    }

    /**
     * 删除临时文件
     *
     * @param tmpfile
     */
    public static void deleteTmpFile(File tmpfile) {
        // A null or already missing file is skipped, and the result of delete is ignored.
        if (null != tmpfile && tmpfile.exists()) {
            tmpfile.delete();
        }
    }
}
