package com.callevex.power.excel2html;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * Holds the attributes captured from one cell style. Equality ignores name, so cell styles with
 * identical visible properties compare equal and can share one CSS class.
 */
final class CellStyleInfo {
	/**
	 * Alignments missing from these maps (for example GENERAL) look up as null and produce no CSS
	 * property.
	 */
	static final Map<HorizontalAlignment, String> horizontalAlignmentCss = mapOf(HorizontalAlignment.LEFT, "left", HorizontalAlignment.CENTER, "center", HorizontalAlignment.RIGHT, "right", HorizontalAlignment.FILL, "left", HorizontalAlignment.JUSTIFY, "left", HorizontalAlignment.CENTER_SELECTION, "center");
	static final Map<VerticalAlignment, String> verticalAlignmentCss = mapOf(VerticalAlignment.BOTTOM, "bottom", VerticalAlignment.CENTER, "middle", VerticalAlignment.TOP, "top");
	static final Map<BorderStyle, String> borderStyleCss = mapOf(BorderStyle.DASH_DOT, "dashed 1pt", BorderStyle.DASH_DOT_DOT, "dashed 1pt", BorderStyle.DASHED, "dashed 1pt", BorderStyle.DOTTED, "dotted 1pt", BorderStyle.DOUBLE, "double 3px", BorderStyle.HAIR, "solid 1px",
		BorderStyle.MEDIUM, "solid 2pt", BorderStyle.MEDIUM_DASH_DOT, "dashed 2pt", BorderStyle.MEDIUM_DASH_DOT_DOT, "dashed 2pt", BorderStyle.MEDIUM_DASHED, "dashed 2pt", BorderStyle.NONE, "none", BorderStyle.SLANTED_DASH_DOT, "dashed 2pt", BorderStyle.THICK, "solid 3pt",
		BorderStyle.THIN, "solid 1pt");

	/**
	 * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException on the
	 * last key, and a repeated key keeps its later value.
	 */
	private static <K, V> Map<K, V> mapOf(Object... entries) {
		Map map = new HashMap();
		for (int i = 0; i < entries.length; i += 2) {
			map.put(entries[i], entries[(i + 1)]);
		}
		return map;
	}

	String name;
	HorizontalAlignment horizontalAlignment;
	VerticalAlignment verticalAlignment;
	BorderStyle leftBorderStyle;
	BorderStyle rightBorderStyle;
	BorderStyle topBorderStyle;
	BorderStyle bottomBorderStyle;
	String fillColor;
	String leftBorderColor;
	String rightBorderColor;
	String topBorderColor;
	String bottomBorderColor;
	boolean wrapText;
	FontStyle fontStyle;

	public CellStyleInfo(AbstractHtmlConverter converter, CellStyle style) {
		// The index is written in lowercase hex, so index 26 gives "style_1a".
		this.name = String.format("style_%x", new Object[] { Short.valueOf(style.getIndex()) });
		this.horizontalAlignment = style.getAlignmentEnum();
		this.verticalAlignment = style.getVerticalAlignmentEnum();
		this.leftBorderStyle = style.getBorderLeftEnum();
		this.rightBorderStyle = style.getBorderRightEnum();
		this.topBorderStyle = style.getBorderTopEnum();
		this.bottomBorderStyle = style.getBorderBottomEnum();
		this.fillColor = converter.getFillColor(style);
		this.leftBorderColor = converter.getLeftBorderColor(style);
		this.rightBorderColor = converter.getRightBorderColor(style);
		this.topBorderColor = converter.getTopBorderColor(style);
		this.bottomBorderColor = converter.getBottomBorderColor(style);
		this.wrapText = style.getWrapText();

		// The font goes through the converter, so font colour uses the same palette lookup as
		// fills and borders.
		this.fontStyle = new FontStyle(converter, style);
	}

	/**
	 * Writes "property:value;" only when the key maps to a value. Unmapped or null keys add
	 * nothing.
	 */
	static <K> void appendProperty(Formatter formatter, String property, K key, Map<K, String> map) {
		String value;
		if ((value = map.get(key)) != null) {
			formatter.format("%s:%s;", new Object[] { property, value });
		}
	}

	static <K> void appendBorderProperty(Formatter formatter, String property, K key, Map<K, String> map, String borderColor) {
		String value;
		if ((value = map.get(key)) != null) {
			// When there is no explicit colour (null or "", as for automatic), this falls back to
			// windowtext, e.g. "border-top:solid 1pt windowtext;".
			if ((borderColor == null) || ("".equals(borderColor))) {
				formatter.format("%s:%s windowtext;", new Object[] { property, value });
			} else {
				formatter.format("%s:%s %s;", new Object[] { property, value, borderColor });
			}
		}
	}

	/**
	 * Covers exactly the fields compared in equals; name is left out of both.
	 */
	@Override
	public final int hashCode() {
		int result = 31 + (this.fillColor == null ? 0 : this.fillColor.hashCode());
		result = result * 31 + (this.bottomBorderStyle == null ? 0 : this.bottomBorderStyle.hashCode());
		result = result * 31 + (this.bottomBorderColor == null ? 0 : this.bottomBorderColor.hashCode());
		result = result * 31 + (this.leftBorderStyle == null ? 0 : this.leftBorderStyle.hashCode());
		result = result * 31 + (this.leftBorderColor == null ? 0 : this.leftBorderColor.hashCode());
		result = result * 31 + (this.rightBorderStyle == null ? 0 : this.rightBorderStyle.hashCode());
		result = result * 31 + (this.rightBorderColor == null ? 0 : this.rightBorderColor.hashCode());
		result = result * 31 + (this.topBorderStyle == null ? 0 : this.topBorderStyle.hashCode());
		result = result * 31 + (this.topBorderColor == null ? 0 : this.topBorderColor.hashCode());
		result = result * 31 + (this.fontStyle == null ? 0 : this.fontStyle.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = result * 31 + (this.wrapText ? 1231 : 1237);
		result = result * 31 + (this.horizontalAlignment == null ? 0 : this.horizontalAlignment.hashCode());
		result = result * 31 + (this.verticalAlignment == null ? 0 : this.verticalAlignment.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		CellStyleInfo other = (CellStyleInfo) obj;
		if (this.fillColor == null) {
			if (other.fillColor != null) return false;
		} else if (!this.fillColor.equals(other.fillColor)) return false;
		if (this.bottomBorderStyle != other.bottomBorderStyle) return false;
		if (this.bottomBorderColor == null) {
			if (other.bottomBorderColor != null) return false;
		} else if (!this.bottomBorderColor.equals(other.bottomBorderColor)) return false;
		if (this.leftBorderStyle != other.leftBorderStyle) return false;
		if (this.leftBorderColor == null) {
			if (other.leftBorderColor != null) return false;
		} else if (!this.leftBorderColor.equals(other.leftBorderColor)) return false;
		if (this.rightBorderStyle != other.rightBorderStyle) return false;
		if (this.rightBorderColor == null) {
			if (other.rightBorderColor != null) return false;
		} else if (!this.rightBorderColor.equals(other.rightBorderColor)) return false;
		if (this.topBorderStyle != other.topBorderStyle) return false;
		if (this.topBorderColor == null) {
			if (other.topBorderColor != null) return false;
		} else if (!this.topBorderColor.equals(other.topBorderColor)) return false;
		if (this.fontStyle == null) {
			if (other.fontStyle != null) return false;
		} else if (!this.fontStyle.equals(other.fontStyle)) return false;
		if (this.wrapText != other.wrapText) return false;
		if (this.horizontalAlignment != other.horizontalAlignment) return false;
		if (this.verticalAlignment != other.verticalAlignment) return false;
		return true;
	}
}
