/*
 * Converts EMF and WMF vector images to PNG, and WMF to SVG. EMF is painted directly by FreeHEP
 * onto a BufferedImage that ImageIO writes as PNG. WMF goes through wmf2svg into an SVG DOM, which
 * is written to a temporary file and then rasterized by Batik at the requested width. The File and
 * byte[] overloads open the streams and delegate to the stream methods; failures are logged and
 * rethrown.
 */
package com.callevex.power.wmfconverter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.arnx.wmf2svg.gdi.svg.SvgGdi;
import net.arnx.wmf2svg.gdi.wmf.WmfParser;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.poi.util.IOUtils;
import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * 图片转换工具
 *
 */
public class WmfConverter {
    private final static Logger logger = LoggerFactory.getLogger(WmfConverter.class);

    public static void emf2PngStream(final InputStream is, OutputStream outPngStream, int width)
            throws IOException {
        try (EMFInputStream eis = new EMFInputStream(is, EMFInputStream.DEFAULT_VERSION)) {
            EMFRenderer emfRenderer = new EMFRenderer(eis);
            int srcWidth = (int) eis.readHeader().getBounds().getWidth();
            int srcHeight = (int) eis.readHeader().getBounds().getHeight();
            // The canvas is the header bounds plus 60 pixels across and 40 down, so bounds of 200
            // by 100 give 260 by 140; pixels the renderer leaves unpainted stay transparent in
            // this ABGR image.
            BufferedImage result = new BufferedImage(srcWidth + 60, srcHeight + 40,
                    BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2 = result.createGraphics();
            emfRenderer.paint(g2);
            ImageIO.write(result, "png", outPngStream);
        } catch (IOException ex) {
            logger.error("emf转png失败!", ex);
            throw ex;
        } finally {
            // The caller's input stream is closed here on success and failure alike, so it cannot
            // be read again afterwards.
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * FileOutputStream creates or truncates the target before conversion starts, so a failed
     * conversion leaves an empty or partial PNG behind.
     */
    public static void emf2Png(InputStream is, File outPngFile, int width)
            throws IOException {
        // 转换后的PNG图片
        try (OutputStream pngOutStream = new FileOutputStream(outPngFile)) {
            emf2PngStream(is, pngOutStream, width);
        }
    }

    public static void emf2Png(byte[] in, File outPngFile, int width)
            throws IOException {
        try (InputStream inStream = new ByteArrayInputStream(in)) {
            emf2Png(inStream, outPngFile, width);
        }
    }

    public static void wmf2PngStream(InputStream is, OutputStream pngOutStream, int width)
            throws Exception {
        // Stays null if createTempFile throws, so the finally block then has nothing to delete.
        File svgFile = null;
        try {
            // The .svg suffix makes wmfToSvg write plain, uncompressed SVG, which Batik then
            // reads.
            svgFile = File.createTempFile("e2p_", ".svg");
            wmfToSvg(is, svgFile);
            // SVG转PNG
            try (InputStream svgInStream = new FileInputStream(svgFile)) {
                svgToPngStream(svgInStream, pngOutStream, width);
            }
        } catch (IOException ex) {
            // Non-IO failures, such as Batik's TranscoderException, pass through without this log
            // line but still reach the finally block.
            logger.error("转换WMF到PNG失败", ex);
            throw ex;
        } finally {
            // 删除临时SVG文件
            if (svgFile != null) {
                // The boolean result of delete is ignored; a file that cannot be deleted stays in
                // the temp directory.
                svgFile.delete();
            }
        }
    }

    public static void wmf2Png(InputStream is, File outPngFile, int width)
            throws Exception {
        try (OutputStream pngOutStream = new FileOutputStream(outPngFile)) {
            wmf2PngStream(is, pngOutStream, width);
        } catch (FileNotFoundException ex) {
            logger.error("转换WMF到PNG失败", ex);
            throw ex;
        }
    }

    public static void wmf2Png(byte[] in, File outPngFile, int width)
            throws Exception {
        // A byte array stream holds no system resource, so it is not closed here.
        ByteArrayInputStream inStream = new ByteArrayInputStream(in);
        wmf2Png(inStream, outPngFile, width);
    }

    public static void wmfToSvg(InputStream in, File dest) throws Exception {
        try (OutputStream svgOutStream = new FileOutputStream(dest)) {
            boolean isCompress = false;
            // The suffix test is case-sensitive: a name ending in .SVGZ is written uncompressed.
            if (dest.getAbsolutePath().endsWith(".svgz")) {
                isCompress = true;
            }
            wmfToSvgStream(in, svgOutStream, isCompress);
        }
    }

    public static void wmfToSvgStream(InputStream in, OutputStream svgOutStream, boolean isCompress) throws Exception {
        boolean compatible = false;
        Document doc = null;
        try {
            WmfParser parser = new WmfParser();
            SvgGdi gdi = new SvgGdi(compatible);
            // The whole WMF is parsed into an in-memory DOM before anything is written to the
            // output stream.
            parser.parse(in, gdi);
            doc = gdi.getDocument();
            OutputStream finalSvgOutStream = isCompress ? new GZIPOutputStream(svgOutStream) : svgOutStream;
            outputSvgFile(doc, finalSvgOutStream);
            if (isCompress) {
                // 写出GZIP尾部,底层流由调用方关闭
                ((GZIPOutputStream) finalSvgOutStream).finish();
            }
        } catch (Exception ex) {
            logger.error("转换WMF到SVG失败", ex);
            throw ex;
        }
    }

    /**
     * 输出SVG文件
     *
     * @param doc SVG文档
     * @param out 输出流
     * @throws TransformerException 输出失败时抛出
     */
    private static void outputSvgFile(Document doc, OutputStream out) throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        // 编码
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The serialized SVG is indented UTF-8 XML with an SVG 1.0 DOCTYPE carrying both public
        // and system identifiers.
        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//W3C//DTD SVG 1.0//EN");
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/" +
                "svg10.dtd");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    public static void svgToPng(File svgFile, File outPngFile, int width) throws Exception {
        // The SVG is opened first, so a missing SVG fails before any PNG file is created.
        try (FileInputStream svgInputStream = new FileInputStream(svgFile);
             FileOutputStream pngOutStream = new FileOutputStream(outPngFile)) {
            svgToPngStream(svgInputStream, pngOutStream, width);
        }
    }

    public static void svgToPngStream(InputStream svgInputStream, OutputStream pngOutStream, int width) throws Exception {
        ImageTranscoder transCoder = new PNGTranscoder();
        // 用来指定图质量
        transCoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(1.0F));
        // 设置宽度;
        transCoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, new Float(width));
        // Only a width hint is given, so Batik derives the height from the SVG's aspect ratio.
        transCoder.transcode(new TranscoderInput(svgInputStream), new TranscoderOutput(pngOutStream));
    }

}
