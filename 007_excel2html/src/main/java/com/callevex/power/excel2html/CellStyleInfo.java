/*
 * Captures what HTML output needs from one POI cell style: alignment and border codes, colour
 * strings from the adapter, the wrap flag and a FontStyle, under a name built from the style
 * index. The static maps translate POI codes to CSS values, and appendCss and appendCssWithColor
 * write a declaration only for mapped codes. equals and hashCode cover every captured field except
 * name, so styles with different indexes but identical appearance compare equal.
 */
package com.callevex.power.excel2html;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * 单元格样式
 */
@SuppressWarnings("unused")
final class CellStyleInfo {

  /**
   * Pairs alternating key and value arguments; an odd count throws ArrayIndexOutOfBoundsException
   * and a repeated key keeps its later value. The casts are unchecked, so arguments must match the
   * target map's types.
   */
  @SuppressWarnings("unchecked")
  private static <K, V> Map<K, V> buildMap(Object... values) {
    Map<K, V> map = new HashMap<K, V>();
    for (int i = 0; i < values.length; i += 2) {
      map.put((K) values[i], (V) values[i + 1]);
    }
    return map;
  }

  /**
   * FILL and JUSTIFY fall back to left and CENTER_SELECTION to center; codes absent here, such as
   * GENERAL, get nothing from appendCss.
   */
  static final Map<Short, String>HORIZONTAL_ALIGN_CSS =
      buildMap(
          HorizontalAlignment.LEFT.getCode(), "left", 
          HorizontalAlignment.CENTER.getCode(), "center",
          HorizontalAlignment.RIGHT.getCode(), "right",
          HorizontalAlignment.FILL.getCode(), "left", 
          HorizontalAlignment.JUSTIFY.getCode(), "left",
          HorizontalAlignment.CENTER_SELECTION.getCode(), "center");

  /**
   * Only bottom, center and top map; JUSTIFY and DISTRIBUTED are dropped.
   */
  static final Map<Short, String> VERTICAL_ALIGN_CSS =
      buildMap(
          VerticalAlignment.BOTTOM.getCode(), "bottom", 
          VerticalAlignment.CENTER.getCode(), "middle",
          VerticalAlignment.TOP.getCode(), "top");


  /**
   * Values give the style and width of a CSS border for appendCssWithColor to complete with a
   * colour; all dash-dot variants become dashed.
   */
  static final Map<Short, String> BORDER_STYLE_CSS =
      buildMap(BorderStyle.DASH_DOT.getCode(), "dashed 1pt", 
               BorderStyle.DASH_DOT_DOT.getCode(), "dashed 1pt",
               BorderStyle.DASHED.getCode(), "dashed 1pt", 
               BorderStyle.DOTTED.getCode(), "dotted 1pt", 
               BorderStyle.DOUBLE.getCode(), "double 3px", 
               BorderStyle.HAIR.getCode(), "solid 1px",//细实线
               BorderStyle.MEDIUM.getCode(), "solid 2pt",//中实线
               BorderStyle.MEDIUM_DASH_DOT.getCode(), "dashed 2pt", 
               BorderStyle.MEDIUM_DASH_DOT_DOT.getCode(), "dashed 2pt",
               BorderStyle.MEDIUM_DASHED.getCode(), "dashed 2pt",
               BorderStyle.NONE.getCode(), "none",
               BorderStyle.SLANTED_DASH_DOT.getCode(), "dashed 2pt", 
               BorderStyle.THICK.getCode(), "solid 3pt", 
               BorderStyle.THIN.getCode(), "solid 1pt");

  String name;// 该样式名称
  short alignment;// 文字左、中、右对齐
  short verticalAlignment;// 文字上、中、下对齐

  /**
   * POI border style codes, looked up in BORDER_STYLE_CSS.
   */
  short borderLeft;
  short borderRight;
  short borderTop;
  short borderBottom;

  /**
   * HssfExcelAdapter and XssfHelper return "" for automatic or absent colours, which
   * appendCssWithColor writes as windowtext.
   */
  String fillColor;
  String leftBorderColor;
  String rightBorderColor;
  String topBorderColor;
  String bottomBorderColor;

  boolean wrapText;

  FontStyle font;

  /**
   * E.g. type "text-align" with the RIGHT code writes "text-align:right;"; unmapped keys write
   * nothing.
   */
  static <K> void appendCss(Formatter buf, String type, K key, Map<K, String> map) {
    String css = map.get(key);
    if (css != null) {
      buf.format("%s:%s;", type, css);
    }
  }


  /**
   * A null or empty colour becomes windowtext; e.g. type "border-left" with the THIN code and
   * "#ff0000" writes "border-left:solid 1pt #ff0000;".
   */
  static <K> void appendCssWithColor(Formatter buf, String type, K key, Map<K, String> map, String color) {
    String css = map.get(key);
    if (css != null) {
      if (color == null || "".equals(color)) {
        buf.format("%s:%s windowtext;", type, css);
      } else {
        buf.format("%s:%s %s;", type, css, color);
      }
    }
  }

  public CellStyleInfo(BaseExcelAdapter adapter,CellStyle style) {

    // Style index in lowercase hex, e.g. index 26 gives "style_1a".
    this.name = String.format("style_%x", style.getIndex());
    this.alignment = style.getAlignment();
    this.verticalAlignment = style.getVerticalAlignment();

    this.borderLeft = style.getBorderLeft();
    this.borderRight = style.getBorderRight();
    this.borderTop = style.getBorderTop();
    this.borderBottom = style.getBorderBottom();

    this.fillColor = adapter.getFillColor(style);

    this.leftBorderColor = adapter.getLeftBorderColor(style);
    this.rightBorderColor = adapter.getRightBorderColor(style);
    this.topBorderColor = adapter.getTopBorderColor(style);
    this.bottomBorderColor = adapter.getBottomBorderColor(style);

    this.wrapText = style.getWrapText();
    // A new FontStyle is built and measured for every CellStyleInfo, without the adapter's
    // fontCache.
    this.font = new FontStyle(adapter,style);
  }

  /**
   * Same fields as equals, name excluded, so equal appearances hash alike.
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.fillColor == null) ? 0 : this.fillColor.hashCode());
    result = prime * result + this.borderBottom;
    result = prime * result + ((this.bottomBorderColor == null) ? 0 : this.bottomBorderColor.hashCode());
    result = prime * result + this.borderLeft;
    result = prime * result + ((this.leftBorderColor == null) ? 0 : this.leftBorderColor.hashCode());
    result = prime * result + this.borderRight;
    result = prime * result + ((this.rightBorderColor == null) ? 0 : this.rightBorderColor.hashCode());
    result = prime * result + this.borderTop;
    result = prime * result + ((this.topBorderColor == null) ? 0 : this.topBorderColor.hashCode());
    result = prime * result + ((this.font == null) ? 0 : this.font.hashCode());
    result = prime * result + (this.wrapText ? 1231 : 1237);
    result = prime * result + this.alignment;
    result = prime * result + this.verticalAlignment;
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
    CellStyleInfo other = (CellStyleInfo) obj;
    if (this.fillColor == null) {
      if (other.fillColor != null) {
        return false;
      }
    } else if (!this.fillColor.equals(other.fillColor)) {
      return false;
    }
    if (this.borderBottom != other.borderBottom) {
      return false;
    }
    if (this.bottomBorderColor == null) {
      if (other.bottomBorderColor != null) {
        return false;
      }
    } else if (!this.bottomBorderColor.equals(other.bottomBorderColor)) {
      return false;
    }
    if (this.borderLeft != other.borderLeft) {
      return false;
    }
    if (this.leftBorderColor == null) {
      if (other.leftBorderColor != null) {
        return false;
      }
    } else if (!this.leftBorderColor.equals(other.leftBorderColor)) {
      return false;
    }
    if (this.borderRight != other.borderRight) {
      return false;
    }
    if (this.rightBorderColor == null) {
      if (other.rightBorderColor != null) {
        return false;
      }
    } else if (!this.rightBorderColor.equals(other.rightBorderColor)) {
      return false;
    }
    if (this.borderTop != other.borderTop) {
      return false;
    }
    if (this.topBorderColor == null) {
      if (other.topBorderColor != null) {
        return false;
      }
    } else if (!this.topBorderColor.equals(other.topBorderColor)) {
      return false;
    }
    if (this.font == null) {
      if (other.font != null) {
        return false;
      }
    } else if (!this.font.equals(other.font)) {
      return false;
    }
    if (this.wrapText != other.wrapText) {
      return false;
    }
    if (this.alignment != other.alignment) {
      return false;
    }
    if (this.verticalAlignment != other.verticalAlignment) {
      return false;
    }
    return true;
  }

}
