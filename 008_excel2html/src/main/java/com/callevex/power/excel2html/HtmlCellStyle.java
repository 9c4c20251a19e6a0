/*
 * Captures the rendering attributes of one POI cell style (alignment codes, border codes and
 * colors, the wrap flag and a font style) and prints them as one CSS rule scoped under the
 * defaults class. The constructor reads everything once through the HtmlHelper and builds an
 * HtmlFontStyle from the same helper. printStyle then writes the selector and hands each group of
 * properties to a small printer. equals and hashCode cover every captured attribute except the
 * generated name, so styles with different workbook indexes that render alike compare equal.
 */
package com.callevex.power.excel2html;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;

class HtmlCellStyle
{
	/**
	 * Outer class in every printed selector, so a rule only matches cells inside an element that
	 * carries this class.
	 */
	private static final String DEFAULTS_CLASS = "excelDefaults";
	/**
	 * Translates the style's numeric horizontal alignment code to a CSS keyword; a code not listed
	 * here, such as 0, makes printStyleFormMap emit no text-align at all.
	 */
	private static final Map<Short, String> ALIGN = mapFor((short) 1, "left", (short) 2,
			"center", (short) 3, "right", (short) 4, "left", (short) 5, "left",
			(short) 6, "center");

	/**
	 * Same lookup for vertical alignment; codes outside 0 to 2 produce no vertical-align property.
	 */
	private static final Map<Short, String> VERTICAL_ALIGN = mapFor((short) 2, "bottom",
			(short) 1, "middle", (short) 0, "top");

	/**
	 * Maps each numeric border code to the CSS style and width that come before the color in a
	 * border shorthand; code 0 yields "none", and an unlisted code omits that side entirely.
	 */
	private static final Map<Short, String> BORDER = mapFor((short) 9, "dashed 1pt",
			(short) 11, "dashed 1pt",
			(short) 3, "dashed 1pt",
			(short) 4, "dotted 1pt",
			(short) 6, "double 3px",
			(short) 7, "solid 1px",
			(short) 2, "solid 2pt",
			(short) 10, "dashed 2pt",
			(short) 12, "dashed 2pt",
			(short) 8, "dashed 2pt",
			(short) 0, "none",
			(short) 13, "dashed 2pt",
			(short) 5, "solid 3pt",
			(short) 1, "solid 1pt");

	
	/**
	 * CSS class name built from the style index in hex, e.g. index 26 gives "style_1a".
	 */
	private String name;
	
	// e.g. Align
	private short text_align;
	private short v_align;

	// border
	private short border_left;
	private short border_right;
	private short border_top;
	private short border_bottom;

	// color
	private String background_color;
	private String border_left_color;
	private String border_right_color;
	private String border_top_color;
	private String border_bottom_color;

	// is wrap text
	private boolean isWrapText;

	// logic font style
	private HtmlFontStyle fontStyle;

	/**
	 * Builds a map from alternating key and value arguments, so they must come in pairs: an odd
	 * count throws ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps only
	 * its later value.
	 */
	@SuppressWarnings("unchecked")
	private static <K, V> Map<K, V> mapFor(Object... mapping)
	{
		Map<K, V> map = new HashMap<K, V>();
		for (int i = 0; i < mapping.length; i += 2)
			map.put((K) mapping[i], (V) mapping[i + 1]);
		return map;
	}
	
	/**
	 * The helper's color getters may return an empty string, and the print methods treat that as
	 * no explicit color.
	 */
	public HtmlCellStyle(HtmlHelper helper, CellStyle style)
	{
		name = String.format("style_%x", style.getIndex());

		this.text_align = style.getAlignment();
		this.v_align = style.getVerticalAlignment();

		this.border_left = style.getBorderLeft();
		this.border_right = style.getBorderRight();
		this.border_top = style.getBorderTop();
		this.border_bottom = style.getBorderBottom();

		this.background_color = helper.getRGBBackgroundColor(style);

		this.border_left_color = helper.getLeftBorderColorRGB(style);
		this.border_right_color = helper.getRightBorderColorRGB(style);
		this.border_top_color = helper.getTopBorderColorRGB(style);
		this.border_bottom_color = helper.getBottomBorderColorRGB(style);

		this.isWrapText = style.getWrapText();

		fontStyle = new HtmlFontStyle(helper, style);
	}
	
	public String getName()
	{
		return name;
	}

	public void printStyle(Formatter out)
	{
		// Example output start: ".excelDefaults .style_1a {" followed by the declarations and a
		// closing brace on the same line.
		out.format(".%s .%s {", DEFAULTS_CLASS, getName());
		printStyleContent(out);
		out.format("}%n");
	}

	private void printStyleContent(Formatter out)
	{
		printStyleFormMap(out, "text-align", text_align, ALIGN);
		printStyleFormMap(out, "vertical-align", v_align, VERTICAL_ALIGN);

		// Only wrapping styles may break lines; every other style gets white-space:nowrap.
		if (!isWrapText)
			out.format("white-space:nowrap;");
		
		// Horizontal padding is a quarter of the font's digit width, taken by shifting right two
		// bits, e.g. a width of 11 gives 2px.
		out.format("padding:0px %dpx;", fontStyle.getFontWidth() >> 2);

		printFontStyle(out);
		printBorderStyles(out);
		printBgColorStyle(out);
	}

	private void printBgColorStyle(Formatter out)
	{
		// An empty background string means no fill color was found, so no background-color is
		// written.
		if (!background_color.isEmpty())
			out.format("background-color:%s;", background_color);
	}

	private void printBorderStyles(Formatter out)
	{
		printBorder(out, "border-left", border_left, BORDER, border_left_color);
		printBorder(out, "border-right", border_right, BORDER, border_right_color);
		printBorder(out, "border-top", border_top, BORDER, border_top_color);
		printBorder(out, "border-bottom", border_bottom, BORDER, border_bottom_color);

	}

	private void printFontStyle(Formatter out)
	{
		out.format(fontStyle.getStyleText());
	}

	private <K> void printStyleFormMap(Formatter out, String attr, K key, Map<K, String> mapping)
	{
		String value = mapping.get(key);
		if (value != null)
			out.format("%s:%s;", attr, value);
	}

	private <K> void printBorder(Formatter out, String attr, K key, Map<K, String> mapping, String rgbColor)
	{
		// A side is printed only when its code is mapped; without a color the windowtext keyword
		// fills the color slot, e.g. code 1 with "#ff0000" prints "border-left:solid 1pt #ff0000;"
		// and with "" prints "border-left:solid 1pt windowtext;".
		String value = mapping.get(key);
		if (value != null)
		{
			if (rgbColor != null && !"".equals(rgbColor))
				out.format("%s:%s %s;", attr, value, rgbColor);
			else
				out.format("%s:%s windowtext;", attr, value);
		}
	}

	@Override
	public int hashCode()
	{
		// Mixes the same fields equals compares, leaving out name, so equal styles always hash
		// alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((background_color == null) ? 0 : background_color.hashCode());
		result = prime * result + border_bottom;
		result = prime * result + ((border_bottom_color == null) ? 0 : border_bottom_color.hashCode());
		result = prime * result + border_left;
		result = prime * result + ((border_left_color == null) ? 0 : border_left_color.hashCode());
		result = prime * result + border_right;
		result = prime * result + ((border_right_color == null) ? 0 : border_right_color.hashCode());
		result = prime * result + border_top;
		result = prime * result + ((border_top_color == null) ? 0 : border_top_color.hashCode());
		result = prime * result + ((fontStyle == null) ? 0 : fontStyle.hashCode());
		result = prime * result + (isWrapText ? 1231 : 1237);
		result = prime * result + text_align;
		result = prime * result + v_align;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HtmlCellStyle other = (HtmlCellStyle) obj;
		if (background_color == null)
		{
			if (other.background_color != null)
				return false;
		}
		else if (!background_color.equals(other.background_color))
			return false;
		if (border_bottom != other.border_bottom)
			return false;
		if (border_bottom_color == null)
		{
			if (other.border_bottom_color != null)
				return false;
		}
		else if (!border_bottom_color.equals(other.border_bottom_color))
			return false;
		if (border_left != other.border_left)
			return false;
		if (border_left_color == null)
		{
			if (other.border_left_color != null)
				return false;
		}
		else if (!border_left_color.equals(other.border_left_color))
			return false;
		if (border_right != other.border_right)
			return false;
		if (border_right_color == null)
		{
			if (other.border_right_color != null)
				return false;
		}
		else if (!border_right_color.equals(other.border_right_color))
			return false;
		if (border_top != other.border_top)
			return false;
		if (border_top_color == null)
		{
			if (other.border_top_color != null)
				return false;
		}
		else if (!border_top_color.equals(other.border_top_color))
			return false;
		if (fontStyle == null)
		{
			if (other.fontStyle != null)
				return false;
		}
		else if (!fontStyle.equals(other.fontStyle))
			return false;
		if (isWrapText != other.isWrapText)
			return false;
		if (text_align != other.text_align)
			return false;
		if (v_align != other.v_align)
			return false;
		return true;
	}
}
