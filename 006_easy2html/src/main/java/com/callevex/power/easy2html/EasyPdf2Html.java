/*
 * Renders each PDF page to a JPEG with PDFBox, then has the configured writer build an HTML page
 * showing those images in page order. The image directory comes from the writer, so its
 * resolveImageDir and write must agree on where images live.
 */
package com.callevex.power.easy2html;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pdf转换html
 * 支持pdf的转换
 */
public class EasyPdf2Html extends AbstractDoc2Html {

    private static final Logger logger = LoggerFactory.getLogger(EasyPdf2Html.class);

    public EasyPdf2Html() {
        super();
    }

    @Override
    public void toHtml(String srcPath, String destPath) throws Exception {
        logger.info("开始转换：{}", srcPath);
        File srcFile = new File(srcPath);
        File destFile = ConvertUtil.prepareDestFile(srcPath, destPath);
        convertPDF(srcFile, destFile);
    }

    public void convertPDF(File srcFile, File destFile) throws IOException {
        // The document is closed in the finally below whether rendering or writing fails.
        PDDocument pdf = PDDocument.load(srcFile);
        try {
            PDFRenderer renderer = new PDFRenderer(pdf);
            int pageCount = pdf.getNumberOfPages();
            List<String> imageList = new ArrayList<>(pageCount);
            File imageDir = getWriter().resolveImageDir(destFile);
            imageDir.mkdirs();
            for (int i = 0; i < pageCount; i++) {
                File imageFile = new File(imageDir, (i + 1) + ".jpg");
                // The name is recorded before rendering, so HTML entries stay numbered like the
                // PDF pages even when a page fails.
                imageList.add(imageFile.getName());
                try {
                    // At 200 DPI an A4 page is about 1654 pixels wide, so it is scaled down to
                    // 1000 below.
                    BufferedImage image = renderer.renderImageWithDPI(i, 200, ImageType.RGB);
                    if (image.getWidth() > 1000) {
                        image = resizeImage(image, 1000);
                    }
                    ImageIO.write(image, "JPG", imageFile);
                } catch (IOException e) {
                    logger.error("转换第{}页失败！文件: {}，原因：{}", i+1, srcFile.getAbsolutePath(), e.getMessage());
                }
            }
            getWriter().write(imageDir, imageList, destFile);
        } finally {
            pdf.close();
        }
    }

    /**
     * Scales to the target width keeping the aspect ratio and never enlarges: 1654x2339 becomes
     * 1000x1414, while a 800-wide image keeps 800.
     */
    private static BufferedImage resizeImage(Image image, int width) {
        if (image == null) return null;
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        if (imageWidth <= width) width = imageWidth;
        // Multiplies before dividing so integer division loses only the final fraction.
        int height = imageHeight * width / imageWidth;
        Image newImage = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);

        BufferedImage bImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        Graphics2D gf = bImage.createGraphics();
        gf.dispose();

        gf = bImage.createGraphics();
        gf.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Draws the smoothly scaled image onto an RGB canvas, which ImageIO can write as JPEG
        // since it has no alpha.
        gf.drawImage(newImage,0,0,width,height,null);
        gf.dispose();
        return bImage;
    }

}
