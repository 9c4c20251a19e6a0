/*
 * Contract every converter meets: convert a source path to HTML through a replaceable writer.
 */
package com.callevex.power.easy2html;

interface IDocToHtml {
    public void toHtml(String srcPath, String destPath) throws Exception;

    public IHtmlWriter getWriter();

    public void setWriter(IHtmlWriter writer);
}
