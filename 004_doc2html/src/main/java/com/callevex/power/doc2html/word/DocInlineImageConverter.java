/*
 * Converts a Word .doc document to HTML and embeds every picture in the page as a base64 data URI
 * instead of writing separate files. It overrides the converter's handler for pictures that is
 * used when no pictures manager is set. WMF and EMF pictures become PNG bytes when the converter
 * library is present; other pictures pass through with their own MIME type and raw bytes. Each
 * result becomes an img element appended to the current block.
 */
package com.callevex.power.doc2html.word;

import com.callevex.power.doc2html.EasyWord2Html;
import com.callevex.power.doc2html.WmfEnv;
import com.callevex.power.wmfconverter.WmfConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;

import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.PictureType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DocInlineImageConverter extends WordToHtmlConverter {
    private static final Logger logger = LoggerFactory.getLogger(DocInlineImageConverter.class);

    /**
     * @param document 根文档
     */
    public DocInlineImageConverter(Document document) {
        super(document);
    }

    @Override
    protected void processImageWithoutPicturesManager(Element currentBlock, boolean inlined, Picture picture) {
        String mimeType = null;
        byte[] content = null;
        if ((picture.getMimeType().contains("wmf") || picture.getMimeType().contains("emf"))
                && WmfEnv.existsWmfConverter()) {
            // wmf、emf图片需要转换成PNG格式
            // 计算图片宽度
            float aspectRatioX = picture.getHorizontalScalingFactor();
            // The goal width is in twips, and a positive horizontal scale is in tenths of a
            // percent. For example, goal 2880 at scale 500 gives 2880 × 0.5 = 1440 twips, and 1440
            // / 1440 = 1 inch.
            float imageWidthInch = picture.getDxaGoal();
            if (aspectRatioX > 0)
                imageWidthInch = imageWidthInch * (aspectRatioX / 1000.0F);
            imageWidthInch /= 1440.0F;

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            InputStream input = new ByteArrayInputStream(picture.getRawContent());
            try {
                if (picture.getMimeType().contains("wmf"))
                    WmfConverter.wmf2PngStream(input, bout, (int) (imageWidthInch * EasyWord2Html.PIXELS_PER_INCH));
                else
                    WmfConverter.emf2PngStream(input, bout, (int) (imageWidthInch * EasyWord2Html.PIXELS_PER_INCH));

                // 图像转换成PNG格式
                content = bout.toByteArray();
                mimeType = PictureType.PNG.getMime();
            } catch (Exception e) {
                // Content stays null after a failed conversion, so the check below drops the
                // picture and adds no img element.
                logger.error("图像格式转换失败", e);
            }
        } else {
            mimeType = picture.getMimeType();
            content = picture.getRawContent();
        }

        if (content == null)
            return;

        Element imgNode = currentBlock.getOwnerDocument().createElement("img");
        StringBuilder sb = new StringBuilder(64 * 1024);
        // The bytes are encoded first and the data-URI prefix is inserted at the front; the MIME
        // encoder splits the base64 text into lines.
        sb.append(Base64.getMimeEncoder().encodeToString(content));
        sb.insert(0, "data:" + mimeType + ";base64,");
        imgNode.setAttribute("src", sb.toString());

        currentBlock.appendChild(imgNode);
    }
}
