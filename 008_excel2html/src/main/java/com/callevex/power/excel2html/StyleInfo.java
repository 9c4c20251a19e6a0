/*
 * Captures one POI CellStyle's alignment, borders, border and fill colours, wrap flag and font as
 * plain values, and turns them into CSS declarations. The three static maps translate POI enums
 * into CSS values, and the two styleOut helpers look a key up and write "property:value;" into a
 * Formatter. equals and hashCode cover every captured attribute except name, so two styles with
 * different indexes but the same look compare equal. Colours are read through ExcelHelper and the
 * font through FontStyle.
 */
package com.callevex.power.excel2html;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

final class StyleInfo {
	/**
	 * FILL and JUSTIFY fall back to left and CENTER_SELECTION to center; any alignment not listed
	 * here yields no declaration from styleOut.
	 */
	static final Map<HorizontalAlignment, String> HALIGN = mapOf(HorizontalAlignment.LEFT, "left", HorizontalAlignment.CENTER, "center", HorizontalAlignment.RIGHT, "right", HorizontalAlignment.FILL, "left", HorizontalAlignment.JUSTIFY, "left", HorizontalAlignment.CENTER_SELECTION, "center");
	/**
	 * Excel's CENTER becomes CSS "middle"; vertical alignments not listed produce no declaration.
	 */
	static final Map<VerticalAlignment, String> VALIGN = mapOf(VerticalAlignment.BOTTOM, "bottom", VerticalAlignment.CENTER, "middle", VerticalAlignment.TOP, "top");
	/**
	 * Dash-dot variants become plain dashed, since CSS has no dash-dot border style; NONE maps to
	 * "none", so an explicit no-border is still written out.
	 */
	static final Map<BorderStyle, String> BORDER = mapOf(BorderStyle.DASH_DOT, "dashed 1pt", BorderStyle.DASH_DOT_DOT, "dashed 1pt", BorderStyle.DASHED, "dashed 1pt", BorderStyle.DOTTED, "dotted 1pt", BorderStyle.DOUBLE, "double 3px", BorderStyle.HAIR, "solid 1px",
		BorderStyle.MEDIUM, "solid 2pt", BorderStyle.MEDIUM_DASH_DOT, "dashed 2pt", BorderStyle.MEDIUM_DASH_DOT_DOT, "dashed 2pt", BorderStyle.MEDIUM_DASHED, "dashed 2pt", BorderStyle.NONE, "none", BorderStyle.SLANTED_DASH_DOT, "dashed 2pt", BorderStyle.THICK, "solid 3pt",
		BorderStyle.THIN, "solid 1pt");

	/**
	 * Takes alternating key and value arguments, so it needs an even count; the raw HashMap lets
	 * one helper build maps of any key type without casts.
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
	BorderStyle borderLeft;
	BorderStyle borderRight;
	BorderStyle borderTop;
	BorderStyle borderBottom;
	String backgroundColor;
	String borderLeftColor;
	String borderRightColor;
	String borderTopColor;
	String borderBottomColor;
	boolean wrapText;
	FontStyle font;

	public StyleInfo(ExcelHelper converter, CellStyle style) {
		// The name is the style index in hex, so index 26 gives "style_1a".
		this.name = String.format("style_%x", style.getIndex());
		this.horizontalAlignment = style.getAlignmentEnum();
		this.verticalAlignment = style.getVerticalAlignmentEnum();
		this.borderLeft = style.getBorderLeftEnum();
		this.borderRight = style.getBorderRightEnum();
		this.borderTop = style.getBorderTopEnum();
		this.borderBottom = style.getBorderBottomEnum();
		// Colours come back as strings from ExcelHelper and may be null or empty; the border
		// overload of styleOut handles both.
		this.backgroundColor = converter.getFillColor(style);
		this.borderLeftColor = converter.getLeftBorderColor(style);
		this.borderRightColor = converter.getRightBorderColor(style);
		this.borderTopColor = converter.getTopBorderColor(style);
		this.borderBottomColor = converter.getBottomBorderColor(style);
		this.wrapText = style.getWrapText();

		this.font = new FontStyle(converter, style);
	}

	/**
	 * Writes nothing when the key is null or not in the map, so unmapped enum values simply drop
	 * out of the CSS.
	 */
	static <K> void styleOut(Formatter formatter, String property, K key, Map<K, String> map) {
		String value;
		if ((value = map.get(key)) != null) {
			formatter.format("%s:%s;", property, value);
		}
	}

	/**
	 * For THIN with colour "#ff0000" and property "border-top" this writes "border-top:solid 1pt
	 * #ff0000;"; a null or empty colour falls back to the system colour windowtext.
	 */
	static <K> void styleOut(Formatter formatter, String property, K key, Map<K, String> map, String borderColor) {
		String value;
		if ((value = map.get(key)) != null) {
			if ((borderColor == null) || ("".equals(borderColor))) {
				formatter.format("%s:%s windowtext;", property, value);
			} else {
				formatter.format("%s:%s %s;", property, value, borderColor);
			}
		}
	}

	@Override
	public final int hashCode() {
		// Hashes the same fields that equals compares, with 1231 and 1237 for the boolean as
		// Boolean.hashCode does; enum hashes are identity-based, so results differ between JVM
		// runs and must not be stored.
		int result = 31 + (this.backgroundColor == null ? 0 : this.backgroundColor.hashCode());
		result = result * 31 + (this.borderBottom == null ? 0 : this.borderBottom.hashCode());
		result = result * 31 + (this.borderBottomColor == null ? 0 : this.borderBottomColor.hashCode());
		result = result * 31 + (this.borderLeft == null ? 0 : this.borderLeft.hashCode());
		result = result * 31 + (this.borderLeftColor == null ? 0 : this.borderLeftColor.hashCode());
		result = result * 31 + (this.borderRight == null ? 0 : this.borderRight.hashCode());
		result = result * 31 + (this.borderRightColor == null ? 0 : this.borderRightColor.hashCode());
		result = result * 31 + (this.borderTop == null ? 0 : this.borderTop.hashCode());
		result = result * 31 + (this.borderTopColor == null ? 0 : this.borderTopColor.hashCode());
		result = result * 31 + (this.font == null ? 0 : this.font.hashCode());
		result = result * 31 + (this.wrapText ? 1231 : 1237);
		result = result * 31 + (this.horizontalAlignment == null ? 0 : this.horizontalAlignment.hashCode());
		result = result * 31 + (this.verticalAlignment == null ? 0 : this.verticalAlignment.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// The class is final, so an exact class match is the same as an instanceof test here.
		if (getClass() != obj.getClass()) return false;
		StyleInfo other = (StyleInfo) obj;
		if (this.backgroundColor == null) {
			if (other.backgroundColor != null) return false;
		} else if (!this.backgroundColor.equals(other.backgroundColor)) return false;
		// Enum constants are unique instances, so != compares border styles correctly, nulls
		// included.
		if (this.borderBottom != other.borderBottom) return false;
		if (this.borderBottomColor == null) {
			if (other.borderBottomColor != null) return false;
		} else if (!this.borderBottomColor.equals(other.borderBottomColor)) return false;
		if (this.borderLeft != other.borderLeft) return false;
		if (this.borderLeftColor == null) {
			if (other.borderLeftColor != null) return false;
		} else if (!this.borderLeftColor.equals(other.borderLeftColor)) return false;
		if (this.borderRight != other.borderRight) return false;
		if (this.borderRightColor == null) {
			if (other.borderRightColor != null) return false;
		} else if (!this.borderRightColor.equals(other.borderRightColor)) return false;
		if (this.borderTop != other.borderTop) return false;
		if (this.borderTopColor == null) {
			if (other.borderTopColor != null) return false;
		} else if (!this.borderTopColor.equals(other.borderTopColor)) return false;
		// Font equality is delegated to FontStyle.equals, so font attributes not compared there do
		// not tell styles apart.
		if (this.font == null) {
			if (other.font != null) return false;
		} else if (!this.font.equals(other.font)) return false;
		if (this.wrapText != other.wrapText) return false;
		if (this.horizontalAlignment != other.horizontalAlignment) return false;
		if (this.verticalAlignment != other.verticalAlignment) return false;
		return true;
	}
}
