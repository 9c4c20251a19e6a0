/*
 * Turns an Apache POI workbook (.xls or .xlsx) into one HTML page built from a text template. A
 * static factory opens the workbook and picks a format-specific helper, setters adjust the output,
 * and then toFile, toStream or toAppendable runs a conversion. A conversion first gathers one
 * StyleInfo per distinct cell style, including styles it builds for merged regions. It then copies
 * the template and fills four placeholders with the CSS, a tab-hiding rule, the sheet tabs and one
 * table per sheet. The output target, the formatter and per-sheet values such as lastRow,
 * lastColumn and mergedRegions live in instance fields, so one instance runs one conversion at a
 * time.
 */
package com.callevex.power.excel2html;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.format.CellFormat;
import org.apache.poi.ss.format.CellFormatResult;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将Excel转换为HTML，单元格格式的应用由org.apache.poi.ss.format.CellFormat类完成。
 */
public class Excel2Html {

    /**
     * Shared by the static initializer, so it must be declared before the static block that logs
     * through it.
     */
    static final Logger LOG = LoggerFactory.getLogger(Excel2Html.class);

    /**
     * Fixed at construction, and the source of every sheet, style and cell read during conversion;
     * close() closes it.
     */
    final Workbook workbook;
    /** 支持设置自定义HTML模板，默认使用内置模板 */
    private HtmlTemplate htmlTemplate = null;
    /** 默认是使用template.html模板 */
    private static final HtmlTemplate DEFAULT_TEMPLATE;
    /**
     * Set at the start of toAppendable and written by every print method; it is nulled after the
     * run only when it was Closeable.
     */
    Appendable output;

    /**
     * These four flags are read during conversion only, so a setter call takes effect on the next
     * toFile, toStream or toAppendable call.
     */
    boolean showStyle = true;
    boolean showHeaders = false;
    boolean hideSheetTabIfOnlyOne = false;
    boolean showHiddenContent = false;
    /** 是否重新计算公式中的值，默认是不重算的。 */
    private boolean reCalculateFormulas = false;
    /** 内容是否居中对齐，默认是 */
    boolean centerAlignment = true;
    /** merged region found starting at this location */
    Map<RegionKey, MergedRegion> mergedRegions;

    /**
     * Created lazily over output by ensureFormatter and closed in toAppendable's finally block, so
     * each conversion gets a fresh formatter bound to its own output.
     */
    Formatter formatter;

    /**
     * Per-sheet bounds recomputed by printSheet: lastColumn is an exclusive column count and
     * lastRow an inclusive row index, and both are then read by printCols, printColumnHeads and
     * printSheetContent.
     */
    int lastColumn;
    int lastRow;
    ExcelHelper helper; /* helper to handle XLS/XLSX-specific actions */

    /**
     * Snapshot taken in the constructor; sheet tabs and the tab-hiding rule iterate over this
     * count and sheetNames rather than querying the workbook again.
     */
    int sheetCount;
    String[] sheetNames;
    /**
     * Only start cells of merged regions are put here, each mapped to the StyleInfo of the style
     * combined for its region; printSheetContent checks this map before the per-style lookup.
     */
    Map<Cell, StyleInfo> cellStyleByCell = new HashMap<>();
    /**
     * Maps CellStyle.hashCode() to the StyleInfo whose CSS class name is emitted; styles equal
     * under StyleInfo.equals share the first such object.
     */
    Map<Integer, StyleInfo> styleByHash = new LinkedHashMap<>();
    /**
     * Keeps insertion order so printStyles writes the CSS classes in the order the styles were
     * first seen.
     */
    HashSet<StyleInfo> uniqueStyles = new LinkedHashSet<>();
    /** 合并区域的样式，键为起始与终止单元格样式的索引；每种组合只向工作簿添加一个样式，重复转换时沿用 */
    Map<String, CellStyle> mergedRegionStyles = new HashMap<>();

    static {
        // Reads the bundled template line by line, adding '\n' after each line. If the resource is
        // missing or unreadable, the exception is logged and the default template is built from
        // whatever text was read, possibly an empty string.
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(Excel2Html.class.getResourceAsStream("/template.html"),
                    "UTF-8"));
            String s = null;
            while ((s = br.readLine()) != null) {
                stringBuffer.append(s).append("\n");
            }
        } catch (Exception e) {
            LOG.error("Excel2Html转换器加载缺省HTML模板失败", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // Assigned once after the try block, so the final static field is always initialized even
        // when loading fails.
        DEFAULT_TEMPLATE = new HtmlTemplate(stringBuffer.toString());

        // Logs the location each of the two POI classes was loaded from, which shows at startup
        // which core and OOXML library copies are in use.
        ClassLoader poiClassLoader = POIFSFileSystem.class.getClassLoader();
        URL poiUrl = poiClassLoader.getResource(POIFSFileSystem.class.getName().replace('.', '/') + ".class");
        String poiUrlPath = poiUrl.getPath();
        LOG.info("POI核心来自：" + poiUrlPath);

        ClassLoader poiOoxmlClassLoader = POIXMLDocument.class.getClassLoader();
        URL poiOoxmlUrl = poiOoxmlClassLoader.getResource(POIXMLDocument.class.getName().replace('.', '/') + ".class");
        String poiOoxmlUrlPath = poiOoxmlUrl.getPath();
        LOG.info("POI OOXML来自：" + poiOoxmlUrlPath);
    }

    /**
     * Prepares POI Workbook for HTML conversion.
     *
     * @param wb POI Workbook object to be converted HTML content. Must be either
     * XSSFWorkbook or <code>HSSFWorkbook</code>.
     */
    public static Excel2Html create(Workbook wb) {
        // All factory overloads end here; the constructor rejects null and any workbook other than
        // HSSF or XSSF.
        return new Excel2Html(wb);
    }

    /**
     * Prepares Excel file for HTML conversion.
     *
     * @param fileNameOfExcelFile file name to be converted to HTML
     */
    public static Excel2Html create(String fileNameOfExcelFile) throws IOException {
        return create(fileNameOfExcelFile, null);
    }

    /**
     * Prepares Excel file for HTML conversion.
     *
     * @param fileNameOfExcelFile file name to be converted to HTML
     * @param password Password for protected docs
     */
    public static Excel2Html create(String fileNameOfExcelFile, String password) throws IOException {
        return create(new File(fileNameOfExcelFile), password);
    }

    /**
     * Prepares <code>File</code> object for HTML conversion.
     *
     * @param excelFile file to be converted to HTML
     */
    public static Excel2Html create(File excelFile) throws IOException {
        return create(excelFile, null);
    }

    /**
     * Prepares <code>File</code> object for HTML conversion.
     *
     * @param excelFile file to be converted to HTML
     * @param password Password for protected docs
     */
    public static Excel2Html create(File excelFile, String password) throws IOException {
        // Only names ending in ".xlsx" (case-sensitive) are opened through a stream, which is
        // closed here whether or not opening succeeds. Everything else is opened from the File.
        try (InputStream in = excelFile.getName().endsWith(".xlsx") ? new FileInputStream(excelFile) : null) {
            // Chooses among four WorkbookFactory calls: stream or File, each with or without a
            // password.
            Workbook wb = in != null
                    ? password == null ? WorkbookFactory.create(in)
                            : WorkbookFactory.create(in, password)
                    : password == null ? WorkbookFactory.create(excelFile)
                            : WorkbookFactory.create(excelFile, password);
            return create(wb);
        } catch (InvalidFormatException ife) {
            // A format problem is rethrown unchecked, so callers see IOException only for I/O
            // failures.
            throw new IllegalArgumentException("Cannot create workbook from file", ife);
        }
    }

    /**
     * Prepares <code>InputStream</code> that contains Excel document for HTML
     * conversion.
     *
     * @param inputStream <code>InputStream</code> that contains Excel document
     */
    public static Excel2Html create(InputStream inputStream) throws IOException {
        return create(inputStream, null);
    }

    /**
     * Prepares <code>InputStream</code> that contain Excel document for HTML
     * conversion.
     *
     * @param inputStream <code>InputStream</code> that contain Excel document
     * @param password Password for protected docs
     */
    public static Excel2Html create(InputStream inputStream, String password) throws IOException {
        try {
            // The stream is passed on as is; a null password goes to the same overload as the
            // two-argument create without a password.
            return create(WorkbookFactory.create(inputStream, password));
        } catch (InvalidFormatException ife) {
            throw new IllegalArgumentException("Cannot create workbook from stream", ife);
        }
    }

    private Excel2Html(Workbook wb) {
        if (wb == null) {
            throw new NullPointerException("wb");
        }
        this.workbook = wb;
        // The sheet count and names are read once here; later sheet additions or renames are not
        // reflected in the tabs.
        this.sheetCount = wb.getNumberOfSheets();
        initSheetNames(this.sheetCount);
        // The helper hides the format differences (colors, fonts, column widths, HTML escaping,
        // formula recalculation) that the rest of the class uses for both formats.
        if (workbook instanceof HSSFWorkbook) {
            this.helper = new HssfHelper((HSSFWorkbook) workbook);
        } else if (workbook instanceof XSSFWorkbook) {
            this.helper = new XssfHelper(workbook);
        } else {
            throw new IllegalArgumentException("unknown workbook type: " + workbook.getClass().getSimpleName());
        }
    }

    /**
     * Closes the workbook and drops the helper, so no conversion can run on this instance
     * afterwards. A failure to close is only logged.
     */
    public void close() {
        if (this.workbook != null) {
            try {
                this.workbook.close();
            } catch (IOException e) {
                LOG.error("关闭Workbook失败!", e);
            }
            this.helper = null;
        }
    }

    /**
     * 设置输出HTML的模板。
     */
    public void setHtmlTemplate(HtmlTemplate htmlTemplate) {
        // Passing null restores the built-in template rather than leaving the field null.
        if (htmlTemplate == null) {
            this.htmlTemplate = DEFAULT_TEMPLATE;
        } else {
            this.htmlTemplate = htmlTemplate;
        }
    }

    /**
     * 设置输出HTML的模板。
     */
    public void setHtmlTemplateString(String htmlTemplate) {
        // Both null and the empty string fall back to the built-in template; any other text is
        // parsed into a new HtmlTemplate.
        if (htmlTemplate == null || "".equals(htmlTemplate)) {
            this.htmlTemplate = DEFAULT_TEMPLATE;
        } else {
            this.htmlTemplate = new HtmlTemplate(htmlTemplate);
        }
    }

    /**
     * Fills sheetNames by index so that sheetNames[i] matches the tab and div ids built from i +
     * 1.
     */
    private void initSheetNames(int sheetCount) {
        sheetNames = new String[sheetCount];
        for (int i = 0; i < sheetCount; i++) {
            String sheetName = workbook.getSheetName(i);
            sheetNames[i] = sheetName;
        }
    }

    /**
     * @param showStyle whether the styles will be output
     */
    public void setShowStyle(boolean showStyle) {
        this.showStyle = showStyle;
    }

    /**
     * @param showHeaders whether the headers (column "names", such as "A", "B", "C", and row
     * numbers left to each row) will be displayed
     */
    public void setShowHeaders(boolean showHeaders) {
        this.showHeaders = showHeaders;
    }

    /**
     * @param hideSheetTabIfOnlyOne whether the panel with links to sheets will be hidden, if the
     * workbook contains only one sheet
     */
    public void setHideSheetTabIfOnlyOne(boolean hideSheetTabIfOnlyOne) {
        this.hideSheetTabIfOnlyOne = hideSheetTabIfOnlyOne;
    }

    /**
     * @param showHiddenContent whether the content from columns and rows that are marked as hidden, should be shown.
     * 当sheet有隐藏行时，隐藏行中的数据可能是关键数据，设置这个可以将隐藏行的数据显示出来
     */
    public void setShowHiddenContent(boolean showHiddenContent) {
        this.showHiddenContent = showHiddenContent;
    }

    /**
     * 设置是否在输出前重新计算公式中的值，默认是不重算的。
     */
    public void setReCalculateFormulas(boolean reCalculateFormulas) {
        this.reCalculateFormulas = reCalculateFormulas;
    }

    /**
     * 内容是否要居中对齐
     * @param centerAlignment 是否居中对齐
     */
    public void setCenterAlignment(boolean centerAlignment) {
        this.centerAlignment = centerAlignment;
    }

    /**
     * 将转换好html，输出到指定文件中
     */
    public void toFile(String path) throws IOException {
        toFile(new File(path));
    }

    /**
     * 将转换好的html，输出到指定文件中。
     * 如果无法创建文件所在的目录，将抛出异常。
     * 如果指定的文件已经存在，但是是文件夹或无法写入，则抛出异常。
     */
    public void toFile(File htmlFile) throws IOException {
        // An existing target must be a writable regular file. For a new file, the parent directory
        // is created when missing, and it is an error only when mkdirs fails and the directory
        // still does not exist.
        if (htmlFile.exists()) {
            if (htmlFile.isDirectory()) {
                throw new IOException("文件 '" + htmlFile + "' 已存在，但是是一个文件夹");
            }
            if (!htmlFile.canWrite()) {
                throw new IOException("文件 '" + htmlFile + "' 无法写入");
            }
        } else {
            File parent = htmlFile.getParentFile();
            if (parent != null) {
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("目录 '" + parent + "' 无法被创建");
                }
            }
        } 
        // toStream ends up closing this stream through toAppendable's finally block; the extra
        // close here has no further effect on an already closed FileOutputStream.
        FileOutputStream outStream = new FileOutputStream(htmlFile);
        this.toStream(outStream);
        outStream.close();
    }

    public void toStream(OutputStream outputStream) throws IOException {
        // Output is always UTF-8. Because toAppendable closes the Closeable writer when it
        // finishes, checkError below reports any write failure, including one during that final
        // flush.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        toAppendable(writer);
        // PrintWriter不抛出写入失败的IOException，只记下错误
        if (writer.checkError()) {
            throw new IOException("输出HTML失败");
        }
    }

    public void toAppendable(Appendable output) throws IOException {
        // Stored in a field because printStyles, printSheetTabs, printSheets and the formatter all
        // write to it; the finally block closes it when it is Closeable.
        this.output = output;
        try {
            ensureFormatter();
            // Recalculation runs before the style pass and the output, so the formatted values
            // come from the recalculated formulas.
            if (reCalculateFormulas) helper.recalculateFormulas();
            if (showStyle) { // 准备样式，为所有单元格生成样式
                // inline all CellStyle objects
                // and keep them in a map for reference by CSS class-name
                int numCellStyles = workbook.getNumCellStyles();
                // The three maps are cleared on each run, which keeps them from carrying entries
                // from a previous conversion; mergedRegionStyles is not cleared, so styles built
                // earlier are reused.
                styleByHash.clear();
                cellStyleByCell.clear();
                uniqueStyles.clear();
                // Each style index gets a StyleInfo. When an equal one already exists, the hash of
                // this CellStyle is mapped to that first instance, so equal styles produce a
                // single CSS class.
                for (short i = 0; i < numCellStyles; i++) {
                    CellStyle cellStyle = workbook.getCellStyleAt(i);
                    StyleInfo styleInfo = new StyleInfo(helper, cellStyle);
                    if (uniqueStyles.contains(styleInfo)) {
                        StyleInfo equalStyle = findEqualStyle(styleInfo);
                        styleByHash.put(cellStyle.hashCode(), equalStyle);
                    } else {
                        uniqueStyles.add(styleInfo);
                        styleByHash.put(cellStyle.hashCode(), styleInfo);
                    }
                }
                // 合并单元格的样式
                // merged region styles
                for (int k = 0; k < workbook.getNumberOfSheets(); k++) {
                    // Every sheet is scanned here regardless of hidden status, so merged-region
                    // styles exist even for sheets that are not printed.
                    Sheet sheet = workbook.getSheetAt(k);
                    int numMergedRegions = sheet.getNumMergedRegions();
                    for (int i = 0; i < numMergedRegions; i++) {
                        CellRangeAddress mergedRegionAddress = sheet.getMergedRegion(i);
                        int firstColumn = mergedRegionAddress.getFirstColumn();
                        int lastColumn = mergedRegionAddress.getLastColumn();
                        int firstRow = mergedRegionAddress.getFirstRow();
                        int lastRow = mergedRegionAddress.getLastRow();

                        // 起始单元格或其所在行不存在时（空白的合并区域），该区域没有样式
                        Row startCellRow = sheet.getRow(firstRow);
                        // A region whose start row or start cell is absent has no start cell to
                        // attach a style to, so it is skipped; printSheetContent still emits its
                        // span.
                        Cell mergedStartCell = startCellRow == null ? null : startCellRow.getCell(firstColumn);
                        if (mergedStartCell == null) {
                            continue;
                        }
                        CellStyle startCellStyle = mergedStartCell.getCellStyle();
                        // 终止单元格或其所在行不存在时，使用起始单元格的样式
                        Row lastCellRow = sheet.getRow(lastRow);
                        Cell lastCell = lastCellRow == null ? null : lastCellRow.getCell(lastColumn);
                        // When the end cell is missing, start and end share one style, so the
                        // combined style equals the start cell's style.
                        CellStyle lastCellStyle = lastCell == null ? startCellStyle : lastCell.getCellStyle();

                        // merged region style = 合并区域起始单元格的样式 + 终止单元格的右边框、下边框、背景色和字体。
                        String mergedStyleKey = startCellStyle.getIndex() + "," + lastCellStyle.getIndex();
                        CellStyle mergedRegionCellStyle = mergedRegionStyles.get(mergedStyleKey);
                        if (mergedRegionCellStyle == null) {
                            mergedRegionCellStyle = workbook.createCellStyle();
                            mergedRegionStyles.put(mergedStyleKey, mergedRegionCellStyle);
                        }
                        // The full copy of the start style must come first; the setters and helper
                        // calls that follow overwrite only the right and bottom borders, the fill
                        // and the font, taking them from the end cell.
                        mergedRegionCellStyle.cloneStyleFrom(startCellStyle);// 合并区域起始的单元格全部样式
                        mergedRegionCellStyle.setBorderRight(lastCellStyle.getBorderRightEnum());// 终止单元格的右边框样式
                        mergedRegionCellStyle.setBorderBottom(lastCellStyle.getBorderBottomEnum());// 终止单元格的底边框样式
                        helper.copyRightBorderColor(lastCellStyle, mergedRegionCellStyle); // 终止单元格的右边框颜色
                        helper.copyBottomBorderColor(lastCellStyle, mergedRegionCellStyle); // 终止单元格的底边框颜色
                        helper.copyFillColor(lastCellStyle, mergedRegionCellStyle); // 终止单元格的背景色部分样式
                        helper.copyFont(lastCellStyle, mergedRegionCellStyle); // 终止单元格的字体样式
                        // When a style with the same hash is already known, its StyleInfo is
                        // reused. Otherwise the new StyleInfo is matched against uniqueStyles by
                        // equals and added only when no equal entry exists.
                        if (styleByHash.containsKey(mergedRegionCellStyle.hashCode())) {
                            cellStyleByCell.put(mergedStartCell, styleByHash.get(mergedRegionCellStyle.hashCode()));
                        } else {
                            StyleInfo styleInfo = new StyleInfo(helper, mergedRegionCellStyle);
                            StyleInfo equalStyle = findEqualStyle(styleInfo);
                            if (equalStyle == null) {
                                uniqueStyles.add(styleInfo);
                                equalStyle = styleInfo;
                            }
                            styleByHash.put(mergedRegionCellStyle.hashCode(), equalStyle);
                            cellStyleByCell.put(mergedStartCell, equalStyle);
                        }
                    }
                }
            }
            // Falls back to the built-in template when no setter was called.
            HtmlTemplate template = htmlTemplate != null ? htmlTemplate : DEFAULT_TEMPLATE;
            HtmlTemplate.Renderer renderer = new HtmlTemplate.Renderer() {

                public void renderStyle() throws IOException {
                    printStyles();
                }

                // Counts the sheets that printSheetTabs would output. With the flag on and at most
                // one such sheet, a CSS rule hides the tab bar.
                public void renderHideTabStyle() throws IOException {
                    // 只统计会输出页签的sheet，与printSheetTabs的条件一致
                    int shownSheets = 0;
                    for (int i = 0; i < sheetCount; i++) {
                        if (showHiddenContent || !workbook.isSheetHidden(i) && !workbook.isSheetVeryHidden(i)) {
                            shownSheets++;
                        }
                    }
                    if (hideSheetTabIfOnlyOne && shownSheets <= 1) {
                        output.append(".tabClass{display:none;}\n");
                    }
                }

                // 显示sheet索引信息
                public void renderSheetList() throws IOException {
                    printSheetTabs();
                }

                // sheet实际内容body渲染
                public void renderExcelBody() throws IOException {
                    printSheets();
                }
            };

            // 依次输出模板文本，并在占位符位置输出对应内容
            Appendable out = this.output;
            // Copies the template text between placeholders and renders content in their place.
            // The loop depends on placeholders iterating in ascending offset order: for example,
            // with "${excelBody}" at offset 100, characters pos..99 are copied and pos becomes
            // 112.
            int pos = 0;
            for (Map.Entry<Integer, String> placeholder : template.placeholders.entrySet()) {
                out.append(template.content.subSequence(pos, placeholder.getKey()));
                // A placeholder whose name matches none of the four is dropped from the output,
                // because pos still moves past it.
                if ("${excelStyle}".equals(placeholder.getValue())) {
                    renderer.renderStyle();
                } else if ("${hideTabStyle}".equals(placeholder.getValue())) {
                    renderer.renderHideTabStyle();
                } else if ("${sheetList}".equals(placeholder.getValue())) {
                    renderer.renderSheetList();
                } else if ("${excelBody}".equals(placeholder.getValue())) {
                    renderer.renderExcelBody();
                }
                pos = placeholder.getKey() + placeholder.getValue().length();
            }
            // Copies the text after the last placeholder, or the whole template when it has none.
            out.append(template.content.subSequence(pos, template.content.length()));
        } finally {
            // Closing the Formatter also closes its target when that is Closeable, so output is
            // closed by either path; the field is nulled so the next run creates a new formatter
            // over its new output.
            if (this.formatter != null) {
                formatter.close();
                formatter = null;
            }
            if (this.output instanceof Closeable) {
                ((Closeable) this.output).close();
                this.output = null;
            }
        }
    }

    /**
     * Binds the formatter to whatever output holds at the time of the first call, which is why
     * toAppendable sets output before calling this.
     */
    final void ensureFormatter() {
        if (formatter == null) {
            formatter = new Formatter(this.output);
        }
    }

    /**
     * 查找等同的样式
     * @param styleInfo
     * @return 第一个与styleInfo一致的对象。
     */
    private StyleInfo findEqualStyle(StyleInfo styleInfo) {
        // Linear search using StyleInfo.equals; it returns null when no equal style is stored yet,
        // and toAppendable's first loop calls it only after contains has confirmed a match.
        for (StyleInfo equalStyleInfo : uniqueStyles) {
            if (equalStyleInfo.equals(styleInfo))
                return equalStyleInfo;
        }
        return null;
    }

    /**
     * Width of the row-number column: ten per decimal digit of the row count plus four. For
     * example, getLastRowNum() 149 gives 150 rows, three digits, and 34.
     */
    private static int rowHeaderWidth(Sheet sh) {
        int rows = sh.getLastRowNum() + 1;
        int len = 1;
        while (rows >= 10) {
            rows = rows / 10;
            len++;
        }
        return 10 * len + 4;
    }

    /**
     * 获取格式化后的单元格的字符串，这个方法不能保证输出的图像效果与Excel完全相同。
     * @param displayZeros 是否显示0值
     * @param style 单元格样式
     * @param cell 单元格
     */
    final String cellText(boolean displayZeros, CellStyle style, Cell cell) throws IOException {
        // Text cells are escaped by the helper, keeping formatting runs when present. All other
        // types go through CellFormat using a format pattern chosen below.
        String result;
        if (cell.getCellTypeEnum() == CellType.STRING) {
            RichTextString textValue = cell.getRichStringCellValue();
            if (textValue.numFormattingRuns() > 0) {
                result = helper.toHtml(textValue).toString();
            } else {
                result = helper.toHtml(textValue.getString()).toString();
            }
        } else {
            boolean hide = false;
            // Reading a number from some formula cells throws; in that case the zero is not
            // hidden.
            try {
                hide = (!displayZeros
                        && ((cell.getCellTypeEnum() == CellType.NUMERIC)
                                || (cell.getCellTypeEnum() == CellType.FORMULA))
                        && cell.getNumericCellValue() == 0);
            } catch (RuntimeException e) {
                // 部分公式POI无法读取数值，此时不隐藏
            }

            String format;
            // The listed built-in indexes get explicit patterns. Otherwise the indexes 0x17..0x24
            // not listed above (0x1b..0x1d and 0x22..0x24) get null and are shown as text, and
            // every other index uses the style's own format string.
            switch (style.getDataFormat()) {
            case 0xe:
                format = "yyyy-m-d";
                break;
            case 0x16:
                format = "yyyy-m-d\u2002h:mm";
                break;
            case 0x17:
                format = "$#,##0_);($#,##0)";
                break;
            case 0x18:
                format = "$#,##0_);[Red]($#,##0)";
                break;
            case 0x19:
                format = "$#,##0.00_);($#,##0.00)";
                break;
            case 0x1a:
                format = "$#,##0.00_);[Red]($#,##0.00)";
                break;
            case 0x1e:
                format = "m-d-yy";
                break;
            case 0x1f:
                format = "yyyy\"年\"m\"月\"d\"日\"";
                break;
            case 0x20:
                format = "h\"时\"mm\"分\"";
                break;
            case 0x21:
                format = "h\"时\"mm\"分\"ss\"秒\"";
                break;
            case 0x25:
                format = "#,##0;-#,##0";
                break;
            case 0x26:
                format = "#,##0;[Red]-#,##0";
                break;
            case 0x27:
                format = "#,##0.00;-#,##0.00";
                break;
            case 0x28:
                format = "#,##0.00;[Red]-#,##0.00";
                break;
            case 0x37:
                format = "上午/下午h\"时\"mm\"分\"";
                break;
            case 0x38:
                format = "上午/下午h\"时\"mm\"分\"ss\"秒\"";
                break;
            case 0x39:
                format = "yyyy\"年\"m\"月\"";
                break;
            case 0x3a:
                format = "m\"月\"d\"日\"";
                break;
            default:
                if ((0x17 <= (style.getDataFormat()) && (style.getDataFormat()) <= 0x24)) {
                    format = null;
                } else {
                    format = style.getDataFormatString();
                }
                break;
            }
            CellFormatResult cellFormatResult;
            if (format == null) {
                LOG.error("格式没有设置或无法识别的单元格:[{}]-{}:{}，format=\"{}\", format编号：{}, format字符串：{}",
                        cell.getRow().getSheet().getSheetName(),
                        cell.getRowIndex(),
                        cell.getColumnIndex(),
                        format,
                        style.getDataFormat(),
                        style.getDataFormatString());
                // "@" formats the cell as plain text, and the case is logged with the sheet name,
                // row and column.
                cellFormatResult = CellFormat.getInstance("@").apply(cell);
            } else {
                try {
                    // POI不支持部分格式，这里将其提前替换掉。
                    // 1. 删除掉星号及其后面的字符
                    format = format.replaceAll("\\*.", "");
                    // 2. 移除表示中文大写数字的DBNum标签
                    format = format.replaceAll("\\[DBNum(1|2|3)\\]", "");
                    // 3. 将上午/下午替换为A/P
                    format = format.replaceAll("上午/下午", "A/P\u5348");
                    CellFormat cf = CellFormat.getInstance(format);
                    cellFormatResult = cf.apply(cell);
                } catch (Exception e) {
                    LOG.error("poi无法处理的单元格:[{}]-{}:{}，format=\"{}\", format编号：{}",
                            cell.getRow().getSheet().getSheetName(),
                            cell.getRowIndex(),
                            cell.getColumnIndex(),
                            format, style.getDataFormat());
                    // When parsing or applying the pattern fails, the cell falls back to the text
                    // format "@", and a parse error does not abort the conversion.
                    cellFormatResult = CellFormat.getInstance("@").apply(cell);
                }
            }
            // The formatted text is escaped before any span is wrapped around it.
            result = helper.toHtml(cellFormatResult.text).toString();
            // 填充字体颜色
            if (cellFormatResult.textColor != null) {
                StringBuilder dataValueBuffer = new StringBuilder(80);
                // Renders the format's color as lowercase hex, for example (255, 0, 0) becomes
                // "#ff0000".
                String colorHex = String.format("#%02x%02x%02x",
                        cellFormatResult.textColor.getRed(),
                        cellFormatResult.textColor.getGreen(),
                        cellFormatResult.textColor.getBlue());
                dataValueBuffer.append("<span style=\"color:").append(colorHex).append(";");
                // A hidden zero stays in the markup inside a span with display:none, so its cell
                // still takes up space in the table.
                if (hide) {
                    dataValueBuffer.append("display:none;");
                }
                dataValueBuffer.append("\">");
                dataValueBuffer.append(result);
                dataValueBuffer.append("</span>");
                result = dataValueBuffer.toString();
            } else if (hide) {
                StringBuilder dataValueBuffer = new StringBuilder(60);
                dataValueBuffer.append("<span style=\"display:none;\">").append(result).append("</span>");
                result = dataValueBuffer.toString();
            }
        }
        if (result.equals("")) {
            return "";
        }
        return result;
    }

    /**
     * 获取给定sheet中的合并单元格信息
     */
    final Map<RegionKey, MergedRegion> mergedRegionsOf(int sheetIdx) {
        // Builds the regions of one sheet, keyed by their top-left corner. printSheetContent
        // replaces the mergedRegions field with this map for each sheet, so lookups only ever see
        // the current sheet.
        Map<RegionKey, MergedRegion> regions = new HashMap<>();
        Sheet sheet = workbook.getSheetAt(sheetIdx);
        for (int regionIdx = 0, numRegions = sheet.getNumMergedRegions(); regionIdx < numRegions; ++regionIdx) {
            CellRangeAddress region = sheet.getMergedRegion(regionIdx);
            int firstColumn = region.getFirstColumn();
            int firstRow = region.getFirstRow();
            regions.put(new RegionKey(sheetIdx, firstRow, firstColumn), new MergedRegion(sheet, region, showHiddenContent));
        }
        return regions;
    }

    /**
     * 获取合并区域的行跨度和列跨度所需的属性列表。
     * 根据MergedRegion，构建成行跨度与列跨度的属性列表。
     */
    final String spanAttributes(int rowNum, int colNum) {
        String singleSpan = "";
        // Returns the span attributes for the region whose anchor is at this position, or "" when
        // there is none. A region with colSpan 3 and rowSpan 2 gives ' colspan="3" rowspan="2"'; a
        // span of 1 is omitted.
        for (MergedRegion mm : mergedRegions.values()) {
            if (rowNum != mm.anchorRow) {
                continue;
            }
            if (colNum != mm.anchorColumn) {
                continue;
            }
            if (mm.colSpan > 1) {
                singleSpan += " colspan=\"" + mm.colSpan + "\"";
            }
            if (mm.rowSpan > 1) {
                singleSpan += " rowspan=\"" + mm.rowSpan + "\"";
            }
            break;
        }
        return singleSpan;
    }

    /**
     * 查找包含指定行、列的合并区域
     */
    final MergedRegion mergedRegionAt(int rowNum, int colNum) {
        // Linear scan over the current sheet's regions; it returns the first region whose bounds
        // include both row and column, or null.
        for (MergedRegion m : mergedRegions.values()) {
            if (rowNum < m.firstRow || rowNum > m.lastRow) {
                continue;
            }
            if (colNum < m.firstColumn || colNum > m.lastColumn) {
                continue;
            }
            return m;
        }
        return null;
    }

    /**
     * 输出标准css以及所有单元格样式对应的css类
     */
    private void printStyles() throws IOException {
        ensureFormatter();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/excelStyle.css")));
            String line;
            while ((line = in.readLine()) != null) {
                output.append(line).append("\n");
            }
        } catch (IOException e) {
            LOG.error("Reading standard css", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.error("Reading standard css", e);
                }
            }
        }
        for (StyleInfo style : uniqueStyles) {
            // Each rule is scoped under the excelDefaults table class and named by StyleInfo.name,
            // the same name that styleClassByCell and styleClassByStyle write into td elements.
            formatter.format(".%s .%s {", "excelDefaults", style.name);
            StyleInfo.styleOut(formatter, "text-align", style.horizontalAlignment, StyleInfo.HALIGN);
            StyleInfo.styleOut(formatter, "vertical-align", style.verticalAlignment, StyleInfo.VALIGN);
            if (!style.wrapText) {
                formatter.format("white-space:nowrap;");
            }
            // Horizontal padding is the font size shifted right by two, i.e. divided by four; a
            // size of 44 gives 11px.
            formatter.format("padding:0px %dpx;", style.font.size >> 2);
            formatter.format(style.font.css);
            StyleInfo.styleOut(formatter, "border-left", style.borderLeft, StyleInfo.BORDER, style.borderLeftColor);
            StyleInfo.styleOut(formatter, "border-right", style.borderRight, StyleInfo.BORDER, style.borderRightColor);
            StyleInfo.styleOut(formatter, "border-top", style.borderTop, StyleInfo.BORDER, style.borderTopColor);
            StyleInfo.styleOut(formatter, "border-bottom", style.borderBottom, StyleInfo.BORDER, style.borderBottomColor);
            // The background is written only when StyleInfo has a non-empty color string.
            if (!style.backgroundColor.isEmpty()) {
                formatter.format("background-color:%s;", style.backgroundColor);
            }
            formatter.format("}%n");
        }
    }

    /**
     * 输出sheet页签
     */
    private void printSheetTabs() throws IOException {
        // Tab ids use the sheet index plus one, so tab "tabName3" opens div "tabs-3" from
        // printSheets even when hidden sheets before it are skipped.
        boolean first = true;
        for (int i = 0; i < sheetCount; i++) {
            if (showHiddenContent || !workbook.isSheetHidden(i) && !workbook.isSheetVeryHidden(i)) {
                String tabId = "tabName" + String.valueOf(i + 1);
                output.append("<div id=\"").append(tabId).append("\"").append(" class=\"tabClass")
                        .append(first ? "  active" : "").append("\"").append(" onClick=\"showThisTap('").append(tabId)
                        .append("', 'tabs-").append(String.valueOf(i + 1)).append("')\">").append(escapeHtml(sheetNames[i]))
                        .append("</div>\n");
                // 与printSheets一致，第一个输出的页签是当前页签
                first = false;
            }
        }
    }

    /**
     * Escapes the five HTML-special characters in sheet names; null becomes an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 输出所有sheet的内容，只显示第一个sheet
     */
    private void printSheets() throws IOException {
        ensureFormatter();
        int numberOfSheets = workbook.getNumberOfSheets();
        boolean first = true;
        // Only the first sheet that is output stays visible; the later ones start with
        // display:none and are shown by the tab handler.
        for (int i = 0; i < numberOfSheets; i++) {
            if (showHiddenContent || !workbook.isSheetHidden(i) && !workbook.isSheetVeryHidden(i)) {
                try {
                    Sheet sheet = workbook.getSheetAt(i);
                    output.append("<div id=\"tabs-").append(String.valueOf(i + 1))
                            .append("\" class=\"tabContentClass\"").append(first ? "" : " style=\"display:none\"")
                            .append(">\n");
                    first = false;
                    printSheet(sheet, i);
                    output.append("</div>\n");
                } catch (IllegalArgumentException e) {
                    // The sheet's div is closed before the exception is rethrown, so the markup
                    // written so far stays balanced.
                    LOG.error("转换失败!", e);
                    output.append("</div>\n");
                    throw e;
                }
            }
        }
    }

    private void printSheet(Sheet sheet, int sheetIndex) throws IOException {
        ensureFormatter();
        Iterator<Row> rows = sheet.rowIterator();
        // 查找最后一个有内容的行
        lastRow = sheet.getLastRowNum();
        for (int r = lastRow; r >= 0; r--) {
            Row row = sheet.getRow(r);
            if (row != null && row.getLastCellNum() != -1) {
                lastRow = r;
                break;
            }
        }
        // getLastCellNum() is one past the last cell index, so a sheet whose widest row ends at
        // column C (index 2) gets lastColumn 3.
        lastColumn = 0;
        while (rows.hasNext()) {
            Row row = rows.next();
            if (row.getFirstCellNum() >= 0) {
                lastColumn = Math.max(lastColumn, row.getLastCellNum());
            }
        }

        // The fixed table width is the sum of the columns that are output, plus the header column
        // when shown; it must match the col elements written by printCols.
        int tableWidth = 0;
        if (showHeaders) {
            tableWidth += rowHeaderWidth(sheet);
        }
        for (int i = 0; i < lastColumn; i++) {
            if (showHiddenContent || !sheet.isColumnHidden(i)) {
                tableWidth += helper.columnWidth(sheet, i);
            }
        }
        if (centerAlignment) {
            formatter.format("<table class=\"%s\" style=\"width:%dpx;table-layout:fixed;margin:0 auto;\">%n",
                    "excelDefaults", tableWidth);
        } else {
            formatter.format("<table class=\"%s\" style=\"width:%dpx;table-layout:fixed;\">%n",
                    "excelDefaults", tableWidth);
        }
        printCols(sheet);
        printSheetContent(sheet, sheetIndex);
        formatter.format("</table>%n");
    }

    private void printCols(Sheet sheet) {
        if (showHeaders) {
            // One col per visible column, with the same widths that were summed in printSheet;
            // hidden columns are left out unless showHiddenContent is set.
            formatter.format("<col width=\"%dpx\"/>\n", rowHeaderWidth(sheet));
        }
        for (int i = 0; i < lastColumn; i++) {
            if (showHiddenContent || !sheet.isColumnHidden(i)) {
                formatter.format("<col width=\"%dpx\"/>%n", helper.columnWidth(sheet, i));
            }
        }
    }

    private void printColumnHeads(Sheet sheet) throws IOException {
        formatter.format("<thead>%n");
        formatter.format("  <tr class=\"%s\">%n", "colHeader");
        formatter.format("    <th class=\"%s\">&#x25CA;</th>%n", "colHeader");
        StringBuilder colName = new StringBuilder();
        for (int i = 0; i < lastColumn; i++) {
            colName.setLength(0);
            // 列号转换为A、B、...、Z、AA形式的列名
            int cnum = i;
            // Converts the zero-based index to a bijective base-26 name. For example, 27 gives
            // 'B', then 27/26-1 = 0 gives 'A', and the loop stops at -1, producing "AB".
            do {
                colName.insert(0, (char) ('A' + cnum % 26));
                cnum = cnum / 26 - 1;
            } while (cnum >= 0);
            String hiddenStyle = "";
            // Hidden columns still get a header cell, styled display:none.
            if (!showHiddenContent && sheet.isColumnHidden(i)) {
                hiddenStyle = " style=\"display:none\"";
            }
            formatter.format("    <th class=\"%s\"%s>%s</th>%n", "colHeader", hiddenStyle, colName);
        }
        output.append("  </tr>\n");
        output.append("</thead>\n");
    }

    private void printSheetContent(Sheet sheet, int sheetIndex) throws IOException {
        if (showHeaders) {
            printColumnHeads(sheet);
        }
        boolean displayZeros = sheet.isDisplayZeros();
        // Must be set before the row loop, because mergedRegionAt and spanAttributes read this
        // field.
        mergedRegions = mergedRegionsOf(sheetIndex);
        output.append("<tbody>\n");
        // Every index up to lastRow produces a tr; absent rows become an empty row at the sheet's
        // default height, so the row numbers stay aligned.
        for (int rowIndex = 0; rowIndex <= lastRow; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row != null) {
                // A hidden row keeps its tr but is styled display:none, and its cells get no
                // content or spans.
                boolean rowHidden = !showHiddenContent && row.getZeroHeight();
                formatter.format("  <tr style=\"height:%.0fpt", row.getHeightInPoints());
                output.append(rowHidden ? ";display:none" : "").append("\">\n");
                if (showHeaders) {
                    output.append("    <td class=\"").append("rowHeader").append("\">")
                            .append(String.valueOf(row.getRowNum() + 1)).append("</td>\n");
                }
                for (int col = 0; col < lastColumn; col++) {
                    MergedRegion mergedRegion = mergedRegionAt(row.getRowNum(), col);
                    // 合并区域中除起始位置外的单元格不输出
                    if (mergedRegion != null && row.getRowNum() >= mergedRegion.anchorRow
                            && col >= mergedRegion.anchorColumn
                            && (row.getRowNum() != mergedRegion.anchorRow || col != mergedRegion.anchorColumn)) {
                        continue;
                    }
                    String content = "";
                    String alignStyle = "";
                    String spanAttrs = "";
                    CellStyle style = null;
                    Cell cell = row.getCell(col);
                    // For positions inside a region other than its top-left cell, such as an
                    // anchor that differs from the first cell, the value and style are taken from
                    // the region's first cell.
                    if (mergedRegion != null
                            && !(row.getRowNum() == mergedRegion.firstRow && col == mergedRegion.firstColumn)) {
                        Row startCellRow = sheet.getRow(mergedRegion.firstRow);
                        cell = startCellRow == null ? null : startCellRow.getCell(mergedRegion.firstColumn);
                    }
                    boolean colHidden = !showHiddenContent && sheet.isColumnHidden(col);
                    String hiddenStyle = "";
                    if (!rowHidden && colHidden) {
                        hiddenStyle = " style=\"display:none\"";
                    } else if (!rowHidden && col >= row.getFirstCellNum() && col < row.getLastCellNum()
                            && cell != null) {
                        style = cell.getCellStyle();
                        alignStyle = alignStyleOf(style, cell);
                        content = cellText(displayZeros, style, cell);
                    }
                    // 空白的合并区域没有单元格，也要占据其所有列
                    if (!rowHidden && !colHidden) {
                        spanAttrs = spanAttributes(row.getRowNum(), col);
                    }
                    // The merged-region style found for a region's first cell wins. Next comes the
                    // per-style CSS class, and a td without a class is written when no style is
                    // known.
                    if (cellStyleByCell.containsKey(cell)) {
                        output.append("    <td");
                        styleClassByCell(output, cell);
                        output.append(spanAttrs).append(hiddenStyle).append(alignStyle).append(">").append(content)
                                .append("</td>\n");
                    } else if (style != null) {
                        output.append("    <td");
                        styleClassByStyle(output, style);
                        output.append(spanAttrs).append(alignStyle).append(hiddenStyle).append(">").append(content)
                                .append("</td>\n");
                    } else {
                        output.append("    <td").append(spanAttrs).append(alignStyle).append(hiddenStyle).append(">")
                                .append(content).append("</td>\n");
                    }
                }
                output.append("  </tr>\n");
            } else {
                formatter.format("  <tr style=\"height:%.0fpt\">\n", sheet.getDefaultRowHeightInPoints());
                if (showHeaders) {
                    output.append("    <td class=\"").append("rowHeader").append("\">")
                            .append(String.valueOf(rowIndex + 1)).append("</td>\n");
                }
                output.append("  </tr>\n");
            }
        }
        output.append("</tbody>\n");
    }

    /**
     * 常规对齐时，按单元格值的类型决定水平对齐方式
     */
    private String alignStyleOf(CellStyle style, Cell cell) {
        // Only GENERAL alignment is overridden: text goes left, booleans and errors are centered,
        // and numbers get no inline style. A formula uses the type of its cached result.
        if (style.getAlignmentEnum() == HorizontalAlignment.GENERAL) {
            CellType type = cell.getCellTypeEnum();
            if (type == CellType.FORMULA) {
                type = cell.getCachedFormulaResultTypeEnum();
            }
            if (type == CellType.STRING) {
                return " style=\"text-align:left;\"";
            }
            if (type == CellType.BOOLEAN || type == CellType.ERROR) {
                return " style=\"text-align:center;\"";
            }
        }
        return "";
    }

    private void styleClassByCell(Appendable out, Cell cell) throws IOException {
        // An empty map means styles were not prepared (showStyle off), so no class is written; a
        // missing entry is only logged.
        if (cellStyleByCell != null && cellStyleByCell.size() != 0) {
            StyleInfo styleInfo = cellStyleByCell.get(cell);
            if (styleInfo == null) {
                LOG.warn("找不到CellStyle，程序可能有Bug");
            } else {
                out.append(" class=\"").append(styleInfo.name).append("\"");
            }
        }
    }

    private void styleClassByStyle(Appendable out, CellStyle style) throws IOException {
        // Looks up the class by CellStyle.hashCode(), the same key used when the style map was
        // filled in toAppendable.
        if (styleByHash != null && styleByHash.size() != 0) {
            StyleInfo styleInfo = styleByHash.get(style.hashCode());
            if (styleInfo == null) {
                LOG.warn("找不到CellStyle，程序可能有Bug");
            } else {
                out.append(" class=\"").append(styleInfo.name).append("\"");
            }
        }
    }
}
