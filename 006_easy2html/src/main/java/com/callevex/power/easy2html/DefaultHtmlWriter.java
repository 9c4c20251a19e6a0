/*
 * Builds a simple UTF-8 HTML page with one centred img per image name, in list order, and places
 * images in a sibling directory named after the HTML file. Image URLs are a configurable prefix,
 * then the image directory's name, then the file name, so with an empty prefix they are relative
 * to the page.
 */
package com.callevex.power.easy2html;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class DefaultHtmlWriter implements IHtmlWriter {
    /**
     * Prepended verbatim to every image URL; empty by default.
     */
    private String imgUrlPrefix = "";
    static final String IMG_DIR_SUFFIX = ".images";

    public String getImgUrlPreFix() {
        return imgUrlPrefix;
    }

    public void setImgUrlPreFix(String prefix) {
        imgUrlPrefix = prefix;
    }

    @Override
    public void write(File imgDir, List<String> imgNameList, File destHtmlFile) throws IOException {
        // Creates parent directories first because FileOutputStream fails when they are missing.
        File parentDir = destHtmlFile.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }
        try (
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(destHtmlFile), "UTF-8"))
        ) {
            writer.write("<html>\n");
            writer.write("<meta http-equiv=Content-Type content=\"text/html;charset=utf-8\">\n");
            writer.write("<body>\n");
            // Alt text is numbered from 1 in list order, so the third name gets "第3页".
            int index = 0;
            for (String fileName : imgNameList) {
                writer.write("<p style=text-align:center;>");
                writer.write("<img src=\"");
                writer.write(resolveImgURL(imgDir, fileName, destHtmlFile));
                writer.write("\"");
                writer.write(" alt=\"");
                writer.write(" 第" + (++index) + "页");
                writer.write("\"/>");
                writer.write("</p>");
                writer.write("<br/>\n");
            }
            writer.write("</body>\n");
            writer.write("</html>\n");
        }
    }

    @Override
    public File resolveImageDir(File destFile) {
        // Appends the suffix to the full path, so out/a.html maps to out/a.html.images.
        return new File(destFile.getAbsolutePath() + IMG_DIR_SUFFIX);
    }

    @Override
    public String resolveImgURL(File imgDir, String imgName, File destHtmlFile) {
        // With an empty prefix, imgDir a.html.images and name 2.jpg give a.html.images/2.jpg; the
        // capacity covers the parts appended below.
        StringBuffer sb = new StringBuffer(imgUrlPrefix.length() + imgDir.getName().length() + imgName.length() + 1);
        sb.append(imgUrlPrefix);
        sb.append(imgDir.getName());
        sb.append("/");
        sb.append(imgName);
        return sb.toString();
    }
}
