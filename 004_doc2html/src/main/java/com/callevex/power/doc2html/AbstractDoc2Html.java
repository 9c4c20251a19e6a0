/*
 * Holds the HTML writer and conversion options a converter uses, and routes every shorter toHtml
 * overload to the three-argument toHtml that each subclass implements. The format and inline
 * overloads write into the stored options object before delegating, so those values stay set for
 * later calls on the same converter.
 */
package com.callevex.power.doc2html;

abstract class AbstractDoc2Html implements IDocToHtml {
    /**
     * A single writer instance shared by every converter and by the factory's global writer, so a
     * URL prefix set on it applies to all of them.
     */
    static final IHtmlWriter DEFAULT_HTML_WRITER = new DefaultHtmlWriter();
    private IHtmlWriter writer = DEFAULT_HTML_WRITER;
    private ConvertOptions options = new ConvertOptions();

    @Override
    public IHtmlWriter getWriter() {
        return this.writer;
    }

    @Override
    public void setWriter(IHtmlWriter writer) {
        this.writer = writer;
    }

    @Override
    public ConvertOptions getConvertOptions() {
        return options;
    }

    @Override
    public void setConvertOptions(ConvertOptions options) {
        this.options = options;
    }

    @Override
    public void toHtml(String srcPath, String destPath) throws Exception {
        toHtml(srcPath, destPath, options);
    }

    @Override
    public void toHtml(String srcPath, String destPath, boolean isInlineImage) throws Exception {
        options.setInlineImage(isInlineImage);
        toHtml(srcPath, destPath, options);
    }

    @Override
    public void toHtml(String srcPath, String destPath, ImageFormat format) throws Exception {
        options.setImageFormat(format);
        toHtml(srcPath, destPath, options);
    }

    @Override
    public void toHtml(String srcPath, String destPath, ImageFormat format, boolean isInlineImage) throws Exception {
        options.setImageFormat(format);
        options.setInlineImage(isInlineImage);
        toHtml(srcPath, destPath, options);
    }

}
