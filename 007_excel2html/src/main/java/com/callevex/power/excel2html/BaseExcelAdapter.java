/*
 * Adapts a POI workbook for HTML output: subclasses supply colours, rich text and formula
 * evaluation per file format, while this class measures fonts with Java2D and escapes text. The
 * constructor measures "0" in font 0 and derives the default column width from it; toPixels and
 * getColumnWidthPx scale POI widths by that char width. fontCache is sized from the font count for
 * subclasses to fill by font index, and escapeHtml reuses one buffer across calls.
 */
package com.callevex.power.excel2html;

import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POI版本适配器
 */
@SuppressWarnings("unused")
abstract class BaseExcelAdapter {

  private static final Logger LOG = LoggerFactory.getLogger(BaseExcelAdapter.class);

  /**
   * Identity transform with antialiasing and fractional metrics on, shared by every measurement.
   */
  private final static FontRenderContext fontRenderContext =
      new FontRenderContext(null, true, true);

  protected Workbook workbook;

  // 默认字宽，基于字体0
  private int defaultCharWidth = 8;

  // 默认列宽，像素单位
  // 该值会在构造器中被覆盖
  protected int defaultColumnWidth = 64;

  /**
   * One slot per font index up to the workbook's font count, null until a FontStyle is cached
   * there.
   */
  FontStyle[] fontCache = null;

  public BaseExcelAdapter(Workbook workbook) {
    this.workbook = workbook;
    this.fontCache = new FontStyle[workbook.getNumberOfFonts() + 1];

    // 计算默认字宽,字体0
    try {
      this.defaultCharWidth = measureCharWidth(this.workbook, (short) 0);
    } catch (Exception e) {
      // On failure defaultCharWidth keeps 8, so the width arithmetic below still runs.
      LOG.error("计算默认字体字符宽度失败，可能系统不支持该字体。字体名：{}", workbook.getFontAt((short) 0).getFontName(), e);
    }

    // 默认列宽会在计算字宽基础上略有不同
    this.defaultColumnWidth = this.defaultCharWidth << 3;
    // With a char width of 8: 8<<3 is 64, (8+3)>>2<<1 is 4, plus 1 gives 69; the next line parses
    // as (w+7)>>3<<3 and rounds up to a multiple of 8, giving 72.
    this.defaultColumnWidth += ((this.defaultCharWidth + 3) >> 2 << 1) + 1;
    this.defaultColumnWidth = this.defaultColumnWidth + 7 >> 3 << 3;
  }

  /**
   * 获得字型
   * 
   * @param fontIndex 字体索引
   * @return 字体信息
   */
  public final Font getFont(short fontIndex) {
    return this.workbook.getFontAt(fontIndex);
  }

  /**
   * 执行公式计算
   */
  abstract void evaluateFormulas();

  /**
   * 获得填充色
   * 
   * @param style 单元格样式
   * @return 填充色
   */
  abstract String getFillColor(CellStyle style);

  /**
   * 获得字体颜色
   * 
   * @param font 字体对象
   * @return 颜色值
   */
  abstract String getFontColor(Font font);

  /**
   * 获得顶边框颜色
   * 
   * @param style 单元格样式
   * @return 顶边框颜色
   */
  abstract String getTopBorderColor(CellStyle style);

  /**
   * 获得底边框颜色
   * 
   * @param style 单元格样式
   * @return 底边框颜色
   */
  abstract String getBottomBorderColor(CellStyle style);

  /**
   * 获得左边框颜色
   * 
   * @param style 单元格样式
   * @return 左边框颜色
   */
  abstract String getLeftBorderColor(CellStyle style);

  /**
   * 获得右边框颜色
   * 
   * @param style 单元格样式
   * @return 右边框颜色
   */
  abstract String getRightBorderColor(CellStyle style);

  /**
   * 从样式复制右边框颜色
   * 
   * @param src 源样式
   * @param dst 目标样式
   */
  public void copyRightBorderColor(CellStyle src, CellStyle dst) {
    dst.setRightBorderColor(src.getRightBorderColor());
  }

  /**
   * 从样式复制底边框颜色
   * 
   * @param src 源样式
   * @param dst 目标样式
   */
  public void copyBottomBorderColor(CellStyle src, CellStyle dst) {
    dst.setBottomBorderColor(src.getBottomBorderColor());
  }

  /**
   * 将富文本对象转为字串，需加入适当标签
   * 
   * @param obj 富文本对象
   * @return 转换后的HTML内容
   */
  abstract CharSequence convertRichText(RichTextString obj);

  /**
   * 获得列宽，像素单位
   * 
   * @return 列宽
   */
  public int getColumnWidthPx(Sheet sheet, int colNo) {
    int width = sheet.getColumnWidth(colNo);
    // Eight characters in 1/256 units maps to the derived default, e.g. 72 rather than 64 for a
    // char width of 8.
    if (width == 2048) {
      // 2048为默认列宽
      return defaultColumnWidth;
    } else {
      return toPixels(width);
    }
  }

  /**
   * Input is in 1/256 of a character; e.g. 2560 with a char width of 8 gives 10*8 = 80, rounded to
   * nearest.
   */
  public final int toPixels(int value) {
    return Math.round(value / 256f * defaultCharWidth);
  }

  public final int getCharWidth(short fontIndex) {
    return measureCharWidth(this.workbook, fontIndex);
  }

  /**
   * Lays out "0" with the font's family, point size, bold, italic and single underline, then
   * scales the advance by 4/3, points to 96-dpi pixels, and rounds up.
   */
  private static int measureCharWidth(Workbook wb, short fontIdx)// 获得字符宽度
  {
    Font font = wb.getFontAt(fontIdx);

    AttributedString attrString = new AttributedString("0");
    attrString.addAttribute(TextAttribute.FAMILY, font.getFontName(), 0, 1);
    attrString.addAttribute(TextAttribute.SIZE, (float) font.getFontHeightInPoints());
    if (font.getBold()) {
      attrString.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 1);
    }

    if (font.getItalic()) {
      attrString.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, 0, 1);
    }

    if (font.getUnderline() == Font.U_SINGLE) {
      attrString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, 1);
    }

    TextLayout layout = new TextLayout(attrString.getIterator(), fontRenderContext);

    return (int) Math.ceil(layout.getAdvance() * 4 / 3);
  }

  // 按HTML转义规则定义的要转义的字符表
  private static final char[] ESCAPE_CHARS = {' ', '<', '>', '\n', '&', '"'};

  // 对应转义的实体表
  private static final String[] ESCAPE_ENTITIES = {"&nbsp;", "&lt;", "&gt;", "<br>", "&amp;",
      "&quot;"};

  // 转义HTML特殊字符
  private StringBuffer escapeBuffer = new StringBuffer(1024);

  /**
   * Returns "" for null or empty input and the same object when none of the six characters occurs;
   * otherwise returns a new String built in escapeBuffer, e.g. "a b<c" becomes "a&nbsp;b&lt;c".
   */
  public final CharSequence escapeHtml(CharSequence obj) {
    if (obj == null || obj.length() == 0) {
      return "";
    }

    boolean found = false;
    for (int i = 0; i < obj.length(); ++i) {
      // The bound 6 must match both tables, which are paired by index.
      for (int j = 0; j < 6; ++j) {
        if (obj.charAt(i) == ESCAPE_CHARS[j]) {
          found = true;
          break;
        }
      }
    }

    if (!found) {
      return obj;
    }

    escapeBuffer.setLength(0);
    char ch;
    for (int i = 0; i < obj.length(); ++i) {
      ch = obj.charAt(i);
      found = false;

      for (int j = 0; j < 6; ++j) {
        if (ESCAPE_CHARS[j] == ch) {
          // Spaces become &nbsp; so runs of spaces keep their width, and newlines become <br>.
          escapeBuffer.append(ESCAPE_ENTITIES[j]);
          found = true;
          break;
        }
      }

      if (!found) {
        escapeBuffer.append(ch);
      }
    }

    return escapeBuffer.toString();
  }

}
