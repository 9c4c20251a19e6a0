/*
 * Holds process-wide document conversion settings in static volatile fields, so a value written by
 * any setter is seen by every thread that reads it afterwards. The OpenOffice directory and
 * pdf2htmlEX executable setters check the file system first, and if the check fails they throw
 * IllegalArgumentException and keep the previous value. The ports and original-file flag are
 * stored as given. Both paths stay null until they are set.
 */
package com.callevex.power.doc.convert;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalConvertSettings {
    /**
     * The logger is created for DocConvertService, so this class's errors are logged under that
     * class's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(DocConvertService.class);

    // 任务文件的扩展名
    public static final String TASK_FILE_EXT = "task";
    // OpenOffice安装目录
    private static volatile String openOfficePath = null;
    // OpenOffice后台服务接口端口号
    private static volatile int[] openOfficePorts = new int[]{45111, 45112};
    // pdf2htmlEx可执行程序路径，包含文件名
    private static volatile String pdf2HtmlExePath = null;
    // 是否同时存储原始文件，默认为true
    private static volatile boolean alsoStorageOriginalFile = true;

    private GlobalConvertSettings() {
    }

    public static String getOpenOfficePath() {
        return openOfficePath;
    }

    public static void setOpenOfficePath(String openOfficePath) {
        // A null argument makes the File constructor throw NullPointerException rather than the
        // IllegalArgumentException below.
        File opfFile = new File(openOfficePath);
        if (opfFile.exists() && opfFile.isDirectory()) {
            GlobalConvertSettings.openOfficePath = openOfficePath;
        } else {
            String message = "OpenOffice安装目录设置错误，找不到目录：" + openOfficePath;
            throw new IllegalArgumentException(message);
        }
    }

    public static int[] getOpenOfficePorts() {
        // Returns the stored array itself, so changing its elements changes the shared setting.
        return openOfficePorts;
    }

    public static void setOpenOfficePorts(int[] openOfficePorts) {
        // The array is stored without any check for null, empty or duplicate ports.
        GlobalConvertSettings.openOfficePorts = openOfficePorts;
    }

    public static String getPdf2HtmlExePath() {
        return pdf2HtmlExePath;
    }

    public static void setPdf2HtmlExePath(String pdf2HtmlExePath) {
        File file = new File(pdf2HtmlExePath);
        // 存在且是文件并可执行
        if (file.exists() && file.isFile() && file.canExecute()) {
            GlobalConvertSettings.pdf2HtmlExePath = pdf2HtmlExePath;
        } else {
            String loggerMessage = "PDF2HtmlEx可执行程序路径设置错误：{}";
            logger.error(loggerMessage, pdf2HtmlExePath);
            // The exception message puts the path into the same template used for the log, so both
            // show the same text.
            String exceptionMessage = loggerMessage.replace("{}", pdf2HtmlExePath);
            throw new IllegalArgumentException(exceptionMessage);
        }
    }

    public static boolean isAlsoStorageOriginalFile() {
        return alsoStorageOriginalFile;
    }

    public static void setAlsoStorageOriginalFile(boolean alsoStorageOriginalFile) {
        GlobalConvertSettings.alsoStorageOriginalFile = alsoStorageOriginalFile;
    }
}
