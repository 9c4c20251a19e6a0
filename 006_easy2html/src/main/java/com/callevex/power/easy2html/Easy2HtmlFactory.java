/*
 * Maps source extensions to one shared converter per format and hands them out by path.
 * getInstance pushes the global writer into the chosen converter on every lookup, so the same
 * converter object is reused across calls, and a writer set by the three-argument coverToHtml
 * stays on it only until the next lookup resets it.
 */
package com.callevex.power.easy2html;

import java.util.HashMap;
import java.util.Map;

public class Easy2HtmlFactory {
    private static IDocToHtml excel2Html = new EasyExcel2Html();
    private static IDocToHtml pdf2Html = new EasyPdf2Html();
    private static IDocToHtml ppt2Html = new EasyPpt2Html();
    private static IDocToHtml word2Html = new EasyWord2Html();

    private static IHtmlWriter globalHtmlWriter = AbstractDoc2Html.DEFAULT_HTML_WRITER;

    /**
     * Keys are lowercase and lookup lowercases the extension, so "A.DOCX" finds the Word
     * converter.
     */
    private static Map<String, IDocToHtml> instanceMap = new HashMap<>();
    static{
        instanceMap.put("doc", word2Html);
        instanceMap.put("docx",word2Html);
        instanceMap.put("xls", excel2Html);
        instanceMap.put("xlsx", excel2Html);
        instanceMap.put("ppt", ppt2Html);
        instanceMap.put("pptx", ppt2Html);
        instanceMap.put("pdf", pdf2Html);
    }

    /**
     * 根据源文件路径获取对应的转换器实例
     * @param srcPath 源文件路径
     */
    public static IDocToHtml getInstance(String srcPath) {
        // Paths without a dot have no type and yield null.
        if(srcPath.indexOf(".")>=0){
            String fileType = srcPath.substring(srcPath.lastIndexOf(".")+1,srcPath.length());
            IDocToHtml doc2Html = instanceMap.get(fileType.toLowerCase());
            if (doc2Html != null) {
                // Overwrites any writer left on the shared converter by an earlier call.
                doc2Html.setWriter(globalHtmlWriter);
            }
            return doc2Html;
        }
        return null;
    }

    public static void setGlobalHtmlWriter(IHtmlWriter writer){
        // Affects only later getInstance calls; converters already handed out keep their current
        // writer.
        globalHtmlWriter = writer;
    }

    /**
     * 根据源文件路径自动识别并进行相应转换
     * @param srcFile 源文件路径
     * @param destFile 目标html文件路径
     */
    public static void coverToHtml(String srcFile, String destFile) throws Exception {
        IDocToHtml doc2Html = Easy2HtmlFactory.getInstance(srcFile);
        // Unknown extensions surface as an unchecked exception instead of a null return.
        if(doc2Html==null){
            throw new RuntimeException("暂不支持转换该文件："+srcFile);
        }
        doc2Html.toHtml(srcFile, destFile);
    }

    /**
     * 根据源文件路径自动识别并进行相应转换
     * @param srcFile 源文件路径
     * @param destFile 目标html文件路径
     * @param writer 自定义html写入器
     */
    public static void coverToHtml(String srcFile, String destFile, IHtmlWriter writer) throws Exception {
        IDocToHtml doc2Html = Easy2HtmlFactory.getInstance(srcFile);
        if(doc2Html==null){
            throw new RuntimeException("暂不支持转换该文件："+srcFile);
        }
        // Set after getInstance, because getInstance replaces the converter's writer with the
        // global one.
        doc2Html.setWriter(writer);
        doc2Html.toHtml(srcFile, destFile);
    }
}
