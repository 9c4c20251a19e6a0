/*
 * Runs FileManager end to end on one shared instance in a temp directory, converting with
 * LibreOffice ("openoffice") and a pool of two converter threads. BeforeAll uploads a docx from a
 * file and an xlsx from a stream. The tests then run in Order sequence because each relies on
 * earlier state: the upload-time conversions, then on-demand conversions, then deletion of the
 * xlsx, and finally close, which ends the manager for good. The two Order(5) tests work on
 * different files. waitConverted polls because conversions started by an upload run
 * asynchronously.
 */
package com.callevex.power.filemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevex.power.fileconverter.FileConverterService;
import com.callevex.power.fileconverter.OutputType;
import com.callevex.power.filestore.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileManager 的各项工作：本地目录存储（时间戳 key），LibreOffice 转换。
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileManagerTest {
    @TempDir
    static Path dir;
    static FileManager fm;
    static byte[] docxBytes;
    static FileInfo docx;
    static FileInfo xlsx;

    @BeforeAll
    static void init() throws Exception {
        Path props = dir.resolve("filemanager.properties");
        // Only the directory, engine and pool size are set; the auto-convert strategy stays at its
        // default.
        Files.write(props, Arrays.asList("dc.dir=" + dir.resolve("fm"),
                "dc.convert.office2pdfEngine=openoffice", "dc.convert.max-thread=2"));
        FileManager.init(props.toFile());
        fm = FileManager.getInstance();

        // The text mixes Chinese and Latin characters so the results show whether non-ASCII text
        // survives, as the HTML check on the xlsx does.
        docxBytes = docx("季度报告 quarterly");
        File file = dir.resolve("报告.docx").toFile();
        Files.write(file.toPath(), docxBytes);
        docx = fm.putFile(file);
        xlsx = fm.putFileAsStream(new ByteArrayInputStream(xlsx("销售额")), "数据.xlsx");
    }

    @Test
    @Order(1)
    void putStoresAndAutoConvertsByStrategy() throws Exception {
        assertTrue(docx.getKey().matches("\\d{21}"), docx.getKey());
        assertEquals("报告.docx", fm.getFileInfo(docx.getKey()).getFileName());
        try (InputStream is = fm.getFileAsStream(docx.getKey())) {
            assertArrayEquals(docxBytes, is.readAllBytes());
        }
        // The default strategy is expected to have made a PDF from the docx and HTML from the xlsx
        // at upload time.
        assertEquals(1, waitConverted(docx.getKey(), OutputType.PDF));
        assertEquals(1, waitConverted(xlsx.getKey(), OutputType.HTML));
        // 策略之外的类型不在上传时转换
        assertEquals(0, fm.requestTargetTypeFile(docx.getKey(), "png", false).getWantFilesCount());
    }

    @Test
    @Order(2)
    void requestsByTypeConvertOnDemand() throws Exception {
        // true allows a conversion when no result exists yet. The PDF is read as text only to
        // check its "%PDF" header.
        assertTrue(text(fm.getFileAsStream(docx.getKey(), OutputType.PDF, true)).startsWith("%PDF"));
        assertTrue(text(fm.getFileAsStream(xlsx.getKey(), "html", true)).contains("销售额"));
        assertTrue(text(fm.getFileAsStream(docx.getKey(), OutputType.HTML, true)).contains("<html"));

        // PNG is outside the upload strategy, so it is converted here on request; the
        // one-paragraph document yields one page.
        RequestDocInfo png = fm.requestTargetTypeFile(docx.getKey(), OutputType.PNG, true);
        assertTrue(png.isSupportWantType());
        assertEquals(1, png.getWantFilesCount());
        // Page numbers start at 0.
        try (InputStream is = fm.getFilePageAsStream(docx.getKey(), "png", 0, false)) {
            // The first four bytes of the PNG file signature.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(is.readAllBytes(), 4));
        }
    }

    @Test
    @Order(3)
    void requestOfOwnTypeOrUnknownType() throws Exception {
        // Asking for the file's own type, even in upper case, returns the original bytes
        // unchanged.
        try (InputStream is = fm.getFileAsStream(docx.getKey(), "DOCX", false)) {
            assertArrayEquals(docxBytes, is.readAllBytes());
        }
        RequestDocInfo txt = fm.requestTargetTypeFile(docx.getKey(), "txt", true);
        assertFalse(txt.isSupportWantType());
        assertNull(fm.getFileAsStream(docx.getKey(), "txt", true));
        // A well-formed timestamp key that was never stored gives null rather than an exception.
        assertNull(fm.requestTargetTypeFile("202001010000000000000", "pdf", true));
    }

    @Test
    @Order(4)
    void convertStoresResultUnderTheKey() throws Exception {
        // The xlsx has no PDF yet because its upload-time conversion produced only HTML.
        assertEquals(0, fm.requestTargetTypeFile(xlsx.getKey(), "pdf", false).getWantFilesCount());
        fm.convert(xlsx.getKey(), OutputType.PDF, false);
        assertEquals(1, fm.requestTargetTypeFile(xlsx.getKey(), "pdf", false).getWantFilesCount());
    }

    @Test
    @Order(5)
    void deleteRemovesConvertedFiles() throws Exception {
        // Deleting the stored file must also remove both its HTML and PDF results from the
        // converter's storage.
        fm.deleteFile(xlsx.getKey());
        assertNull(fm.getFileInfo(xlsx.getKey()));
        assertNull(FileConverterService.getConvertedFile(xlsx.getKey(), OutputType.HTML));
        assertNull(FileConverterService.getConvertedFile(xlsx.getKey(), OutputType.PDF));
    }

    @Test
    @Order(5)
    void uploadWithStrategyTypeNotConvertibleClosesTheStoredFile() throws Exception {
        // txt is made a strategy source although it cannot be converted to pdf. The upload
        // therefore goes down the path where the conversion is not possible.
        fm.setConvertStrategy(AutoConvertStrategy.parse("txt->pdf"));
        try {
            FileInfo txt = fm.putFileAsStream(new ByteArrayInputStream("说明".getBytes(StandardCharsets.UTF_8)), "说明.txt");
            // /proc/self/fd lists this process's open descriptors as symbolic links to their
            // targets, so this check runs only where that directory exists, as on Linux.
            try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                // 上传后没有打开的文件指向仓库中的这个文件
                assertFalse(fds.anyMatch(fd -> link(fd).contains(txt.getKey())));
            }
        } finally {
            // Restored in finally so that a failure here does not leave the txt rule in place for
            // later tests.
            fm.setConvertStrategy(AutoConvertStrategy.createDefaultStrategy());
        }
    }

    /**
     * A descriptor can close while the listing is read; a failed readlink gives "", which matches
     * no key.
     */
    private static String link(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    @Order(6)
    void closeEndsConverterPoolAndOffice() throws Exception {
        // A LibreOffice process must be running as a descendant of this JVM before close is
        // called.
        assertTrue(ProcessHandle.current().descendants().anyMatch(FileManagerTest::isOffice));
        fm.close();
        // Gives the office processes and the pool threads one second to exit.
        Thread.sleep(1000);
        assertFalse(ProcessHandle.current().descendants().anyMatch(p -> p.isAlive() && isOffice(p)));
        // No converter pool thread, named with the "Conv-" prefix, may still be alive.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().startsWith("Conv-")));
    }

    private static boolean isOffice(ProcessHandle p) {
        // Any command path containing "office" counts, for example soffice; a process with no
        // visible command never matches.
        return p.info().command().orElse("").contains("office");
    }

    /** 等待上传时的异步转换结束，返回转换结果个数 */
    private static int waitConverted(String key, OutputType type) throws Exception {
        // Polls up to 240 times, 500 ms apart, so about two minutes. It returns 0 if no result
        // appears in that time.
        int count = 0;
        for (int i = 0; i < 240 && count == 0; i++) {
            count = fm.requestTargetTypeFile(key, type, false).getWantFilesCount();
            if (count == 0) {
                Thread.sleep(500);
            }
        }
        return count;
    }

    private static String text(InputStream is) throws Exception {
        try (InputStream in = is) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Unlike the converter tests' builder, this one also adds a page-size element to the section
     * properties.
     */
    static byte[] docx(String text) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createStyles();
            doc.getDocument().getBody().addNewSectPr().addNewPgSz();
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            return out.toByteArray();
        }
    }

    static byte[] xlsx(String text) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.createSheet("表1").createRow(0).createCell(0).setCellValue(text);
            wb.write(out);
            return out.toByteArray();
        }
    }
}
