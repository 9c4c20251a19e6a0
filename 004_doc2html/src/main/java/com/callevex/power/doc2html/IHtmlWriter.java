/*
 * Decides how extracted images are stored and linked: the image folder for an HTML file, the name
 * for each image, the URL the page uses, and writing the list of images out.
 */
package com.callevex.power.doc2html;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface IHtmlWriter {

    void write(File imgDir, List<String> imgNameList, File destHtmlFile) throws IOException;

    void write(File imgDir, List<String> imgNameList, File destHtmlFile, boolean isInlineImage) throws IOException;

    File resolveImageDir(File destHtmlFile);

    String resolveImgURL(File imgDir, String imgName, File destHtmlFile);

    String resolveImageName(File destFile, ImageFormat imageFormat, int index);
}
