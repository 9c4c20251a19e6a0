// Stand-in for the jacob library (Java-COM bridge), used where Windows is not: see stubs/jacob/pom.xml.
package com.jacob.com;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Stand-in for jacob's Dispatch (stubs/, used where Windows is not; on Windows the build takes the
 * real com.hynnet:jacob). A Dispatch here is an Office or WPS application, its collection of open
 * files (Documents, Workbooks, Presentations), or one opened file. Exporting an opened file to PDF
 * (ExportAsFixedFormat for documents and workbooks, SaveAs with the PDF format for presentations)
 * runs LibreOffice: soffice --headless --convert-to pdf.
 */
public class Dispatch {

    public static final int Method = 1;

    /** wdExportFormatPDF, xlTypePDF, ppSaveAsPDF */
    private static final int WORD_PDF = 17;
    private static final int EXCEL_PDF = 0;
    private static final int PPT_PDF = 32;

    private final String progId;
    private final String collection;
    private final File file;

    protected Dispatch(String progId) {
        this(progId, null, null);
        if (collectionName(progId) == null) {
            throw new IllegalArgumentException("无法创建COM对象：" + progId);
        }
    }

    private Dispatch(String progId, String collection, File file) {
        this.progId = progId;
        this.collection = collection;
        this.file = file;
    }

    protected String getProgId() {
        return progId;
    }

    /** The application's collection of open files, or null if name is not it. */
    protected Dispatch openCollection(String name) {
        return name.equals(collectionName(progId)) ? new Dispatch(progId, name, null) : null;
    }

    private static String collectionName(String progId) {
        switch (progId) {
            case "Word.Application":
            case "KWPS.Application":
                return "Documents";
            case "Excel.Application":
            case "KET.Application":
                return "Workbooks";
            case "PowerPoint.Application":
            case "KWPP.Application":
                return "Presentations";
            default:
                return null;
        }
    }

    public static Variant call(Dispatch dispatch, String name, Object... args) {
        if (dispatch.collection != null && "Open".equals(name)) {
            File src = new File(String.valueOf(Variant.valueOf(args[0])));
            if (!src.isFile() || !src.canRead()) {
                throw new IllegalArgumentException("无法打开文件：" + src);
            }
            return new Variant(new Dispatch(dispatch.progId, null, src));
        }
        if (dispatch.file != null) {
            if ("Close".equals(name)) {
                return new Variant(null);
            }
            String kind = collectionName(dispatch.progId);
            if ("ExportAsFixedFormat".equals(name) && "Documents".equals(kind)) {
                return dispatch.export(args[0], args[1], WORD_PDF);
            }
            if ("ExportAsFixedFormat".equals(name) && "Workbooks".equals(kind)) {
                return dispatch.export(args[1], args[0], EXCEL_PDF);
            }
            if ("SaveAs".equals(name) && "Presentations".equals(kind)) {
                return dispatch.export(args[0], args[1], PPT_PDF);
            }
        }
        throw new IllegalArgumentException(dispatch.progId + "不支持调用：" + name);
    }

    public static Variant invoke(Dispatch dispatch, String name, int wFlags, Object[] args, int[] errors) {
        return call(dispatch, name, args);
    }

    public void safeRelease() {
    }

    private Variant export(Object path, Object format, int pdfFormat) {
        Object fmt = Variant.valueOf(format);
        if (!(fmt instanceof Number) || ((Number) fmt).intValue() != pdfFormat) {
            throw new IllegalArgumentException("只支持导出为PDF，格式代码：" + fmt);
        }
        File pdf = new File(String.valueOf(Variant.valueOf(path)));
        Path work = null;
        try {
            work = Files.createTempDirectory("jacob-stub");
            File log = work.resolve("soffice.log").toFile();
            // a user profile of its own, so that it runs beside any other LibreOffice process
            Process p = new ProcessBuilder("soffice", "-env:UserInstallation=file://" + work.resolve("profile"),
                    "--headless", "--convert-to", "pdf", "--outdir", work.toString(), file.getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(log).start();
            if (!p.waitFor(5, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new IllegalStateException("soffice转换超时：" + file);
            }
            String baseName = file.getName().replaceFirst("\\.[^.]*$", "");
            File result = work.resolve(baseName + ".pdf").toFile();
            if (!result.isFile()) {
                throw new IllegalStateException("soffice未生成PDF：" + file + "\n"
                        + new String(Files.readAllBytes(log.toPath()), Charset.defaultCharset()));
            }
            Files.move(result.toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new Variant(null);
        } catch (IOException e) {
            throw new IllegalStateException("调用soffice失败：" + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("soffice转换被中断：" + file, e);
        } finally {
            deleteTree(work);
        }
    }

    private static void deleteTree(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // a temp folder left behind does no harm
        }
    }
}
