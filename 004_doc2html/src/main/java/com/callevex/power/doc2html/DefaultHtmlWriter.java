/*
 * Writes an HTML page that shows one centered image per page, either embedding each image file as
 * a base64 data URL or linking to it through a URL built from the image directory's name. It also
 * decides where converters put images: a directory beside the HTML file, with names made from page
 * number and format. Converters call resolveImageDir and resolveImageName while rendering, then
 * pass the directory and name list to write.
 */
package com.callevex.power.doc2html;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认的Html Writer实现
 **/
public class DefaultHtmlWriter implements IHtmlWriter {

    private static final Logger logger = LoggerFactory.getLogger(DefaultHtmlWriter.class);

    /**
     * Prepended to image links only when images are not inlined; an empty prefix leaves links
     * relative to the HTML file, since the image directory sits beside it.
     */
    private String imgUrlPrefix = "";

    public String getImgUrlPreFix() {
        return imgUrlPrefix;
    }

    public void setImgUrlPreFix(String prefix) {
        this.imgUrlPrefix = prefix;
    }

    static final String IMG_DIR_SUFFIX = ".images";

    @Override
    public void write(File imgDir, List<String> imgNameList, File destHtmlFile) throws IOException {
        write(imgDir, imgNameList, destHtmlFile, true);
    }

    @Override
    public void write(File imgDir, List<String> imgNameList, File destHtmlFile, boolean isInlineImage) throws IOException {
        //确保目标文件所在目录存在
        File parentDir = destHtmlFile.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }

        // The file is truncated and written as UTF-8, matching the charset declared in the meta
        // line.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destHtmlFile), "UTF-8"))) {
            writer.write("<html>\n");
            //必须加上这句，否则可能会出现中文乱码问题
            writer.write("<meta http-equiv=Content-Type content=\"text/html;charset=utf-8\">\n");
            writer.write("<body>\n");
            // The alt text counts images written, starting at 1, so the Nth list entry is labelled
            // page N whatever its file name.
            int index = 0;
            for (String fileName : imgNameList) {
                writer.write("<p style=text-align:center;>");
                writer.write("<img src=\"");

                if (isInlineImage) {
                    writeBase64String(imgDir, fileName, writer);
                }
                else {
                    writer.write(resolveImgURL(imgDir, fileName, destHtmlFile));
                }

                writer.write("\"");
                writer.write(" alt=\"");
                writer.write(" 第");
                writer.write(String.valueOf(++index));
                writer.write("页\"/>");
                writer.write("</p>");
                writer.write("<br/>\n");
            }
            writer.write("</body>\n");
            writer.write("</html>\n");
        }
    }

    private void writeBase64String(File imgDir, String imgName, BufferedWriter writer) {
        File img = new File(imgDir, imgName);
        // A missing or unreadable image is only logged; the img tag around it is still written,
        // with no data in its src.
        if (!img.exists() || !img.canRead()) {
            logger.error("找不到图像文件或无法打开:{}/{}", imgDir.getPath(), imgName);
            return;
        }
        // 缓冲区大小为3的倍数，分段编码后可直接拼接
        byte[] buffer = new byte[3000];
        Base64.Encoder encoder = Base64.getMimeEncoder();
        try (FileInputStream fin = new FileInputStream(img)) {
            String mimeType = ConvertUtil.getMimeType(imgName);
            writer.write("data:");
            writer.write(mimeType);
            writer.write(";base64,");
            int len;
            while ((len = fin.read(buffer)) >= 0) {
                writer.write(encoder.encodeToString(Arrays.copyOf(buffer, len)));
            }
        } catch (Exception e) {
            logger.error("对文件进行Base64编码失败", e);
        }
    }

    @Override
    public File resolveImageDir(File destFile) {
        // The directory sits beside the HTML file, e.g. "/out/a.html" gives "/out/a.html.images".
        return new File(destFile.getAbsolutePath() + IMG_DIR_SUFFIX);
    }

    @Override
    public String resolveImgURL(File imgDir, String imgName, File destHtmlFile) {
        // Joins prefix, the image directory's own name and the image name, e.g. an empty prefix
        // gives "a.html.images/1.jpg", which resolves beside the HTML file.
        StringBuffer sb = new StringBuffer(imgUrlPrefix.length() + imgDir.getName().length() + imgName.length() + 1);
        sb.append(imgUrlPrefix);
        sb.append(imgDir.getName());
        sb.append("/");
        sb.append(imgName);
        return sb.toString();
    }

    @Override
    public String resolveImageName(File destFile, ImageFormat format, int page) {
        StringBuffer sb = new StringBuffer(destFile.getName().length() + 10);
        // The name depends only on the page number and the format's string form, e.g. page 3 with
        // jpg gives "3.jpg", so documents' images are told apart only by their directories.
        sb.append(page).append(".").append(format.toString());
        return sb.toString();
    }

}
