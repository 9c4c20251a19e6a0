/*
 * Holds one workbook and turns its fonts and column widths into pixel sizes for HTML output, and
 * escapes plain text for HTML. The constructor measures the width of "0" in font 0 and derives the
 * default column width from it, so later column conversions depend on it. Format-specific colour
 * lookup, rich-text conversion and formula recalculation are left to subclasses. Subclasses also
 * share the per-font-index cache held in fontStyles.
 */
package com.callevex.power.excel2html;

import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ExcelHelper {
	private static final Logger LOG = LoggerFactory.getLogger(ExcelHelper.class);
	/**
	 * One identity-transform render context with antialiasing and fractional metrics, shared by
	 * every width measurement.
	 */
	private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, true);

	protected Workbook workbook;

	/**
	 * Pixel width of "0" in font 0. It stays 8 if measuring throws.
	 */
	private int defaultCharWidth = 8;
	protected int defaultColumnWidth = 64;

	/**
	 * Cache indexed directly by font index, sized one past the font count, with slots left null
	 * until a subclass fills them.
	 */
	FontStyle[] fontStyles = null;

	public ExcelHelper(Workbook workbook) {
		this.workbook = workbook;
		this.fontStyles = new FontStyle[workbook.getNumberOfFonts() + 1];
		try {
			this.defaultCharWidth = measureCharWidth(workbook, (short) 0);
		} catch (Exception e) {
			LOG.error("计算默认字体字符宽度失败，可能系统不支持该字体。字体名：{}", workbook.getFontAt((short) 0).getFontName(), e);
		}
		// Eight character widths plus padding, rounded up to a multiple of 8. With a 7 px char:
		// 56, plus ((7+3)>>2)<<1 = 4, plus 1, gives 61, which rounds to 64. With the fallback of
		// 8: 64+4+1 = 69, which rounds to 72.
		this.defaultColumnWidth = this.defaultCharWidth << 3;

		this.defaultColumnWidth += (this.defaultCharWidth + 3 >> 2 << 1) + 1;

		this.defaultColumnWidth = (this.defaultColumnWidth + 7 >> 3 << 3);
	}

	public final Font getFont(short fontIndex) {
		return this.workbook.getFontAt(fontIndex);
	}

	abstract void recalculateFormulas();

	abstract String getFillColor(CellStyle style);

	abstract String getFontColor(Font font);

	abstract String getTopBorderColor(CellStyle style);

	abstract String getBottomBorderColor(CellStyle style);

	abstract String getLeftBorderColor(CellStyle style);

	abstract String getRightBorderColor(CellStyle style);

	abstract CharSequence toHtml(RichTextString richText);

	public void copyRightBorderColor(CellStyle source, CellStyle target) {
		target.setRightBorderColor(source.getRightBorderColor());
	}

	public void copyBottomBorderColor(CellStyle source, CellStyle target) {
		target.setBottomBorderColor(source.getBottomBorderColor());
	}

	public void copyFillColor(CellStyle source, CellStyle target) {
		target.setFillPattern(source.getFillPatternEnum());
		target.setFillForegroundColor(source.getFillForegroundColor());
	}

	public void copyFont(CellStyle source, CellStyle target) {
		target.setFont(this.workbook.getFontAt(source.getFontIndex()));
	}

	public int columnWidth(Sheet sheet, int column) {
		int width = sheet.getColumnWidth(column);
		// Width comes in 1/256 character units, so 2048 is eight characters. That value is taken
		// to mean an unset column and gets the padded default instead of a plain conversion.
		return width == 2048 ? this.defaultColumnWidth : columnWidthToPixels(width);
	}

	public final int columnWidthToPixels(int width) {
		// Divides by 256 to get characters and multiplies by the char width, rounding. 2560 units
		// with 7 px chars gives 70.
		return Math.round(width / 256.0F * this.defaultCharWidth);
	}

	public final int getCharWidth(short fontIndex) {
		return measureCharWidth(this.workbook, fontIndex);
	}

	/**
	 * Lays out a single "0" styled with the font's family, size, bold, italic and single
	 * underline, and takes its advance.
	 */
	private static int measureCharWidth(Workbook workbook, short fontIndex) {
		Font font = workbook.getFontAt(fontIndex);
		String message = "0";
		AttributedString attributedString = new AttributedString(message);
		attributedString.addAttribute(TextAttribute.FAMILY, font.getFontName(), 0, message.length());
		attributedString.addAttribute(TextAttribute.SIZE, Float.valueOf(font.getFontHeightInPoints()));
		if (font.getBold()) attributedString.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, message.length());
		if (font.getItalic()) attributedString.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, 0, message.length());
		if (font.getUnderline() == 1) attributedString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, message.length());
		TextLayout layout = new TextLayout(attributedString.getIterator(), FONT_RENDER_CONTEXT);
		float width = layout.getAdvance();
		// Advance is in points; ×4/3 converts to pixels at 96 per inch, rounded up. An advance of
		// 5.1 pt gives ceil(6.8) = 7.
		return (int) Math.ceil(width * 4.0F / 3.0F);
	}

	private static final char[] ESCAPE_CHARS = { ' ', '<', '>', '\n', '&', '"' };
	private static final String[] ESCAPE_REPLACEMENTS = { "&nbsp;", "&lt;", "&gt;", "<br>", "&amp;", "&quot;" };
	/**
	 * toHtml reuses this buffer on every call, so one converter must not escape from two
	 * threads at once. Each result is copied out with toString.
	 */
	private StringBuffer escapeBuffer = new StringBuffer(1024);

	public final CharSequence toHtml(CharSequence input) {
		// Null or empty input gives "". Text with no special character is returned as the same
		// object, not copied.
		if ((input == null) || (input.length() == 0)) return "";
		boolean requiresEscaping = false;
		for (int i = 0; i < input.length(); i++) {
			for (int j = 0; j < 6; j++)
				if (input.charAt(i) == ESCAPE_CHARS[j]) {
					requiresEscaping = true;
					break;
				}
		}
		if (!requiresEscaping) return input;
		this.escapeBuffer.setLength(0);
		// This is a single pass in which replacements are appended whole, so the & in "&nbsp;" is
		// never escaped again. Spaces become &nbsp; and newlines become <br>.
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			boolean escaped = false;
			for (int j = 0; j < 6; j++)
				if (ESCAPE_CHARS[j] == c) {
					this.escapeBuffer.append(ESCAPE_REPLACEMENTS[j]);
					escaped = true;
					break;
				}
			if (!escaped) this.escapeBuffer.append(c);
		}
		return this.escapeBuffer.toString();
	}
}
