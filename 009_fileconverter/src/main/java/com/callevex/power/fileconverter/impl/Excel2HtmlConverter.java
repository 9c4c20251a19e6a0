/*
 * Converts one Excel file to a single HTML file: it opens the source, copies the header,
 * hidden-content and single-tab options and the template from the settings, writes destFile and
 * returns it. The finally block closes the converter even when writing fails.
 */
package com.callevex.power.fileconverter.impl;

import com.callevex.power.excel2html.Excel2Html;
import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.IFileConverter;

import java.io.File;

/**
 * Excel(xls/xlsx)转换为单个html文件，使用配置中的Excel选项和html模板
 */
public class Excel2HtmlConverter implements IFileConverter {

    @Override
    public File convert(File srcFile, File destFile, FileConverterSettings settings) throws Exception {
        Excel2Html toHtml = Excel2Html.create(srcFile);
        try {
            toHtml.setShowHeaders(settings.isExcel2HtmlShowHeaders());
            toHtml.setShowHiddenContent(settings.isExcel2htmlShowHiddenContent());
            toHtml.setHideSheetTabIfOnlyOne(settings.isExcel2HtmlHideTabIfOnlyOne());
            // 未设置模板时为null，使用默认模板
            toHtml.setHtmlTemplate(settings.getExcel2HtmlTemplate());
            toHtml.toFile(destFile);
        } finally {
            toHtml.close();
        }
        return destFile;
    }
}
