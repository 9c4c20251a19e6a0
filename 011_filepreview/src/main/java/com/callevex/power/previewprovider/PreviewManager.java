/*
 * Decides how a stored file is previewed and opens the stream for it. getPreviewInfo strips an
 * optional page suffix from the key and looks the file up through the FileManager singleton. For
 * Word, Excel and PowerPoint files it takes the first conversion that exists in PDF, HTML, PNG,
 * JPG order, or else converts to PDF on the spot; other files keep their own extension.
 * getPreviewStream repeats that lookup and then reads either a whole file or one page image. Store
 * and converter exceptions come out as IOException.
 */
package com.callevex.power.previewprovider;

import com.callevex.power.fileconverter.FileConverterException;
import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.OutputType;
import com.callevex.power.filemanager.FileManager;
import com.callevex.power.filemanager.RequestDocInfo;
import com.callevex.power.filepreview.provider.PreviewInfo;
import com.callevex.power.filestore.FileInfo;
import com.callevex.power.filestore.FileStoreException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 预览管理器：通过FileManager确定文件仓库中一个文件的预览形式，并提供预览所需的文件流。
 * 浏览器能直接显示的文件使用原始文件；需要转换的文档使用转换后的文件（pdf、html，
 * 或自动转换策略给出png/jpg时的分页图片）。
 * 分页图片的某一页用“文件key.页码”（页码从0开始）作为key获取。
 */
public final class PreviewManager {
    private static final Logger logger = LoggerFactory.getLogger(PreviewManager.class);

    /**
     * Created eagerly; the class has no instance fields, so the one instance carries no state.
     */
    private static final PreviewManager instance = new PreviewManager();

    // 需要转换后才能预览的文档类型
    private static final List<String> CONVERT_EXTS = Arrays.asList("doc", "docx", "ppt", "pptx", "xls", "xlsx");

    // 依次查找的转换结果类型
    private static final OutputType[] PREVIEW_TYPES = {OutputType.PDF, OutputType.HTML, OutputType.PNG, OutputType.JPG};

    private PreviewManager() {
    }

    public static PreviewManager getInstance() {
        return instance;
    }

    /**
     * 获取文件的预览信息
     *
     * @param key 文件ID，或分页图片的“文件ID.页码”
     * @return 预览信息，预览类型为原始文件或转换后文件的扩展名
     * @throws IOException 文件不存在或读取失败
     */
    public PreviewInfo getPreviewInfo(String key) throws IOException {
        // A key such as "k.3" gives "k"; a key without a dot is used as it is.
        String fileKey = getFileKey(key);
        FileManager manager = FileManager.getInstance();
        try {
            FileInfo fi = manager.getFileInfo(fileKey);
            if (fi == null) {
                throw new FileNotFoundException("文件找不到，可能已经被删除！文件key=" + fileKey);
            }
            PreviewInfo info = new PreviewInfo();
            info.setKey(fi.getKey());
            info.setFileName(fi.getFileName());
            // Lower-cased with the ENGLISH locale so that names like "A.DOCX" match the list
            // whatever the default locale is.
            String ext = FilenameUtils.getExtension(fi.getFileName()).toLowerCase(Locale.ENGLISH);
            info.setViewtype(ext);
            if (CONVERT_EXTS.contains(ext)) {
                for (OutputType type : PREVIEW_TYPES) {
                    // false only looks for results that already exist; nothing is converted in
                    // this loop.
                    RequestDocInfo docInfo = manager.requestTargetTypeFile(fileKey, type, false);
                    // A type is used only when the result is not null, the type is supported, and
                    // at least one file exists.
                    if (docInfo != null && docInfo.isSupportWantType() && docInfo.getWantFilesCount() > 0) {
                        setConverted(info, type, docInfo.getWantFilesCount());
                        return info;
                    }
                }
                // 还没有转换结果（未开启自动转换或转换尚未开始）时，转换成pdf
                logger.info("文件{}尚无转换结果，转换成pdf预览", fileKey);
                // Conversion is now allowed. If it still yields no file, info keeps the original
                // extension and is returned unchanged.
                RequestDocInfo docInfo = manager.requestTargetTypeFile(fileKey, OutputType.PDF, true);
                if (docInfo != null && docInfo.getWantFilesCount() > 0) {
                    setConverted(info, OutputType.PDF, docInfo.getWantFilesCount());
                }
            }
            return info;
        } catch (FileStoreException | FileConverterException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * 获取预览文件流：原始文件、转换后的文件，或分页图片的指定页
     *
     * @param key 文件ID，或分页图片的“文件ID.页码”
     * @return 文件流，调用者负责关闭；找不到预览文件时返回null
     * @throws IOException 文件不存在或读取失败
     */
    public InputStream getPreviewStream(String key) throws IOException {
        // Repeats the full lookup, including any on-demand PDF conversion.
        PreviewInfo info = getPreviewInfo(key);
        FileManager manager = FileManager.getInstance();
        try {
            if (info.isMultiView()) {
                // The page comes from the key's suffix: "k.2" reads page 2, and a key without a
                // suffix reads page 0.
                return manager.getFilePageAsStream(info.getKey(), info.getViewtype(), getPage(key), false);
            }
            // When nothing was converted, viewtype is the file's own extension, so the original
            // file is requested.
            return manager.getFileAsStream(info.getKey(), info.getViewtype(), false);
        } catch (FileStoreException | FileConverterException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void setConverted(PreviewInfo info, OutputType type, int count) {
        info.setViewtype(FileConverterSettings.getTypeExtension(type));
        // Only image results are page-by-page views; PDF and HTML are read as one stream.
        info.setMultiView(OutputType.PNG.equals(type) || OutputType.JPG.equals(type));
        info.setPageCount(count);
    }

    private static String getFileKey(String key) {
        int pos = key.lastIndexOf('.');
        // pos > 0 keeps a key that starts with its only dot whole.
        return pos > 0 ? key.substring(0, pos) : key;
    }

    private static int getPage(String key) {
        int pos = key.lastIndexOf('.');
        // A suffix that is not a number throws NumberFormatException.
        return pos > 0 ? Integer.parseInt(key.substring(pos + 1)) : 0;
    }
}
