/*
 * Turns a POI font into an inline CSS string plus the measured width of "0" in that font, with
 * equality decided by the CSS text alone. Both constructors resolve the font through the adapter
 * and delegate to initialize, while buildCss is also called directly with fonts that have no
 * FontStyle.
 */
package com.callevex.power.excel2html;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;

/**
 * 单元格字体样式
 */
@SuppressWarnings("unused")
final class FontStyle {
  int charWidth;
  String css;

  public FontStyle(BaseExcelAdapter adapter,CellStyle cellStyle) {
    this.initialize(adapter,adapter.getFont(cellStyle.getFontIndex()), cellStyle.getFontIndex());
  }

  public FontStyle(BaseExcelAdapter adapter,short fontIndex) {
    this.initialize(adapter,adapter.getFont(fontIndex), fontIndex);
  }

  private void initialize(BaseExcelAdapter adapter,Font font, short idx) {
    this.charWidth = adapter.getCharWidth(idx);
    this.css = buildCss(adapter,font);
  }

  /**
   * Order is fixed: bold, italic, underline for any non-none type, colour when non-empty,
   * whole-point size, then family; e.g. bold 11pt Arial with no colour gives
   * "font-weight:bold;font-size:11pt;font-family:Arial;".
   */
  public static final String buildCss(BaseExcelAdapter adapter,Font font) {
    StringBuffer buf = new StringBuffer();

    if (font.getBold()){
      buf.append("font-weight:bold;");
    }
    
    if (font.getItalic()){
      buf.append("font-style:italic;");
    }

    byte underlineType = font.getUnderline();
    if(underlineType != Font.U_NONE){
      buf.append("text-decoration : underline;");
    }
    
    if (!adapter.getFontColor(font).isEmpty()){
      buf.append("color").append(":").append(adapter.getFontColor(font)).append(";");
    }

    short fontHeight = font.getFontHeightInPoints();
    buf.append(String.format("font-size:%dpt;", fontHeight));

    buf.append("font-family").append(":")
        .append(cssFontName(font.getFontName()))
        .append(";");

    return buf.toString();
  }

  /**
   * Drops quotes, angle brackets, semicolons, braces, backslashes, ampersands and control
   * characters so a name cannot close the declaration or the style attribute; null is returned as
   * is and appended as "null".
   */
  private static String cssFontName(String name) {
    if (name == null) {
      return name;
    }
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if ("\"'<>;{}\\&".indexOf(c) < 0 && !Character.isISOControl(c)) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.css == null) ? 0 : this.css.hashCode());
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    FontStyle other = (FontStyle) obj;
    if (this.css == null) {
      if (other.css != null) {
        return false;
      }
    } else if (!this.css.equals(other.css)) {
      return false;
    }
    return true;
  }


}
