/*
 * Tests the Office-to-PDF engines and the pdf2htmlEX route through FileConverterService, using one
 * service that is initialised once for the whole class. Every test works against the static
 * service, so init must run first, and finish stops the service after the last test. officeToPdf
 * changes the engine on the shared settings object before each batch of conversions. Whichever
 * engine the last test set stays in force for the tests that run after it.
 */
package com.callevex.power.fileconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.callevex.power.fileconverter.impl.MsOfficeConverter;
import com.callevex.power.fileconverter.impl.Pdf2HtmlConverter;
import com.callevex.power.fileconverter.impl.WpsOfficeConverter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MS Office、WPS 引擎（jacob）与 pdf2htmlEX；非 Windows 上由 stubs/ 的替身交给 LibreOffice 与 pdftohtml */
class OfficeEnginesTest {

    @TempDir
    static File tmp;
    /**
     * The tests change this object after init and expect the changes to take effect. Examples are
     * the engine in officeToPdf and the pdf2htmlEX path, neither of which calls init again.
     */
    static FileConverterSettings settings = new FileConverterSettings();
    static File src;

    @BeforeAll
    static void init() throws Exception {
        // 路径中带空格：外部程序收到的路径不能被拆开或带上引号
        settings.setWorkdir(new File(tmp, "work dir"));
        // MSOFFICE is only the starting engine; each conversion test sets its own engine before
        // converting.
        settings.setOffice2PdfEngine(Office2PdfEngineType.MSOFFICE);
        FileConverterService.init(settings);
        src = new File(tmp, "src");
    }

    @AfterAll
    static void finish() {
        FileConverterService.finish();
    }

    private static void officeToPdf(Office2PdfEngineType engine) throws Exception {
        settings.setOffice2PdfEngine(engine);
        // Each document's text begins with the engine's name, for example "WPS Word". The check
        // below can then see that the expected engine's words reached the PDF.
        File[] files = {TestFiles.docx(src, "a.docx", engine + " Word"),
                TestFiles.xlsx(src, "a.xlsx", engine + " Excel"),
                TestFiles.pptx(src, "a.pptx", engine + " Slide")};
        for (File file : files) {
            String key = FileConverterService.convert(file, OutputType.PDF, false);
            String text = TestFiles.pdfText(FileConverterService.getConvertedFile(key, OutputType.PDF));
            assertTrue(text.contains(engine + " "), file.getName() + ": " + text);
        }
    }

    @Test
    void msOfficeToPdf() throws Exception {
        officeToPdf(Office2PdfEngineType.MSOFFICE);
    }

    @Test
    void wpsToPdf() throws Exception {
        officeToPdf(Office2PdfEngineType.WPS);
    }

    @Test
    void msOfficeRejectsOtherTypes() throws Exception {
        File odt = new File(src, "a.odt");
        Files.write(odt.toPath(), new byte[] {1});
        // The .odt holds a single byte. The test expects MsOfficeConverter to throw
        // FileConverterException for this type whatever the content.
        assertThrows(FileConverterException.class, () -> new MsOfficeConverter().convert(odt, new File(tmp, "a.pdf"), settings));
        // 源文件不存在时不能当作转换成功
        File missing = new File(src, "missing.docx");
        assertThrows(FileConverterException.class, () -> new MsOfficeConverter().convert(missing, new File(tmp, "m.pdf"), settings));
        assertThrows(FileConverterException.class, () -> new WpsOfficeConverter().convert(missing, new File(tmp, "w.pdf"), settings));
    }

    @Test
    void pdfToHtmlWithPdf2HtmlEx() throws Exception {
        // The stub is found relative to the working directory, one level above the module
        // directory.
        settings.setPdf2HtmlExePath(new File("../stubs/pdf2htmlEX").getAbsolutePath());
        String key = FileConverterService.convert(TestFiles.pdf(src, "b.pdf", "Through pdf2htmlEX"), OutputType.HTML, false);
        File html = FileConverterService.getConvertedFile(key, OutputType.HTML);
        assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8).contains("Through pdf2htmlEX"));
        // Calls the converter directly with an upper-case ".PDF" source name. The name is expected
        // to be accepted and converted like a lower-case one.
        html = new Pdf2HtmlConverter().convert(TestFiles.pdf(src, "R2.PDF", "Upper case"), new File(tmp, "r2.html"), settings);
        assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8).contains("Upper case"));
    }
}
