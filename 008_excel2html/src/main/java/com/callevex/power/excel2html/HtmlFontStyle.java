/*
 * Converts one workbook font into a string of CSS declarations and records the pixel width of its
 * widest digit, both computed once at construction through HtmlHelper. The static toHtmlStyle is
 * also called directly for rich-text runs, and equality depends only on the generated CSS text.
 */
package com.callevex.power.excel2html;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;

public class HtmlFontStyle
{
	/**传入的font的index*/
	private short fontIndex;
	/**转换后的style属性*/
	private String styleText;
	/**获取一个字符的宽度 单位为像素*/
	private int    fontWidth;
	
	public HtmlFontStyle(HtmlHelper helper, CellStyle cellStyle)
	{
		// Resolves the font through the cell style's font index, which is also the index recorded.
		init(helper,helper.getExcelFontAt(cellStyle.getFontIndex()),cellStyle.getFontIndex());
	}
	
	/**传入的是font的index*/
	public HtmlFontStyle(HtmlHelper helper, short fontIndex)
	{
		init(helper, helper.getExcelFontAt(fontIndex),fontIndex);
	}
	
	private void init(HtmlHelper helper,Font font,short fontIndex){
		this.fontIndex = fontIndex;
		this.fontWidth = helper.getFontWidthByFontIndex(fontIndex);		
		styleText = toHtmlStyle(helper, font);
	}

	public static final String toHtmlStyle(HtmlHelper helper,Font font)
	{
		StringBuffer buf = new StringBuffer();
		if (font.getBoldweight() >= Font.BOLDWEIGHT_BOLD)
		{
			buf.append("font-weight:bold;");
		}
		if (font.getItalic())
			buf.append("font-style:italic;");
		if (font.getUnderline() != Font.U_NONE)
			buf.append("text-decoration : underline;");

		String color = helper.getFontColor(font);
		// An empty color string means the helper found no explicit color, so no color property is
		// written.
		if (!color.isEmpty())
			buf.append("color:").append(helper.getFontColor(font)).append(";");

		int font_size = font.getFontHeightInPoints();
		buf.append(String.format("font-size:%dpt;", font_size));

		// Font names are escaped for CSS: letters, digits, space, hyphen, underscore and non-ASCII
		// characters pass unchanged, while any other character becomes a backslash, its hex code
		// and a space, e.g. "A,B" becomes "A\2c B".
		buf.append("font-family:").append(escapeCssName(font.getFontName())).append(";");

		return buf.toString();
	}

	private static String escapeCssName(String name)
	{
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c > 0x7f)
				sb.append(c);
			else
				sb.append('\\').append(Integer.toHexString(c)).append(' ');
		}
		return sb.toString();
	}

	public String getStyleText()
	{
		return styleText;
	}

	public int getFontWidth()
	{
		return fontWidth;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((styleText == null) ? 0 : styleText.hashCode());
		return result;
	}

	/**
	 * Only styleText is compared, so fonts with different indexes or widths but identical CSS are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HtmlFontStyle other = (HtmlFontStyle) obj;
		if (styleText == null)
		{
			if (other.styleText != null)
				return false;
		}
		else if (!styleText.equals(other.styleText))
			return false;
		return true;
	}

	public short getFontIndex()
	{
		return fontIndex;
	}
}
