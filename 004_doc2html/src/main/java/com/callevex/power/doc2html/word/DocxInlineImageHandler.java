/*
 * Embeds images straight into the HTML as base64 data URIs instead of writing them to files.
 */
package com.callevex.power.doc2html.word;

import com.callevex.power.doc2html.ConvertUtil;

import fr.opensagres.poi.xwpf.converter.core.IImageExtractor;
import fr.opensagres.poi.xwpf.converter.core.IURIResolver;
import fr.opensagres.xdocreport.core.utils.Base64Utility;

import java.io.IOException;

/**
 * 内嵌式图像文件处理器
 */
public class DocxInlineImageHandler implements IImageExtractor, IURIResolver {
    /**
     * Holds only the most recently extracted image, so resolve must follow the extract call for
     * the same image; before any extract it is null and resolve fails.
     */
    private byte[] imageData;
    private static final String EMBED_IMG_SRC_PREFIX = "data:;base64,";

    @java.lang.Override
    public void extract(String imagePath, byte[] imageData) throws IOException {
        this.imageData = imageData;
    }

    @Override
    public String resolve(String uri) {
        String mimeType = ConvertUtil.getMimeType(uri);
        // Capacity estimate: base64 needs about 4/3 of the input, so 300 bytes reserve 400 plus
        // the prefix length plus 10.
        StringBuilder sb = new StringBuilder(imageData.length * 4 / 3 + EMBED_IMG_SRC_PREFIX.length() + 10)
                .append("data:")
                .append(mimeType)
                .append(";base64,")
                .append(Base64Utility.encode(imageData));
        return sb.toString();
    }

}
