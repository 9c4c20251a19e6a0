/*
 * Converts a PDF or office file with Doc2HtmlFactory into HTML with page images, or into page
 * images only when the destination extension is png or jpg. The extension picks the mode:
 * image-only output turns inlining off and sets the image format. After conversion an image-only
 * result deletes the HTML page and returns the image directory resolved by the settings' HTML
 * writer; otherwise destFile is returned.
 */
package com.callevex.power.fileconverter.impl;

import com.callevex.power.doc2html.ConvertOptions;
import com.callevex.power.doc2html.Doc2HtmlFactory;
import com.callevex.power.doc2html.ImageFormat;
import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.IFileConverter;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pdf/office文档转换为由各页图片组成的html，或只保留各页图片（目标为png、jpg时）
 * <p>
 * 图片目录与图片名由配置中的htmlWriter决定：目标key.png的图片在key.png.dir目录中，名为key.N.png
 */
public class Doc2MultiplePicHtmlConverter implements IFileConverter {

    private static final Logger logger = LoggerFactory.getLogger(Doc2MultiplePicHtmlConverter.class);

    /** 图片是否以base64内嵌到html中 */
    private final boolean isInlineImage;

    public Doc2MultiplePicHtmlConverter() {
        this(true);
    }

    public Doc2MultiplePicHtmlConverter(boolean isInlineImage) {
        this.isInlineImage = isInlineImage;
    }

    @Override
    public File convert(File srcFile, File destFile, FileConverterSettings settings) throws Exception {
        // Lower-casing lets names such as A.PNG also select image output.
        String destExt = FilenameUtils.getExtension(destFile.getName()).toLowerCase();
        boolean isImageOnly = "png".equals(destExt) || "jpg".equals(destExt);

        ConvertOptions options = new ConvertOptions();
        // Inlining as base64 applies only to HTML output; image-only output needs separate image
        // files.
        options.setInlineImage(isInlineImage && !isImageOnly);
        if (isImageOnly) {
            options.setImageFormat(ImageFormat.valueOf(destExt));
        }
        // Doc2HtmlFactory的转换器为各线程共用，转换期间不能被其他线程改写writer和options
        synchronized (Doc2HtmlFactory.class) {
            Doc2HtmlFactory.convertToHtml(srcFile.getAbsolutePath(), destFile.getAbsolutePath(), settings.getHtmlWriter(), options);
        }
        if (!isImageOnly) {
            return destFile;
        }

        // 目标为图片时，结果是图片目录，不保留html页面
        FileUtils.deleteQuietly(destFile);
        File imageDir = settings.getHtmlWriter().resolveImageDir(destFile);
        logger.info("转换为图片完毕，图片目录：{}", imageDir.getAbsolutePath());
        return imageDir;
    }
}
