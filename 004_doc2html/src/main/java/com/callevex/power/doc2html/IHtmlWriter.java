package com.callevex.power.doc2html;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Decides where extracted images go, how each is named by index and format, and its URL.
 */
public interface IHtmlWriter {

    void write(File srcFile, List<String> imgNames, File destHtmlFile) throws IOException;

    void write(File srcFile, List<String> imgNames, File destHtmlFile, boolean strict) throws IOException;

    File resolveImageDir(File destHtmlFile);

    String resolveImgURL(File srcWordFile, String imageName, File imgFile);

    String resolveImageName(File srcFile, ImageFormat imageFormat, int index);
}
