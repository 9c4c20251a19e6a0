/*
 * Writes the XHTML stream while adjusting it for browsers: font-family values lose a _GB2312
 * suffix, div margins become paddings, and text containing spaces is escaped so that spaces and
 * line breaks survive in HTML. startElement rewrites attributes in place before passing them to
 * the parent, and flushCharacters runs text through htmlEncode.
 */
package com.callevex.power.doc2html.word;

import fr.opensagres.poi.xwpf.converter.xhtml.SimpleContentHandler;

import java.io.OutputStream;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class MyContentHandler extends SimpleContentHandler {

    public MyContentHandler(OutputStream out, Integer indent) {
        super(out, indent);
    }

    public MyContentHandler(Writer writer, Integer indent) {
        super(writer, indent);
    }

    /**
     * Characters map to escapes by index: a space becomes &ensp; and a line feed becomes <br>.
     * Both arrays must keep the same length and order.
     */
    private final static char[] htmlChar = new char[]{' ', '\n'};
    private final static String[] htmlEscapeChar = new String[]{"&ensp;", "<br>"};

    /**
     * One buffer per handler is reused by every htmlEncode call; the result is copied out with
     * toString, so the buffer can be cleared on the next call.
     */
    private StringBuffer escapeBuf = new StringBuffer(1024);

    /**
     * html编码
     *
     * @param source 要编码的原文
     * @return 编码后的文本
     */
    public CharSequence htmlEncode(CharSequence source) {
        // Returns the source itself when there is nothing to replace, avoiding a copy. For
        // example, "a b\nc" becomes "a&ensp;b<br>c".
        if (source == null || source.length() == 0) {
            return "";
        }
        // The first pass only checks whether any mapped character occurs, so text without one
        // comes back unchanged without touching the buffer.
        boolean needEscape = false;
        for (int i = 0; i < source.length(); i++) {
            for (int n = 0; n < htmlChar.length; n++) {
                if (source.charAt(i) == htmlChar[n]) {
                    needEscape = true;
                    break;
                }
            }
        }
        if (!needEscape) {
            return source;
        }
        escapeBuf.setLength(0);
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            boolean found = false;
            for (int n = 0; n < htmlChar.length; n++) {
                if (htmlChar[n] == c) {
                    escapeBuf.append(htmlEscapeChar[n]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                escapeBuf.append(c);
            }
        }
        return escapeBuf.toString();

    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        int length = attributes.getLength();
        if (length > 0) {
            String attrName = null;
            String attrValue = null;

            for (int i = 0; i < length; i++) {
                attrName = attributes.getLocalName(i);
                attrValue = attributes.getValue(i);
                // Attributes can only be changed when they are an AttributesImpl. Every occurrence
                // of the suffix is removed, e.g. font-family:FangSong_GB2312 becomes
                // font-family:FangSong.
                if ("style".equals(attrName) && attrValue.contains("font-family") && attributes instanceof AttributesImpl) {
                    AttributesImpl attr = (AttributesImpl) attributes;
                    attr.setValue(i, attrValue.replace("_GB2312", ""));
                }
            }
        }

        /* div的左右边距由margin-left/margin-right改为padding-left/padding-right实现。 */
        if ("div".equals(localName)) {
            // Only the first attribute mentioning margin-left or margin-right is rewritten, and
            // both words are replaced in that value, e.g. margin-left:2pt;margin-right:3pt becomes
            // padding-left:2pt;padding-right:3pt.
            for (int i = 0; i < attributes.getLength(); i++) {
                String value = attributes.getValue(i);
                if (value.contains("margin-left") || attributes.getValue(i).contains("margin-right")) {
                    ((AttributesImpl) attributes).setValue(i, value.replace("margin-left", "padding-left")
                            .replace("margin-right", "padding-right"));
                    break;
                }
            }
        }

        super.startElement(uri, localName, name, attributes);
    }

    @Override
    protected void flushCharacters(String characters) throws SAXException {
        // Text is encoded only when it holds a space. A line feed on its own passes through
        // unchanged, but in text that also has a space it becomes <br>.
        if (characters.contains(" ")) {
            super.flushCharacters(htmlEncode(characters).toString());
        } else {
            super.flushCharacters(characters);
        }
    }

}
