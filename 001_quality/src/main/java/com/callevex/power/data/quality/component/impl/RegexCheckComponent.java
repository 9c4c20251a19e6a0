/*
 * Row check that passes a row when the named column's value matches a regular expression compiled
 * once for each check.
 */
package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.component.RowComponent;

import java.util.regex.Pattern;

import org.apache.commons.csv.CSVRecord;

/**
 * 正则表达式算子
 */
public class RegexCheckComponent extends RowComponent {

    private String column;

    private Pattern pattern;

    /**
     * The whole value of the column must match regex.
     */
    public RegexCheckComponent(String stepId, String column, String regex) {
        this.stepId = stepId;
        this.column = column;
        // Compiling here means a malformed expression fails with PatternSyntaxException when the
        // check is built, not on the first row.
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean processRow(CSVRecord row) {
        String v = row.get(column);
        return pattern.matcher(v).matches();
    }
}
