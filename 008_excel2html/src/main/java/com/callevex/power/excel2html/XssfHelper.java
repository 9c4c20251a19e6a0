/*
 * Supplies the XSSF behaviour: colours are read as XSSFColor objects and printed as "#rrggbb",
 * rich text is split by run lengths into styled font tags, column widths come from the sheet's
 * column definitions, and formulas are recalculated with XSSFFormulaEvaluator. Each method casts
 * its POI arguments to XSSF types, so only objects from an XSSF workbook are accepted.
 */
package com.callevex.power.excel2html;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.helpers.ColumnHelper;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;

/**
 * XSSF版适配器
 */
final class XssfHelper extends ExcelHelper {

  public XssfHelper(Workbook workbook) {
    super(workbook);
  }

  @Override
  public final void recalculateFormulas() {
    XSSFFormulaEvaluator.evaluateAllFormulaCells((XSSFWorkbook) workbook);
  }

  @Override
  public final String getFillColor(CellStyle style) {
    return colorToHex(((XSSFCellStyle) style).getFillForegroundXSSFColor());
  }

  @Override
  public final String getFontColor(Font font) {
    return colorToHex(((XSSFFont) font).getXSSFColor());
  }

  @Override
  public final String getTopBorderColor(CellStyle style) {
    return colorToHex(((XSSFCellStyle) style).getTopBorderXSSFColor());
  }

  @Override
  public final String getBottomBorderColor(CellStyle style) {
    return colorToHex(((XSSFCellStyle) style).getBottomBorderXSSFColor());
  }

  @Override
  public final String getLeftBorderColor(CellStyle style) {
    return colorToHex(((XSSFCellStyle) style).getLeftBorderXSSFColor());
  }

  @Override
  public final String getRightBorderColor(CellStyle style) {
    return colorToHex(((XSSFCellStyle) style).getRightBorderXSSFColor());
  }

  /**
   * Copies the XSSFColor object rather than a short colour index, so RGB colours carry over.
   */
  @Override
  public final void copyRightBorderColor(CellStyle src, CellStyle dst) {
    XSSFCellStyle source = (XSSFCellStyle) src;
    XSSFCellStyle target = (XSSFCellStyle) dst;
    // 源样式没有边框颜色时，只有目标样式有颜色才需清除（清除不存在的颜色会抛IndexOutOfBoundsException）
    if (source.getRightBorderXSSFColor() != null || target.getRightBorderXSSFColor() != null) {
      target.setRightBorderColor(source.getRightBorderXSSFColor());
    }
  }

  @Override
  public final void copyBottomBorderColor(CellStyle src, CellStyle dst) {
    XSSFCellStyle source = (XSSFCellStyle) src;
    XSSFCellStyle target = (XSSFCellStyle) dst;
    // Same guard as the right border: skip when neither style has a bottom border colour.
    if (source.getBottomBorderXSSFColor() != null || target.getBottomBorderXSSFColor() != null) {
      target.setBottomBorderColor(source.getBottomBorderXSSFColor());
    }
  }

  @Override
  public final void copyFillColor(CellStyle src, CellStyle dst) {
    dst.setFillPattern(src.getFillPatternEnum());
    ((XSSFCellStyle) dst).setFillForegroundColor(((XSSFCellStyle) src).getFillForegroundXSSFColor());
  }

  /**
   * Null, automatic or RGB-less colours give ""; %02x on a byte prints its unsigned value, so byte
   * -1 becomes "ff".
   */
  private static String colorToHex(XSSFColor color) {
    if (color == null || color.isAuto()) {
      return "";
    }

    byte[] rgb = color.getRGB();
    if (rgb == null) {
      return "";
    } else {
      return String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2]);
    }
  }

  /**
   * Runs are walked by length from index 0, so no text is treated as lying before the first run;
   * e.g. "abcdef" with lengths 2 and 4 gives "ab" and "cdef", each in a font tag when its font is
   * known.
   */
  @Override
  public final CharSequence toHtml(RichTextString obj) {
    XSSFRichTextString r = (XSSFRichTextString) obj;
    if (r.numFormattingRuns() == 0) {
      return toHtml(r.getString());
    }

    StringBuffer buf = new StringBuffer();
    String text = obj.getString();
    XSSFFont font;

    int start = 0;
    int end = 0;
    for (int i = 0; i < r.numFormattingRuns(); i++) {
      // 获得字体样式
      try {
        font = r.getFontOfFormattingRun(i);
      } catch (NullPointerException e) {
        // BUG：至少有一种情况会抛空指针异常
        font = null;
      }
      // A run with no readable font is escaped without a tag, so its text is kept.
      if (font == null) {
        end = start + r.getLengthOfFormattingRun(i);
        buf.append(toHtml(text.subSequence(start, end)));
      } else {
        buf.append("<font style=\"display:inline-block;").append(FontStyle.buildCss(this, font))
            .append("\">");
        end = start + r.getLengthOfFormattingRun(i);
        buf.append(toHtml(text.subSequence(start, end)));
        buf.append("</font>");
      }
      start = end;
    }

    return buf;
  }

  // 获得列宽，像素单位
  @Override
  public final int columnWidth(Sheet sheet, int idx) {
    // A column definition with an explicit width is scaled by 256 into 1/256-character units, e.g.
    // 10.5 becomes 2688, before columnWidthToPixels; otherwise defaultColumnWidth is returned.
    ColumnHelper columnHelper = ((XSSFSheet) sheet).getColumnHelper();
    CTCol col = columnHelper.getColumn(idx, false);
    if (col != null && col.isSetWidth()) {
      return columnWidthToPixels((int) (col.getWidth() * 256));
    } else {
      // 默认列宽
      return this.defaultColumnWidth;
    }
  }

}
