/*
 * Builds the CSS rules for a Word document on top of the library's style document, adding what it
 * leaves out: a border-box rule for divs, per-side table cell borders, paragraph spacing given in
 * lines, and fallback line heights. The constructor hands its arguments to the parent, whose
 * initialize pass fills the rule list. The overridden initialize and visitStyle add rules to that
 * same list around the parent's pass. visitStyle routes the document's default style through the
 * createCSSStyle overrides with a null class name.
 */
package com.callevex.power.doc2html.word;

import fr.opensagres.poi.xwpf.converter.core.ParagraphLineSpacing;
import fr.opensagres.poi.xwpf.converter.core.TableCellBorder;
import fr.opensagres.poi.xwpf.converter.core.openxmlformats.styles.paragraph.ParagraphLineSpacingValueProvider;
import fr.opensagres.poi.xwpf.converter.core.styles.table.cell.TableCellBorderBottomValueProvider;
import fr.opensagres.poi.xwpf.converter.core.utils.StringUtils;
import fr.opensagres.poi.xwpf.converter.xhtml.internal.styles.CSSProperty;
import fr.opensagres.poi.xwpf.converter.xhtml.internal.styles.CSSStyle;
import fr.opensagres.poi.xwpf.converter.xhtml.internal.styles.CSSStylesDocument;

import java.io.IOException;
import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrBase;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;

/**
 * 自定义CSS样式文档
 */
public class MyCSSStylesDocument extends CSSStylesDocument {

    public MyCSSStylesDocument(XWPFDocument document, boolean ignoreStylesIfUnused, Integer indent) throws XmlException, IOException {
        super(document, ignoreStylesIfUnused, indent);
    }

    @Override
    protected void initialize() throws XmlException, IOException {
        /* 盒子模型实现box-sizing属性的自动化，这样宽度就不需要减去border宽度和padding大小了。 */
        CSSStyle defaultDivStyle = new CSSStyle("div", null);
        defaultDivStyle.addProperty("box-sizing", "border-box");
        // Added before super.initialize, so this rule sits first in the list, ahead of every rule
        // the parent emits.
        getCSSStyles().add(defaultDivStyle);

        super.initialize();
    }

    @Override
    public CSSStyle createCSSStyle(CTTcPr tcPr, String className) {
        // Returns null for a null tcPr. Borders are added only when the parent already produced a
        // style, so here getOrCreateStyle always hands back that style; if the parent returns
        // null, no border rules are added.
        if (tcPr != null) {
            String tagName = "td";
            CSSStyle style = super.createCSSStyle(tcPr, className);
            if (style != null) {
                TableCellBorder cellBorder = getTableCellBorderTop(tcPr);
                if (cellBorder != null && cellBorder.getBorderSize() != null) {
                    style = getOrCreateStyle(style, tagName, className);
                    // Each side becomes size in px, solid, then the hex color, and a side without
                    // a border size is skipped; e.g. size 4 on top gives border-top: 4px solid
                    // followed by the color.
                    String styleContent = cellBorder.getBorderSize() + "px solid " + StringUtils.toHexString(cellBorder.getBorderColor());
                    style.addProperty("border-top", styleContent);
                }
                cellBorder = getTableCellBorderBottom(tcPr);
                if (cellBorder != null && cellBorder.getBorderSize() != null) {
                    style = getOrCreateStyle(style, tagName, className);
                    String styleContent = cellBorder.getBorderSize() + "px solid " + StringUtils.toHexString(cellBorder.getBorderColor());
                    style.addProperty("border-bottom", styleContent);
                }
                cellBorder = getTableCellBorderLeft(tcPr);
                if (cellBorder != null && cellBorder.getBorderSize() != null) {
                    style = getOrCreateStyle(style, tagName, className);
                    String styleContent = cellBorder.getBorderSize() + "px solid " + StringUtils.toHexString(cellBorder.getBorderColor());
                    style.addProperty("border-left", styleContent);
                }
                cellBorder = getTableCellBorderRight(tcPr);
                if (cellBorder != null && cellBorder.getBorderSize() != null) {
                    style = getOrCreateStyle(style, tagName, className);
                    String styleContent = cellBorder.getBorderSize() + "px solid " + StringUtils.toHexString(cellBorder.getBorderColor());
                    style.addProperty("border-right", styleContent);
                }
            }
            return style;
        }
        return null;
    }

    @Override
    public CSSStyle createCSSStyle(CTPPr pPr, String className) {
        if (pPr != null) {
            String tagName = "p";
            CSSStyle style = super.createCSSStyle(pPr, className);
            // 处理段前段后间距
            if (!hasProperty(style, "margin-top")) {
                BigInteger beforeLines = ParagraphLineSpacingBeforeValueProvider.INSTANCE.getValue(pPr);
                if (beforeLines != null) {
                    Float fontSize = PRunFontSizeValueProvider.INSTANCE.getValue(pPr.getRPr());
                    if (fontSize != null) {
                        style = getOrCreateStyle(style, tagName, className);
                        // Before-spacing is counted in hundredths of a line and scaled by the
                        // paragraph's run font size: 50 with font size 12 gives 0.5 × 12 = 6
                        // points. With no font size the margin is skipped.
                        style.addProperty("margin-top", getValueAsPoint(beforeLines.intValue() / 100.0f * fontSize));
                    }
                }
            }
            if (!hasProperty(style, "margin-bottom")) {
                BigInteger afterLines = ParagraphLineSpacingAfterValueProvider.INSTANCE.getValue(pPr);
                if (afterLines != null) {
                    Float fontSize = PRunFontSizeValueProvider.INSTANCE.getValue(pPr.getRPr());
                    if (fontSize != null) {
                        style = getOrCreateStyle(style, tagName, className);
                        // Same conversion for the space after; e.g. 100 with font size 10.5 gives
                        // 10.5 points.
                        style.addProperty("margin-bottom", getValueAsPoint(afterLines.intValue() / 100.0f * fontSize));
                    }
                }
            }

            // 处理行高
            if (!hasProperty(style, "line-height")) {
                ParagraphLineSpacing lineSpacing = ParagraphLineSpacingValueProvider.INSTANCE.getValue(pPr, this);
                if (lineSpacing != null) {
                    style = getOrCreateStyle(style, tagName, className);
                    // An exact leading wins and is written in points; otherwise the multiple is
                    // written as a unitless line-height, e.g. 1.5 gives "1.5".
                    if (lineSpacing.getLeading() != null) {
                        style.addProperty("line-height", getValueAsPoint(lineSpacing.getLeading()));
                    } else if (lineSpacing.getMultipleLeading() != null) {
                        /* 多倍行距不大于1.0时，统一按照1.15取值 */
                        style.addProperty("line-height", String.valueOf(lineSpacing.getMultipleLeading().floatValue() <= 1.0f ? 1.15 : lineSpacing.getMultipleLeading().floatValue()));
                    }
                }
            }
            return style;
        }
        return null;
    }

    @Override
    protected void visitStyle(CTStyle style, boolean defaultStyle) {
        // For the document's default style each part is also emitted as a rule with a null class
        // name, before the parent's own visit runs as usual.
        if (defaultStyle) {
            visitStyle(null, style.getPPr(), defaultStyle);
            visitStyle(null, style.getRPr(), defaultStyle);
            visitStyle(null, style.getTblPr(), defaultStyle);
            visitStyle(null, style.getTrPr(), defaultStyle);
            visitStyle(null, style.getTcPr(), defaultStyle);
        }
        super.visitStyle(style, defaultStyle);
    }

    /**
     * The rule is added only when defaultStyle is true. When createCSSStyle has not set
     * line-height, missing line spacing falls back to 1.15, and a multiple is scaled by 1.15, e.g.
     * 2 gives 2.3.
     */
    private void visitStyle(String className, CTPPr pPr, boolean defaultStyle) {
        CSSStyle style = createCSSStyle(pPr, className);
        if (style != null && defaultStyle) {
            // 处理行高
            if (!hasProperty(style, "line-height")) {
                ParagraphLineSpacing lineSpacing = ParagraphLineSpacingValueProvider.INSTANCE.getValue(pPr, this);
                if (lineSpacing != null) {
                    if (lineSpacing.getLeading() != null) {
                        style.addProperty("line-height", getValueAsPoint(lineSpacing.getLeading()));
                    } else if (lineSpacing.getMultipleLeading() != null) {
                        style.addProperty("line-height", String.valueOf(lineSpacing.getMultipleLeading().floatValue() * 1.15));
                    }
                } else {
                    style.addProperty("line-height", "1.15");
                }
            }
            getCSSStyles().add(style);
        }
    }

    /**
     * The run, table, row and cell overloads just add whatever the matching createCSSStyle
     * returns, skipping null; defaultStyle is not consulted.
     */
    private void visitStyle(String className, CTRPr rPr, boolean defaultStyle) {
        CSSStyle style = createCSSStyle(rPr, className);
        if (style != null) {
            getCSSStyles().add(style);
        }
    }

    private void visitStyle(String className, CTTblPrBase tblPr, boolean defaultStyle) {
        CSSStyle style = createCSSStyle(tblPr, className);
        if (style != null) {
            getCSSStyles().add(style);
        }
    }

    private void visitStyle(String className, CTTrPr trPr, boolean defaultStyle) {
        CSSStyle style = createCSSStyle(trPr, className);
        if (style != null) {
            getCSSStyles().add(style);
        }
    }

    private void visitStyle(String className, CTTcPr tcPr, boolean defaultStyle) {
        CSSStyle style = createCSSStyle(tcPr, className);
        if (style != null) {
            getCSSStyles().add(style);
        }
    }

    /**
     * Reads only the bottom border from a cell's properties.
     */
    public TableCellBorder getTableCellBottomBorder(CTTcPr tcPr) {
        return TableCellBorderBottomValueProvider.INSTANCE.getValue(tcPr);
    }

    private CSSStyle getOrCreateStyle(CSSStyle style, String tagName, String className) {
        if (style != null) {
            return style;
        } else {
            return new CSSStyle(tagName, className);
        }
    }

    /**
     * A null style counts as lacking every property; otherwise this is a linear scan by exact,
     * case-sensitive name.
     */
    private boolean hasProperty(CSSStyle style, String styleName) {
        if (style == null) {
            return false;
        }

        for (CSSProperty prop : style.getProperties()) {
            if (prop.getName().equals(styleName)) {
                return true;
            }
        }

        return false;
    }
}
