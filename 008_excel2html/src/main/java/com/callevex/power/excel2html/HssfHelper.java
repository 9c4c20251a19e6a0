/*
 * Provides the colour, rich-text and formula handling for binary .xls workbooks. Colour getters
 * map a palette index to "#rrggbb" through the workbook's custom palette. Rich text is split into
 * its formatting runs, each wrapped in a styled font element. Run styles come from the inherited
 * fontStyles cache, keyed by font index.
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

final class HssfHelper extends ExcelHelper {
	private final HSSFPalette palette;
	private static final HSSFColor.HSSFColorPredefined automaticColor = HSSFColor.HSSFColorPredefined.AUTOMATIC;

	public HssfHelper(HSSFWorkbook workbook) {
		super(workbook);
		// The palette is read once and reused for every colour lookup.
		this.palette = workbook.getCustomPalette();
	}

	@Override
	public final void recalculateFormulas() {
		HSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
	}

	@Override
	public final String getFillColor(CellStyle style) {
		return colorToHex(((HSSFCellStyle) style).getFillForegroundColor());
	}

	@Override
	public final String getFontColor(Font font) {
		return colorToHex(font.getColor());
	}

	@Override
	public final String getTopBorderColor(CellStyle style) {
		return colorToHex(style.getTopBorderColor());
	}

	@Override
	public final String getBottomBorderColor(CellStyle style) {
		return colorToHex(style.getBottomBorderColor());
	}

	@Override
	public final String getLeftBorderColor(CellStyle style) {
		return colorToHex(style.getLeftBorderColor());
	}

	@Override
	public final String getRightBorderColor(CellStyle style) {
		return colorToHex(style.getRightBorderColor());
	}

	private String colorToHex(short colorIndex) {
		HSSFColor color = this.palette.getColor(colorIndex);
		// Automatic colour and indexes missing from the palette both give "", which callers treat
		// as "no colour".
		if (colorIndex == automaticColor.getIndex() || color == null) {
			return "";
		}
		short[] rgb = color.getTriplet();
		// Each triplet component is 0–255, so each prints as two hex digits.
		return String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2]);
	}

	@Override
	public final CharSequence toHtml(RichTextString string) {
		HSSFRichTextString richText = (HSSFRichTextString) string;
		// No runs means the whole string is escaped as plain text.
		if (richText.numFormattingRuns() == 0) { return toHtml(richText.getString()); }
		StringBuffer buffer = new StringBuffer();
		String textString = string.getString();
		int strPos = richText.getIndexOfFormattingRun(0);
		// Text before the first run's start is emitted unstyled.
		buffer.append(toHtml(textString.subSequence(0, strPos)));
		for (int i = 0; i < richText.numFormattingRuns(); i++) {
			short fontIndex = richText.getFontOfFormattingRun(i);
			// Builds the FontStyle for this font index on first use and stores it for later runs.
			String css = (fontStyles[fontIndex] == null ? fontStyles[fontIndex] = new FontStyle(this, fontIndex) : fontStyles[fontIndex]).css;
			buffer.append("<font style=\"display:inline-block;").append(css).append("\">");
			// The last run has no next start index, so it takes the rest of the string. For "ab
			// cd" with runs at 0 and 2, the first run covers "ab" and the second covers " cd",
			// escaped as "&nbsp;cd".
			if (i == richText.numFormattingRuns() - 1) {
				buffer.append(toHtml(textString.substring(strPos)));
			} else {
				buffer.append(toHtml(textString.subSequence(strPos, richText.getIndexOfFormattingRun(i + 1))));
				strPos = richText.getIndexOfFormattingRun(i + 1);
			}
			buffer.append("</font>");
		}
		// Returns the builder itself rather than a String copy.
		return buffer;
	}
}
