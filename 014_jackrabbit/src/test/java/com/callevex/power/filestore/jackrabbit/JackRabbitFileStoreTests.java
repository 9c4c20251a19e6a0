/*
 * Contract tests shared by the Jackrabbit-backed stores: each subclass returns its store from
 * store(). Every test puts files through that store and checks names, sizes, bytes, missing-key
 * behaviour and full-text search. "report" and "报告" occur in both files, "pineapple" and "菠萝" only
 * in the text, and "mango" and "芒果" only in the PDF, so search results can be predicted. Searches
 * poll with await because indexing may lag.
 */
package com.callevex.power.filestore.jackrabbit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.callevex.power.filestore.FileInfo;
import com.callevex.power.filestore.FileStore;
import com.callevex.power.filestore.FileStoreException;

/**
 * 两种Jackrabbit存储共用的测试：子类给出存储。测试数据（含中英文词的txt与pdf）在代码中生成。
 */
abstract class JackRabbitFileStoreTests {

    /**
     * The text file contains pineapple, report and the Chinese words 菠萝 and 报告.
     */
    static final byte[] TXT = "quarterly pineapple report\n菠萝报告\n".getBytes(StandardCharsets.UTF_8);
    static final byte[] PDF = pdf("quarterly mango report", "芒果报告");

    /**
     * The field is static, so one folder serves every test of the class, and file overwrites any
     * file of the same name there.
     */
    @TempDir
    static Path tmp;

    abstract FileStore store();

    static File file(String name, byte[] data) throws IOException {
        return Files.write(tmp.resolve(name), data).toFile();
    }

    @Test
    void putFileKeepsBytesAndOriginalName() throws Exception {
        FileInfo info = store().putFile(file("菠萝 notes.txt", TXT));
        assertEquals("菠萝 notes.txt", info.getFileName());
        assertEquals(TXT.length, info.getFileSize());
        try (InputStream in = store().getFileAsStream(info.getKey())) {
            assertArrayEquals(TXT, in.readAllBytes());
        }
    }

    @Test
    void putFileAsStreamStoresUnderGivenNameAndClosesStream() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // Records the close call, so the test can show the store closes the stream it was given.
        InputStream in = new ByteArrayInputStream(PDF) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        // The directory part of the given name is dropped.
        FileInfo info = store().putFileAsStream(in, "dir/mango 报告.pdf");
        assertTrue(closed.get());
        assertEquals("mango 报告.pdf", info.getFileName());
        assertEquals(PDF.length, info.getFileSize());
    }

    @Test
    void getFileInfoReadsBackNameAndSizeOrNull() throws Exception {
        FileInfo info = store().putFileAsStream(new ByteArrayInputStream(PDF), "a.pdf");
        FileInfo read = store().getFileInfo(info.getKey());
        assertEquals(info.getKey(), read.getKey());
        assertEquals("a.pdf", read.getFileName());
        assertEquals(PDF.length, read.getFileSize());
        // A well-formed but unknown UUID gives null rather than an exception.
        assertNull(store().getFileInfo(UUID.randomUUID().toString()));
    }

    @Test
    void getFileAsStreamGivesSameBytesOrNull() throws Exception {
        FileInfo info = store().putFile(file("b.pdf", PDF));
        try (InputStream in = store().getFileAsStream(info.getKey())) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
        // An unknown key likewise gives a null stream.
        assertNull(store().getFileAsStream(UUID.randomUUID().toString()));
    }

    @Test
    void getFileSizeOfMissingFileThrows() throws Exception {
        FileInfo info = store().putFile(file("c.txt", TXT));
        assertEquals(TXT.length, store().getFileSize(info.getKey()));
        // Unlike getFileInfo and getFileAsStream, getFileSize throws for an unknown key.
        assertThrows(FileStoreException.class, () -> store().getFileSize(UUID.randomUUID().toString()));
    }

    @Test
    void existAndDeleteFile() throws Exception {
        FileInfo info = store().putFile(file("d.txt", TXT));
        assertTrue(store().exist(info.getKey()));
        assertTrue(store().deleteFile(info.getKey()));
        assertFalse(store().exist(info.getKey()));
        assertFalse(store().deleteFile(info.getKey()));
    }

    @Test
    void badKeyOrMissingFileThrows() {
        // "not-a-key" fails the key format check, and a missing source file also becomes a
        // FileStoreException.
        assertThrows(FileStoreException.class, () -> store().exist("not-a-key"));
        assertThrows(FileStoreException.class, () -> store().putFile(tmp.resolve("missing.txt").toFile()));
    }

    @Test
    void searchFullTextFindsEnglishAndChineseWordsInTxtAndPdf() throws Exception {
        FileInfo txt = store().putFile(file("e.txt", TXT));
        FileInfo pdf = store().putFile(file("e.pdf", PDF));
        // pdf的文本可能在后台提取，稍后才进入索引
        List<FileInfo> both = await(() -> store().searchFullText("report"), r -> r.contains(txt) && r.contains(pdf));
        assertTrue(both.contains(txt) && both.contains(pdf), both.toString());
        // The later searches run without waiting, since both files are indexed by then.
        List<FileInfo> chinese = store().searchFullText("报告");
        assertTrue(chinese.contains(txt) && chinese.contains(pdf), chinese.toString());
        List<FileInfo> pineapple = store().searchFullText("pineapple");
        // pineapple is only in the text, so the PDF must not match.
        assertTrue(pineapple.contains(txt) && !pineapple.contains(pdf));
        // The FileInfo in the result must carry the original name, not only the key.
        assertEquals("e.pdf", store().searchFullText("芒果").stream().filter(pdf::equals).findFirst().get().getFileName());
        assertFalse(store().searchFullText("芒果").contains(txt));
        assertTrue(store().searchFullText("zebra").isEmpty());
        // An empty keyword returns an empty list rather than every file.
        assertTrue(store().searchFullText("").isEmpty());
    }

    @Test
    void searchFullTextWithExcerptMarksTheWord() throws Exception {
        FileInfo txt = store().putFile(file("f.txt", TXT));
        FileInfo pdf = store().putFile(file("f.pdf", PDF));
        Map<FileInfo, String> mango = await(() -> store().searchFullTextWithExcerpt("mango"), r -> r.containsKey(pdf));
        // The excerpt marks the hit with strong tags.
        assertTrue(mango.get(pdf).contains("<strong>mango</strong>"), mango.toString());
        assertFalse(mango.containsKey(txt));
        Map<FileInfo, String> chinese = store().searchFullTextWithExcerpt("菠萝");
        // Chinese hits are marked one character at a time.
        assertTrue(chinese.get(txt).contains("<strong>菠</strong>"), chinese.toString());
        assertFalse(chinese.containsKey(pdf));
        assertTrue(store().searchFullTextWithExcerpt("斑马").isEmpty());
    }

    /**
     * Calls call until done accepts the result or 60 seconds pass, sleeping 500 ms between tries.
     * The last result is returned either way, so the caller's assertion reports what was found.
     */
    static <T> T await(Callable<T> call, Predicate<T> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        T result = call.call();
        while (!done.test(result) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            result = call.call();
        }
        return result;
    }

    /** 一页的pdf：英文用Helvetica，中文用不嵌入的STSong-Light（UniGB-UCS2-H编码） */
    static byte[] pdf(String english, String chinese) {
        // Each Chinese char becomes four hex digits of its UTF-16 value, the two-byte code the
        // UniGB-UCS2-H encoding reads. For example, "芒果报告" gives 16 digits.
        StringBuilder hex = new StringBuilder();
        for (char c : chinese.toCharArray()) {
            hex.append(String.format("%04X", (int) c));
        }
        // Writes two text runs: the English as a literal string in F1 and the Chinese as a hex
        // string in F2, on separate lines.
        String content = "BT /F1 14 Tf 20 150 Td (" + english + ") Tj ET BT /F2 14 Tf 20 120 Td <" + hex + "> Tj ET";
        // Objects are numbered from 1 in array order, which the "n 0 R" references rely on. The
        // /Length is the content's char count, which equals its byte count because the content is
        // ASCII only.
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]/Resources<</Font<</F1 5 0 R/F2 6 0 R>>>>/Contents 4 0 R>>",
                "<</Length " + content.length() + ">>\nstream\n" + content + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
                "<</Type/Font/Subtype/Type0/BaseFont/STSong-Light/Encoding/UniGB-UCS2-H/DescendantFonts[7 0 R]>>",
                "<</Type/Font/Subtype/CIDFontType0/BaseFont/STSong-Light"
                        + "/CIDSystemInfo<</Registry(Adobe)/Ordering(GB1)/Supplement 2>>/FontDescriptor 8 0 R>>",
                "<</Type/FontDescriptor/FontName/STSong-Light/Flags 4/FontBBox[0 -200 1000 900]/ItalicAngle 0"
                        + "/Ascent 880/Descent -120/CapHeight 880/StemV 80>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The size counts the 8 objects plus the free entry 0, giving 9.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            // Each offset is taken before its object is appended, so it points at that object's "N
            // 0 obj" line. Every entry is fixed width, as the xref table requires.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        // startxref records where the xref table begins.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size ").append(objs.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        // ISO-8859-1 maps each char to one byte, so the char offsets above equal byte offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
