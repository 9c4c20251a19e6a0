/*
 * Defines the Word-to-HTML contract. The toHtml overloads take a source and a destination path,
 * plus an optional image format, an inline-image flag or a full options object, and accessors
 * expose the image writer and the default options.
 */
package com.callevex.power.doc2html;

/**
 * @desc:     将doc、docx格式的word文档转换为html文件
 */
interface IDocToHtml {

    void toHtml(String srcPath, String destPath) throws Exception;

    void toHtml(String srcPath, String destPath, ConvertOptions options) throws Exception;

    void toHtml(String srcPath, String destPath, boolean isInlineImage) throws Exception;

    void toHtml(String srcPath, String destPath, ImageFormat imageFormat) throws Exception;

    void toHtml(String srcPath, String destPath, ImageFormat imageFormat, boolean isInlineImage) throws Exception;

    IHtmlWriter getWriter();

    void setWriter(IHtmlWriter htmlWriter);

    ConvertOptions getConvertOptions();

    void setConvertOptions(ConvertOptions convertOptions);

}
