/*
 * Tests Excel2Html end to end for both xls (HSSF) and xlsx (XSSF) workbooks built in memory by
 * sample, converting through a file, a stream or a Workbook object and checking fragments of the
 * HTML text. sample fills one sheet with merged cells, fonts, fills, borders, number and date
 * formats, a formula, rich text and a hidden row, and adds a hidden second sheet. save writes a
 * workbook into the per-test temp directory, and html renders a converter to a UTF-8 string and
 * closes it. The assertions match exact substrings, so changes to whitespace, attribute order or
 * CSS text in the generated HTML break them.
 */
package com.callevex.power.excel2html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class Excel2HtmlTest {

    /**
     * JUnit gives each test its own temporary directory and deletes it afterwards; every file the
     * tests write goes under it.
     */
    @TempDir
    Path dir;

    /** 第一个sheet：合并单元格、字体、填充、边框、数字与日期格式、公式、富文本、隐藏行；第二个sheet隐藏 */
    static Workbook sample(boolean xlsx) {
        // The flag picks the workbook format, so each parameterized test runs the same content
        // through both xls and xlsx.
        Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        Sheet s = wb.createSheet("销售");
        Font title = wb.createFont();
        title.setBold(true);
        // Together with bold, this colour is expected in the CSS as
        // font-weight:bold;color:#000080;.
        title.setColor(IndexedColors.DARK_BLUE.getIndex());
        Font red = wb.createFont();
        red.setColor(IndexedColors.RED.getIndex());
        CellStyle titleStyle = wb.createCellStyle();
        titleStyle.setFont(title);
        titleStyle.setAlignment(HorizontalAlignment.CENTER);
        titleStyle.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex());
        // The solid pattern makes the foreground colour the cell background, expected as
        // background-color:#ffff99;.
        titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // A MEDIUM red bottom border is expected as border-bottom:solid 2pt #ff0000;.
        titleStyle.setBorderBottom(BorderStyle.MEDIUM);
        titleStyle.setBottomBorderColor(IndexedColors.RED.getIndex());
        CellStyle num = wb.createCellStyle();
        // A custom format registered in the workbook; 1200.5 is expected as 1,200.50 and the
        // formula result as 2,401.00.
        num.setDataFormat(wb.createDataFormat().getFormat("#,##0.00"));
        CellStyle date = wb.createCellStyle();
        // A built-in format index for the date cell; the test expects month and day printed
        // without leading zeros.
        date.setDataFormat((short) 0xe);
        CellStyle negRed = wb.createCellStyle();
        // A built-in format index whose negative section the test expects as a red span, with
        // -1234 shown as -1,234.
        negRed.setDataFormat((short) 0x26);

        Row r0 = s.createRow(0);
        // All three cells of the title row get titleStyle, so both corner cells of the merged
        // title region share one style.
        for (int c = 0; c < 3; c++) {
            r0.createCell(c).setCellStyle(titleStyle);
        }
        // The space and angle brackets are expected escaped as &nbsp;, &lt; and &gt; in a cell
        // with colspan 3.
        r0.getCell(0).setCellValue("报表 <Q1>");
        s.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
        Row r1 = s.createRow(1);
        r1.createCell(0).setCellValue(1200.5);
        r1.getCell(0).setCellStyle(num);
        r1.createCell(1).setCellValue(new GregorianCalendar(2024, 0, 15).getTime());
        r1.getCell(1).setCellStyle(date);
        // The formula doubles A2, so 1200.5 gives 2401.
        r1.createCell(2).setCellFormula("A2*2");
        r1.getCell(2).setCellStyle(num);
        Row r2 = s.createRow(2);
        RichTextString rt = wb.getCreationHelper().createRichTextString("红字 普通");
        // Only the first two characters get the red font; the rest of the text has no font
        // applied.
        rt.applyFont(0, 2, red);
        r2.createCell(0).setCellValue(rt);
        r2.createCell(1).setCellValue(-1234);
        r2.getCell(1).setCellStyle(negRed);
        Row hidden = s.createRow(3);
        // Zero height hides the row; by default the converter writes it as an empty display:none
        // row without its text.
        hidden.setZeroHeight(true);
        hidden.createCell(0).setCellValue("隐藏行");
        // The second sheet is hidden; by default neither its tab nor its content is written.
        wb.createSheet("隐藏表").createRow(0).createCell(0).setCellValue("隐藏表内容");
        wb.setSheetHidden(1, true);
        // Evaluating stores the formula result in the workbook before it is saved or converted.
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        return wb;
    }

    /**
     * The stream is closed by try-with-resources before the file is returned and read back.
     */
    File save(Workbook wb, String name) throws IOException {
        File file = dir.resolve(name).toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file;
    }

    /**
     * The converter is closed here, so callers must not use it again after this call.
     */
    static String html(Excel2Html excel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        excel.toStream(out);
        excel.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void convertsWorkbookFileToHtmlFile(boolean xlsx) throws IOException {
        // Saving and reopening from disk exercises create(File) for both extensions.
        File src = save(sample(xlsx), xlsx ? "a.xlsx" : "a.xls");
        // The out subdirectory does not exist yet, so the test relies on toFile creating parent
        // directories.
        File dest = dir.resolve("out/a.html").toFile();
        Excel2Html excel = Excel2Html.create(src);
        excel.toFile(dest);
        excel.close();
        String html = new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);

        // No ${...} placeholder of the default template may remain in the output.
        assertFalse(html.contains("${"), "占位符应被替换");
        assertTrue(html.contains("function showThisTap("), "缺省模板");
        assertTrue(html.contains(".tabContentClass"), "缺省样式表");
        assertTrue(html.contains("colspan=\"3\">报表&nbsp;&lt;Q1&gt;</td>"));
        assertTrue(html.contains("font-weight:bold;color:#000080;"));
        assertTrue(html.contains("background-color:#ffff99;"));
        assertTrue(html.contains("border-bottom:solid 2pt #ff0000;"));
        assertTrue(html.contains(">1,200.50</td>"));
        assertTrue(html.contains(">2024-1-15</td>"));
        assertTrue(html.contains(">2,401.00</td>"), "公式的值");
        assertTrue(html.contains("color:#ff0000;font-size:"), "富文本的字体");
        assertTrue(html.contains("<span style=\"color:#ff0000;\">-1,234</span>"), "格式中的[Red]");
        // The hidden row keeps its place as an empty cell inside a display:none row, and the texts
        // of the hidden row and hidden sheet must not appear at all.
        assertTrue(html.contains("display:none\">\n    <td></td>"), "隐藏行不输出内容");
        assertFalse(html.contains("隐藏行") || html.contains("隐藏表"));
        // The first shown sheet's tab carries the active class; the double space is part of the
        // expected markup.
        assertTrue(html.contains("class=\"tabClass  active\""));
    }

    @Test
    void showsHeadersAndHiddenContentOnStream() throws IOException {
        Excel2Html excel = Excel2Html.create(new ByteArrayInputStream(bytes(sample(true))));
        excel.setShowHeaders(true);
        excel.setShowHiddenContent(true);
        String html = html(excel);

        // With headers on, the third column heading is C and the hidden row at index 3 gets row
        // header 4, so row headers count from 1 and include hidden rows.
        assertTrue(html.contains("<th class=\"colHeader\">C</th>"));
        assertTrue(html.contains("<td class=\"rowHeader\">4</td>"));
        assertTrue(html.contains(">隐藏行</td>"));
        // The hidden sheet is output as tab tabName2 with content div tabs-2, which starts with
        // display:none because it is not the active sheet.
        assertTrue(html.contains("onClick=\"showThisTap('tabName2', 'tabs-2')\">隐藏表</div>"));
        assertTrue(html.contains("<div id=\"tabs-2\" class=\"tabContentClass\" style=\"display:none\">"));
        assertTrue(html.contains(">隐藏表内容</td>"));
    }

    @Test
    void hidesSheetTabWhenOnlyOneSheetIsShown() throws IOException {
        // sample has only one visible sheet, so the tab bar is hidden by CSS.
        Workbook wb = sample(false);
        Excel2Html excel = Excel2Html.create(wb);
        excel.setHideSheetTabIfOnlyOne(true);
        assertTrue(html(excel).contains(".tabClass{display:none;}"));

        // With hidden content shown, two sheets are written and the tab bar stays visible.
        excel = Excel2Html.create(sample(false));
        excel.setHideSheetTabIfOnlyOne(true);
        excel.setShowHiddenContent(true);
        assertFalse(html(excel).contains(".tabClass{display:none;}"));

        // 第一个sheet隐藏时，第一个输出的页签是当前页签
        wb = sample(false);
        // Swapping visibility leaves sheet index 1 as the only visible sheet; its ids keep the
        // 1-based position 2.
        wb.setSheetHidden(1, false);
        wb.setSheetHidden(0, true);
        String html = html(Excel2Html.create(wb));
        assertTrue(html.contains("<div id=\"tabName2\" class=\"tabClass  active\""));
        // The active sheet's content div has no display:none style.
        assertTrue(html.contains("<div id=\"tabs-2\" class=\"tabContentClass\">"));
    }

    @Test
    void usesOwnTemplate() throws IOException {
        Excel2Html excel = Excel2Html.create(sample(false));
        // Each of the three placeholders is replaced in place and the rest of the template, like
        // the footer, is copied unchanged.
        excel.setHtmlTemplate(new HtmlTemplate("<html><style>${excelStyle}</style><nav>${sheetList}</nav>"
                + "<main>${excelBody}</main><footer>页脚</footer></html>"));
        String html = html(excel);

        assertTrue(html.startsWith("<html><style>body {"));
        assertTrue(html.contains("<nav><div id=\"tabName1\""));
        assertTrue(html.contains("</div>\n</main><footer>页脚</footer></html>"));

        // A template lacking ${excelStyle} and ${sheetList}, or an empty template, is rejected
        // when constructed.
        assertThrows(IllegalArgumentException.class, () -> new HtmlTemplate("<html>${excelBody}</html>"));
        assertThrows(IllegalArgumentException.class, () -> new HtmlTemplate(""));
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void mergedRegionTakesBottomRightBorders(boolean xlsx) throws IOException {
        Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        Sheet s = wb.createSheet("s");
        // The top-left corner has a thin red right border, the bottom-right corner a thick right
        // border with no colour set.
        CellStyle topLeft = wb.createCellStyle();
        topLeft.setBorderRight(BorderStyle.THIN);
        topLeft.setRightBorderColor(IndexedColors.RED.getIndex());
        CellStyle bottomRight = wb.createCellStyle();
        bottomRight.setBorderRight(BorderStyle.THICK);
        Cell cell = s.createRow(0).createCell(0);
        cell.setCellValue("合并");
        cell.setCellStyle(topLeft);
        // B2 is the bottom-right corner of the A1:B2 region.
        s.createRow(1).createCell(1).setCellStyle(bottomRight);
        s.addMergedRegion(new CellRangeAddress(0, 1, 0, 1));
        // 右下角的行不存在的合并区域
        s.createRow(2).createCell(0).setCellValue("右下角不存在");
        // Row index 3 is never created, so this region's bottom-right cell does not exist and the
        // region must still be spanned.
        s.addMergedRegion(new CellRangeAddress(2, 3, 0, 1));
        // 没有单元格的空白合并区域（LibreOffice 就这样保存）
        Row row = s.createRow(4);
        row.createCell(0).setCellValue("甲");
        row.createCell(3).setCellValue("丁");
        // B5:C5 is merged but has no cells; it is expected as a plain td with colspan 2 between
        // the cells A5 and D5.
        s.addMergedRegion(new CellRangeAddress(4, 4, 1, 2));

        String html = html(Excel2Html.create(wb));
        // The class name is captured so that its CSS rule can be found.
        Matcher td = Pattern.compile("<td class=\"(\\w+)\" colspan=\"2\" rowspan=\"2\" style=\"text-align:left;\">合并</td>")
                .matcher(html);
        assertTrue(td.find());
        // [^}]* keeps the match within that one rule.
        Matcher rule = Pattern.compile("\\." + td.group(1) + " \\{[^}]*}").matcher(html);
        assertTrue(rule.find());
        // 右边框取右下角单元格的样式与颜色（HSSF缺省颜色为黑色，XSSF为自动）
        assertTrue(rule.group().contains("border-right:solid 3pt " + (xlsx ? "windowtext;" : "#000000;")), rule.group());
        assertTrue(html.contains("colspan=\"2\" rowspan=\"2\" style=\"text-align:left;\">右下角不存在</td>"));
        assertTrue(html.contains("甲</td>\n    <td colspan=\"2\"></td>\n    <td class="), html);
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void mergedRegionsAddNoStylesOnEveryConversion(boolean xlsx) throws IOException {
        Workbook wb = sample(xlsx);
        Sheet s = wb.getSheetAt(0);
        // Five single-row regions A6:B6 to A10:B10 whose corner cells all use the default style.
        for (int r = 5; r < 10; r++) {
            s.createRow(r).createCell(0).setCellValue("合并" + r);
            s.addMergedRegion(new CellRangeAddress(r, r, 0, 1));
        }
        // The count is taken before conversion because converting merged regions can add styles to
        // the workbook itself.
        int styles = wb.getNumCellStyles();
        Excel2Html excel = Excel2Html.create(wb);
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        excel.toStream(first);
        // 每种起始、终止单元格样式的组合只添加一个样式（标题区域一种，新加的区域一种），再次转换不再添加
        assertEquals(styles + 2, wb.getNumCellStyles());
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        excel.toStream(second);
        assertEquals(styles + 2, wb.getNumCellStyles());
        // Converting twice with the same converter must give identical HTML, since the styles
        // added by the first run are reused.
        assertEquals(first.toString("UTF-8"), second.toString("UTF-8"));
    }

    @Test
    void rejectsWhatIsNoWorkbook() throws IOException {
        // Plain text under workbook extensions: the .xlsx file and the stream give
        // IllegalArgumentException, the .xls path gives IOException.
        byte[] text = "no workbook".getBytes(StandardCharsets.UTF_8);
        File xlsx = dir.resolve("text.xlsx").toFile();
        Files.write(xlsx.toPath(), text);
        File xls = dir.resolve("text.xls").toFile();
        Files.write(xls.toPath(), text);

        assertThrows(IllegalArgumentException.class, () -> Excel2Html.create(xlsx));
        assertThrows(IOException.class, () -> Excel2Html.create(xls.getPath()));
        assertThrows(IllegalArgumentException.class, () -> Excel2Html.create(new ByteArrayInputStream(text)));

        Excel2Html excel = Excel2Html.create(sample(false));
        // toFile on an existing directory fails with an IOException whose message names the path.
        IOException e = assertThrows(IOException.class, () -> excel.toFile(dir.toFile()));
        assertEquals("文件 '" + dir.toFile() + "' 已存在，但是是一个文件夹", e.getMessage());
    }

    /**
     * Serialises the workbook into memory for the stream factory.
     */
    static byte[] bytes(Workbook wb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }
}
