/*
 * Static path helpers for the converters: they check a source file's extension and readability,
 * and choose where the HTML output goes.
 */
package com.callevex.power.easy2html;

import java.io.File;
import java.io.IOException;

class ConvertUtil {

    /**
     * Checks in order that the path has an extension, that it names a readable regular file, and
     * that the extension matches an allowed name ignoring case; returns the caller's spelling, so
     * "A.DOCX" with allowed "docx" yields "docx".
     */
    public static String detectSrcFile(String srcPath, String ... allowedExtName) throws Exception {
        String extName = getExtName(srcPath);
        if (extName == null) {
            throw new Exception("无法识别文件类型：" + srcPath);
        }
        File srcFile = new File(srcPath);
        if (!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead()) {
            throw new IOException("无法打开文件" + srcPath);
        }
        for (String wantName : allowedExtName) {
            if (extName.equalsIgnoreCase(wantName)) {
                return wantName;
            }
        }
        throw new Exception("不支持的文件类型：" + srcPath);
    }

    public static String getExtName(String srcPath) {
        if (srcPath == null || !srcPath.contains(".")) {
            return null;
        }
        // Takes the text after the last dot, so "a/report.v2.docx" gives "docx".
        return srcPath.substring(srcPath.lastIndexOf('.')+1);
    }

    public static File prepareDestFile(String srcPath, String destPath){
        File destFile;
        if (destPath == null || destPath.trim().isEmpty()) {
            // With no destination, swaps the extension for html, so "in/a.pdf" becomes
            // "in/a.html".
            destFile = new File(srcPath.substring(0, srcPath.lastIndexOf(".")+1)+"html");
        } else {
            destFile = new File(destPath);
        }
        // Creates missing parent directories so the later write can open the file; a bare file
        // name has no parent and is left alone.
        File rootDir = destFile.getParentFile();
        if (rootDir != null && !rootDir.exists()) {
            rootDir.mkdirs();
        }
        return destFile;
    }
}
