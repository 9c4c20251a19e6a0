/*
 * Supplies the paragraph's space-before value, taken from the beforeLines attribute of a Word
 * spacing element, to the base provider that locates that element.
 */
package com.callevex.power.doc2html.word;

import fr.opensagres.poi.xwpf.converter.core.styles.paragraph.AbstractSpacingParagraphValueProvider;

import java.math.BigInteger;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;

public class ParagraphLineSpacingBeforeValueProvider extends AbstractSpacingParagraphValueProvider<BigInteger> {
    public static ParagraphLineSpacingBeforeValueProvider INSTANCE = new ParagraphLineSpacingBeforeValueProvider();


    @Override
    protected BigInteger getValue(CTSpacing spacing) {
        // beforeLines counts hundredths of a line, so 50 means half a line; the twip-based before
        // attribute is not read here.
        return spacing.getBeforeLines();
    }
}
