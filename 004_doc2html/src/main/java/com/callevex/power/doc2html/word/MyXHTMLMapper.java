/*
 * Makes the library's XHTML mapping use MyCSSStylesDocument for style rules; only the
 * styles-document factory method is overridden, and the rest is inherited.
 */
package com.callevex.power.doc2html.word;

import fr.opensagres.poi.xwpf.converter.core.styles.XWPFStylesDocument;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;
import fr.opensagres.poi.xwpf.converter.xhtml.internal.XHTMLMapper;

import java.io.IOException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.ContentHandler;

public class MyXHTMLMapper extends XHTMLMapper{

    /**
     * Arguments pass straight to the parent, which keeps the options that createStylesDocument
     * reads later.
     */
    public MyXHTMLMapper(XWPFDocument document, ContentHandler contentHandler, XHTMLOptions options) throws Exception {
        super(document, contentHandler, options);
    }


    @Override
    protected XWPFStylesDocument createStylesDocument(
            XWPFDocument document) throws XmlException, IOException
    {
        // Passes the ignore-unused-styles flag and the indent from the options through unchanged.
        return new MyCSSStylesDocument(document,
                options.isIgnoreStylesIfUnused(),
                options.getIndent());
    }
}
