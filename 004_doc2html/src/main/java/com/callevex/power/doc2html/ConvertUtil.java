/*
 * Static helpers for converters: checking a source path, splitting a file name into main name and
 * extension, choosing and preparing the HTML output file, and mapping an image extension to a MIME
 * type.
 */
package com.callevex.power.doc2html;

import java.io.File;
import java.io.IOException;

import org.apache.poi.sl.usermodel.PictureData;

public class ConvertUtil {

    /**
     * 判定给定路径的文件类型是否允许，如果不允许或文件不存在、不可读等异常情况则抛出异常
     *
     * @param srcPath       文件路径
     * @param allowedExtName 允许的扩展名
     * @return 文件真实类型
     * @throws Exception if not exist or not allowed
     */
    public static String detectSrcFile(String srcPath, String... allowedExtName) throws Exception {
        // Checks run in this order: no extension gives the recognition error, then a missing,
        // non-regular or unreadable file gives an IOException, and only then is the extension
        // matched case-insensitively. The result is the allowed name as the caller spelled it,
        // e.g. "A.DOCX" with allowed "docx" returns "docx".
        String extName = getExtName(srcPath);
        if (extName == null) {
            throw new Exception("无法识别文件类型：" + srcPath);
        }

        File srcFile = new File(srcPath);
        if (!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead()) {
            throw new IOException("无法打开文件" + srcPath);
        }

        for (String wantName : allowedExtName) {
            if (extName.equalsIgnoreCase(wantName))
                return wantName;
        }
        throw new Exception("不支持的文件类型：" + srcPath);
    }

    public static String getExtName(String srcPath) {
        if (srcPath == null || !srcPath.contains("."))
            return null;
        // Takes everything after the last dot, so "a.b.pdf" gives "pdf".
        return srcPath.substring(srcPath.lastIndexOf('.') + 1);
    }

    /**
     * 获取主文件名
     *
     * @return 主文件名
     */
    public static String getMainFileName(File file) {
        //文件名去掉后缀名
        int pos = file.getName().lastIndexOf(".");
        // Only the file's own name is searched, from its last dot: "report.v2.pdf" becomes
        // "report.v2", and a name with no dot is returned whole.
        if (pos < 0) {
            return file.getName();
        } else {
            return file.getName().substring(0, pos);
        }
    }

    public static String getMainFileName(String fileName) {
        return getMainFileName(new File(fileName));
    }

    public static File prepareDestFile(String srcPath, String destPath) {
        File destFile;
        //输出文件名为“源文件主文件名+html”
        if (destPath == null || destPath.trim().isEmpty()) {
            // With no usable destPath the output is a relative path in the working directory, e.g.
            // "/data/in/report.pdf" gives "report.html"; such a path has no parent, so the
            // directory step below is skipped.
            destFile = new File(getMainFileName(new File(srcPath)) + ".html");
        }
        else {
            destFile = new File(destPath);
        }
        //确保目标文件所在目录存在
        File rootDir = destFile.getParentFile();
        if (rootDir != null && !rootDir.exists()) {
            rootDir.mkdirs();
        }

        return destFile;
    }

    public static String getMimeType(String fileName) {
        String extName = getExtName(fileName);
        if (extName != null) {
            try {
                // The upper-cased extension must equal a POI PictureType name ("jpg" is JPEG).
                // Otherwise valueOf throws, which is swallowed, and "" is returned.
                String typeName = extName.toUpperCase();
                PictureData.PictureType type = PictureData.PictureType.valueOf("JPG".equals(typeName) ? "JPEG" : typeName);
                return type.contentType;
            }
            catch (Exception e) {
                // 未知的图片类型，返回空字符串
            }
        }
        return "";
    }
}
