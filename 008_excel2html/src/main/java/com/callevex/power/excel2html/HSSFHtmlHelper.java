/*
 * Turns HSSF workbook colors and rich text into HTML fragments for the shared HtmlHelper. Each
 * color getter reduces a cell style or font to a palette index and passes it to getColorRGBString,
 * which looks it up in the custom palette read once in the constructor. Rich text is split at its
 * formatting runs, and each run is wrapped in a font element styled by getFontStyleText.
 */
package com.callevex.power.excel2html;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Helper for creating Html-text based on HSSF cells.
 *
 */
class HSSFHtmlHelper extends HtmlHelper {
    /**
     * Taken from the workbook at construction, so every index lookup resolves against that
     * workbook's possibly customised colors.
     */
    private final HSSFPalette colors;
    
    private static final HSSFColor HSSF_AUTO = new HSSFColor.AUTOMATIC();

    public HSSFHtmlHelper(HSSFWorkbook wb) {
        super(wb);
        this.colors = wb.getCustomPalette();
    }

    @Override
    public String getRGBColor(CellStyle style) {
        // The style must be an HSSFCellStyle, or the cast throws ClassCastException.
        HSSFCellStyle cs = (HSSFCellStyle) style;
        // The font is resolved through the inherited workbook field wb.
        return getColorRGBString(cs.getFont(wb).getColor());
    }

    @Override
    public String getRGBBackgroundColor(CellStyle style) {
        HSSFCellStyle cs = (HSSFCellStyle) style;
        // The fill foreground color is the one a solid fill paints, so it serves as the
        // background.
        return getColorRGBString(cs.getFillForegroundColor());
    }

    @Override
    public String getFontColor(Font font) {
        return getColorRGBString(font.getColor());
    }

    @Override
    public String getTopBorderColorRGB(CellStyle style) {
        return getColorRGBString(style.getTopBorderColor());
    }

    @Override
    public String getBottomBorderColorRGB(CellStyle style) {
        return getColorRGBString(style.getBottomBorderColor());
    }
    
    @Override
    public String getLeftBorderColorRGB(CellStyle style) {
        return getColorRGBString(style.getLeftBorderColor());
    }

    @Override
    public String getRightBorderColorRGB(CellStyle style) {
        return getColorRGBString(style.getRightBorderColor());
    }

    /**
     * Returns HTML RGB color string (#rrggbb) from index of
     * color palette.
     *
     * @param index the color index
     * @return the color as <code>#rrggbb</code>, or an empty string for the
     *         automatic color or an index not in the palette
     */
    private String getColorRGBString(short index) {
        HSSFColor color = colors.getColor(index);
        // The automatic color and indexes missing from the palette both give an empty string, so
        // callers can omit the color.
        if (index != HSSF_AUTO.getIndex() && color != null){
            short[] rgb = color.getTriplet();
            // For example, the triplet {255, 128, 0} gives "#ff8000".
            return String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2]);
        }
        return "";
    }

    @Override
    public CharSequence getRichTextHtmlString(Workbook wb, RichTextString richText) {
        HSSFRichTextString hssfRichText = (HSSFRichTextString)richText;
        // Without runs, the whole text is encoded with no font tags.
        if (hssfRichText.numFormattingRuns() == 0) return htmlEncode(hssfRichText.getString());
        
        StringBuffer buf = new StringBuffer();
        String content = richText.getString();
        int start = hssfRichText.getIndexOfFormattingRun(0);
        // Text before the first run has no font of its own and stays unwrapped.
        buf.append(htmlEncode(content.subSequence(0, start)));
        for(int i = 0; i < hssfRichText.numFormattingRuns(); i++) {
                String fontStyle = getFontStyleText(hssfRichText.getFontOfFormattingRun(i));
                buf.append("<font style=\"").append(fontStyle).append("\">");
                // For "abcdef" with runs at 2 and 4, run 0 covers "cd" and the last run takes "ef"
                // through the end.
                if (i == hssfRichText.numFormattingRuns() - 1) {
                        buf.append(htmlEncode(content.substring(start)));
                } else {
                        buf.append(htmlEncode(content.subSequence(start, hssfRichText.getIndexOfFormattingRun(i + 1))));
                        start = hssfRichText.getIndexOfFormattingRun(i + 1);
                }
                buf.append("</font>");
        }
        return buf;
    }
}
