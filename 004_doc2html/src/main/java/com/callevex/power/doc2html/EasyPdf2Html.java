/*
 * Converts a PDF to HTML by rendering each page to an image file and then having the configured
 * writer build the page that shows them. Pages are rendered at 200 DPI, narrowed to at most 1000
 * pixels wide, and saved in the writer's image directory under names the writer chooses. The
 * document stays open until the writer has finished and is closed in a finally block.
 */
package com.callevex.power.doc2html;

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

public class EasyPdf2Html extends AbstractDoc2Html {

    private static final Logger logger = LoggerFactory.getLogger(EasyPdf2Html.class);

    @Override
    public void toHtml(String srcPath, String destPath, ConvertOptions options) throws Exception {
        logger.info("开始转换：{}", srcPath);

        File srcFile = new File(srcPath);

        File destFile = ConvertUtil.prepareDestFile(srcPath, destPath);

        convertPDF(srcFile, destFile, options);
    }

    public void convertPDF(File srcFile, File destFile, ConvertOptions options) throws IOException {
        PDDocument pdf = PDDocument.load(srcFile);
        try {
            PDFRenderer renderer = new PDFRenderer(pdf);
            //获取pdf总页数
            int pageCount = pdf.getNumberOfPages();

            List<String> imageList = new ArrayList<>(pageCount);

            File imageDir = getWriter().resolveImageDir(destFile);
            imageDir.mkdirs();
            for (int i = 0; i < pageCount; i++) {
                File imageFile = new File(imageDir, getWriter().resolveImageName(destFile, options.getImageFormat(), i + 1));
                // The name is listed before rendering, so a page that fails still keeps its place
                // and number in the HTML.
                imageList.add(imageFile.getName());
                try {
                    BufferedImage image = renderer.renderImageWithDPI(i, 200, ImageType.RGB);
                    // Only wider images are scaled, keeping proportions: a 1653 by 2339 render
                    // becomes 1000 by 2339*1000/1653 = 1415 pixels.
                    if (image.getWidth() > 1000) {
                        image = resizeImage(image, 1000);
                    }
                    ImageIO.write(image, options.getImageFormat().toString(), imageFile);
                } catch (IOException e) {
                    logger.error("转换第{}页失败！文件: {}，原因：{}", new Object[] {(i + 1), srcFile.getAbsolutePath(), e.getMessage()});
                }
            }
            getWriter().write(imageDir, imageList, destFile, options.isInlineImage());
        } finally {
            pdf.close();
        }
    }

    /**
     * 缩放Image
     */
    private static BufferedImage resizeImage(Image image, int width) {
        if (image == null) {
            return null;
        }

        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);

        //图片宽度小于指定宽度， 则使用图片原始宽度
        if (imageWidth <= width) {
            width = imageWidth;
        }
        // Integer arithmetic: the height shrinks by the same ratio as the width and is truncated.
        int height = imageHeight * width / imageWidth;

        Image newImage = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        // RGB without alpha; the scaled image is then drawn onto it with bilinear interpolation.
        BufferedImage bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = bImage.createGraphics();
        graphics.dispose();

        graphics = bImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(newImage, 0, 0, width, height, null);
        graphics.dispose();

        return bImage;
    }

}
