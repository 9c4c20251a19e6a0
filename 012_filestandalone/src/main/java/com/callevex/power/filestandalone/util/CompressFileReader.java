/*
 * Lists the entries of an uploaded archive for a preview page, turning each entry into a map with
 * "filename" and "filesize" keys. ZIP, JAR, 7z and RAR input is first copied to a temporary file
 * by StreamToTmpFile, read from that file, and the file is deleted in a finally block; TAR is read
 * straight from the stream. RAR headers are sorted with directories first before the list is cut.
 * Every listing stops at 100 entries and appends a notice map, and a read failure returns one
 * shared error list.
 */
package com.callevex.power.filestandalone.util;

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
 * 压缩文件解析工具类
 */
public class CompressFileReader {

    private static Logger logger = LoggerFactory.getLogger(CompressFileReader.class);

    /**
     * Collator for the default locale, used only by sortHeaders to order entry names within the
     * directory group and within the file group.
     */
    private static final Collator TEXT_COMPARATOR = Collator.getInstance();
    /**
     * When the count reaches this cap a notice map is appended, so a returned list can hold 101
     * maps.
     */
    private static final int MAX_DISPLAY_ITEMS = 100;
    /**
     * Filled once by the static block below and returned as the same instance by every failure
     * path in readZipFile and readRarFile.
     */
    private static final List<Map<String,String>> READ_ERROR_RESULT = new ArrayList<>();
    /**
     * The notice has an empty filesize, the same shape a directory entry gets.
     */
    private static final Map<String,String> MAX_ITEMS_MESSAGE = createFileInfo("---预览界面最多只显示100条记录---","");

    static {
        READ_ERROR_RESULT.add(createFileInfo("读取文件失败！",""));
    }

    private CompressFileReader(){

    }

    /**
     * 读取ZIP包内文件信息
     */
    public static List<Map<String, String>> readZipFile(InputStream is, String viewtype) {
        List<Map<String, String>> filelist = new ArrayList<>();
        // Any viewtype other than zip, jar, tar or 7z matches no branch, and an empty list is
        // returned.
        int count = 0;
        if ("zip".equalsIgnoreCase(viewtype) || "jar".equalsIgnoreCase(viewtype)) {//ZIP
            // ZipFile here is built from a File, not a stream, so the stream is spooled to disk
            // first; StreamToTmpFile also closes the stream.
            File tmpfile = StreamToTmpFile(is);
            if (tmpfile == null) {
                return READ_ERROR_RESULT;
            }
            // Entry names are decoded with the encoding name that ResourceUtil.getFileEncodeUTFGBK
            // returns for the temporary file's path.
            try (ZipFile zipFile = new ZipFile(tmpfile, ResourceUtil.getFileEncodeUTFGBK(tmpfile.getAbsolutePath()))) {
                Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
                while (entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();
                    filelist.add(createFileInfo(entry.getName(), entry.isDirectory(), entry.getSize()));
                    count++;
                    // The check runs after adding, so with exactly 100 entries the 100th is added,
                    // count becomes 100, and the notice is still appended.
                    if (count >= MAX_DISPLAY_ITEMS) {
                        filelist.add(MAX_ITEMS_MESSAGE);
                        break;
                    }
                }
            }catch (IOException e) {
                logger.error("读取压缩文件异常", e);
                // Returning here still runs the finally block, so the temporary file is removed on
                // failure too.
                return READ_ERROR_RESULT;
            }finally
            {
                deleteTmpFile(tmpfile);//读取完成后要删除所创建的临时文件
            }
        } else if ("tar".equalsIgnoreCase(viewtype)) {//TAR
            // TAR can be read sequentially, so no temporary file is needed; the stream is read
            // with a 2048-byte block size.
            TarArchiveInputStream tarIn = new TarArchiveInputStream(is, 2048);
            TarArchiveEntry entry = null;
            try {
                // Each call moves past the data of the previous entry, so only headers are
                // gathered.
                while ((entry = tarIn.getNextTarEntry()) != null) {
                    filelist.add(createFileInfo(entry.getName(), entry.isDirectory(), entry.getSize()));
                    count++;
                    if (count >= MAX_DISPLAY_ITEMS) {
                        filelist.add(MAX_ITEMS_MESSAGE);
                        break;
                    }
                }
            } catch (IOException e) {
                logger.error("读取压缩文件异常", e);
                return READ_ERROR_RESULT;
            }finally
            {
                IoUtil.close(tarIn);
            }
        } else if ("7z".equalsIgnoreCase(viewtype)) {//7z
            File tmpfile = StreamToTmpFile(is);
            if (tmpfile == null) {
                return READ_ERROR_RESULT;
            }
            try (SevenZFile sevenZFile = new SevenZFile(tmpfile)) {
                SevenZArchiveEntry entry = null;
                while ((entry = sevenZFile.getNextEntry()) != null) {
                    filelist.add(createFileInfo(entry.getName(), entry.isDirectory(), entry.getSize()));
                    count++;
                    if (count >= MAX_DISPLAY_ITEMS) {
                        filelist.add(MAX_ITEMS_MESSAGE);
                        break;
                    }
                }
            } catch (IOException e) {
                logger.error("读取压缩文件异常", e);
                return READ_ERROR_RESULT;
            }finally
            {
                deleteTmpFile(tmpfile);
            }
        }
        // An archive with no entries gives an empty list here, unlike readRarFile, which treats an
        // empty header list as a failure.
        return filelist;
    }

    /**
     * 读取RAR包内文件信息
     */
    public static List<Map<String, String>> readRarFile(InputStream is){

        List<Map<String, String>> filelist = new ArrayList<>();

        File tmpfile = StreamToTmpFile(is);
        if (tmpfile == null) {
            return READ_ERROR_RESULT;
        }

        // Exception is caught broadly because junrar can fail with its own exception types as well
        // as IOException.
        try(Archive archive = new Archive(tmpfile);) {

            List<FileHeader> headers = archive.getFileHeaders();
            if (headers.size() == 0) {
                return READ_ERROR_RESULT;
            } else {
                // Sorting happens before the cut, so the 100 entries shown are the first 100 in
                // sorted order, with directories ahead of files.
                sortHeaders(headers);

                int count = 0;
                for (FileHeader header : headers) {
                    // RAR sizes come from getFullUnpackSize, the unpacked size, and not from a
                    // packed size.
                    filelist.add(createFileInfo(getFullName(header), header.isDirectory(), header.getFullUnpackSize()));
                    count++;
                    if (count >= MAX_DISPLAY_ITEMS) {
                        filelist.add(MAX_ITEMS_MESSAGE);
                        break;
                    }
                }
                return filelist;
            }
        } catch (Exception e) {
            logger.error("读取Rar文件异常", e);
            return READ_ERROR_RESULT;
        }finally
        {
            deleteTmpFile(tmpfile);
        }
    }

    /**
     * 给解压出的结果排序
     */
    public static void sortHeaders(List<FileHeader> headers)
    {
        // Directories sort before files. Within each group, names are ordered by the
        // default-locale Collator on the name that is shown.
        Collections.sort(headers, new Comparator<FileHeader>() {
            @Override
            public int compare(FileHeader o1, FileHeader o2)
            {
                if (o1.isDirectory() == o2.isDirectory())
                {
                    return TEXT_COMPARATOR.compare(getFullName(o1), getFullName(o2));
                }
                else if (o1.isDirectory())
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        });
    }

    private static String getFullName(FileHeader header)
    {
        // Unicode headers carry their name in the wide-name field; the others use the plain name
        // string.
        return header.isUnicode() ? header.getFileNameW() : header.getFileNameString();
    }

    /**
     * 封装文件信息
     */
    private static Map<String,String> createFileInfo(String fileName, String fileSize){
        Map<String,String> fileInfo = new HashMap<String,String>();
        fileInfo.put("filename", fileName);
        fileInfo.put("filesize", fileSize);

        return fileInfo;
    }

    /**
     * 封装文件信息
     */
    private static Map<String,String> createFileInfo(String fileName,boolean isDirectory, long fileSize){

        // Directories get an empty size, while a zero-length file is shown as "0" by getDataSize.
        if(isDirectory){
            return createFileInfo(fileName,"");
        }else{
            return createFileInfo(fileName,getDataSize(fileSize));
        }
    }

    /**
     * 单位转换
     */
    public static String getDataSize(long size){
        // Zero and negative sizes, such as an unknown entry size, print "0". For example, 1536
        // gives 1536 / 1024 = 1.5, printed as "1.50KB", while 1023 prints "1023bytes".
        DecimalFormat formater = new DecimalFormat("####.00");
        if(size <= 0){
            return "0";
        }else if(size < 1024){
            return size+"bytes";
        }else if (size < 1024 * 1024) {
            float kbsize = size / 1024f;
            return formater.format(kbsize) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            float mbsize = size / 1024f / 1024f;
            return formater.format(mbsize) + "MB";
        } else if (size < 1024L * 1024 * 1024 * 1024) {
            float gbsize = size / 1024f / 1024f / 1024f;
            return formater.format(gbsize) + "GB";
        } else {
            return "size: error";
        }
    }

    /**
     * 流生成临时文件
     */
    public static File StreamToTmpFile(InputStream is){
        File tmpfile = null;
        OutputStream os = null;
        try{
            // The passed stream is always closed, so callers must not read it afterwards. Null is
            // returned when creating the temporary file or copying into it fails.
            tmpfile = FileUtil.createTempFile("filepreview",null ,null ,true);
            os =  new FileOutputStream(tmpfile);
            IoUtil.copy(is, os, 8192);
        }catch (Exception e){
            logger.error("数据流写入文件异常", e);
            // The output stream is closed before the delete, since an open handle can block
            // deletion on some platforms.
            IoUtil.close(os);
            deleteTmpFile(tmpfile);
            tmpfile = null;
        }finally {
            IoUtil.close(os);
            // The caller's stream is closed whether the copy works or fails.
            IoUtil.close(is);
        }

        return tmpfile;
    }

    /**
     * 删除文件
     */
    public static void deleteTmpFile(File tmpfile){
        // The delete result is not checked, and a null or already-missing file is ignored.
        if(tmpfile != null && tmpfile.exists()){
            tmpfile.delete();
        }
    }
}
