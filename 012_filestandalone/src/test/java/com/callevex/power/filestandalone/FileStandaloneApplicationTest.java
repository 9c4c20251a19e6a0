/*
 * Drives the web handlers end to end through MockMvc. Each test uploads content with upload, which
 * returns the new file key from the JSON data field, and then calls preview, resource, download,
 * delete or search with that key. preview checks which view was chosen for the file, and resource
 * checks the content type served by /fileresource. Archives are built in memory; the RAR one comes
 * from the rar, rarBlock and le helpers.
 */
package com.callevex.power.filestandalone;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * 通过程序的处理器（MockMvc）运行各项功能。配置见 src/test/resources/filemanager.properties：
 * 本地 Jackrabbit 仓库，测试模式的转换（ppt/pptx 转成 png 分页图片）。
 */
@SpringBootTest
@AutoConfigureMockMvc
class FileStandaloneApplicationTest {

    @Autowired
    private MockMvc mvc;

    private String upload(String name, byte[] content) throws Exception {
        // The part is named "file" and sent with no content type, so only the file name and bytes
        // reach the server.
        String json = mvc.perform(multipart("/putFile").file(new MockMultipartFile("file", name, null, content)))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString(UTF_8);
        // A successful upload returns the key as a string in data.
        return JsonPath.read(json, "$.data");
    }

    private ResultActions preview(String key, String viewName) throws Exception {
        return mvc.perform(get("/preview?key=" + key)).andExpect(view().name(viewName));
    }

    private MockHttpServletResponse resource(String key, String contentType) throws Exception {
        return mvc.perform(get("/fileresource").param("key", key))
                .andExpect(content().contentTypeCompatibleWith(contentType)).andReturn().getResponse();
    }

    @Test
    void uploadWithoutFileFails() {
        // MockMvc rethrows the exception the handler threw, so a missing part surfaces here as the
        // handler's IOException with its message.
        IOException e = assertThrows(IOException.class, () -> mvc.perform(multipart("/putFile")));
        assertEquals("从提交的数据中找不到附件！", e.getMessage());
    }

    @Test
    void textIsSentWithItsDetectedCharset() throws Exception {
        String text = "文档平台的全文检索：这是一段用GBK编码保存的中文文本。";
        // The bytes are GBK, not UTF-8, so the response decodes back to the text only if the
        // server detected the charset and set it on the response.
        String key = upload("说明.txt", text.getBytes("GBK"));
        preview(key, "preview_txt").andExpect(content().string(containsString("fileresource?key=" + key)));
        MockHttpServletResponse res = resource(key, "text/plain");
        // Decoding with the charset the response announces must restore the original string
        // exactly.
        assertEquals(text, new String(res.getContentAsByteArray(), res.getCharacterEncoding()));
    }

    @Test
    void officeFilesArePreviewedThroughTheirConversion() throws Exception {
        // The upper-case .DOCX extension must still map to the PDF preview.
        String docx = upload("报告.DOCX", new byte[] {1});
        String xlsx = upload("表格.xlsx", new byte[] {1});
        String pptx = upload("演示.pptx", new byte[] {1});
        preview(docx, "preview_pdf");
        resource(docx, "application/pdf");
        preview(xlsx, "preview_pdf");
        // Spreadsheets use the same PDF view name, but their converted resource is served as HTML.
        resource(xlsx, "text/html");
        // Presentations become page images: the view must link the first page as the key followed
        // by ".0", and that page is served as PNG.
        preview(pptx, "preview_mulitimg").andExpect(content().string(containsString("key=" + pptx + ".0\"")));
        resource(pptx + ".0", "image/png");
    }

    @Test
    void mediaIsSentWithItsContentType() throws Exception {
        // Each row holds the file name, the expected view and the expected content type. Only the
        // extension differs between rows, so three bytes of content serve all of them.
        String[][] cases = {{"图片.png", "preview_img", "image/png"}, {"音乐.mp3", "preview_audio", "audio/mpeg"},
                {"视频.mp4", "preview_video", "video/mp4"}};
        for (String[] c : cases) {
            String key = upload(c[0], new byte[] {1, 2, 3});
            preview(key, c[1]);
            resource(key, c[2]);
        }
    }

    @Test
    void unknownTypeIsNotSupported() throws Exception {
        // A .bin upload falls through to the notsupport view.
        preview(upload("数据.bin", new byte[] {1}), "notsupport");
    }

    @Test
    void zipListsItsGbkNamedEntries() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Entry names are written in GBK, so the listed name reads back as 目录/文件.txt only if the
        // name encoding is detected as GBK.
        try (ZipOutputStream zip = new ZipOutputStream(bos, Charset.forName("GBK"))) {
            zip.putNextEntry(new ZipEntry("目录/文件.txt"));
            zip.write(new byte[750]);
        }
        // 750 bytes stays below a kilobyte and is shown as "750bytes". The name must also appear
        // in the rendered page.
        preview(upload("归档.zip", bos.toByteArray()), "preview_compress")
                .andExpect(model().attribute("filelist", hasItem(allOf(hasEntry("filename", "目录/文件.txt"),
                        hasEntry("filesize", "750bytes")))))
                .andExpect(content().string(containsString("目录/文件.txt")));
    }

    @Test
    void sevenZipListsItsEntriesWithTheirSizes() throws Exception {
        File file = File.createTempFile("archive", ".7z");
        try (SevenZOutputFile sevenZ = new SevenZOutputFile(file)) {
            // The entry is named 文件.txt and holds 2048 zero bytes; the temp file passed here
            // serves only as the source of entry attributes.
            sevenZ.putArchiveEntry(sevenZ.createArchiveEntry(file, "文件.txt"));
            sevenZ.write(new byte[2048]);
            sevenZ.closeArchiveEntry();
        }
        // 2048 bytes is exactly 2 KB and is expected as "2.00KB", with two decimals. contains also
        // requires this to be the only entry.
        preview(upload("归档.7z", Files.readAllBytes(file.toPath())), "preview_compress")
                .andExpect(model().attribute("filelist", contains(allOf(hasEntry("filename", "文件.txt"),
                        hasEntry("filesize", "2.00KB")))));
        file.delete();
    }

    @Test
    void rarListsItsEntriesByTheirShownNames() throws Exception {
        // Entries are added in the order 说明文档.txt, data/报表.csv, b.txt, a.txt, yet the list must
        // come back sorted by name. The two non-ASCII names must also decode from their Unicode
        // name fields.
        preview(upload("归档.rar", rar("说明文档.txt", "data/报表.csv", "b.txt", "a.txt")), "preview_compress")
                .andExpect(model().attribute("filelist", contains(hasEntry("filename", "a.txt"),
                        hasEntry("filename", "b.txt"), hasEntry("filename", "data/报表.csv"),
                        hasEntry("filename", "说明文档.txt"))));
    }

    @Test
    void downloadKeepsTheOriginalName() throws Exception {
        String key = upload("中文 名称.txt", "abc".getBytes(UTF_8));
        // The expected header holds the raw UTF-8 bytes of the name, each read as one ISO-8859-1
        // char, for a Mozilla User-Agent.
        String name = new String("中文 名称.txt".getBytes(UTF_8), ISO_8859_1);
        mvc.perform(get("/download").param("key", key).header("User-Agent", "Mozilla/5.0"))
                .andExpect(header().string("Content-Disposition", "attachment;filename=\"" + name + "\""))
                .andExpect(content().bytes("abc".getBytes(UTF_8)));
    }

    @Test
    void downloadWorksWithoutUserAgent() throws Exception {
        String key = upload("无标识.txt", "abc".getBytes(UTF_8));
        // Without a User-Agent header the download must still send the bytes.
        mvc.perform(get("/download").param("key", key)).andExpect(content().bytes("abc".getBytes(UTF_8)));
    }

    @Test
    void searchFindsAWordOfAnUploadedText() throws Exception {
        String key = upload("检索.txt", "the platform indexes zebrafinch words".getBytes(UTF_8));
        // 仓库可能在后台提取文本，稍后才能检索到
        String body = "";
        // Polls up to 60 times until the result holds the file's preview link. The first try runs
        // at once and the rest are 500 ms apart, so about 30 seconds at most.
        for (int i = 0; i < 60 && !body.contains("key=" + key); i++) {
            Thread.sleep(i == 0 ? 0 : 500);
            body = mvc.perform(post("/searchByKey").param("keyword", "zebrafinch"))
                    .andExpect(jsonPath("$.success").value(true))
                    .andReturn().getResponse().getContentAsString(UTF_8);
        }
        assertThat(body, containsString("key=" + key));
    }

    @Test
    void deletedFileCannotBePreviewed() throws Exception {
        String key = upload("删除.txt", "abc".getBytes(UTF_8));
        mvc.perform(get("/deleteFile").param("key", key)).andExpect(jsonPath("$.success").value(true));
        // After deletion the preview handler throws an IOException naming the key, which MockMvc
        // passes through.
        IOException e = assertThrows(IOException.class, () -> mvc.perform(get("/preview?key=" + key)));
        assertEquals("文件找不到，可能已经被删除！文件key=" + key, e.getMessage());
    }

    @Test
    void samplePageOffersUploadAndSearch() throws Exception {
        // The sample page must contain forms posting to both /putFile and /searchByKey.
        mvc.perform(get("/sample")).andExpect(status().isOk())
                .andExpect(content().string(containsString("action=\"/putFile\"")))
                .andExpect(content().string(containsString("action=\"/searchByKey\"")));
    }

    /**
     * 生成 RAR 4 格式的压缩包（存储方式，非 ASCII 的为 Unicode 文件名），每个文件的内容为其文件名
     */
    private static byte[] rar(String... names) throws IOException {
        // Builds the archive in memory from fixed 7 leading bytes and a first block with a 6-byte
        // zero body. Then comes a file header block for each name, followed directly by the stored
        // data, and finally a closing block with an empty body.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        rarBlock(out, 0x73, 0, new byte[6]);
        for (String name : names) {
            byte[] data = name.getBytes(UTF_8);
            // 空的普通文件名和0之后是Unicode文件名：高字节，每4个字符前一个标志字节0xAA（每个字符两字节）
            ByteArrayOutputStream n = new ByteArrayOutputStream();
            // A name needs the Unicode form whenever its UTF-8 length differs from its char count.
            // "b.txt" is 5 bytes and 5 chars and is written as is, while "说明文档.txt" is 16 bytes
            // and 8 chars.
            boolean unicode = data.length != name.length();
            n.write(unicode ? new byte[2] : data);
            // For "说明文档.txt" this writes two zero bytes, a flag byte before chars 0 and 4, and two
            // bytes per char: 2 + 2 + 16 = 20 bytes.
            for (int i = 0; unicode && i < name.length(); i++) {
                if (i % 4 == 0) {
                    n.write(0xAA);
                }
                // Writes the low byte, then the high byte, of each UTF-16 char.
                n.write(name.charAt(i) & 0xFF);
                n.write(name.charAt(i) >> 8);
            }
            CRC32 crc = new CRC32();
            // The CRC covers the file content, which is the UTF-8 name itself.
            crc.update(data);
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            // The data length is written twice as 4-byte little-endian values, because the data is
            // stored uncompressed. Fixed fields, the CRC, the name length and the name follow.
            le(h, data.length, 4);
            le(h, data.length, 4);
            h.write(2);
            le(h, crc.getValue(), 4);
            le(h, 0x21000000L, 4);
            h.write(29);
            h.write(0x30);
            le(h, n.size(), 2);
            le(h, 0x20, 4);
            h.write(n.toByteArray());
            // Flag 0x8000 is set on every file block, and 0x0200 is added only for Unicode names.
            rarBlock(out, 0x74, 0x8000 | (unicode ? 0x0200 : 0), h.toByteArray());
            // The content follows its header directly rather than sitting inside the block body,
            // so it is not counted in the block's size or CRC.
            out.write(data);
        }
        rarBlock(out, 0x7B, 0x4000, new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one block: a 2-byte CRC, then the type, 2-byte flags, a 2-byte size and the body. The
     * size is the body length plus the 7 header bytes, and the CRC is taken over everything after
     * it.
     */
    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        le(b, flags, 2);
        le(b, body.length + 7, 2);
        b.write(body);
        CRC32 crc = new CRC32();
        crc.update(b.toByteArray());
        // A 2-byte le keeps only the lowest 16 bits of the 32-bit CRC.
        le(out, crc.getValue(), 2);
        out.write(b.toByteArray());
    }

    /**
     * Writes value little-endian in the given number of bytes and drops higher bytes; for example,
     * 0x1234 in 2 bytes gives 0x34, then 0x12.
     */
    private static void le(OutputStream out, long value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
