/*
 * Implements the adapter for binary HSSF workbooks, where colours are short indexes resolved
 * through the workbook's custom palette. convertRichText wraps each formatting run in a styled
 * font tag and caches its FontStyle in the inherited fontCache by font index.
 */
package com.callevex.power.excel2html;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;

/**
 * HSSF适配器
 */
final class HssfExcelAdapter extends BaseExcelAdapter {

  private final HSSFPalette palette;
  private final static HSSFColor AUTOMATIC_COLOR = new HSSFColor.AUTOMATIC();

  public HssfExcelAdapter(HSSFWorkbook workbook) {
    super(workbook);
    palette = workbook.getCustomPalette();
  }

  @Override
  public final void evaluateFormulas() {
    HSSFFormulaEvaluator.evaluateAllFormulaCells((HSSFWorkbook) this.workbook);
  }

  @Override
  public final String getFillColor(CellStyle style) {
    return this.colorToHex(((HSSFCellStyle) style).getFillForegroundColor());
  }

  @Override
  public final String getFontColor(Font font) {
    return this.colorToHex(font.getColor());
  }

  @Override
  public final String getTopBorderColor(CellStyle style) {
    return this.colorToHex(style.getTopBorderColor());
  }

  @Override
  public final String getBottomBorderColor(CellStyle style) {
    return this.colorToHex(style.getBottomBorderColor());
  }

  @Override
  public final String getLeftBorderColor(CellStyle style) {
    return this.colorToHex(style.getLeftBorderColor());
  }

  @Override
  public final String getRightBorderColor(CellStyle style) {
    return this.colorToHex(style.getRightBorderColor());
  }

  @Override
  public final CharSequence convertRichText(RichTextString obj) {
    HSSFRichTextString r = (HSSFRichTextString) obj;
    if (r.numFormattingRuns() == 0) {
      return this.escapeHtml(r.getString());
    }

    StringBuffer buf = new StringBuffer();
    String text = obj.getString();
    FontStyle font;

    // Text before the first run's start keeps the cell's own font and gets no tag.
    int start = -1;
    int end = r.getIndexOfFormattingRun(0);
    buf.append(this.escapeHtml(text.subSequence(0, end)));
    start = end;

    // Each run spans from its start to the next run's start, the last one to the end; e.g.
    // "abcdef" with runs at 2 and 4 gives "ab", tagged "cd", tagged "ef".
    for (int i = 0; i < r.numFormattingRuns(); i++) {
      // 获得字体样式
      int fontIndex = r.getFontOfFormattingRun(i);
      // The font index must be below fontCache.length, the workbook's font count plus one.
      if (this.fontCache[fontIndex] == null) {
        font = new FontStyle(this, (short) fontIndex);
        this.fontCache[fontIndex] = font;
      } else {
        font = this.fontCache[fontIndex];
      }
      buf.append("<font style=\"display:inline-block;").append(font.css)
          .append("\">");

      if (i == r.numFormattingRuns() - 1) {
        start = r.getIndexOfFormattingRun(i);
        buf.append(this.escapeHtml(text.substring(start)));
      } else {
        end = r.getIndexOfFormattingRun(i + 1);
        buf.append(this.escapeHtml(text.subSequence(start, end)));
        start = r.getIndexOfFormattingRun(i + 1);
      }

      buf.append("</font>");
    }

    return buf;
  }

  /**
   * The automatic colour and indexes missing from the palette give ""; otherwise the triplet
   * prints as lowercase hex, e.g. {255, 0, 0} gives "#ff0000".
   */
  private String colorToHex(short colorIndex) {
    HSSFColor color = this.palette.getColor(colorIndex);
    if (colorIndex == AUTOMATIC_COLOR.getIndex() || color == null) {
      return "";
    }
    short[] rgb = color.getTriplet();
    return String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2]);
  }


}
