/*
 * Writes DOCX images as files under one image directory and tells the converter which src to put
 * in the HTML for each one. extract and resolve both keep only the part of the path after the last
 * slash, so a stored file and its link name the same file.
 */
package com.callevex.power.doc2html.word;

import com.callevex.power.doc2html.IHtmlWriter;

import fr.opensagres.poi.xwpf.converter.core.FileImageExtractor;
import fr.opensagres.poi.xwpf.converter.core.IURIResolver;

import java.io.File;
import java.io.IOException;

/**
 * DOCX图像文件处理器
 */
public class DocxFileImageHandler extends FileImageExtractor implements IURIResolver {
    private IHtmlWriter writer;
    private File imageDir;
    private File destHtmlFile;

    /**
     * With a writer, resolve hands URL building to it; the two-argument constructor leaves writer
     * null and so gets a plain relative link.
     */
    public DocxFileImageHandler(IHtmlWriter writer, File imageDir, File destHtmlFile) {
        super(imageDir);
        this.writer = writer;
        this.imageDir = imageDir;
        this.destHtmlFile = destHtmlFile;
    }

    public DocxFileImageHandler(File imageDir, File destHtmlFile) {
        super(imageDir);
        this.imageDir = imageDir;
        this.destHtmlFile = destHtmlFile;
    }

    @java.lang.Override
    public void extract(String imagePath, byte[] imageData) throws IOException {
        super.extract(imagePath.substring(imagePath.lastIndexOf("/") + 1),
                imageData);
    }

    @Override
    public String resolve(String uri) {
        String imageName = uri.substring(uri.lastIndexOf("/") + 1);
        if (writer != null) {
            return writer.resolveImgURL(imageDir, imageName, destHtmlFile);
        } else {
            // Without a writer the link is the directory's own name plus the file name, e.g.
            // imageDir .../report_files and uri word/media/image1.png give
            // report_files/image1.png.
            StringBuffer sb = new StringBuffer(imageDir.getName().length() + imageName.length() + 1);
            sb.append(imageDir.getName());
            sb.append("/");
            sb.append(imageName);
            return sb.toString();
        }
    }
}
