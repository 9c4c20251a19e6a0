/*
 * XHTML converter for Word documents that keeps the base converter's API but drives output through
 * MyXHTMLMapper; callers obtain the shared instance from getInstance.
 */
package com.callevex.power.doc2html.word;

import fr.opensagres.poi.xwpf.converter.core.IXWPFConverter;
import fr.opensagres.poi.xwpf.converter.core.XWPFConverterException;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;

import java.io.IOException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.xml.sax.ContentHandler;

/**
 * XHTML转换器，使用MyXHTMLMapper输出，使自定义的样式规则生效
 */
public class MyXHTMLConverter extends XHTMLConverter {

    private static final IXWPFConverter<XHTMLOptions> INSTANCE = new MyXHTMLConverter();

    public static IXWPFConverter<XHTMLOptions> getInstance() {
        return INSTANCE;
    }

    @Override
    public void convert(XWPFDocument document, ContentHandler contentHandler, XHTMLOptions options)
            throws XWPFConverterException, IOException {
        try {
            // A null options argument falls back to the defaults, and a new mapper is created for
            // each document.
            new MyXHTMLMapper(document, contentHandler, options != null ? options : XHTMLOptions.getDefault()).start();
        } catch (Exception e) {
            // Any exception, IOException included, reaches the caller wrapped in
            // XWPFConverterException.
            throw new XWPFConverterException(e);
        }
    }
}
