/*
 * Builds small Office and PDF files with Apache POI and PDFBox for the converter tests. It also
 * reads a PDF's text back, so a test can check that given words survived a conversion. Every
 * builder writes through save, which creates the directory and hands a FileOutputStream to the
 * document's own write or save method through the Writer interface. The output stream is closed
 * before the document itself is closed by its try block.
 */
package com.callevex.power.fileconverter;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/** 测试用的 Office 与 PDF 文件，内容为给定文字 */
class TestFiles {

    static File docx(File dir, String name, String text) throws IOException {
        try (XWPFDocument doc = new XWPFDocument()) {
            // Adds a styles part and an empty section-properties element to the new document's
            // body before the paragraph is written.
            doc.createStyles();
            doc.getDocument().getBody().addNewSectPr();
            doc.createParagraph().createRun().setText(text);
            return save(dir, name, doc::write);
        }
    }

    static File xlsx(File dir, String name, String text) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.createSheet("Sheet1").createRow(0).createCell(0).setCellValue(text);
            return save(dir, name, wb::write);
        }
    }

    /**
     * One slide per string; with no strings the presentation is saved with no slides.
     */
    static File pptx(File dir, String name, String... slides) throws IOException {
        try (XMLSlideShow ppt = new XMLSlideShow()) {
            for (String text : slides) {
                XSLFTextBox box = ppt.createSlide().createTextBox();
                box.setText(text);
                // Gives the text box a fixed position and size (x 50, y 50, 500 wide, 100 high) so
                // it is placed on the slide.
                box.setAnchor(new Rectangle(50, 50, 500, 100));
            }
            return save(dir, name, ppt::write);
        }
    }

    /**
     * Same as pptx, but produces the older binary PowerPoint format.
     */
    static File ppt(File dir, String name, String... slides) throws IOException {
        try (HSLFSlideShow ppt = new HSLFSlideShow()) {
            for (String text : slides) {
                HSLFTextBox box = ppt.createSlide().createTextBox();
                box.setText(text);
                box.setAnchor(new Rectangle(50, 50, 500, 100));
            }
            return save(dir, name, ppt::write);
        }
    }

    /**
     * One page per string, each on a default-size PDPage with a single line at (72, 700) in
     * 24-point Helvetica. With no strings the document has no pages. Standard Helvetica can only
     * show characters in its single-byte encoding, so callers pass Latin text.
     */
    static File pdf(File dir, String name, String... pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 24);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            return save(dir, name, doc::save);
        }
    }

    /**
     * Returns the text of all pages in page order, which the tests search with contains.
     */
    static String pdfText(File pdf) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    /**
     * Lets doc::write and doc::save, which both throw IOException, be passed as the same parameter
     * type.
     */
    interface Writer {
        void write(OutputStream out) throws IOException;
    }

    /**
     * The mkdirs result is not checked. An existing file with the same name is overwritten.
     */
    private static File save(File dir, String name, Writer writer) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            writer.write(out);
        }
        return file;
    }
}
