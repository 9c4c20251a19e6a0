/*
 * Converts an Apache POI workbook, either the older binary kind (HSSF) or the XML kind (XSSF),
 * into one HTML document with a stylesheet, sheet tabs and a table per sheet. The static create
 * factories open the workbook, and the constructor picks a format-specific ExcelHelper. Setters
 * then adjust flags, and toFile or toStream end in toAppendable. toAppendable first builds CSS
 * styles for every workbook cell style and merged region. It then copies the template text,
 * handing each placeholder to HtmlTemplate.Renderer, which is given this converter. The static
 * writers below take the converter and read its shared state: out, formatter, the style maps,
 * mergedRegions and the per-sheet lastRow/lastColumn. Call toAppendable once per output, then call
 * close.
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
import java.io.Writer;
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
 * 输出Excel2html文件或流
 * <p>
 * 使用案例：
 * <pre>{@code
 * Excel2Html create = Excel2Html.create("xxx/abc.xlsx");
 * create.setShowStyle(true);
 * create.toFile("xxx/def.html");
 * }</pre>
 *
 */
public class Excel2Html {

    /**
     * Shared by instance code, the static writers and the static initializer, so it must be
     * initialized before the static block runs.
     */
    static final Logger LOG = LoggerFactory.getLogger(Excel2Html.class);

    /**
     * Excel2html转换器所用的底层POI {@link Workbook}对象
     */
    final Workbook workbook;

    /**
     * Null means toAppendable falls back to DEFAULT_TEMPLATE; the setters below never leave it
     * null once called.
     */
    private HtmlTemplate htmlTemplate = null;

    /**
     * Built once in the static initializer from the classpath resource /template.html; if reading
     * fails, it is built from whatever text had been read before the failure.
     */
    private final static HtmlTemplate DEFAULT_TEMPLATE;

    /**
     * append模式
     */
    Appendable out;

    /**
     * 是否以css方式显示excel样式，默认true。false时则对ui样式无需求。
     */
    boolean showStyle = true;

    /**
     * 是否显示excel表格行、列标号，默认false。注：为了生产环境安全性，建议不设置为true，否则在接口被外网访问时可用于猜测字段名、接口来源等。
     */
    boolean showHeaders = false;

    /**
     * 是否隐藏只有一个sheet时的sheet导航条，默认false。
     */
    boolean hideSheetTabIfOnlyOne = false;

    /**
     * 是否在Excel中显示隐藏的行、列的数据（会以明文显示），默认false。
     */
    boolean showHiddenContent = false;

    /**
     * 是否重新计算单元格中的所有公式，默认false。
     * <p>
     * 注：一般没有公式的表格不需要执行，否则可能拖长转换时间。
     */
    private boolean reCalculateFormulas = false;

    /**
     * 是否居中显示整个表格，默认true
     * <p>
     * 注：
     * <ul>
     *     <li>true为表格居中;</li>
     *     <li>false为表格居左;</li>
     * </ul>
     */
    boolean centerAlignment = true;

    /**
     * Rebuilt for each sheet by writeSheetContents before that sheet's rows are written;
     * spanAttributes and findMergedRegion scan only this map, so they answer for the sheet
     * currently being written.
     */
    Map<RegionKey, MergedRegion> mergedRegions;

    /**
     * Wraps out; created lazily by ensureFormatter and closed and cleared in toAppendable's
     * finally block, so each conversion binds a new Formatter to its own output.
     */
    Formatter formatter;

    /**
     * A column count, not an index: the maximum getLastCellNum over the sheet's non-empty rows, so
     * a last cell at index 4 gives 5 and columns 0 to 4 are written.
     */
    int lastColumn;
    /**
     * Index of the last row that has at least one cell; writeSheetContents sets it per sheet by
     * trimming trailing empty rows.
     */
    int lastRow;
    /**
     * HssfHelper or XssfHelper chosen by workbook type; supplies HTML escaping, column widths,
     * colour copying and formula recalculation, and is dropped by close.
     */
    ExcelHelper helper;
    /**
     * Captured at construction; writeSheetTabs iterates over it, while writeSheetContents asks the
     * workbook for the count again.
     */
    int sheetCount;
    /**
     * Indexed by workbook sheet index, including hidden sheets, so writeSheetTabs can use the same
     * index it uses for the tab id.
     */
    String sheetNames[];

    /**
     * 单元格->样式map
     */
    Map<Cell, CssStyle> cellStyles = new HashMap<>();

    /**
     * cellStyle hash-css map
     * <p>
     * 加入了根据合并单元格特性对excelStyle的修改
     */
    Map<Integer, CssStyle> stylesByHash = new LinkedHashMap<>();

    /**
     * 去重后的各个styleCss，避免内容相同的css被重复渲染
     */
    HashSet<CssStyle> uniqueStyles = new LinkedHashSet<>();

    /**
     * 合并区域补齐用的样式，键为起始与终止单元格样式的索引；每种组合只新建一次，重复转换时沿用
     */
    Map<String, CellStyle> mergedStyles = new HashMap<>();

    /**
     * 根据输入的 {@link Workbook}创建新的转换对象
     * <p>
     * 使用完毕后应调用close释放资源
     *
     * @param wb 输入的Workbook
     *
     * @return 新的Excel2Html转换器
     */
    public static Excel2Html create(Workbook wb) {
        // The converter keeps the workbook it is given, and close() closes that workbook, so the
        // caller hands over ownership here.
        return new Excel2Html(wb);
    }

    /**
     * 根据Excel文件创建转换器
     *
     * @param path Excel文件
     *
     * @return 新的Excel2Html转换器
     */
    public static Excel2Html create(String path) throws IOException {
        // Same as the password overload with no password.
        return create(path, null);
    }

    /**
     * 根据Excel文件创建转换器
     *
     * @param path     Excel文件
     * @param password Excel密码,用于加密或者签名的Excel否则传空
     *
     * @return 新的Excel2Html转换器
     */
    public static Excel2Html create(String path, String password) throws IOException {
        // Only wraps the path in a File; all format handling happens in the File overload.
        return create(new File(path),password);
    }

    /**
     * 根据Excel文件创建转换器
     *
     * @param file Excel文件
     *
     * @return 新的Excel2Html转换器
     */
    public static Excel2Html create(File file) throws IOException {
        return create(file,null);
    }

    /**
     * 根据Excel文件创建转换器
     *
     * @param file     Excel文件
     * @param password Excel密码,用于加密或者签名的Excel否则传空
     *
     * @return 新的Excel2Html转换器
     */
    public static Excel2Html create(File file, String password) throws IOException {
        // InvalidFormatException is rethrown as IllegalArgumentException, while IOException from
        // reading passes through unchanged to the caller.
        Workbook wb;
        try {
            // The suffix test is case-sensitive, so a name ending in ".XLSX" takes the File branch
            // below instead of the stream branch.
            if (file.getName().endsWith(".xlsx")) {
                // 打开成功或失败都关闭文件流
                try (InputStream in = new FileInputStream(file)) {
                    if (password == null) {
                        // The stream is read fully into the workbook inside try-with-resources, so
                        // the file handle is released whether or not parsing succeeds.
                        wb = WorkbookFactory.create(in);
                    } else {
                        wb = WorkbookFactory.create(in, password);
                    }
                }
            } else {
                if (password == null) {
                    // Any name not ending in ".xlsx", including ".xls", is handed to
                    // WorkbookFactory as a File, and the factory detects the actual format.
                    wb = WorkbookFactory.create(file);
                } else {
                    wb = WorkbookFactory.create(file, password);
                }
            }

            // The constructor rejects workbook classes other than HSSFWorkbook and XSSFWorkbook
            // with IllegalArgumentException.
            return create(wb);
        } catch (InvalidFormatException e) {
            throw new IllegalArgumentException("Cannot create workbook from file", e);
        }
    }

     /**
     * 根据Excel输入流创建转换器
     *
     * @param in Excel输入流
     *
     * @return 新的Excel2Html转换器
     */
    public static Excel2Html create(InputStream in) throws IOException {
        // Passes a null password through to the two-argument overload.
        return create(in,null);
    }

    /**
     * 根据Excel输入流创建转换器
     *
     * @param in       Excel输入流
     * @param password Excel密码,用于加密或者签名的Excel否则传空
     *
     * @return 新的Excel2Html转换器
     */
    public static Excel2Html create(InputStream in, String password) throws IOException {
        // Unlike the File overload, this method does not close the stream; closing it stays with
        // the caller.
        try {
            return create(WorkbookFactory.create(in, password));
        } catch (InvalidFormatException e) {
            throw new IllegalArgumentException("Cannot create workbook from stream", e);
        }
    }

    /**
     * Fails fast on null, caches the sheet count and names, then selects the helper; every later
     * method assumes helper matches the workbook's concrete class.
     */
    private Excel2Html(Workbook wb) {
        if (wb == null) {
            throw new NullPointerException("wb");
        }
        this.workbook = wb;

        sheetCount = wb.getNumberOfSheets();

        loadSheetNames(sheetCount);

        // The HSSF helper receives the downcast workbook, while the XSSF helper takes it through
        // the Workbook interface.
        if (workbook instanceof HSSFWorkbook) {
            helper = new HssfHelper((HSSFWorkbook) workbook);
        } else if (workbook instanceof XSSFWorkbook) {
            helper = new XssfHelper(workbook);
        } else {
            throw new IllegalArgumentException("unknown workbook type: " + workbook.getClass()
                    .getSimpleName());
        }
    }

    /**
     * 释放Excel2Html持有的POI对象资源
     */
    public void close() {
        // Always true here, because the constructor rejects a null workbook and the field is
        // final. A failure while closing is logged rather than thrown, and the helper reference is
        // still cleared.
        if (workbook != null) {
            try {
                workbook.close();
            } catch (IOException e) {
                LOG.error("关闭Workbook失败!", e);
            }
            helper = null;
        }
    }

    /**
     * 设置html模板
     * <p>
     * 传null使用默认模板
     *
     * @param template 新的html模板
     */
    public void setHtmlTemplate(HtmlTemplate template) {
        // Null restores the default template, so there is no way to make toAppendable run without
        // a template.
        if (template == null) {
            this.htmlTemplate = DEFAULT_TEMPLATE;
        } else {
            this.htmlTemplate = template;
        }
    }

    /**
     * 设置html模板
     * <p>
     * 传null使用默认模板
     *
     * @param templateStr 新的html模板字符串
     */
    public void setHtmlTemplateString(String templateStr) {
        // An empty string is treated like null, so a blank template string restores the default
        // instead of producing an empty document.
        if (templateStr == null || "".equals(templateStr)) {
            this.htmlTemplate = DEFAULT_TEMPLATE;
        } else {
            this.htmlTemplate = new HtmlTemplate(templateStr);
        }
    }

    /**
     * 缓存sheet名称
     *
     * @param count sheet数量
     */
    private void loadSheetNames(int count) {
        // Stores every name by index, hidden sheets included, so sheetNames[i] always matches
        // workbook sheet i.
        sheetNames = new String[count];
        for (int i = 0; i < count; i++) {
            String str = workbook.getSheetName(i);
            sheetNames[i] = str;
        }
    }

    /**
     * 如果showStyle为true，则excel样式生效
     * <p>
     * 注：用来控制是否使用excel原始样式，默认true。
     * false时则对ui样式无需求。
     *
     * @param showStyle true:使用excel样式
     */
    public void setShowStyle(boolean showStyle) {
        // Read once at the start of each toAppendable call; when false, the style maps are not
        // rebuilt, and on a new converter cells get no CSS class.
        this.showStyle = showStyle;
    }

    /**
     * 是否显示excel表格行、列标号，默认false。
     * <p>
     * 注：为了生产环境安全性，建议不设置为true，否则在接口被外网访问时可用于猜测字段名、接口来源等。
     *
     * @param showHeaders true:显示excel表格行、列标号
     */
    public void setShowHeaders(boolean showHeaders) {
        this.showHeaders = showHeaders;
    }

    /**
     * 是否隐藏只有一个sheet时的sheet导航条，默认false。
     *
     * @param hideSheetTabIfOnlyOne true:当只有一个sheet时，不显示sheet导航条
     */
    public void setHideSheetTabIfOnlyOne(boolean hideSheetTabIfOnlyOne) {
        this.hideSheetTabIfOnlyOne = hideSheetTabIfOnlyOne;
    }

    /**
     * 设置是否在Excel中显示隐藏的行、列的数据（会以明文显示）。
     * <p>默认false
     *
     * @param showHiddenContent true:在Excel中显示隐藏的行、列的数据
     */
    public void setShowHiddenContent(boolean showHiddenContent) {
        // Affects sheet tabs, sheet bodies, hidden columns and rows, and is passed into each
        // MergedRegion when buildMergedRegions runs.
        this.showHiddenContent = showHiddenContent;
    }

    /**
     * 是否重新计算单元格中的所有公式，默认false。
     * <p>
     * 注：一般没有公式的表格不需要执行，否则可能拖长转换时间。
     *
     * @param reCalculateFormulas true:重新计算单元格中的所有公式
     */
    public void setReCalculateFormulas(boolean reCalculateFormulas) {
        // Checked at the start of toAppendable, before styles and cell values are built, so
        // formatted values come from recalculated results.
        this.reCalculateFormulas = reCalculateFormulas;
    }

    /**
     * 是否居中显示整个表格，默认true
     * <p>
     * 注：
     * <ul>
     *     <li>true为表格居中;</li>
     *     <li>false为表格居左;</li>
     * </ul>
     *
     * @param centerAlignment true为表格居中; false为表格居左
     */
    public void setCenterAlignment(boolean centerAlignment) {
        this.centerAlignment = centerAlignment;
    }

    /**
     * 转换结果写到HTML文件
     *
     * @param filePath 文件地址
     */
    public void toFile(String filePath) throws IOException {
        // Wraps the path in a File; the directory and permission checks happen in the File
        // overload.
        toFile(new File(filePath));
    }

    /**
     * 转换结果写到HTML文件
     *
     * @param file 文件
     */
    public void toFile(File file) throws IOException {
        // An existing directory or an unwritable file is rejected before anything is opened. For a
        // new file, missing parent directories are created first. The isDirectory check is needed
        // because mkdirs also returns false when the directory already exists.
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("文件 '" + file + "' 已存在，但是是一个文件夹");
            }
            if (!file.canWrite()) {
                throw new IOException("文件 '" + file + "' 无法写入");
            }
        } else {
            File dir = file.getParentFile();
            if (dir != null) {
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    throw new IOException("目录 '" + dir + "' 无法被创建");
                }
            }
        }
        // toAppendable closes the PrintWriter, and with it this stream, in its finally block, so
        // this later close has no further effect on a normal return.
        OutputStream stream = new FileOutputStream(file);
        toStream(stream);
        stream.close();
    }

    /**
     * 转换结果写入输出流
     *
     * @param stream 输出流
     */
    public void toStream(OutputStream stream) throws IOException {
        // The output is always encoded as UTF-8, whatever the platform default charset is.
        Writer w = new OutputStreamWriter(stream, "UTF-8");
        PrintWriter writer = new PrintWriter(w);
        // A PrintWriter is Closeable, so toAppendable closes it on the way out; checkError still
        // reports any write error that happened before that close.
        toAppendable(writer);
        // PrintWriter不抛出写入失败的IOException，只记下错误
        if (writer.checkError()) {
            throw new IOException("输出HTML失败");
        }
    }

    /**
     * 转换结果写入输出Appendable
     * <p>
     * 注：因为转换完后，此方法会关闭并清理Appendable。所以建议使用新实例调用此方法。
     *
     * @param out 输出Appendable
     */
    public void toAppendable(Appendable out) throws IOException {
        // Must come first, because ensureFormatter binds the Formatter to whatever out holds at
        // that moment.
        this.out = out;
        try {
            // Ensures the formatter exists before any placeholder writer runs, since the CSS and
            // table writers write through both out and formatter.
            ensureFormatter();

            // Runs before styles and cell text are built, so formatCellValue formats the
            // recalculated results rather than the stale cached ones.
            if (reCalculateFormulas) {
                helper.recalculateFormulas();
            }

            // The style maps must be complete before rendering starts, because the stylesheet
            // writer emits uniqueStyles and the table writer looks up cellStyles and stylesByHash
            // for every cell.
            if (this.showStyle) {
                //build up styles for later
                int numCellStyles = workbook.getNumCellStyles();
                // These three maps are cleared so a repeated call does not keep stale entries;
                // mergedStyles is kept on purpose so the workbook styles created below are reused.
                stylesByHash.clear();
                cellStyles.clear();
                uniqueStyles.clear();
                // Each workbook style becomes a CssStyle, and CSS-equal styles share one object.
                // For example, if styles 3 and 7 produce equal CssStyles, both hash keys map to
                // the object made for 3, so only one CSS rule is written. Styles created later in
                // this call are not counted here.
                for (short i = 0; i < numCellStyles; i++) {
                    CellStyle cellStyle = workbook.getCellStyleAt(i);
                    CssStyle ss = new CssStyle(helper, cellStyle);
                    if (!uniqueStyles.contains(ss)) {
                        uniqueStyles.add(ss);
                        stylesByHash.put(cellStyle.hashCode(), ss);
                    } else {
                        //尝试拿缓存风格
                        stylesByHash.put(cellStyle.hashCode(), findCachedStyle(ss));
                    }
                }
                /**
                 * 保证合并项的单元格样式补齐
                 * <p>
                 *     精简原理，该方法需要在解析单元格之前执行.
                 * </p>
                 */
                //Excel的合并单元格是由最左上角的第一个单元格为基础，合并属性只写在第一个单元格，其他需要合并的则不设置合并属性
                int maxSheet = workbook.getNumberOfSheets();
                // A merged cell becomes one td carrying the top-left cell's class, so that class
                // must also show the right and bottom borders and the fill of the bottom-right
                // cell; this pass builds such a combined style for each region.
                for (int sheetIdx = 0; sheetIdx < maxSheet; sheetIdx++) {
                    Sheet st = workbook.getSheetAt(sheetIdx);
                    int regionsCount = st.getNumMergedRegions();
                    for (int regionIdx = 0; regionIdx < regionsCount; regionIdx++) {
                        CellRangeAddress range = st.getMergedRegion(regionIdx);

                        int firstC = range.getFirstColumn();
                        int lastC = range.getLastColumn();
                        int firstR = range.getFirstRow();
                        int lastR = range.getLastRow();
                        // 起始单元格或其所在行不存在时（空白的合并区域），该区域没有样式
                        Row firstCellRow = st.getRow(firstR);
                        // A region whose first cell is missing gets no cellStyles entry; the table
                        // writer then falls back to the covered cell's own style or to a plain td.
                        Cell firstCell = firstCellRow == null ? null : firstCellRow.getCell(firstC);
                        if (firstCell == null) {
                            continue;
                        }
                        CellStyle firstStyle = firstCell.getCellStyle();
                        // 终止单元格或其所在行不存在时，使用起始单元格的样式
                        Row lastCellRow = st.getRow(lastR);
                        Cell lastCell = lastCellRow == null ? null : lastCellRow.getCell(lastC);
                        // If the bottom-right cell is missing, both halves come from the first
                        // style, which yields a copy of the first style.
                        CellStyle lastStyle = lastCell == null ? firstStyle : lastCell.getCellStyle();
                        //避免修改原有样式，新建一个样式来进行补齐操作；每种起始、终止样式的组合只新建一次
                        String regionStyleKey = firstStyle.getIndex() + "," + lastStyle.getIndex();
                        CellStyle regionStyle = mergedStyles.get(regionStyleKey);
                        if (regionStyle == null) {
                            regionStyle = workbook.createCellStyle();
                            mergedStyles.put(regionStyleKey, regionStyle);
                        }
                        // Cloning on every visit resets a reused style to the first cell's look
                        // before the overrides, so the result depends only on the index pair.
                        regionStyle.cloneStyleFrom(firstStyle);
                        //获取原有样式，并且修改右边框和底边框
                        regionStyle.setBorderRight(lastStyle.getBorderRightEnum());
                        regionStyle.setBorderBottom(lastStyle.getBorderBottomEnum());
                        // 复制右下角单元格的边框颜色和填充颜色
                        helper.copyBorderColors(lastStyle, regionStyle);
                        helper.copyFillColors(lastStyle, regionStyle);
                        // Looked up by the same hashCode key as the first loop. The entry goes
                        // under the first cell because the table writer swaps any other cell of
                        // the region for the first cell before looking it up.
                        if (stylesByHash.containsKey(regionStyle.hashCode())) {
                            //缓存中找到，放到转换集合中
                            cellStyles.put(firstCell, stylesByHash.get(regionStyle.hashCode()));
                        } else {
                            //缓存中找不到，生成，缓存并放进转换集合中
                            CssStyle ss = new CssStyle(helper, regionStyle);
                            CssStyle cached = findCachedStyle(ss);
                            // If an equal CSS rule already exists, that object is reused, so the
                            // stylesheet keeps one rule per distinct look.
                            if (cached == null) {
                                this.uniqueStyles.add(ss);
                                cached = ss;
                            }
                            stylesByHash.put(regionStyle.hashCode(), cached);
                            cellStyles.put(firstCell, cached);
                        }
                    }
                }
            }

            // The template is chosen per call, so a template set between two conversions takes
            // effect on the next one.
            HtmlTemplate template;
            if (htmlTemplate != null) {
                template = htmlTemplate;
            } else {
                template = DEFAULT_TEMPLATE;
            }

            // Entries are processed by start offset, and each step copies the text since the last
            // placeholder before writing that placeholder's content. For example,
            // "<a>${sheetList}</a>" has an entry at 3 of length 12: "<a>" is copied, the sheet
            // list is written, lastGlobal becomes 15, and "</a>" is copied at the end.
            HtmlTemplate.Renderer renderer = new HtmlTemplate.Renderer(this);
            int lastGlobal = 0;
            for (Map.Entry<Integer, String> entry : template.placeholders.entrySet()) {
                int start = entry.getKey();
                out.append(template.templateText.subSequence(lastGlobal, start));
                // A placeholder name not matched here is dropped from the output, since lastGlobal
                // still moves past it.
                if ("${excelStyle}".equals(entry.getValue())) {
                    renderer.writeExcelStyle();
                } else if ("${hideTabStyle}".equals(entry.getValue())) {
                    renderer.writeHideTabStyle();
                } else if ("${sheetList}".equals(entry.getValue())) {
                    renderer.writeSheetList();
                } else if ("${excelBody}".equals(entry.getValue())) {
                    renderer.writeExcelBody();
                }
                lastGlobal = start + entry.getValue()
                        .length();
            }

            // Copies the template tail after the last placeholder, or the whole text when there
            // are no placeholders.
            out.append(template.templateText.subSequence(lastGlobal, template.templateText.length()));

        } finally {
            // Closing a Formatter also closes its destination when that is Closeable. The explicit
            // close below covers the case where no formatter was ever created.
            if (formatter != null) {
                formatter.close();
                formatter = null;
            }
            if (out instanceof Closeable) {
                ((Closeable) out).close();
                out = null;
            }
        }
    }

    /**
     * 初始化格式化器
     */
    final void ensureFormatter() {
        // Created only when missing; because toAppendable nulls the field after each run, the next
        // run binds a new Formatter to its new out.
        if (formatter == null) {
            formatter = new Formatter(out);
        }
    }

    /**
     * A linear search by equals over uniqueStyles that returns the stored instance, so callers
     * share one object per distinct CSS; it returns null when no match exists.
     */
    private CssStyle findCachedStyle(CssStyle css) {
        for (CssStyle style : this.uniqueStyles) {
            if (style.equals(css)) {
                return style;
            }
        }
        return null;
    }

    /**
     * 行头的宽度
     *
     * @param sheet 工作表
     *
     * @return 行头宽度
     */
    private static int rowHeaderWidth(Sheet sheet) {
        // Width grows 10px per decimal digit of the row count. With getLastRowNum 0 there is 1
        // row, 1 digit and width 14. With getLastRowNum 99 there are 100 rows, the loop divides
        // twice to give 3 digits, and the width is 4 + 30 = 34.
        int rows = sheet.getLastRowNum() + 1;
        int digit = 1; //not less than 1 digit
        for (; rows >= 10; digit++) {
            rows /= 10;
        }
        return 4 + 10 * digit;
    }

    /**
     * 把单元格文本处理成html字符串
     *
     * @param displayZeros 表格是否显示0值，不显示时0值单元格默认display:none
     * @param style        excel样式
     * @param cell         单元格
     *
     * @return html字符串
     */
    final String formatCellValue(boolean displayZeros, CellStyle style, Cell cell) throws IOException {
        // String cells go straight to the helper's HTML conversion. Other types are formatted
        // through CellFormat with a chosen pattern, escaped, and then wrapped in a span when the
        // format gives a colour or the zero must be hidden.
        String value;

        // RichTest单元格的数据,基本上都是直接转换成Html字符串来进行显示
        if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
            RichTextString textString = cell.getRichStringCellValue();

            // Rich text with formatting runs keeps its runs through the RichTextString overload;
            // plain text uses the String overload.
            if (textString.numFormattingRuns() > 0) {
                value = this.helper.toHtml(textString)
                        .toString();
            } else {
                // 使用自定义转换(也可以使用POI自带的实现, 需要做文字颜色的处理)
                value = this.helper.toHtml(textString.getString())
                        .toString();
            }
        } else {
            // Only numeric or formula cells equal to 0.0 are hidden, and only when the sheet hides
            // zeros. A formula with a non-numeric result throws from getNumericCellValue, which is
            // caught here and leaves the flag false.
            boolean hiddenZeros = false; //根据表格是否显示0值，设置是否需要隐藏单元格
            try {
                hiddenZeros = !displayZeros && (cell.getCellType() == Cell.CELL_TYPE_NUMERIC || cell.getCellType() == Cell.CELL_TYPE_FORMULA) && cell.getNumericCellValue() == 0.0d;
            } catch (RuntimeException e) {
            }

            CellFormatResult formatResult;

            /**
             * 构建自定义的声明了的format，其中日期和时间部分不使用excel本身的数据格式，全部切换成中国区域，避免由于poi自带的语言而出现中英混合使用的糟糕情况
             */
            short dataFormat = style.getDataFormat();
            String dataFormatString;
            switch (dataFormat) {
                //货币格式
                case 23:
                    dataFormatString = "$#,##0_);($#,##0)";
                    break;
                case 24:
                    dataFormatString = "$#,##0_);[Red]($#,##0)";
                    break;
                case 25:
                    dataFormatString = "$#,##0.00_);($#,##0.00)";
                    break;
                case 26:
                    dataFormatString = "$#,##0.00_);[Red]($#,##0.00)";
                    break;
                case 37:
                    dataFormatString = "#,##0;-#,##0";
                    break;
                case 38:
                    dataFormatString = "#,##0;[Red]-#,##0";
                    break;
                case 39:
                    dataFormatString = "#,##0.00;-#,##0.00";
                    break;
                case 40:
                    dataFormatString = "#,##0.00;[Red]-#,##0.00";
                    break;
                case 30:
                    dataFormatString = "m-d-yy";
                    break;
                case 14:
                    dataFormatString = "yyyy-m-d";
                    break;
                case 22:
                    dataFormatString = "yyyy-m-d\u2002h:mm";
                    break;
                case 33:
                    dataFormatString = "h\"时\"mm\"分\"ss\"秒\"";
                    break;
                case 31:
                    dataFormatString = "yyyy\"年\"m\"月\"d\"日\"";
                    break;
                case 32:
                    dataFormatString = "h\"时\"mm\"分\"";
                    break;
                case 55:
                    dataFormatString = "上午/下午h\"时\"mm\"分\"";
                    break;
                case 56:
                    dataFormatString = "上午/下午h\"时\"mm\"分\"ss\"秒\"";
                    break;
                case 57:
                    dataFormatString = "yyyy\"年\"m\"月\"";
                    break;
                case 58:
                    dataFormatString = "m\"月\"d\"日\"";
                    break;
                default:
                    // 23~36之间的其余内置格式不处理，其他格式取单元格自身的数据格式
                    dataFormatString = (dataFormat < 23 || dataFormat > 36) ? style.getDataFormatString() : null;
                    break;
            }

            // 没有可用格式时按常规格式处理，否则按声明的格式进行格式化处理
            if (dataFormatString == null) {
                LOG.error("格式没有设置或无法识别的单元格:[{}]-{}:{}，format=\"{}\", format编号：{}, format字符串：{}", cell.getRow()
                        .getSheet()
                        .getSheetName(), cell.getRowIndex(), cell.getColumnIndex() ,dataFormatString,dataFormat,style.getDataFormatString());
                formatResult = CellFormat.GENERAL_FORMAT.apply(cell);
            } else {
                try {
                    /**
                     * 对Excel自带的数据格式进行处理,防止重叠情况的发生
                     * 1、去除有符号填充如working*como
                     * 2、去除数字的中文显示
                     * 3、英文上下午改为另一形式
                     */
                    dataFormatString = dataFormatString.replaceAll("\\*.", "");
                    dataFormatString = dataFormatString.replaceAll("\\[DBNum(1|2|3)\\]", "");
                    dataFormatString = dataFormatString.replaceAll("上午/下午", "A/P午");
                    // 工具类来自org.apache.poi.ss.format.CellFormat
                    CellFormat cellFormat = CellFormat.getInstance(dataFormatString);
                    // Parsing the pattern or applying it can throw on a malformed pattern or a
                    // mismatched value; any exception falls back to the general format below.
                    formatResult = cellFormat.apply(cell);
                } catch (Exception e) {
                    // 忽略格式中存在的错误
                    LOG.error("poi无法处理的单元格:[{}]-{}:{}，format=\"{}\", format编号：{}",
                            cell.getRow().getSheet().getSheetName(),cell.getRowIndex(), cell.getColumnIndex(), dataFormatString,dataFormat);
                    formatResult = CellFormat.GENERAL_FORMAT.apply(cell);
                }
            }

            // 将格式化后的数据替换显示
            // 转义特殊字符
            value = this.helper.toHtml(formatResult.text)
                    .toString();

            // 对颜色进行处理
            if (formatResult.textColor != null) {
                StringBuilder builder = new StringBuilder(80);
                String colorHex = String.format("#%02x%02x%02x",
                        formatResult.textColor.getRed(),
                        formatResult.textColor.getGreen(),
                        formatResult.textColor.getBlue()
                );
                builder.append("<span style=\"");
                builder.append("color:").append(colorHex).append(";");

                if (hiddenZeros) {
                    builder.append("display:none;");
                }

                builder.append("\">");
                builder.append(value);
                builder.append("</span>");

                value = builder.toString();
            } else {
                // Without a colour, a span is added only when the zero must be hidden; otherwise
                // the escaped text is returned bare.
                if (hiddenZeros) {
                    StringBuilder builder = new StringBuilder(60);
                    builder.append("<span style=\"display:none;\">")
                            .append(value)
                            .append("</span>");
                    value = builder.toString();
                }
            }
        }

        if (value.equals("")) {
            value = "";
        }
        return value;
    }

    /**
     * 创建合并单元格数组
     *
     * @param sheetIndex 工作表下标
     *
     * @return 合并单元格数组
     */
    final Map<RegionKey, MergedRegion> buildMergedRegions(int sheetIndex) {

        // Key and value are built per region for the given sheet. The MergedRegion receives the
        // showHiddenContent flag, and spanAttributes and writeSheetContents read its renderRow,
        // renderColumn and span fields.
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        Map<RegionKey, MergedRegion> ret = new HashMap<>();

        int count = sheet.getNumMergedRegions();
        for (int j = 0; j < count; j++) {
            CellRangeAddress r = sheet.getMergedRegion(j);
            int firstColumn = r.getFirstColumn();
            int firstRow = r.getFirstRow();

            // The key is the sheet index plus the region's first row and first column.
            RegionKey region = new RegionKey(sheetIndex, firstRow, firstColumn);
            // Two regions with the same first row and column would share a key, and the later one
            // would replace the earlier one.
            ret.put(region, new MergedRegion(sheet, r, showHiddenContent));
        }
        return ret;
    }

    /**
     * 构建单元格合并描述语句
     *
     * @param rowIx 行下标
     * @param colIx 列下标
     *
     * @return 合并单元语句
     */
    final String spanAttributes(int rowIx, int colIx) {
        // Only the region whose render position equals the given cell contributes, and a span of 1
        // is omitted. A region with colSpan 3 and rowSpan 1 yields ` colspan="3"`, and a cell at
        // no render position yields "".
        String spans = "";

        for (MergedRegion region : mergedRegions.values()) {
            if (rowIx == region.renderRow && colIx == region.renderColumn) {
                if (region.colSpan > 1) {
                    spans += " colspan=\"" + region.colSpan + "\"";
                }
                if (region.rowSpan > 1) {
                    spans += " rowspan=\"" + region.rowSpan + "\"";
                }
                break;
            }
        }

        return spans;
    }

    /**
     * 找到指定单元格所处的合并区域(如果不被合并则返回null)
     *
     * @param rowIx 行下标
     * @param colIx 列下标
     *
     * @return 合并区域(如果不被合并则返回null)
     */
    final MergedRegion findMergedRegion(int rowIx, int colIx) {
        // Returns the first region whose inclusive bounds contain the cell. It scans every region
        // and is called for each cell, so writing a sheet costs cells times regions.
        for (MergedRegion region : mergedRegions.values()) {
            if (rowIx >= region.firstRow && rowIx <= region.lastRow && colIx >= region.firstColumn && colIx <= region.lastColumn) {
                return region;
            }
        }
        return null;
    }

    /**
     * 向转换器添加css样式
     *
     * @param helper excel2html转换器
     *
     * @throws IOException
     */
    static void writeStandardCss(Excel2Html helper) throws IOException {

        //write css
        helper.ensureFormatter();
        {
            //基础样式从自定义css文件加载
            BufferedReader reader = null;
            // The base CSS is copied line by line from the classpath resource /excelStyle.css; a
            // read error is logged and the per-style rules below are still written.
            try {
                reader = new BufferedReader(new InputStreamReader(helper.getClass()
                        .getResourceAsStream("/excelStyle.css")));
                String str;
                while ((str = reader.readLine()) != null) {
                    helper.out.append(str)
                            .append("\n");
                }
            } catch (IOException e) {
                LOG.error("Reading standard css", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        LOG.error("Reading standard css", e);
                    }
                }
            }
        }

        // One rule per unique style, with the selector ".excelDefaults .<name>"; the table writer
        // gives every table the class excelDefaults, so these rules apply only inside the
        // generated tables.
        Formatter f = helper.formatter;
        for (CssStyle style : helper.uniqueStyles) {
            String cssClassesPrefix = ".%s .%s";
            cssClassesPrefix = String.format(cssClassesPrefix, "excelDefaults", style.name);
            f.format("%s {", cssClassesPrefix);
            CssStyle.appendProperty(f, "text-align", style.textAlign, CssStyle.TEXT_ALIGN_NAMES);
            CssStyle.appendProperty(f, "vertical-align", style.verticalAlign, CssStyle.VERTICAL_ALIGN_NAMES);
            if (!style.wrapText) {
                f.format("white-space:nowrap;");
            }
            {
                // Horizontal padding is paddingPx divided by four through the shift, so 20 gives
                // "padding:0px 5px;". The paddingFormat text that follows is passed to the
                // Formatter as a format string.
                int px = style.cellPadding.paddingPx >> 2;
                f.format("padding:0px %dpx;", px);
                f.format(style.cellPadding.paddingFormat);
            }
            CssStyle.appendProperty(f, "border-left", style.borderLeftStyle, CssStyle.BORDER_STYLE_NAMES,
                    style.borderLeftColor);
            CssStyle.appendProperty(f, "border-right", style.borderRightStyle, CssStyle.BORDER_STYLE_NAMES,
                    style.borderRightColor);
            CssStyle.appendProperty(f, "border-top", style.borderTopStyle, CssStyle.BORDER_STYLE_NAMES,
                    style.borderTopColor);
            CssStyle.appendProperty(f, "border-bottom", style.borderBottomStyle, CssStyle.BORDER_STYLE_NAMES,
                    style.borderBottomColor);
            // Background is written only when a colour string exists, so cells without a fill
            // inherit the base CSS background.
            if (!style.backgroundColor.isEmpty()) {
                f.format("background-color:%s;", style.backgroundColor);
            }
            // %n writes the platform line separator after each rule.
            f.format("}%n");
        }
    }

    /**
     * 写出sheet导航条
     *
     * @param helper excel2html转换器
     */
    static void writeSheetTabs(Excel2Html helper) throws IOException {
        // Tab ids use the workbook index, so hiding sheet 2 of 3 yields tabName1 and tabName3.
        // Each onClick names the matching tabs-N div written by writeSheetContents. "&" is escaped
        // first so the entities added afterwards are not escaped again.
        boolean isFirst = true;
        for (int i = 0; i < helper.sheetCount; i++) {
            // Hidden and very hidden sheets are both skipped unless showHiddenContent is set,
            // using the same test as writeSheetContents so tabs and bodies stay paired.
            if (!helper.showHiddenContent && (helper.workbook.isSheetHidden(i) || helper.workbook.isSheetVeryHidden(i))) {
                continue;
            }
            String tabContentId = "tabName" + String.valueOf(i + 1);
            helper.out.append("<div id=\"") // 1
                    .append(tabContentId) // 2
                    .append("\"") // 3
                    .append(" class=\"tabClass") // 4
                    .append(isFirst ? "  active" : "") // 5
                    .append("\"") // 6
                    .append(" onClick=\"showThisTap('") // 7
                    .append(tabContentId) // 8
                    .append("', 'tabs-") // 9
                    .append(String.valueOf(i + 1)) // 10
                    .append("')\">") // 11
                    .append(helper.sheetNames[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) // 12
                    .append("</div>\n"); // 13
            // 与writeSheetContents一致，第一个输出的页签是当前页签
            isFirst = false;
        }
    }

    /**
     * 把表格内容转换成html文档片段
     *
     * @param helper excel2html转换器
     *
     * @throws IOException
     */
    static void writeSheetContents(Excel2Html helper) throws IOException {
        // Writes one div per visible sheet, holding a fixed-layout table with col widths, an
        // optional lettered header, and a tbody covering rows 0 to lastRow. It sets lastRow,
        // lastColumn and mergedRegions on the converter before writing the cells that depend on
        // them.
        helper.ensureFormatter();

        // The count is read from the workbook again rather than from sheetCount, so sheets added
        // after construction are written here but get no tab.
        final int sheetCount = helper.workbook.getNumberOfSheets();
        boolean isFirst = true;
        for (int sheetIdx = 0; sheetIdx < sheetCount; ++sheetIdx) {

            if (!helper.showHiddenContent && (helper.workbook.isSheetHidden(sheetIdx) || helper.workbook.isSheetVeryHidden(sheetIdx))) {
                continue;
            }
            try {
                Sheet sheet = helper.workbook.getSheetAt(sheetIdx);
                // The first visible sheet is shown and the others start with display:none,
                // matching the active tab chosen in writeSheetTabs.
                helper.out.append("<div id=\"") // 1
                        .append("tabs-") // 2
                        .append(String.valueOf(sheetIdx + 1)) // 3
                        .append("\" class=\"tabContentClass\"") // 4, 5
                        .append(isFirst ? "" : " style=\"display:none\"") // 6
                        .append(">\n"); // 7
                isFirst = false;

                //table header
                int tableWidth = 0;

                // 重新计算行

                //row iterator
                Iterator<Row> rows = sheet.rowIterator();

                // Trailing rows that are missing or have no cells are dropped. If rows 0–9 exist
                // but rows 8 and 9 are empty, lastRow becomes 7. If no row has cells, it stays at
                // getLastRowNum.
                helper.lastRow = sheet.getLastRowNum();
                // 跳过末尾没有单元格的行
                for (int i = helper.lastRow; i >= 0; i--) {
                    Row row = sheet.getRow(i);
                    if (row != null && row.getLastCellNum() != -1) {
                        helper.lastRow = i;
                        break;
                    }
                }

                //重新计算列
                helper.lastColumn = 0;
                // Rows with no cells report getFirstCellNum -1 and are skipped. All other rows
                // raise lastColumn to their getLastCellNum, which is one past their last cell
                // index.
                while (rows.hasNext()) {
                    Row row = rows.next();
                    if (row.getFirstCellNum() >= 0f) {
                        helper.lastColumn = Math.max(helper.lastColumn, row.getLastCellNum());
                    }
                }

                // The table width is the optional row-header width plus the widths of the
                // non-hidden columns, which are exactly the col elements written below. With
                // table-layout:fixed, the browser then honours those widths.
                if (helper.showHeaders) {
                    int rowHeaderWidth = rowHeaderWidth(sheet);
                    tableWidth += rowHeaderWidth;
                }
                // 计算整体表格宽度
                for (int i = 0; i < helper.lastColumn; i++) {
                    //根据showHiddenContent决定是否隐藏列
                    if (!helper.showHiddenContent && sheet.isColumnHidden(i)) {
                        continue;
                    }
                    tableWidth += helper.helper.columnWidth(sheet, i);
                }
                // margin:0 auto centres the fixed-width table; otherwise it stays left-aligned.
                if (helper.centerAlignment) {
                    helper.formatter.format("<table class=\"%s\" style=\"width:%dpx;table-layout:fixed;margin:0 auto;\">%n", "excelDefaults", tableWidth);
                } else {
                    helper.formatter.format("<table class=\"%s\" style=\"width:%dpx;table-layout:fixed;\">%n", "excelDefaults", tableWidth);
                }

                {
                    if (helper.showHeaders) {
                        int rowHeaderWidth = rowHeaderWidth(sheet);
                        helper.formatter.format("<col width=\"%dpx\"/>\n", rowHeaderWidth);
                    }

                    for (int i = 0; i < helper.lastColumn; i++) {
                        if (!helper.showHiddenContent && sheet.isColumnHidden(i)) {
                            continue;
                        }
                        int width = helper.helper.columnWidth(sheet, i);
                        helper.formatter.format("<col width=\"%dpx\"/>%n", width);
                    }
                }

                // Column letters use bijective base 26. For example, 0 gives A and 25 gives Z. For
                // 26, the remainder gives A, then cc becomes 0 and adds another A, giving "AA".
                // For 701, two Z characters give "ZZ".
                if (helper.showHeaders) {
                    helper.formatter.format("<thead>%n");
                    helper.formatter.format("  <tr class=\"%s\">%n", "colHeader");

                    //扇区 左上角的数据报表数据
                    helper.formatter.format("    <th class=\"%s\">&#x25CA;</th>%n", "colHeader");

                    //row数据头自增数据
                    StringBuilder sb = new StringBuilder();
                    for (int c = 0; c < helper.lastColumn; ++c) {
                        sb.setLength(0);
                        int cc = c;
                        while (true) {
                            int char26 = cc % 26;
                            char rChar = (char) ('A' + char26);

                            sb.insert(0, rChar);
                            cc = (cc / 26) - 1;
                            if (cc < 0) {
                                break;
                            }
                        }

                        String hiddenStyleColumn = "";
                        // Hidden columns still get a header cell, hidden with display:none, while
                        // the col list above skips them entirely.
                        if (!helper.showHiddenContent && sheet.isColumnHidden(c)) {
                            hiddenStyleColumn = " style=\"display:none\"";
                        }
                        helper.formatter.format("    <th class=\"%s\"%s>%s</th>%n", "colHeader", hiddenStyleColumn, sb);
                    }
                    helper.out.append("  </tr>\n");
                    helper.out.append("</thead>\n");
                }

                // Taken from the sheet's own display-zeros setting and passed to every
                // formatCellValue call on this sheet.
                boolean showZeros = sheet.isDisplayZeros();

                // Must be built before the row loop, since findMergedRegion and spanAttributes
                // read only the current sheet's map.
                helper.mergedRegions = helper.buildMergedRegions(sheetIdx);

                helper.out.append("<tbody>\n");

                // Rows that do not exist in the sheet are still written, so row positions and
                // heights match the worksheet.
                for (int rowIdx = 0; rowIdx <= helper.lastRow; rowIdx++) {
                    Row row = sheet.getRow(rowIdx);

                    MergedRegion region;
                    if (row != null) {
                        // 表格的该行是否需要进行隐藏处理
                        boolean rowHidden = !helper.showHiddenContent && row.getZeroHeight();

                        // Height is in points and rounded to a whole number; a hidden row adds
                        // display:none to the same style attribute.
                        helper.formatter.format("  <tr style=\"height:%.0fpt"
                                , row.getHeightInPoints());

                        helper.out.append(rowHidden ? ";display:none" : "") // 2
                                .append("\">\n"); // 3

                        //row headers
                        if (helper.showHeaders) {
                            helper.out.append("    <td class=\"") // 1
                                    .append("rowHeader") // 2
                                    .append("\">") // 3
                                    .append(String.valueOf(row.getRowNum() + 1)) // 4
                                    .append("</td>\n"); // 5
                        }

                        //cells
                        for (int colIdx = 0; colIdx < helper.lastColumn; colIdx++) {
                            // 查找单元格所处的合并区域
                            region = helper.findMergedRegion(row.getRowNum(), colIdx);

                            // 合并区域中被起始单元格覆盖的单元格不输出
                            if (region == null || row.getRowNum() < region.renderRow || colIdx < region.renderColumn
                                    || row.getRowNum() == region.renderRow && colIdx == region.renderColumn) {
                                // 获取单元格属性
                                String value = "";
                                String styleAlign = "";
                                String mergedAttr = "";
                                CellStyle cellStyle = null;
                                Cell cell = row.getCell(colIdx);

                                // 如果当前单元格属于合并单元,则取得此单元格直接只写入合并后的单元格属性(直接读取合并体的第一个单元格内容)
                                if (region != null && (row.getRowNum() != region.firstRow || colIdx != region.firstColumn)) {
                                    Row firstCellRow = sheet.getRow(region.firstRow);
                                    cell = firstCellRow == null ? null : firstCellRow.getCell(region.firstColumn);
                                }

                                // 根据行或者列的隐藏属性决定隐藏的style
                                boolean isHidden = !helper.showHiddenContent && sheet.isColumnHidden(colIdx);
                                String hiddenStyle = "";
                                if (!rowHidden && isHidden) {
                                    hiddenStyle = " style=\"display:none\"";
                                } else if (rowHidden == false && colIdx >= row.getFirstCellNum() && colIdx < row.getLastCellNum()) {
                                    // 针对行来进行,避免修改列属性导致整列变动
                                    if (cell != null) {
                                        // 此实例不为空的情况下,读取单元格的文字类型,如果其格式化后作为终端进行输出
                                        cellStyle = cell.getCellStyle();
                                        // General alignment is given inline defaults by value
                                        // type: booleans and errors are centred, and strings are
                                        // left-aligned. A formula is judged by its cached result
                                        // type, and numbers get no inline style.
                                        if (cellStyle.getAlignmentEnum() == HorizontalAlignment.GENERAL) {
                                            int type = cell.getCellType();
                                            // 取得公式的结果值
                                            if (type == Cell.CELL_TYPE_FORMULA) {
                                                type = cell.getCachedFormulaResultType();
                                            }

                                            switch (type) {
                                                case Cell.CELL_TYPE_BOOLEAN:
                                                case Cell.CELL_TYPE_ERROR:
                                                    styleAlign = " style=\"text-align:center;\"";
                                                    break;
                                                case Cell.CELL_TYPE_STRING:
                                                    styleAlign = " style=\"text-align:left;\"";
                                                    break;
                                                default:
                                                    styleAlign = "";
                                                    break;
                                            }
                                        } else {
                                            styleAlign = "";
                                        }

                                        // cellStyle is set only on this path, so hidden-column
                                        // cells and cells outside the row's range end in the
                                        // class-less branch below.
                                        value = helper.formatCellValue(showZeros, cellStyle, cell);
                                    }
                                }
                                // 空白的合并区域没有单元格，也要占据其所有列
                                if (!rowHidden && !isHidden) {
                                    mergedAttr = helper.spanAttributes(row.getRowNum(), colIdx);
                                }

                                // 根据CellStyle(css)的样式至于页面
                                if (helper.cellStyles.containsKey(cell)) {
                                    helper.out.append("    <td"); //1
                                    if (helper.cellStyles != null && helper.cellStyles.size() != 0) {
                                        CssStyle style = helper.cellStyles.get(cell);
                                        if (style == null) {
                                            LOG.warn("找不到CellStyle，程序可能有Bug");
                                        } else {
                                            helper.out.append(" class=\"").append(style.name).append("\""); //2 3
                                        }
                                    }
                                    helper.out.append(mergedAttr) // 4
                                            .append(hiddenStyle) // 5
                                            .append(styleAlign) // 6
                                            .append(">") // 7
                                            .append(value) // 8
                                            .append("</td>\n"); // 9
                                } else {
                                    if (cellStyle != null) {
                                        helper.out.append("    <td"); // 1
                                        if (helper.stylesByHash != null && helper.stylesByHash.size() != 0) {
                                            CssStyle style = helper.stylesByHash.get(cellStyle.hashCode());
                                            if (style == null) {
                                                LOG.warn("找不到CellStyle，程序可能有Bug");
                                            } else {
                                                helper.out.append(" class=\"")
                                                        .append(style.name)
                                                        .append("\"");
                                            }
                                        }
                                        helper.out.append(mergedAttr) // 4
                                                .append(styleAlign) // 5
                                                .append(hiddenStyle) // 6
                                                .append(">") // 7
                                                .append(value) // 8
                                                .append("</td>\n"); // 9    
                                    } 
                                     else {
                                        helper.out.append("    <td") // 1
                                                .append(mergedAttr) // 4
                                                .append(styleAlign) // 5
                                                .append(hiddenStyle) // 6
                                                .append(">") // 7
                                                .append(value) // 8
                                                .append("</td>\n"); // 9
                                    }
                                }
                            }
                        }
                        // Closes the row only after all lastColumn columns have been visited, so
                        // every existing row spans the full column range.
                        helper.out.append("  </tr>\n");
                    } else {
                        // 空行
                        helper.formatter.format("  <tr style=\"height:%.0fpt\">\n"
                                , sheet.getDefaultRowHeightInPoints());
                        if (helper.showHeaders) {
                            helper.out.append("    <td class=\"") // 1
                                    .append("rowHeader") // 2
                                    .append("\">") // 3
                                    .append(String.valueOf(rowIdx + 1)) // 4
                                    .append("</td>\n"); // 5
                        }
                        helper.out.append("  </tr>\n");
                    }

                }
                helper.out.append("</tbody>\n");
                helper.formatter.format("</table>%n");
                helper.out.append("</div>\n");
            } catch (IllegalArgumentException e) {
                LOG.error("转换失败!", e);
                helper.out.append("</div>\n");
                throw e;
            }
        }
    }

    static {
        // The template resource is read as UTF-8, one line at a time, with a newline after each
        // line. Any failure is logged, and the template is built from whatever text was collected.
        StringBuffer strBuffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(Excel2Html.class
                    .getResourceAsStream("/template.html"), "UTF-8"));
            String str;
            while ((str = reader.readLine()) != null) {
                strBuffer.append(str)
                        .append("\n");
            }
        } catch (Exception e) {
            LOG.error("Excel2Html转换器加载缺省HTML模板失败", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        DEFAULT_TEMPLATE = new HtmlTemplate(strBuffer.toString());

        // The loader path of one POI core class and one OOXML class is logged, showing which
        // library files supply them at runtime.
        String poiCoreJar = POIFSFileSystem.class.getClassLoader()
                .getResource("org/apache/poi/poifs/filesystem/POIFSFileSystem.class")
                .getPath();
        LOG.info("POI核心来自：" + poiCoreJar);

        String poiOoxmlJar = POIXMLDocument.class.getClassLoader()
                .getResource("org/apache/poi/POIXMLDocument.class")
                .getPath();
        LOG.info("POI OOXML来自：" + poiOoxmlJar);
    }
}
