/*
 * Reads a font size from Word run properties and returns it in points, or null when no size is
 * set. The size can come from paragraph-mark properties, direct run properties or a table style's
 * run properties. Each path checks that the value is present before reaching the shared half-point
 * conversion, and the base class decides which source it consults.
 */
package com.callevex.power.doc2html.word;

import fr.opensagres.poi.xwpf.converter.core.styles.XWPFStylesDocument;
import fr.opensagres.poi.xwpf.converter.core.styles.paragraph.AbstractParagraphRunValueProvider;
import fr.opensagres.poi.xwpf.converter.core.utils.StylesHelper;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblStylePr;

public class PRunFontSizeValueProvider extends AbstractParagraphRunValueProvider<Float> {

    /**
     * Shared instance; the class keeps no state of its own, so one object can serve every lookup.
     */
    public static PRunFontSizeValueProvider INSTANCE = new PRunFontSizeValueProvider();

    @Override
    public Float getValue(CTParaRPr ppr) {
        if (ppr == null) {
            return null;
        }
        if (!ppr.isSetSz()) {
            return null;
        }
        return getSize(ppr.getSz());
    }

    @Override
    public Float getValue(CTRPr ppr) {
        if (ppr == null) {
            return null;
        }
        if (!ppr.isSetSz()) {
            return null;
        }
        return getSize(ppr.getSz());
    }

    @Override
    protected Float getValueFromTableStyle(CTTblStylePr tblStylePr, XWPFStylesDocument stylesDocument) {
        if (tblStylePr == null) {
            return null;
        }
        if (!tblStylePr.isSetRPr()) {
            return null;
        }
        // Table styles reuse the CTRPr overload, so the same null and unset checks and the same
        // conversion apply.
        return getValue(tblStylePr.getRPr());
    }

    @Override
    protected XWPFTableCell getParentTableCell(XWPFParagraph element) {
        return StylesHelper.getEmbeddedTableCell(element);
    }

    // The size is stored in half-points; convert to points.
    private Float getSize(CTHpsMeasure sm) {
        if (sm == null) {
            return null;
        }
        // For example, a stored value of 21 half-points becomes 10.5 points; float division keeps
        // the half.
        return sm.getVal().floatValue() / 2;
    }
}
