package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.component.RowComponent;

import org.apache.commons.csv.CSVRecord;

/**
 * 正则表达式算子
 */
public class RegexCheckComponent extends RowComponent {
    @Override
    public boolean processRow(CSVRecord row) {
        return false;
    }
}
