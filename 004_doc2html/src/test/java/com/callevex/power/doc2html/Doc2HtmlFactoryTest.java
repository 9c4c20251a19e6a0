/*
 * Runs whole conversions and checks what comes out. Each test builds its input in the temporary
 * directory, or copies the bundled sample .doc there, and converts it through `convert`. The HTML
 * lands under "out/", and the test reads it back and looks for substrings. Linked images are
 * checked in the "<name>.html.images" directory next to the HTML file. The helpers set up options,
 * build output and image paths, draw a test PNG and count literal matches.
 */
package com.callevex.power.doc2html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TextBox;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;

import com.callevex.power.wmfconverter.WmfConverter;

/**
 * Each job runs through Doc2HtmlFactory.convertToHtml on input made here (the .doc is a small
 * committed sample with a PNG, a WMF and an EMF picture).
 */
class Doc2HtmlFactoryTest {

    /**
     * JUnit creates a new directory for each test, so every input and output in one test is kept
     * apart from the others.
     */
    @TempDir
    Path dir;

    /**
     * Builds new options each time. `inline` true asks for pictures embedded as data URIs, and
     * false asks for picture files that the HTML links to.
     */
    private static ConvertOptions options(ImageFormat format, boolean inline) {
        ConvertOptions options = new ConvertOptions();
        options.setImageFormat(format);
        options.setInlineImage(inline);
        return options;
    }

    /**
     * For a source named t.docx the output is out/t.docx.html. It is read back as UTF-8 so that
     * the Chinese text in the assertions can match.
     */
    private String convert(File src, ConvertOptions options) throws Exception {
        File dest = dir.resolve("out/" + src.getName() + ".html").toFile();
        Doc2HtmlFactory.convertToHtml(src.getPath(), dest.getPath(), options);
        return new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The image directory is the HTML file name plus ".images", which is why linked src values
     * look like "t.docx.html.images/image1.png".
     */
    private File imageDir(File src) {
        return dir.resolve("out/" + src.getName() + ".html.images").toFile();
    }

    /**
     * Produces a 40x20 solid PNG. The PNG signature makes the base64 text of these bytes start
     * with "iVBOR", which the inline docx test searches for.
     */
    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 40, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Builds a small .docx in memory and saves it as t.docx. It holds a Chinese and Latin
     * paragraph, an inline 40x20-point picture and a 2x2 table whose only text is in row 1, cell
     * 1.
     */
    private File docx() throws Exception {
        File file = dir.resolve("t.docx").toFile();
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(file)) {
            // Word always writes styles and a section; the converter needs both
            doc.createStyles();
            CTSectPr sectPr = doc.getDocument().getBody().addNewSectPr();
            // Sets a page width on the section added above.
            sectPr.addNewPgSz().setW(BigInteger.valueOf(11906));
            doc.createParagraph().createRun().setText("标题 one two");
            XWPFRun run = doc.createParagraph().createRun();
            run.addPicture(new ByteArrayInputStream(png(Color.BLUE)), Document.PICTURE_TYPE_PNG, "p.png",
                    Units.toEMU(40), Units.toEMU(20));
            XWPFTable table = doc.createTable(2, 2);
            // The table gets a grid of two columns, each 2000 twips wide, added here by hand.
            CTTblGrid grid = table.getCTTbl().addNewTblGrid();
            grid.addNewGridCol().setW(BigInteger.valueOf(2000));
            grid.addNewGridCol().setW(BigInteger.valueOf(2000));
            table.getRow(1).getCell(1).setText("cell11");
            doc.write(out);
        }
        return file;
    }

    @Test
    void docxInlineUsesProjectMapperAndEmbedsPicture() throws Exception {
        // The options ask for jpg, yet the check below expects a PNG data URI, so the docx picture
        // keeps its own PNG type when it is embedded.
        String html = convert(docx(), options(ImageFormat.jpg, true));
        // MyCSSStylesDocument (reached only through MyXHTMLConverter/MyXHTMLMapper) adds this rule
        assertTrue(html.contains("div{box-sizing:border-box;}"), html);
        // MyContentHandler encodes spaces
        assertTrue(html.contains("标题&ensp;one&ensp;two"), html);
        assertTrue(html.contains("<table") && html.contains("cell11"), html);
        assertTrue(html.contains("src=\"data:image/png;base64,iVBOR"), html);
    }

    @Test
    void docxLinkedWritesPictureBesideHtml() throws Exception {
        File src = docx();
        // In linked mode the picture is saved as image1.png, and the HTML points to it by a path
        // relative to the HTML file.
        String html = convert(src, options(ImageFormat.png, false));
        File image = new File(imageDir(src), "image1.png");
        assertTrue(image.isFile());
        assertTrue(html.contains("src=\"t.docx.html.images/image1.png\""), html);
    }

    /**
     * Copies the classpath resource into the temporary directory so that it can be converted by
     * file path. REPLACE_EXISTING lets one test call this twice.
     */
    private File sampleDoc() throws IOException {
        File file = dir.resolve("sample.doc").toFile();
        try (InputStream in = getClass().getResourceAsStream("/sample.doc")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    void docInlineTurnsWmfAndEmfIntoPng() throws Exception {
        // Counts the temporary SVG files before the conversion, so that files left by other runs
        // do not matter. Only the count has to come back the same.
        int tempSvgs = tempSvgCount();
        String html = convert(sampleDoc(), options(ImageFormat.jpg, true));
        assertTrue(html.contains("Doc with PNG, WMF and EMF"), html);
        // PNG as it is, WMF and EMF converted to PNG: no image/x-wmf or image/x-emf left
        assertEquals(3, count(html, "src=\"data:image/png;base64,"), html);
        // the WMF went through a temporary SVG file, which is gone again
        assertEquals(tempSvgs, tempSvgCount());
    }

    private static int tempSvgCount() {
        // `list` returns null when the directory cannot be read, and that case counts as 0.
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("e2p_") && n.endsWith(".svg"));
        return names == null ? 0 : names.length;
    }

    @Test
    void truncatedEmfFailsInsteadOfGivingAnEmptyPng() throws Exception {
        // Takes the raw bytes of the sample's EMF picture; when more than one picture has "emf" in
        // its MIME type, the last one wins. If none matches, `emf` stays null and the copy below
        // throws.
        byte[] emf = null;
        try (InputStream in = getClass().getResourceAsStream("/sample.doc")) {
            for (Picture picture : new HWPFDocument(in).getPicturesTable().getAllPictures()) {
                if (picture.getMimeType().contains("emf")) {
                    emf = picture.getRawContent();
                }
            }
        }
        // Keeps only the first half of the bytes, for example 1000 of 2000, so the EMF data is cut
        // off partway.
        byte[] half = Arrays.copyOf(emf, emf.length / 2);
        assertThrows(IOException.class,
                () -> WmfConverter.emf2PngStream(new ByteArrayInputStream(half), new ByteArrayOutputStream(), 100));
    }

    @Test
    void docLinkedSavesConvertedPngFiles() throws Exception {
        File src = sampleDoc();
        // Even with jpg chosen, the check wants exactly three files, all .png and all readable
        // with a positive width, and each one named in the HTML by its relative path.
        String html = convert(src, options(ImageFormat.jpg, false));
        File[] images = imageDir(src).listFiles();
        assertEquals(3, images.length);
        for (File image : images) {
            assertTrue(image.getName().endsWith(".png"), image.getName());
            assertTrue(ImageIO.read(image).getWidth() > 0, image.getName());
            assertTrue(html.contains("sample.doc.html.images/" + image.getName()), html);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"ppt", "pptx"})
    void slidesBecomeOneImagePerSlide(String ext) throws Exception {
        File src = dir.resolve("t." + ext).toFile();
        // Builds the same two slides in either the binary (ppt) or the XML (pptx) format, one text
        // box per slide.
        try (SlideShow<?, ?> show = ext.equals("ppt") ? new HSLFSlideShow() : new XMLSlideShow();
             OutputStream out = new FileOutputStream(src)) {
            for (int i = 1; i <= 2; i++) {
                TextBox<?, ?> box = show.createSlide().createTextBox();
                box.setAnchor(new Rectangle(50, 50, 400, 60));
                box.setText("slide " + i);
            }
            show.write(out);
        }
        String html = convert(src, options(ImageFormat.jpg, true));
        // the default jpg format gets its real MIME type
        assertEquals(2, count(html, "src=\"data:image/jpeg;base64,"), html);
        // Inline mode still writes the slide images to the image directory, numbered from 1 with
        // the format's extension. The first one is checked to be 720 pixels wide.
        BufferedImage first = ImageIO.read(new File(imageDir(src), "1.jpg"));
        assertEquals(720, first.getWidth());
        assertTrue(new File(imageDir(src), "2.jpg").isFile());
    }

    @Test
    void pdfPagesBecomeLinkedImages() throws Exception {
        File src = dir.resolve("t.pdf").toFile();
        // Two pages of the default PDFBox size, each with a 200x200-point red square at (100,100).
        // PDF coordinates start at the bottom left.
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    cs.setNonStrokingColor(Color.RED);
                    cs.addRect(100, 100, 200, 200);
                    cs.fill();
                }
            }
            pdf.save(src);
        }
        String html = convert(src, options(ImageFormat.png, false));
        // Linked pages are named 1.png and 2.png, and the alt text carries the page number.
        assertTrue(html.contains("src=\"t.pdf.html.images/1.png\" alt=\" 第1页\""), html);
        assertTrue(html.contains("src=\"t.pdf.html.images/2.png\" alt=\" 第2页\""), html);
        BufferedImage page = ImageIO.read(new File(imageDir(src), "2.png"));
        // letter size at 200 DPI is 1700 px wide, scaled down to 1000
        assertEquals(1000, page.getWidth());
        // At 1000/1700 of 200 DPI one point is about 1.63 px, so the square covers about 163 to
        // 490 px from the left and from the bottom. The pixel 300 px from the left and 300 px up
        // from the bottom lies inside it, so it must be pure red.
        assertEquals(new Color(255, 0, 0).getRGB(), page.getRGB(300, page.getHeight() - 300));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void excelGoesThroughExcel2Html(String ext) throws Exception {
        File src = dir.resolve("t." + ext).toFile();
        // Same sheet in either format: a Chinese sheet name, Chinese text in A1, and "merged" in
        // A2, merged across A2:B2.
        try (Workbook wb = ext.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook();
             OutputStream out = new FileOutputStream(src)) {
            Sheet sheet = wb.createSheet("数据");
            sheet.createRow(0).createCell(0).setCellValue("名称");
            sheet.createRow(1).createCell(0).setCellValue("merged");
            sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 1));
            wb.write(out);
        }
        String html = convert(src, options(ImageFormat.png, false));
        assertTrue(html.contains("数据") && html.contains("名称"), html);
        // The two-column merge has to come out as a cell spanning two columns.
        assertTrue(html.contains("colspan=\"2\""), html);
    }

    @Test
    void unknownExtensionIsRefused() {
        // The two-argument overload with a .txt source must fail with exactly this message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> Doc2HtmlFactory.convertToHtml("a.txt", dir.resolve("a.html").toString()));
        assertEquals("暂不支持转换该文件：a.txt", e.getMessage());
    }

    @Test
    void missingWordFileFails() {
        // The .docx path does not exist, and the IOException message must be the prefix followed
        // by that path.
        String src = dir.resolve("none.docx").toString();
        IOException e = assertThrows(IOException.class,
                () -> Doc2HtmlFactory.convertToHtml(src, dir.resolve("a.html").toString()));
        assertEquals("无法打开文件" + src, e.getMessage());
    }

    @Test
    void concurrentConversionsKeepTheirOwnWriter() throws Exception {
        File a = dir.resolve("a.pdf").toFile();
        File b = dir.resolve("b.pdf").toFile();
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.save(a);
            pdf.save(b);
        }
        // aStarted tells the test thread that A is inside its conversion, and bDone releases A
        // once B's HTML is written.
        CountDownLatch aStarted = new CountDownLatch(1);
        CountDownLatch bDone = new CountDownLatch(1);
        // a's writer waits inside a's conversion until b's conversion is done (or 3 seconds pass)
        DefaultHtmlWriter writerA = new DefaultHtmlWriter() {
            @Override
            public File resolveImageDir(File destFile) {
                aStarted.countDown();
                try {
                    bDone.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.resolveImageDir(destFile);
            }
        };
        // The prefix goes in front of the relative image path in A's src values.
        writerA.setImgUrlPreFix("A/");
        DefaultHtmlWriter writerB = new DefaultHtmlWriter() {
            @Override
            public void write(File imgDir, List<String> imgNames, File destHtmlFile, boolean inline) throws IOException {
                super.write(imgDir, imgNames, destHtmlFile, inline);
                bDone.countDown();
            }
        };
        File destA = dir.resolve("out/a.html").toFile();
        // Runs A on the common pool. Checked exceptions are wrapped because `runAsync` takes a
        // Runnable.
        CompletableFuture<Void> convertA = CompletableFuture.runAsync(() -> {
            try {
                Doc2HtmlFactory.convertToHtml(a.getPath(), destA.getPath(), writerA, options(ImageFormat.png, false));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Starts B only once A is blocked in `resolveImageDir`, so all of B runs while A is
        // waiting.
        aStarted.await();
        Doc2HtmlFactory.convertToHtml(b.getPath(), dir.resolve("out/b.html").toString(), writerB, options(ImageFormat.jpg, true));
        // Waits for A and throws any failure from A again, wrapped in an ExecutionException. If
        // bDone never fires, A carries on after 3 seconds anyway.
        convertA.get();
        String html = new String(Files.readAllBytes(destA.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("src=\"A/a.html.images/1.png\""), html);
    }

    @Test
    void factoryHandsOutCopyOfGlobalOptions() {
        // The upper-case ".PDF" still picks the PDF converter.
        IDocToHtml converter = Doc2HtmlFactory.getInstance("x.PDF");
        assertTrue(converter instanceof EasyPdf2Html);
        // Changing the returned converter's options must leave the global default jpg unchanged.
        // An unsupported extension gives null rather than an exception.
        converter.getConvertOptions().setImageFormat(ImageFormat.png);
        assertEquals(ImageFormat.jpg, Doc2HtmlFactory.getGlobalOptions().getImageFormat());
        assertEquals(null, Doc2HtmlFactory.getInstance("x.txt"));
    }

    /**
     * Counts non-overlapping literal matches. `Pattern.quote` keeps characters such as ";" and "/"
     * in the searched prefixes from being read as regex syntax.
     */
    private static int count(String text, String part) {
        Matcher m = Pattern.compile(Pattern.quote(part)).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }
}
