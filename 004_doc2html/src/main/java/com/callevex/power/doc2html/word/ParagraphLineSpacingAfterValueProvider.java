/*
 * Supplies the paragraph's space-after value, taken from the afterLines attribute of a Word
 * spacing element, to the base provider that locates that element.
 */
package com.callevex.power.doc2html.word;

import fr.opensagres.poi.xwpf.converter.core.styles.paragraph.AbstractSpacingParagraphValueProvider;

import java.math.BigInteger;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;

public class ParagraphLineSpacingAfterValueProvider extends AbstractSpacingParagraphValueProvider<BigInteger> {
    public static ParagraphLineSpacingAfterValueProvider INSTANCE = new ParagraphLineSpacingAfterValueProvider();


    @Override
    protected BigInteger getValue(CTSpacing spacing) {
        // afterLines counts hundredths of a line, so 100 means one line; the twip-based after
        // attribute is not read here.
        return spacing.getAfterLines();
    }
}
