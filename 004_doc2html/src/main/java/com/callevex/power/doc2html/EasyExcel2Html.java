/*
 * Converts a spreadsheet to HTML by resolving the destination file and passing it, with the source
 * file, to Excel2Html, which writes the output.
 */
package com.callevex.power.doc2html;

import com.callevex.power.excel2html.Excel2Html;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EasyExcel2Html extends AbstractDoc2Html {
    private static final Logger logger = LoggerFactory.getLogger(EasyExcel2Html.class);

    @Override
    public void toHtml(String srcPath, String destPath, ConvertOptions options) throws IOException {
        logger.info("开始转换：{}", srcPath);

        // A blank destPath becomes the source's main name plus ".html".
        File destFile = ConvertUtil.prepareDestFile(srcPath, destPath);

        convert(new File(srcPath), destFile);
    }

    @Override
    public void toHtml(String srcPath, String destPath, ImageFormat format, boolean isInlineImage) throws IOException {
        logger.info("开始转换：{}", srcPath);

        File destFile = ConvertUtil.prepareDestFile(srcPath, destPath);
        convert(new File(srcPath), destFile);
    }

    public static void convert(File srcFile, File destFile) throws IOException {
        Excel2Html toHtml = Excel2Html.create(srcFile);
        try {
            // close sits in finally so the workbook is released even when writing fails.
            toHtml.toFile(destFile);
        }
        finally {
            toHtml.close();
        }
    }

}
