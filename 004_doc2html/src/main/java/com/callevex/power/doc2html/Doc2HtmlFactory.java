/*
 * Picks a converter by the source path's extension and runs conversions with a chosen HTML writer
 * and options. A static table maps seven extensions onto four shared converter objects, and a
 * global writer and global options supply defaults. convertToHtml first lets getInstance install
 * the global writer and a copy of the global options, then overwrites both with its own arguments
 * before converting.
 */
package com.callevex.power.doc2html;

import java.util.HashMap;
import java.util.Map;

/**
 * Each file type has one shared converter. getInstance hands out and reconfigures that same
 * object, so a writer and options set for one caller stay in place for the next. getInstance and
 * convertToHtml hold the factory's lock, so one conversion runs at a time and no other caller
 * reconfigures the converter while it runs.
 */
public class Doc2HtmlFactory {
    private static IDocToHtml excel2Html = new EasyExcel2Html();
    private static IDocToHtml pdf2Html = new EasyPdf2Html();
    private static IDocToHtml ppt2Html = new EasyPpt2Html();
    private static IDocToHtml word2Html = new EasyWord2Html();
    /**
     * Final and edited in place through getGlobalOptions; getInstance gives converters a clone,
     * while the convertToHtml forms without an options argument pass this object itself.
     */
    private static final ConvertOptions globalOptions = new ConvertOptions();
    private static IHtmlWriter globalHtmlWriter = AbstractDoc2Html.DEFAULT_HTML_WRITER;

    private static Map<String, IDocToHtml> instanceMap = new HashMap<>();
    static {
        instanceMap.put("doc", word2Html);
        instanceMap.put("docx", word2Html);
        instanceMap.put("xls", excel2Html);
        instanceMap.put("xlsx", excel2Html);
        instanceMap.put("ppt", ppt2Html);
        instanceMap.put("pptx", ppt2Html);
        instanceMap.put("pdf", pdf2Html);
    }

    public static ConvertOptions getGlobalOptions() {
        return globalOptions;
    }

    public static void setGlobalHtmlWriter(IHtmlWriter writer) {
        Doc2HtmlFactory.globalHtmlWriter = writer;
    }

    public static IHtmlWriter getGlobalHtmlWriter() {
        return Doc2HtmlFactory.globalHtmlWriter;
    }

    /**
     * 取得实例
     * @param srcPath 文件路径
     * @return 对应的转换器，无法识别时返回null
     */
    public static IDocToHtml getInstance(String srcPath) {
        // The clone is a different object from globalOptions, so the two-argument form installs it
        // directly as the converter's own copy.
        return getInstance(srcPath, (ConvertOptions)getGlobalOptions().clone());
    }

    public static synchronized IDocToHtml getInstance(String srcPath, ConvertOptions options) {
        if (srcPath.indexOf(".") >= 0) {
            // The extension after the last dot is lower-cased, so "Report.PDF" finds the PDF
            // converter; a path with no dot or an extension not in the table yields null. srcPath
            // must not be null.
            String fileType = srcPath.substring(srcPath.lastIndexOf(".") + 1,  srcPath.length());
            IDocToHtml doc2Html = instanceMap.get(fileType.toLowerCase());
            if (doc2Html == null) {
                return null;
            }
            doc2Html.setWriter(globalHtmlWriter);
            // Identity check: only the global object itself is cloned; any other options object is
            // installed as given, so later changes by its owner reach the converter.
            if (options == globalOptions) {
                doc2Html.setConvertOptions((ConvertOptions)globalOptions.clone());
            }
            else {
                //用options参数覆盖，采用新options
                doc2Html.setConvertOptions(options);
            }
            return doc2Html;
        }
        return null;
    }

    public static void convertToHtml(String srcFile, String destFile) throws Exception {
        convertToHtml(srcFile, destFile, globalOptions);
    }

    public static void convertToHtml(String srcFile, String destFile, ConvertOptions options) throws Exception {
        convertToHtml(srcFile, destFile, getGlobalHtmlWriter(), options);
    }

    public static void convertToHtml(String srcFile, String destFile, IHtmlWriter writer) throws Exception {
        convertToHtml(srcFile, destFile, writer, globalOptions);
    }

    public static synchronized void convertToHtml(String srcFile, String destFile, IHtmlWriter writer, ConvertOptions options) throws Exception {
        // Calling the synchronized getInstance here is fine, because static synchronized methods
        // share the reentrant class lock.
        IDocToHtml doc2Html = getInstance(srcFile);
        if (doc2Html == null) {
            // An unsupported type becomes a RuntimeException rather than the null getInstance
            // returns.
            throw new RuntimeException("暂不支持转换该文件：" + srcFile);
        }
        else {
            doc2Html.setWriter(writer);
            doc2Html.setConvertOptions(options);
            doc2Html.toHtml(srcFile, destFile);
        }
    }
}
