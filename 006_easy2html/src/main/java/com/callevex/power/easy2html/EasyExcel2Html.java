/*
 * Excel conversion is delegated entirely to Excel2Html, which writes the destination file itself,
 * so the configured writer is not consulted here.
 */
package com.callevex.power.easy2html;

import com.callevex.power.excel2html.Excel2Html;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel转换html
 * 支持xls、xlsx的转换
 */
public class EasyExcel2Html extends AbstractDoc2Html {

    private static final Logger logger = LoggerFactory.getLogger(EasyExcel2Html.class);

    public EasyExcel2Html() {
        super();
    }

    @Override
    public void toHtml(String srcPath, String destPath) throws IOException {
        logger.info("开始转换：{}", srcPath);
        File destFile = ConvertUtil.prepareDestFile(srcPath, destPath);
        convert(new File(srcPath), destFile);
    }

    public static void convert(File srcFile, File destFile) throws IOException {
        Excel2Html toHtml = Excel2Html.create(srcFile);
        try {
            toHtml.toFile(destFile);
        } finally {
            // Closed in finally so the converter is released even when writing fails.
            toHtml.close();
        }
    }
}
