/*
 * Integration tests for FileConverterService with the OPENOFFICE engine: each test builds a source
 * file with TestFiles, converts it to PDF, HTML, PNG or JPG and reads the result back by its key.
 * The service is initialised once for the class with three convert threads and finished after all
 * tests. Tests that call finish and init themselves re-initialise with the shared settings so
 * later tests still have a running service. Keys are 21 characters long and converted files are
 * named after the key.
 */
package com.callevex.power.fileconverter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 转换服务与 LibreOffice（OPENOFFICE 引擎）的各项转换 */
class FileConverterServiceTest {

    /**
     * Static, so one directory is shared by all tests; sources of different tests use different
     * names.
     */
    @TempDir
    static File tmp;
    static File src;
    static FileConverterSettings settings = new FileConverterSettings();

    @BeforeAll
    static void init() throws Exception {
        settings.setWorkdir(new File(tmp, "work"));
        settings.setOffice2PdfEngine(Office2PdfEngineType.OPENOFFICE);
        settings.setMaxConvertThread(3);
        FileConverterService.init(settings);
        src = new File(tmp, "src");
    }

    @AfterAll
    static void finish() {
        FileConverterService.finish();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void officeToPdf() throws Exception {
        File[] files = {TestFiles.docx(src, "a.docx", "Word to PDF"),
                TestFiles.xlsx(src, "a.xlsx", "Excel to PDF"),
                TestFiles.pptx(src, "a.pptx", "Slide to PDF")};
        String[] texts = {"Word to PDF", "Excel to PDF", "Slide to PDF"};
        for (int i = 0; i < files.length; i++) {
            // With the async flag false, the result is expected to exist as soon as the key is
            // returned.
            String key = FileConverterService.convert(files[i], OutputType.PDF, false);
            assertEquals(21, key.length());
            File pdf = FileConverterService.getConvertedFile(key, OutputType.PDF);
            assertEquals(key + ".pdf", pdf.getName());
            assertTrue(TestFiles.pdfText(pdf).contains(texts[i]), texts[i]);
            // 原文件也保存在存储目录
            assertTrue(new File(pdf.getParentFile(), key + "." + files[i].getName().split("\\.")[1]).isFile());
        }
    }

    @Test
    void xlsxToHtml() throws Exception {
        String key = FileConverterService.convert(TestFiles.xlsx(src, "b.xlsx", "CellA1"), OutputType.HTML, false);
        assertTrue(read(FileConverterService.getConvertedFile(key, OutputType.HTML)).contains("CellA1"));
    }

    @Test
    void docxToHtml() throws Exception {
        String key = FileConverterService.convert(TestFiles.docx(src, "b.docx", "ParagraphOne"), OutputType.HTML, false);
        assertTrue(read(FileConverterService.getConvertedFile(key, OutputType.HTML)).contains("ParagraphOne"));
    }

    @Test
    void pdfToHtmlWithInlinePages() throws Exception {
        String key = FileConverterService.convert(TestFiles.pdf(src, "b.pdf", "One", "Two"), OutputType.HTML, false);
        String html = read(FileConverterService.getConvertedFile(key, OutputType.HTML));
        // Splitting on the inline-image prefix gives one more piece than there are images: two
        // pages give three pieces, so 2.
        assertEquals(2, html.split("<img src=\"data:").length - 1);
    }

    @Test
    void pdfToPngPages() throws Exception {
        String key = FileConverterService.convert(TestFiles.pdf(src, "c.pdf", "One", "Two"), OutputType.PNG, false);
        assertTrue(FileConverterService.getConvertedFile(key, OutputType.PNG).isDirectory());
        assertEquals(2, FileConverterService.getConvertedFilesCount(key, OutputType.PNG));
        File first = FileConverterService.getConvertedPage(key, OutputType.PNG, 0);
        // Page files are numbered from 0, giving key.0.png and key.1.png.
        assertEquals(key + ".0.png", first.getName());
        assertNotNull(ImageIO.read(first));
        assertEquals(key + ".1.png", FileConverterService.getConvertedPng(key, 1).getName());
        // A page past the end gives null, a negative index throws.
        assertNull(FileConverterService.getConvertedPage(key, OutputType.PNG, 2));
        assertThrows(IllegalArgumentException.class, () -> FileConverterService.getConvertedPage(key, OutputType.PNG, -1));
    }

    @Test
    void pptToJpgPages() throws Exception {
        String key = FileConverterService.convert(TestFiles.ppt(src, "c.ppt", "First", "Second"), OutputType.JPG, false);
        assertEquals(2, FileConverterService.getConvertedFilesCount(key, OutputType.JPG));
        assertNotNull(ImageIO.read(FileConverterService.getConvertedPage(key, OutputType.JPG, 1)));
    }

    @Test
    void docxToPngThroughPdfInOneThread() throws Exception {
        // 分步转换的各步不等待它所占用的线程池
        FileConverterService.finish();
        settings.setMaxConvertThread(1);
        FileConverterService.init(settings);
        try {
            // The preemptive timeout runs the conversion in another thread and turns a hang into a
            // failure after 120 seconds.
            String key = assertTimeoutPreemptively(Duration.ofSeconds(120),
                    () -> FileConverterService.convert(TestFiles.docx(src, "d.docx", "Chain"), OutputType.PNG, false));
            assertEquals(1, FileConverterService.getConvertedFilesCount(key, OutputType.PNG));
        } finally {
            // Restores the three-thread service for the other tests even when this one fails.
            FileConverterService.finish();
            settings.setMaxConvertThread(3);
            FileConverterService.init(settings);
        }
    }

    @Test
    void asyncConvertIsWaitedFor() throws Exception {
        String key = FileConverterService.convert(TestFiles.docx(src, "e.docx", "Async"), OutputType.PDF, true);
        // Polls up to 100 times at 50 ms, about five seconds, until the async task is registered
        // as converting.
        for (int i = 0; i < 100 && !FileConverterService.isConverting(key, OutputType.PDF); i++) {
            Thread.sleep(50);
        }
        assertTrue(FileConverterService.isConverting(key, OutputType.PDF));
        // waitConvert blocks until the task ends, after which isConverting is false.
        FileConverterService.waitConvert(key, OutputType.PDF);
        assertFalse(FileConverterService.isConverting(key, OutputType.PDF));
        assertTrue(TestFiles.pdfText(FileConverterService.getConvertedFile(key, OutputType.PDF)).contains("Async"));
    }

    @Test
    void officeRestartsAfterFinishAndInit() throws Exception {
        // The first conversion starts the office process; after finish and init the next
        // conversions must start it again.
        FileConverterService.convert(TestFiles.docx(src, "h.docx", "Before"), OutputType.PDF, false);
        FileConverterService.finish();
        FileConverterService.init(settings);
        // 两个任务同时启动 LibreOffice，只启动一次
        String key = FileConverterService.convert(TestFiles.docx(src, "h.docx", "After"), OutputType.PDF, true);
        String key2 = FileConverterService.convert(TestFiles.pptx(src, "h.pptx", "Second"), OutputType.PDF, true);
        // Both waits share a single 120 second limit.
        assertTimeoutPreemptively(Duration.ofSeconds(120), () -> {
            FileConverterService.waitConvert(key, OutputType.PDF);
            FileConverterService.waitConvert(key2, OutputType.PDF);
        });
        assertTrue(TestFiles.pdfText(FileConverterService.getConvertedFile(key, OutputType.PDF)).contains("After"));
        assertTrue(TestFiles.pdfText(FileConverterService.getConvertedFile(key2, OutputType.PDF)).contains("Second"));
    }

    @Test
    void deleteConvertedFile() throws Exception {
        String key = FileConverterService.convert(TestFiles.pdf(src, "f.pdf", "Gone"), OutputType.PNG, false);
        // For PNG the converted file is the image directory, so its parent is the storage
        // directory holding all files of the key.
        File dir = FileConverterService.getConvertedFile(key, OutputType.PNG).getParentFile();
        // Every entry in the storage directory whose name starts with the key must be gone
        // afterwards, and the key no longer resolves to a file.
        FileConverterService.deleteConvertedFileQuietly(key);
        assertNull(FileConverterService.getConvertedFile(key, OutputType.PNG));
        assertEquals(0, dir.listFiles((d, name) -> name.startsWith(key)).length);
    }

    @Test
    void unsupportedTypeIsNotConverted() throws Exception {
        // txt cannot be converted to PDF; convert still returns a key, but no result file exists
        // for it.
        assertFalse(FileConverterService.canCanvert("a.txt", OutputType.PDF));
        File txt = new File(src, "g.txt");
        Files.write(txt.toPath(), "text".getBytes());
        String key = FileConverterService.convert(txt, OutputType.PDF, false);
        assertNull(FileConverterService.getConvertedFile(key, OutputType.PDF));
        // a.b is not a valid key and is rejected.
        assertThrows(IllegalArgumentException.class, () -> FileConverterService.getConvertedFile("a.b", OutputType.PDF));
    }
}
