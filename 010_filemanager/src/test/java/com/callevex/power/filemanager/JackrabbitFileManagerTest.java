/*
 * Starts FileManager with an embedded Jackrabbit repository under a temp directory and uploads a
 * one-page PDF. It then checks that the repository's full-text search finds the file by a word
 * inside the PDF. It also checks that the UUID key the repository hands out works as a converter
 * key for rendering page 0 to PNG. Indexing runs in the background, so the search is polled. close
 * runs in finally so the repository is shut down even when an assertion fails.
 */
package com.callevex.power.filemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevex.power.fileconverter.OutputType;
import com.callevex.power.filestore.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 本地 Jackrabbit 仓库：全文检索，UUID key 交给转换服务。
 */
class JackrabbitFileManagerTest {
    @TempDir
    Path dir;

    @Test
    void searchByKeyAndConvertWithRepositoryKeys() throws Exception {
        Properties props = new Properties();
        props.setProperty("dc.dir", dir.resolve("fm").toString());
        props.setProperty("dc.filestore.jackrabbit.enabled", "true");
        props.setProperty("dc.filestore.jackrabbit.url", dir.resolve("repository").toString());
        // Initialised from a Properties object, not from a file.
        FileManager.init(props);
        FileManager fm = FileManager.getInstance();
        try {
            FileInfo info = fm.putFileAsStream(new ByteArrayInputStream(pdf("zebracrossing")), "说明.pdf");
            // Throws IllegalArgumentException, failing the test, if the key is not a UUID.
            UUID.fromString(info.getKey());

            // 仓库在后台抽取 PDF 的文字并建立索引
            boolean found = false;
            // 60 tries, 500 ms apart, allow about 30 seconds for indexing.
            for (int i = 0; i < 60 && !found; i++) {
                // The search result is a map keyed by FileInfo, so the hit is recognised by
                // comparing keys.
                found = fm.searchByKey("zebracrossing").keySet().stream().anyMatch(f -> info.getKey().equals(f.getKey()));
                if (!found) {
                    Thread.sleep(500);
                }
            }
            assertTrue(found);
            // true allows page 0 to be converted to PNG on request, using the repository's UUID
            // key.
            try (InputStream is = fm.getFilePageAsStream(info.getKey(), OutputType.PNG, 0, true)) {
                assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(is.readAllBytes(), 4));
            }
        } finally {
            fm.close();
        }
    }

    /**
     * Builds a one-page PDF whose single line is the given text. The text must be a Latin word
     * because Helvetica's encoding can only show such characters.
     */
    private static byte[] pdf(String text) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 14);
                cs.newLineAtOffset(72, 700);
                cs.showText(text);
                cs.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
