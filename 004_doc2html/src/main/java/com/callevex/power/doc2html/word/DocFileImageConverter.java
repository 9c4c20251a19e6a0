/*
 * Converts a Word .doc document to HTML and writes each embedded picture to an image directory
 * that the HTML writer picks for the target file. The constructor asks the writer for that
 * directory once. It then installs a pictures manager whose callback saves each picture and
 * returns the URL the writer builds for it. WMF and EMF pictures are rendered to PNG when the
 * converter library is present; every other case writes the raw bytes under the suggested name.
 */
package com.callevex.power.doc2html.word;

import com.callevex.power.doc2html.ConvertUtil;
import com.callevex.power.doc2html.EasyWord2Html;
import com.callevex.power.doc2html.IHtmlWriter;
import com.callevex.power.doc2html.WmfEnv;
import com.callevex.power.wmfconverter.WmfConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.hwpf.converter.PicturesManager;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.hwpf.usermodel.PictureType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class DocFileImageConverter extends WordToHtmlConverter {

    private static final Logger logger = LoggerFactory.getLogger(DocFileImageConverter.class);

    /**
     * @param document     根文档
     * @param htmlWriter   html输出器
     * @param destHtmlFile 目标html文件
     */
    public DocFileImageConverter(Document document, IHtmlWriter htmlWriter, File destHtmlFile) {
        super(document);

        // 图片根目录
        final File imageDir = htmlWriter.resolveImageDir(destHtmlFile);

        setPicturesManager(new PicturesManager() {
            @Override
            public String savePicture(byte[] content, PictureType pictureType, String suggestedName, float widthInches,
                    float heightInches) {
                // The directory is created when a picture is saved, not in the constructor.
                if (!imageDir.exists())
                    imageDir.mkdirs();

                String imageName = suggestedName;
                try {
                    switch (pictureType) {
                    case EMF:
                    case WMF:
                        if (WmfEnv.existsWmfConverter()) {
                            // 具备wmf/emf图片转换条件
                            imageName = ConvertUtil.getMainFileName(suggestedName) + ".png";
                            File imageFile = new File(imageDir, imageName);
                            if (pictureType == PictureType.WMF)
                                WmfConverter.wmf2Png(content, imageFile, (int) (widthInches * EasyWord2Html.PIXELS_PER_INCH));
                            else
                                WmfConverter.emf2Png(content, imageFile, (int) (widthInches * EasyWord2Html.PIXELS_PER_INCH));
                            // Breaking here skips the raw write; without the converter, control
                            // falls through to the default branch.
                            break;
                        }
                        // 不具备转换条件时，按原格式保存
                    default:
                        // A write failure is logged and swallowed, so the callback still returns a
                        // URL even when no file was written.
                        File imageFile = new File(imageDir, imageName);
                        try (OutputStream writer = new FileOutputStream(imageFile)) {
                            writer.write(content);
                        } catch (Exception e) {
                            logger.error("输出图像文件失败：{}", e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    // A failed PNG conversion ends up here; imageName already carries the .png
                    // name, so the URL returned below still points to it.
                    logger.error("输出图像文件失败：{}", e.getMessage());
                }

                // The URL is built from the final image name, so it matches the .png rename when
                // one happened.
                return htmlWriter.resolveImgURL(imageDir, imageName, destHtmlFile);
            }
        });
    }
}
