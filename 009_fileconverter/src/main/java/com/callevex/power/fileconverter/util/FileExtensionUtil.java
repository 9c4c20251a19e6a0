/*
 * Static helpers that replace or append a file extension, accepting it with or without a leading
 * dot.
 */
package com.callevex.power.fileconverter.util;

import org.apache.commons.io.FilenameUtils;

public class FileExtensionUtil {

    private FileExtensionUtil() {

    }

    public static String replaceExtension(String filename, String newExtension) {
        if (newExtension.startsWith(".")) {
            // Example: "report.docx" with "pdf" gives "report.pdf".
            return FilenameUtils.removeExtension(filename) + newExtension;
        } else {
            return FilenameUtils.removeExtension(filename) + "." + newExtension;
        }
    }

    public static String addExtension(String filename, String newExtension) {
        if (newExtension.startsWith(".")) {
            // Any existing extension is kept: "a.docx" with ".pdf" gives "a.docx.pdf".
            return filename + newExtension;
        } else {
            return filename + "." + newExtension;
        }
    }
}
