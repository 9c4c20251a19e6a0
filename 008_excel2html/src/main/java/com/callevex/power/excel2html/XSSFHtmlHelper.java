/*
 * Implements HtmlHelper for XSSF workbooks, casting the POI interfaces to their XSSF classes and
 * turning XSSF colors into CSS hex strings, with an empty string for missing or automatic colors.
 * It also renders rich text, wrapping each formatted run in a font element whose style comes from
 * HtmlFontStyle.toHtmlStyle.
 */
package com.callevex.power.excel2html;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

class XSSFHtmlHelper extends HtmlHelper
{

	public XSSFHtmlHelper(Workbook wb)
	{
		super(wb);
	}

	@Override
	public String getRGBColor(CellStyle style)
	{
		XSSFCellStyle cs = (XSSFCellStyle) style;
		return getColorRGBString(cs.getFont().getXSSFColor());
	}

	@Override
	public String getRGBBackgroundColor(CellStyle style)
	{
		XSSFCellStyle cs = (XSSFCellStyle) style;
		return getColorRGBString(cs.getFillForegroundXSSFColor());
	}

	@Override
	public String getFontColor(Font font)
	{
		return getColorRGBString(((XSSFFont) font).getXSSFColor());
	}

	@Override
	public String getTopBorderColorRGB(CellStyle style)
	{
		return getColorRGBString(((XSSFCellStyle) style).getTopBorderXSSFColor());
	}

	@Override
	public String getBottomBorderColorRGB(CellStyle style)
	{
		return getColorRGBString(((XSSFCellStyle) style).getBottomBorderXSSFColor());
	}

	@Override
	public String getLeftBorderColorRGB(CellStyle style)
	{
		return getColorRGBString(((XSSFCellStyle) style).getLeftBorderXSSFColor());
	}

	@Override
	public String getRightBorderColorRGB(CellStyle style)
	{
		return getColorRGBString(((XSSFCellStyle) style).getRightBorderXSSFColor());
	}

	private String getColorRGBString(XSSFColor color)
	{
		// A null or automatic color, or one without RGB bytes, gives "", which callers read as no
		// color. Bytes are formatted as unsigned hex, e.g. {-1, 0, -128} gives "#ff0080".
		if (color == null || color.isAuto())
			return "";
		else
		{
			byte[] rgb = color.getRgb();
			if (rgb != null)
				return String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2]);
			else
				return "";
		}
	}

	@Override
	public CharSequence getRichTextHtmlString(Workbook wb, RichTextString richText)
	{
		XSSFRichTextString xssfRichText = (XSSFRichTextString) richText;

		// Without formatting runs the whole string is escaped as one piece.
		if (xssfRichText.numFormattingRuns() == 0)
		{
			return htmlEncode(xssfRichText.getString());
		}

		StringBuffer buf = new StringBuffer();
		String content = richText.getString();
		int start = 0;
		// Runs are walked in order, with start advancing by each run's length to slice out the
		// matching text; a run whose font lookup throws NullPointerException or returns null is
		// emitted escaped but without a font element.
		for (int i = 0; i < xssfRichText.numFormattingRuns(); i++)
		{
			XSSFFont fontOfFormattingRun = null;
			try
			{
				fontOfFormattingRun = xssfRichText.getFontOfFormattingRun(i);
			}
			catch (NullPointerException e)
			{
				// getFontOfFormattingRun() 可能抛出NullPointerException，此时按无格式处理
				fontOfFormattingRun = null;
			}

			if (fontOfFormattingRun == null)
			{
				buf.append(htmlEncode(content.subSequence(start, start + xssfRichText.getLengthOfFormattingRun(i))));
			}
			else
			{
				buf.append("<font style=\"").append(HtmlFontStyle.toHtmlStyle(this, fontOfFormattingRun)).append("\">");
				buf.append(htmlEncode(content.subSequence(start, start + xssfRichText.getLengthOfFormattingRun(i))));
				buf.append("</font>");
			}
			start += xssfRichText.getLengthOfFormattingRun(i);
		}
		return buf;
	}
}
