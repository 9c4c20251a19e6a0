/*
 * Base for format-specific helpers that turn a POI workbook's fonts, colors, sizes and text into
 * HTML and CSS fragments. The constructor measures font index 0 with Java2D to set the pixel width
 * of one character unit, which width2Pixel then uses for column widths. Subclasses supply all
 * color and rich-text conversions. Font styles are cached per font index in an array sized from
 * the workbook's font count, and text escaping reuses one buffer held by the instance.
 */
package com.callevex.power.excel2html;

import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class HtmlHelper
{
	private static final Logger               logger             = LoggerFactory.getLogger(HtmlHelper.class);
	/**
	 * One render context with identity transform, antialiasing and fractional metrics, used for
	 * every character measurement.
	 */
	private static final FontRenderContext    fontRenderContext  = new FontRenderContext(null, true, true);

	protected Workbook                        wb;
	/**
	 * Pixel width of one character unit; it stays 8 if measuring the default font throws.
	 */
	protected int                             maxDigitWidth      = 8;
	// id,HtmlFont
	private HtmlFontStyle[]                   htmlFontStyleList  = null;

	public HtmlHelper(Workbook wb)
	{
		super();
		this.wb = wb;
		// One slot per font index plus one, filled lazily by getHtmlFont.
		htmlFontStyleList = new HtmlFontStyle[wb.getNumberOfFonts() + 1];
		try
		{
			maxDigitWidth = getDefaultFontWidth(wb);
		}
		catch (Exception e)
		{
			logger.error("计算默认字体字符宽度失败，可能系统不支持该字体。字体名：{}", wb.getFontAt((short) 0).getFontName(), e);
		}
	}
	
	public Font getExcelFontAt(short index){
		return wb.getFontAt(index);
	}
	// ========= style ===========
	/** 获得Html font 对象 */
	private HtmlFontStyle getHtmlFont(short fontIndex)
	{
		// Builds and stores the font style on first request for an index; later calls return that
		// same instance.
		if (htmlFontStyleList[fontIndex] == null)
		{
			HtmlFontStyle htmlFont = new HtmlFontStyle(this, fontIndex);
			htmlFontStyleList[fontIndex] = htmlFont;
			return htmlFont;
		}
		else
		{
			return htmlFontStyleList[fontIndex];
		}
	}

	/** 转换成 HtmlFont 属性信息 */
	public String getFontStyleText(short fontIndex)
	{
		return getHtmlFont(fontIndex).getStyleText();
	}
	
	// ========= Colors ===========
	abstract String getRGBColor(CellStyle style);

	abstract String getRGBBackgroundColor(CellStyle style);

	abstract String getFontColor(Font font);

	// ========= border color ===========
	/** border top color */
	abstract String getTopBorderColorRGB(CellStyle style);

	/** border bottom color */
	abstract String getBottomBorderColorRGB(CellStyle style);

	/** border left color */
	abstract String getLeftBorderColorRGB(CellStyle style);

	/** border right color */
	abstract String getRightBorderColorRGB(CellStyle style);
	
	abstract CharSequence getRichTextHtmlString(Workbook wb,RichTextString richText);

	// ========= sizes ===========

	public int getColumnWidthInPixels(Sheet sheet, int columnIndex)
	{
		int cw = sheet.getColumnWidth(columnIndex);
		return width2Pixel(cw);
	}

	/** 获取以1/256 单位宽度，如果列被隐藏宽度为0 */
	public int getVisibleColumnWidth(Sheet sheet, int columnIndex)
	{
		if (sheet.isColumnHidden(columnIndex))
			return 0;
		else
			return sheet.getColumnWidth(columnIndex);
	}

	/** 可显示区的列宽，如果列被隐藏宽度为0 */
	public int getVisibleColumnWidthInPixel(Sheet sheet, int columnIndex)
	{
		return width2Pixel(getVisibleColumnWidth(sheet, columnIndex));
	}

	/** 将宽度转换成像素 */
	public int width2Pixel(int width)
	{
		// Column widths are in 1/256 of a character, e.g. 2560 with maxDigitWidth 8 gives 10 × 8 =
		// 80 px.
		return Math.round((width / 256f) * maxDigitWidth);
	}

	public int point2Pixel(float point)
	{
		// Points become pixels at a factor of 4/3, e.g. a 15pt row becomes 20px.
		return Math.round((point * 4 / 3));
	}

	/** 获取行高（像素），行不存在时使用默认行高 */
	public int getVisibleRowHeightInPixel(Sheet sheet, int rowIndex)
	{
		Row row = sheet.getRow(rowIndex);
		if (row == null)
			return point2Pixel(sheet.getDefaultRowHeightInPoints());
		else
			return point2Pixel(row.getHeightInPoints());
	}

	/** 获取指定字体的字体宽度 */
	public int getFontWidthByFontIndex(short fontIndex)
	{
		return getFontWidthByFontIndex(wb, fontIndex);
	}

	/** 获取默认字体宽度 */
	public static int getDefaultFontWidth(Workbook wb)
	{
		return getFontWidthByFontIndex(wb, (short) 0);
	}

	/** 根据FontIndex获取系统字体的宽度 */
	public static int getFontWidthByFontIndex(Workbook wb, short fontIndex)
	{
		return getFontWidth(wb.getFontAt(fontIndex));
	}

	/**
	 * 获取字体宽度
	 * <p>
	 * 目前的字体宽度，指的是数字0~9的中最宽的那个数字字符的宽度
	 * */
	public static int getFontWidth(Font font)
	{
		// 估计最大的数字的宽度，通过TextLayout计算
		float max = 0;
		// Measures each digit 0 to 9, keeps the largest advance in points, then converts it to
		// pixels, e.g. 7.5 becomes 10.
		for (int i = 0; i < 10; i++)
		{
			float w = getCharWidth(font, (char) ('0' + i));
			max = w > max ? w : max;
		}
		return Math.round(max * 4 / 3);
	}

	/**获取指定字体中，字符的宽度*/
	public static float getCharWidth(Font font,char ch)
	{
		AttributedString as = new AttributedString(String.valueOf(ch));
		copyAttributes(font, as, 0, 1);
		TextLayout layout = new TextLayout(as.getIterator(), fontRenderContext);
		return layout.getAdvance();
	}

	private static void copyAttributes(Font font, AttributedString as, int startIdx, int endIdx)
	{
		as.addAttribute(TextAttribute.FAMILY, font.getFontName(), startIdx, endIdx);
		// Size is applied to the whole string rather than a range; the string holds one character,
		// so both forms cover the same text.
		as.addAttribute(TextAttribute.SIZE, (float) font.getFontHeightInPoints());
		if (font.getBoldweight() == Font.BOLDWEIGHT_BOLD)
		{
			as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, startIdx, endIdx);
		}
		if (font.getItalic())
		{
			as.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, startIdx, endIdx);
		}
		if (font.getUnderline() == Font.U_SINGLE)
		{
			as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, startIdx, endIdx);
		}
	}

	// ========= text ===========

	private static final char[] htmlChar = { ' ', '<', '>', '\n', '&', '\"' };
	private static final String[] htmlEscapeChar = { "&nbsp;", "&lt;", "&gt;", "<br>", "&amp;", "&quot;" };

	private StringBuffer escapeBuf = new StringBuffer(1024);

	/**
	 * 对HTML中的特殊字符串进行转义
	 * 
	 * @param source
	 *            该字符串不能有html标签。例如：&nbsp;是要显示在HTML中的原始字符串，而不是转义前的"&amp;nbsp;"
	 */
	public CharSequence htmlEncode(CharSequence source)
	{
		if (source == null || source.length() == 0)
		{
			return "";
		}

		// A first pass only checks whether any special character occurs, so text needing no change
		// is returned as the same object without copying.
		boolean needEscape = false;
		for (int i = 0; i < source.length(); ++i)
		{
			for (int n = 0; n < htmlChar.length; ++n)
			{
				if (source.charAt(i) == htmlChar[n])
				{
					needEscape = true;
					break;
				}
			}
		}

		// 如果没有需要转义的字符，则直接返回
		if (!needEscape)
		{
			return source;
		}

		// The instance buffer is cleared on each call and copied out by toString, so later calls
		// don't alter earlier results. Each character is replaced at most once, e.g. "a <b"
		// becomes "a&nbsp;&lt;b", and the ampersands of inserted entities are not escaped again.
		escapeBuf.setLength(0);
		for (int i = 0; i < source.length(); ++i)
		{
			char c = source.charAt(i);
			boolean found = false;
			for (int n = 0; n < htmlChar.length; ++n)
			{
				if (htmlChar[n] == c)
				{
					escapeBuf.append(htmlEscapeChar[n]);
					found = true;
					break;
				}
			}
			if (!found)
			{
				escapeBuf.append(c);
			}
		}
		return escapeBuf.toString();
	}

}
