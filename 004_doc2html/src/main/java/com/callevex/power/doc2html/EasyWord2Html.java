/*
 * Converts a Word file into an HTML file, taking the HWPF route for legacy .doc input and the
 * XWPF-to-XHTML route for everything else. The route is picked by the extension that the source
 * check returns. On both routes images are either embedded in the HTML or written out as files
 * through the writer from getWriter(), which also chooses where the files go. The .doc route fills
 * an in-memory HTML DOM and then serializes it with a JAXP Transformer, while the .docx route
 * streams XHTML straight into a UTF-8 writer.
 */
package com.callevex.power.doc2html;

import com.callevex.power.doc2html.word.DocFileImageConverter;
import com.callevex.power.doc2html.word.DocInlineImageConverter;
import com.callevex.power.doc2html.word.DocxFileImageHandler;
import com.callevex.power.doc2html.word.DocxInlineImageHandler;
import com.callevex.power.doc2html.word.MyContentHandlerFactory;
import com.callevex.power.doc2html.word.MyXHTMLConverter;

import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class EasyWord2Html extends AbstractDoc2Html {
    private static final Logger logger = LoggerFactory.getLogger(EasyWord2Html.class);

    public static final int PIXELS_PER_INCH = 96;


    /**
     * @param srcPath doc所在绝对路径
     */
    @Override
    public void toHtml(String srcPath, String destPath, ConvertOptions options) throws Exception {
        logger.info("开始转换：{}", srcPath);

        //文件不存在抛异常
        String extName = ConvertUtil.detectSrcFile(srcPath, "doc", "docx");
        File srcFile = new File(srcPath);
        File destFile = ConvertUtil.prepareDestFile(srcPath, destPath);
        // The extension check ignores case, so "DOC" counts as .doc, and any value other than
        // "doc" goes to the .docx route.
        if (extName.equalsIgnoreCase("doc")) {
            convertDoc(srcFile, destFile, options.isInlineImage());
        } else {
            convertDocx(srcFile, destFile, options.isInlineImage());
        }

    }

    /**
     * @param srcFile  info doc的路径
     * @param destHtmlFile  输出文件路径
     * @param isInlineImage    是否转换图片为inline形式
     * @throws Exception
     */
    public void convertDoc(File srcFile, File destHtmlFile, boolean isInlineImage) throws Exception {
        HWPFDocument wordDocument;
        // The input stream is closed once the HWPFDocument is built, and only the parsed document
        // is used after that.
        try (FileInputStream in = new FileInputStream(srcFile)) {
            wordDocument = new HWPFDocument(in);
        }
        // An empty DOM document that the converter fills with HTML elements, which becomes the
        // tree that is serialized below.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        WordToHtmlConverter converter;
        if(isInlineImage) {
            converter = new DocInlineImageConverter(document);
        }else {
            // The file-image converter receives the writer and the destination HTML file so that
            // saved images can be placed and linked relative to the output page.
            converter = new DocFileImageConverter(document, getWriter(), destHtmlFile);
        }

        converter.processDocument(wordDocument);

        Document htmlDocument = converter.getDocument();

        DOMSource domSource = new DOMSource(htmlDocument);
        // Passing the path as a string lets the transformer open and write the destination file
        // itself, replacing any earlier content.
        StreamResult streamResult = new StreamResult(destHtmlFile.getPath());

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer serializer = tf.newTransformer();
        // 设置编码
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        // 设置换行
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The "html" output method makes the serializer write HTML syntax instead of XML, for
        // example without the XML declaration and self-closing empty tags.
        serializer.setOutputProperty(OutputKeys.METHOD, "html");
        serializer.transform(domSource, streamResult);
    }

    /**
     * @param srcFile  info doc的路径
     * @param destFile  输出文件路径
     * @param isInlineImage    是否转换图片为inline形式
     * @throws Exception
     */
    public void convertDocx(File srcFile, File destFile, boolean isInlineImage) throws Exception {
        // These streams sit outside the try-with-resources so the finally block can close them
        // after the document and input stream are released.
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try (FileInputStream in = new FileInputStream(srcFile);
             XWPFDocument document = new XWPFDocument(in)) {
            XHTMLOptions options = XHTMLOptions.create();
            // Extract image
            if (isInlineImage) {
                // Base64 效果
                DocxInlineImageHandler handler = new DocxInlineImageHandler();
                // The same handler serves both as the image extractor and as the URI resolver, so
                // the image bytes it receives and the src it writes into the markup stay
                // consistent.
                options.setExtractor(handler);
                options.URIResolver(handler);
            } else {
                //要提取word里面的图片，那么就要设置一个词的值。这个是图片存放到本机硬盘的位置。
                File imageDir = getWriter().resolveImageDir(destFile);

                // The handler gets the writer, the resolved image directory and the destination
                // file, so it can save each image and work out the URL the HTML should use.
                DocxFileImageHandler handler = new DocxFileImageHandler(getWriter(), imageDir, destFile);
                options.setExtractor(handler);
                options.URIResolver(handler);
            }

            options.setContentHandlerFactory(MyContentHandlerFactory.INSTANCE);


            // 3) Convert XWPFDocument to XHTML
            fileOutputStream = new FileOutputStream(destFile);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "utf-8");
            // The cast requires getInstance to hand back a MyXHTMLConverter; if it returns
            // anything else, a ClassCastException is thrown before any output is written.
            MyXHTMLConverter xhtmlConverter = (MyXHTMLConverter) MyXHTMLConverter.getInstance();
            xhtmlConverter.convert(document, outputStreamWriter, options);
        } finally {
            // The writer is closed before the file stream so that its buffered UTF-8 characters
            // are flushed into the file first.
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }
}
