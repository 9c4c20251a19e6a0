/*
 * Supplies MyContentHandler to the XHTML converter, built on the output stream when one is given
 * and otherwise on the writer, with the indent taken from the options.
 */
package com.callevex.power.doc2html.word;

import fr.opensagres.poi.xwpf.converter.xhtml.IContentHandlerFactory;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;

import java.io.OutputStream;
import java.io.Writer;

import org.xml.sax.ContentHandler;

public class MyContentHandlerFactory implements IContentHandlerFactory{

    /**
     * A shared stateless instance; each create call returns a new handler with its own escape
     * buffer.
     */
    public static final IContentHandlerFactory INSTANCE = new MyContentHandlerFactory();

    @Override
    public ContentHandler create(OutputStream out, Writer writer, XHTMLOptions options) {
        return out != null ? new MyContentHandler(out, options.getIndent()) : new MyContentHandler(writer, options.getIndent());
    }
}
