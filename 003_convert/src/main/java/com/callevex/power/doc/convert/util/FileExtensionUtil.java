package com.callevex.power.doc.convert.util;

import org.apache.commons.io.FilenameUtils;

/**
 * This is an util class for file extension operation
 * and it can replace the file extension or add one more extension for file name
 */
public class FileExtensionUtil {

    /**
     * Both "pdf" and ".pdf" give a single dot, e.g. "report.doc" becomes "report.pdf".
     */
    public static String replaceExtension(String filename, String newExtension) {
        if (newExtension.startsWith(".")) {
            return FilenameUtils.removeExtension(filename) + newExtension;
        } else {
            return FilenameUtils.removeExtension(filename) + "." + newExtension;
        }
    }

    /**
     * The existing extension is kept, e.g. "report.doc" with "pdf" becomes "report.doc.pdf".
     */
    public static String addExtension(String filename, String newExtension) {
        if (newExtension.startsWith(".")) {
            return filename + newExtension;
        } else {
            return filename + "." + newExtension;
        }
    }

}
