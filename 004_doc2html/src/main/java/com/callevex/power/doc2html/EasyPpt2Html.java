/*
 * Converts a slide show to HTML by drawing each slide onto an image the size of the presentation
 * page, then having the configured writer build the page. Each slide's text runs are set to one
 * font family before it is painted on white and saved in the writer's image directory. Slides that
 * fail are logged and left out, and the slide show is closed once the writer is done.
 */
package com.callevex.power.doc2html;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.sl.usermodel.Shape;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.TextRun;
import org.apache.poi.sl.usermodel.TextShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EasyPpt2Html extends AbstractDoc2Html {

    private static final Logger logger = LoggerFactory.getLogger(EasyPpt2Html.class);

    @Override
    public void toHtml(String srcPath, String destPath, ConvertOptions options) throws Exception {
        logger.info("开始转换：{}", srcPath);

        File destFile = ConvertUtil.prepareDestFile(srcPath, destPath);

        convert(new File(srcPath), destFile, options);
    }

    public void convert(File srcFile, File destFile, ConvertOptions options) throws IOException {
        SlideShow<?, ?> ppt;
        // The input stream closes as soon as the slide show is created; the slide show itself is
        // closed in the finally below.
        try (FileInputStream in = new FileInputStream(srcFile)) {
            ppt = SlideShowFactory.create(in);
        }
        try {
            Dimension pageSize = ppt.getPageSize();
            File imageDir = getWriter().resolveImageDir(destFile);
            imageDir.mkdirs();
            List<String> imageNameList = new ArrayList<>();
            int index = 0;
            for (Slide<?, ?> slide : ppt.getSlides()) {
                try {
                    // index advances before conversion, so a failing slide still uses up its
                    // number and the log reports it. Its name is not listed, so the writer's alt
                    // numbering shifts: if slide 2 fails, slide 3 is labelled page 2.
                    index++;
                    String imageName = convertOnePage(destFile, slide, index, imageDir, pageSize, options.getImageFormat());
                    imageNameList.add(imageName);
                } catch (Exception e) {
                    logger.error("转换第{}页失败！文件: {}，原因：{}", new Object[] {index, srcFile.getAbsolutePath(), e.getMessage()});
                }
            }
            getWriter().write(imageDir, imageNameList, destFile, options.isInlineImage());
        } finally {
            ppt.close();
        }
    }

    private String convertOnePage(File destFile, Slide<?, ?> slide, int index, File imageDir, Dimension pageSize, ImageFormat format) throws IOException {
        // 统一文本字体，避免缺字导致渲染异常
        for (Shape<?, ?> shape : slide.getShapes()) {
            if (shape instanceof TextShape) {
                TextShape<?, ?> textShape = (TextShape<?, ?>) shape;
                List<? extends TextParagraph<?, ?, ?>> paragraphs = textShape.getTextParagraphs();
                for (TextParagraph<?, ?, ?> paragraph : paragraphs) {
                    List<? extends TextRun> runs = paragraph.getTextRuns();
                    for (TextRun run : runs) {
                        run.setFontFamily("宋体");
                    }
                }
            }
        }
        // The image takes the page size as its pixel size, one pixel per page unit.
        BufferedImage img = new BufferedImage(pageSize.width, pageSize.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = img.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // 清除背景
        graphics.setPaint(Color.white);
        // A new TYPE_INT_RGB image starts black, so without this fill any area the slide does not
        // paint would come out black.
        graphics.fill(new Rectangle2D.Float(0, 0, pageSize.width, pageSize.height));
        slide.draw(graphics);

        String extFileName = format.toString();
        // With the default writer the name depends only on index and format, e.g. slide 4 as jpg
        // gives "4.jpg".
        String imageName = getWriter().resolveImageName(destFile, format, index);
        File imageFile = new File(imageDir, imageName);
        ImageIO.write(img, extFileName, imageFile);

        return imageName;
    }

}
