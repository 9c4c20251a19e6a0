/*
 * Renders PDF pages to images with ICEpdf, either one image file per page or one tall image with
 * the pages stacked top to bottom. The toPng and toImg overloads all end in the three-argument
 * toImg, which writes page i as base.i.format. The toSinglePng overloads end in toSingleImg, which
 * joins all pages into one picture. convert is the IDocConverter entry point: it creates a
 * directory named after the destination and fills it through toImg.
 */
package com.callevex.power.doc.convert.impl;

import com.callevex.power.doc.convert.DocConvertException;
import com.callevex.power.doc.convert.DocConvertSettings;
import com.callevex.power.doc.convert.IDocConverter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.util.GraphicsRenderingHints;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pdf转图片<p>
 *    1: 把pdf转换为png或其他图片格式，每一页就生成一张图片，于是一个pdf文档最终就会生成很多的图片
 *    2：把pdf转换为一张长图，即把转换出來的多张图片最终合并成一张图片，里面包含pdf中所有页的内容
 */
public class Pdf2ImgConverter implements IDocConverter {

    private static Logger logger = LoggerFactory.getLogger(Pdf2ImgConverter.class);

    /**
     * 直接新建目录，调用toImg方法转换。使用原文件名创建目录。<p>
     * 不建议使用，因为目录会与其他文件的名称混在一起。<p>
     * @param pdfPath pdf文档的路径<p>
     * @return 文档有几页，就一共生成多少张图片<p>
     * @throws DocConvertException  转换异常.<p>
     */
    public static int toPng(String pdfPath) throws DocConvertException {
        // removeExtension keeps the directory, so /docs/a.pdf gives imgFilePath /docs/a and the
        // images land directly in /docs as a.0.png, a.1.png and so on.
        return toImg(pdfPath, FilenameUtils.removeExtension(pdfPath), "png");
    }

    /**
     * 直接新建目录，调用toImg方法转换成指定格式的图片。使用原文件名创建目录。<p>
     * 不建议使用，因为目录会与其他文件的名称混在一起。<p>
     * @param pdfPath 
     * @param format 
     * @return 文档有几页，就一共生成多少张图片<p>
     * @throws DocConvertException  转换异常.<p>
     */
    public static int toImg(String pdfPath, String format) throws DocConvertException {
        return toImg(pdfPath, FilenameUtils.removeExtension(pdfPath), format);
    }

    /**
     *
     * @param pdfPath 要转为图片的pdf文档路径<p>
     * @param imgFilePath 生成图片的保存路径，多页则生成多个文件<p>
     * @return 文档有几页，就一共生成多少张图片<p>
     * @throws DocConvertException
     */
    public static int toPng(String pdfPath, String imgFilePath) throws DocConvertException {
        return toImg(pdfPath, imgFilePath, "png");
    }


    /**
     * 把pdf转換為圖片<p/>
     * @param pdfFile 要读取的pdf文档的完整路径<p>
     * @param imgFilePath 要生成的图片文件（生成图片的保存路径，多页则生成多个文件）的完整路径<p>
     * @param format 文件生成图片的格式，默认是png<p>
     * @return 文件有几页，就一共生成多少张图片<p>
     * @throws DocConvertException  转换异常.<p>
     */
    public static int toImg(String pdfFile, String imgFilePath, String format) throws DocConvertException {
        logger.info("开始转换{}到{}格式...", pdfFile, format);
        // The English locale keeps lowercasing unaffected by locales with special casing rules
        // such as Turkish; only the name is checked, not the file content.
        if (pdfFile.toLowerCase(Locale.ENGLISH).endsWith(".pdf") == false) {
            throw new DocConvertException("请检查参数pdfName文件名是否以.pdf结尾！ ");
        }
        Document document = new Document();
        try {
            // setFile opens and parses the PDF; a failure is rethrown as DocConvertException
            // carrying only the message, and nothing is disposed on this path.
            document.setFile(pdfFile);
        } catch (Exception e) {
            logger.error("无法转换该文件{}", pdfFile, e);
            throw new DocConvertException("无法转换文件" + pdfFile + ", " + e.getMessage());
        }

        String picFormat = "png";
        // Only null falls back to png; any other value serves both as the file extension and as
        // the ImageIO format name.
        if (format != null) {
            picFormat = format;
        }

        // Scale 1.3 enlarges every page by 30 percent over scale 1, and rotation 0 keeps pages
        // upright.
        float scale = 1.3f;// 缩放比例
        float rotation = 0f;// 旋转角度
        // imgFilePath is split into a directory and a base name with its extension dropped, e.g.
        // /out/a.png.dir/a.png gives directory /out/a.png.dir/ and base a.
        File saveDir = new File(FilenameUtils.getFullPath(imgFilePath));
        String baseImageName = FilenameUtils.getBaseName(imgFilePath);
        try {
            // forceMkdir creates missing parents and succeeds when the directory already exists;
            // on failure the open document is disposed before throwing.
            FileUtils.forceMkdir(saveDir);
        } catch (IOException e1) {
            document.dispose();
            throw new DocConvertException("创建图像文件目录失败：" + saveDir.getAbsolutePath(), e1);
        }

        int pages = document.getNumberOfPages();
        for (int i = 0; i < pages; i++) {
            // Pages are rendered and written one at a time, each image flushed afterwards, so
            // toImg keeps only the current page's image, unlike toSingleImg, which keeps them all.
            BufferedImage image = (BufferedImage) document.getPageImage(i, GraphicsRenderingHints.SCREEN,
                    Page.BOUNDARY_CROPBOX, rotation, scale);
            try {
                // Page indexes start at 0, so a three-page file with base a and format png yields
                // a.0.png, a.1.png and a.2.png.
                String newFileName = baseImageName + "." + i + "." + picFormat;
                File pageFile = new File(saveDir, newFileName);
                FileUtils.deleteQuietly(pageFile);
                ImageIO.write(image, picFormat, pageFile);
            } catch (IOException e) {
                // A page whose write fails ends the conversion, so the count returned is always
                // the number of images written.
                logger.error("第{}页转换失败", i, e);
                document.dispose();
                throw new DocConvertException("第" + i + "页转换失败：" + e.getMessage(), e);
            }
            image.flush();
        }
        document.dispose();
        logger.info("转换图片成功，共{}页", pages);
        return pages;
    }

    /**
     * 把pdf转换为单张PNG图片，有多个页，则图片由上至下依次拼接。直接新建目录，调用toSinglePng方法转换<p>
     * 不建议使用，因为目录会与其他文件的名称混在一起。<p>
     * @param pdfFile
     * @param imgFilePath
     * @throws DocConvertException
     */
    public static void toSinglePng(String pdfFile, String imgFilePath) throws DocConvertException {
        toSingleImg(pdfFile, imgFilePath, "png");
    }

    /**
     * 把pdf转换为单张PNG图片，有多个页，则图片由上至下依次拼接。直接新建目录，调用toSinglePng方法转换<p/>
     * 不建议使用，因为目录会与其他文件的名称混在一起。<p/>
     * @param pdfFile
     * @throws DocConvertException
     */
    public static void toSinglePng(String pdfFile) throws DocConvertException {
        // removeExtension keeps the directory, so /docs/a.pdf is written as /docs/a.png.
        toSingleImg(pdfFile, FilenameUtils.removeExtension(pdfFile), "png");
    }

    /**
     * 把pdf转换为单个图片文件，有多个页，则图片由上至下依次拼接<p>
     * @param pdfFile pdf文档的完整路径名<p>
     * @param imgFilePath 图片文件的完整路径名（保存路径），扩展名不起作用，最终格式由format决定<p>
     * @param format 图片输出格式，默认是png<p>
     * @throws DocConvertException  转换异常.<p>
     */
    public static void toSingleImg(String pdfFile, String imgFilePath, String format) throws DocConvertException {
        logger.info("开始转换{}到单文件{}格式...", pdfFile, format);
        if(pdfFile.toLowerCase(Locale.ENGLISH).endsWith(".pdf") == false) {
            throw new DocConvertException("请检查参数pdfName文件名是否以.pdf结尾！");
        }

        String picFormat = "png";
        if(format != null) {
            picFormat = format;
        }

        Document document = new Document();
        try {
            document.setFile(pdfFile);
        } catch (Exception e) {
            logger.error("无法转换该文件{}", pdfFile, e);
            throw new DocConvertException("无法转换文件" + pdfFile + ", " + e.getMessage());
        }
        // Scale 2, above toImg's 1.3, gives each page twice its scale-1 size in the joined image.
        float scale = 2f;// 缩放比例
        float rotation = 0f;// 旋转角度
        List<BufferedImage> bufferImgList = new ArrayList<BufferedImage>();
        // Every page image stays in the list until the join is done, so memory grows with page
        // count; the document is disposed once all pages are rendered.
        for (int i = 0; i < document.getNumberOfPages(); i++) {
            BufferedImage image = (BufferedImage)
                    document.getPageImage(i, GraphicsRenderingHints.SCREEN, Page.BOUNDARY_CROPBOX, rotation, scale);

            bufferImgList.add(image);
        }
        document.dispose();

        File saveDir = new File(FilenameUtils.getFullPath(imgFilePath));
        String baseImageName = FilenameUtils.getBaseName(imgFilePath);
        // Only the base name of imgFilePath is used, so the output extension always comes from
        // format: /out/x.jpg with format png gives /out/x.png.
        String imgName = baseImageName + "." + picFormat;

        int height = 0;  // 总高度
        int width = 0;   // 总宽度
        int tempHeight = 0; // 临时的高度
        int pageHeight = 0; // 当前图片的高度
        int picNum = bufferImgList.size();
        int[] heightArray = new int[picNum];
        int[] widthArray = new int[picNum];
        BufferedImage buffer = null;
        List<int[]> imgRGB = new ArrayList<int[]>();
        for (int i = 0; i < picNum; i++) {
            buffer = bufferImgList.get(i);
            heightArray[i] = buffer.getHeight();// 图片高度
            tempHeight = buffer.getHeight();// 图片高度
            // Each page is read at its own width; the result is as wide as the widest page, and
            // narrower pages leave the rest of their rows unfilled (black).
            widthArray[i] = buffer.getWidth();// 图片宽度
            // Worked example: pages of 1224x1584 and 1584x1224 give a canvas 1584 wide and 2808
            // tall.
            if (widthArray[i] > width) width = widthArray[i];
            height += tempHeight; // 获取总长
            int[] pageRGB = new int[widthArray[i] * tempHeight];// 从图片中读取RGB
            // getRGB fills pageRGB row by row with a scan length equal to the page width, and
            // setRGB below reads it back with the same stride.
            pageRGB = buffer.getRGB(0, 0, widthArray[i], tempHeight, pageRGB, 0, widthArray[i]);
            imgRGB.add(pageRGB);
        }
        tempHeight = 0;// 取得初始高度
        BufferedImage imageResult = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < picNum; i++) {
            pageHeight = heightArray[i];
            // Each page is placed at x 0 and the running offset, so in the example the second page
            // starts at y 1584.
            imageResult.setRGB(0, tempHeight, widthArray[i], pageHeight, imgRGB.get(i), 0, widthArray[i]);// 写入流中
            tempHeight += pageHeight;
        }

        // Unlike toImg, this method does not create saveDir, so the directory must already exist.
        File outFile = new File(saveDir, imgName);
        try {
            FileUtils.deleteQuietly(outFile);
            ImageIO.write(imageResult, picFormat, outFile);
        } catch (IOException e) {
            logger.error("输出图片文件时发生异常：", pdfFile, e);
            throw new DocConvertException("输出图片文件时发生异常:" + pdfFile + ", " + e.getMessage());
        }
        imageResult.flush();
    }

    @Override
    public File convert(File srcFile, File destFile, DocConvertSettings settings) throws Exception {
        // Images go into a new sibling directory named after the destination plus .dir, e.g.
        // /out/a.png gives /out/a.png.dir/ holding a.0.png, a.1.png and so on.
        File saveDir = new File(destFile.getParentFile(), destFile.getName() + ".dir");
        FileUtils.forceMkdir(saveDir);
        File destImageFilePath = new File(saveDir, destFile.getName());
        int count = Pdf2ImgConverter.toImg(srcFile.getAbsolutePath(), destImageFilePath.getAbsolutePath(),
                FilenameUtils.getExtension(destFile.getName()));
        logger.info("{}转换图片成功，共生成{}张图片", destFile.getName(), count);
        return saveDir;
    }

}
