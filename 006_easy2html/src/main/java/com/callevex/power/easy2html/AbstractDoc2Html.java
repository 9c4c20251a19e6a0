/*
 * Keeps the writer each converter uses; all start with one shared DefaultHtmlWriter instance, so
 * changing its settings affects every converter.
 */
package com.callevex.power.easy2html;

abstract class AbstractDoc2Html implements IDocToHtml {
    static final IHtmlWriter DEFAULT_HTML_WRITER = new DefaultHtmlWriter();
    private IHtmlWriter writer = DEFAULT_HTML_WRITER;

    public IHtmlWriter getWriter() {
        return writer;
    }

    public void setWriter(IHtmlWriter writer) {
        this.writer = writer;
    }
}
