/*
 * Converts Word documents to HTML, choosing by extension between POI's HWPF converter for doc and
 * the XWPF XHTML converter for docx. Unlike the page-image converters, it keeps the text as HTML,
 * saves only embedded pictures to the writer's image directory, and asks the writer for each
 * picture's URL; the writer's write method is not called. Both paths write the destination file
 * directly in UTF-8.
 */
package com.callevex.power.easy2html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.converter.PicturesManager;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.hwpf.usermodel.PictureType;
import org.apache.poi.xwpf.converter.core.FileImageExtractor;
import org.apache.poi.xwpf.converter.core.IURIResolver;
import org.apache.poi.xwpf.converter.xhtml.XHTMLConverter;
import org.apache.poi.xwpf.converter.xhtml.XHTMLOptions;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * doc/docx转换html
 */
public class EasyWord2Html extends AbstractDoc2Html {
    private static final Logger logger = LoggerFactory.getLogger(EasyWord2Html.class);

    public EasyWord2Html() {
        super();
    }

    @Override
    public void toHtml(String srcPath, String destPath) throws Exception {
        logger.info("开始转换：{}", srcPath);
        // Rejects missing, unreadable or non-Word files before any output directory is created;
        // the returned name is the lowercase allowed spelling, so the comparison below is exact.
        String extName = ConvertUtil.detectSrcFile(srcPath, "doc", "docx");
        File srcFile = new File(srcPath);
        File destFile = ConvertUtil.prepareDestFile(srcPath, destPath);
        if (extName.equalsIgnoreCase("doc")) {
            convertDoc(srcFile, destFile);
        } else {
            convertDocx(srcFile, destFile);
        }
    }

    /**
     * doc转换为html
     * @param srcFile 源文件
     * @param destFile 目标文件
     */
    public void convertDoc(File srcFile, File destFile) throws Exception {
        HWPFDocument wordDocument;
        // The whole file is read into the HWPF model, so the stream can close before conversion.
        try (FileInputStream in = new FileInputStream(srcFile)) {
            wordDocument = new HWPFDocument(in);
        }
        final File imageDir = getWriter().resolveImageDir(destFile);
        WordToHtmlConverter converter = new WordToHtmlConverter(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        // Called for each picture met during processDocument; it saves the bytes and returns the
        // src the HTML will use.
        converter.setPicturesManager(new PicturesManager() {
            @Override
            public String savePicture(byte[] content, PictureType pictureType, String suggestedName,
                                      float widthInches, float heightInches) {
                // Created lazily, so a document without pictures leaves no empty image folder.
                if (!imageDir.exists()) {
                    imageDir.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(new File(imageDir, suggestedName))) {
                    fos.write(content);
                } catch (Exception e) {
                    // A failed save is only logged and the URL is still returned, so the
                    // conversion carries on.
                    logger.error("输出图像文件失败：{}", e.getMessage());
                }
                return getWriter().resolveImgURL(imageDir, suggestedName, destFile);
            }
        });
        //解析
        converter.processDocument(wordDocument);

        // processDocument filled the DOM given to the constructor; this is that tree, serialized
        // below.
        Document htmlDocument = converter.getDocument();

        DOMSource domSource = new DOMSource(htmlDocument);
        StreamResult streamResult = new StreamResult(destFile);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer serializer = tf.newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The html output method makes the serializer emit HTML syntax instead of XML, e.g. br
        // without a self-closing slash.
        serializer.setOutputProperty(OutputKeys.METHOD, "html");
        serializer.transform(domSource, streamResult);
    }

    /**
     * docx转换为html
     *
     * @param srcFile  原文件
     * @param destFile 目标文件
     */
    public void convertDocx(File srcFile, File destFile) throws Exception {

        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        // Only the input stream is closed by try-with-resources; the writer and its stream are
        // closed in finally, writer first so buffered characters are flushed before the stream
        // closes.
        try (FileInputStream in = new FileInputStream(srcFile)) {
            XWPFDocument document = new XWPFDocument(in);
            XHTMLOptions options = XHTMLOptions.create();
            File imageDir = getWriter().resolveImageDir(destFile);
            // The extractor saves pictures and the resolver builds their src, and both keep only
            // the last path segment, so each src matches a file on disk.
            options.setExtractor(new CustomImageExactor(imageDir));
            options.URIResolver(new CustomURIResolver(getWriter(), imageDir, destFile));
            fileOutputStream = new FileOutputStream(destFile);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "utf-8");
            XHTMLConverter xhtmlConverter = (XHTMLConverter) XHTMLConverter.getInstance();
            xhtmlConverter.convert(document, outputStreamWriter, options);
        } finally {
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Drops the folder part of the image path so every picture lands directly in the base
     * directory: a/b/image1.png is saved as image1.png.
     */
    private static class CustomImageExactor extends FileImageExtractor {
        public CustomImageExactor(File baseDir) {
            super(baseDir);
        }

        @Override
        public void extract(String imagePath, byte[] imageData) throws IOException {
            super.extract(imagePath.substring(imagePath.lastIndexOf("/") + 1), imageData);
        }
    }

    /**
     * Turns each image URI into the writer's URL using the same last-segment name the extractor
     * saved, e.g. a/b/image1.png becomes a.html.images/image1.png with the default writer.
     */
    private static class CustomURIResolver implements IURIResolver {
        private IHtmlWriter writer;
        private File imageDir;
        private File destFile;

        public CustomURIResolver(IHtmlWriter writer, File imageDir, File destFile) {
            this.writer = writer;
            this.imageDir = imageDir;
            this.destFile = destFile;
        }

        @Override
        public String resolve(String uri) {
            String newUri = uri.substring(uri.lastIndexOf("/") + 1);
            return writer.resolveImgURL(imageDir, newUri, destFile);
        }
    }
}
