/*
 * Turns one workbook font into an inline CSS declaration string, together with its measured
 * character width and point size. Both constructors resolve a font index through the ExcelHelper
 * and fill all three fields. Equality and hashing use only the CSS text, so fonts that render the
 * same CSS compare equal.
 */
package com.callevex.power.excel2html;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;

final class FontStyle {
	String css;
	int charWidth;
	/** 字号，单位为磅 */
	int size;

	public FontStyle(ExcelHelper converter, CellStyle style) {
		initialize(converter, converter.getFont(style.getFontIndex()), style.getFontIndex());
	}

	public FontStyle(ExcelHelper converter, short fontIndex) {
		initialize(converter, converter.getFont(fontIndex), fontIndex);
	}

	private void initialize(ExcelHelper converter, Font font, short fontIndex) {
		this.charWidth = converter.getCharWidth(fontIndex);
		this.size = font.getFontHeightInPoints();
		this.css = buildCss(converter, font);
	}

	public static final String buildCss(ExcelHelper converter, Font font) {
		StringBuffer buffer = new StringBuffer();

		if (font.getBold()) {
			buffer.append("font-weight:bold;");
		}
		if (font.getItalic()) {
			buffer.append("font-style:italic;");
		}
		if (font.getUnderline() != 0) {
			buffer.append("text-decoration : underline;");
		}
		// An empty colour string, which a subclass returns for automatic or unknown colours,
		// leaves out the color property.
		if (!converter.getFontColor(font).isEmpty()) buffer.append("color:").append(converter.getFontColor(font)).append(";");
		
		short fontSizePT = font.getFontHeightInPoints();
		buffer.append(String.format("font-size:%dpt;", fontSizePT));

		buffer.append("font-family:").append(escapeCssIdentifier(font.getFontName())).append(";");

		return buffer.toString();
	}

	private static String escapeCssIdentifier(String value) {
		if (value == null) return "";
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Letters and digits, including non-Latin ones, pass through along with space, '-' and
			// '_'. Any other char becomes a CSS hex escape ended by a space, so "A.B" becomes
			// "A\2e B".
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_') {
				builder.append(c);
			} else {
				builder.append('\\').append(Integer.toHexString(c)).append(' ');
			}
		}
		return builder.toString();
	}

	@Override
	public final int hashCode() {
		// Hashes only css, which keeps it consistent with equals.
		return 31 + (this.css == null ? 0 : this.css.hashCode());
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		FontStyle other = (FontStyle) obj;
		if (this.css == null) {
			if (other.css != null) return false;
		} else if (!this.css.equals(other.css)) return false;
		return true;
	}
}
