/*
 * Turns each slide of a ppt or pptx into a PNG drawn by Apache POI at the show's page size, then
 * has the configured writer produce an HTML page listing those images. Slides are handled one at a
 * time; a failing slide is logged and left out, so the HTML lists only images that were written.
 */
package com.callevex.power.easy2html;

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

/**
 * ppt/pptx转换html
 * 支持ppt/pptx的转换；
 * 原理：根据ppt每页内容生成图片文件，页面中插入图片
 */
public class EasyPpt2Html extends AbstractDoc2Html {
    private static final Logger logger = LoggerFactory.getLogger(EasyPpt2Html.class);

    public EasyPpt2Html() {
        super();
    }

    @Override
    public void toHtml(String srcPath, String destPath) throws Exception {
        logger.info("开始转换：{}", srcPath);
        File destFile = ConvertUtil.prepareDestFile(srcPath, destPath);
        convert(new File(srcPath), destFile);
    }

    public void convert(File srcFile, File destFile) throws IOException {
        SlideShow<?, ?> ppt;
        // The stream is closed as soon as the slide show is built; the show itself is closed in
        // the finally below.
        try (FileInputStream in = new FileInputStream(srcFile)) {
            ppt = SlideShowFactory.create(in);
        }
        try {
            Dimension pgsize = ppt.getPageSize();
            File imageDir = getWriter().resolveImageDir(destFile);
            imageDir.mkdirs();
            List<String> imageNameList = new ArrayList<>();
            int index = 0;
            for (Slide<?, ?> slide : ppt.getSlides()) {
                try {
                    // index is incremented before the call, so file names start at 1.png, and a
                    // skipped slide leaves a gap such as 1.png, 3.png.
                    imageNameList.add(convertOnePage(slide, ++index, imageDir, pgsize));
                } catch (Exception e) {
                    logger.error("转换第{}页失败！文件: {}，原因：{}", index, srcFile.getAbsolutePath(), e.getMessage());
                }
            }
            getWriter().write(imageDir, imageNameList, destFile);
        } finally {
            ppt.close();
        }
    }


    /**
     * Rewrites the font of every text run before drawing so rendering uses that font; the source
     * file is never saved, so only the in-memory slide changes.
     */
    private String convertOnePage(Slide<?, ?> slide, int index, File imageDir, Dimension pgsize) throws IOException {
        // 将所有文本的字体设置为宋体
        for (Shape<?,?> shape : slide.getShapes()) {
            if (shape instanceof TextShape){
                for(TextParagraph<?,?,?> p : ((TextShape<?,?>) shape).getTextParagraphs()){
                    for(TextRun r : p.getTextRuns()){
                        r.setFontFamily("宋体");
                    }
                }
            }
        }
        // One pixel per point of the page size, e.g. 720x540 for a 4:3 show.
        BufferedImage img = new BufferedImage(pgsize.width, pgsize.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = img.createGraphics();
        //clear the drawing area
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Fills white first because a fresh TYPE_INT_RGB image is black, which would show through
        // slides without a background.
        graphics.setPaint(Color.white);
        graphics.fill(new Rectangle2D.Float(0, 0, pgsize.width, pgsize.height));

        slide.draw(graphics);
        // The name is relative to imageDir, matching what the writer expects in its list.
        String imageName = index + ".png";
        File imageFile = new File(imageDir, imageName);
        ImageIO.write(img, "png", imageFile);
        return imageName;
    }
}
