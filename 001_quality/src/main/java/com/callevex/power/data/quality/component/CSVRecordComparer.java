/*
 * Orders CSV records by the text of one named column, using String natural order.
 */
package com.callevex.power.data.quality.component;

import java.util.Comparator;

import org.apache.commons.csv.CSVRecord;

public class CSVRecordComparer implements Comparator<CSVRecord> {

    private String colKey;


    public CSVRecordComparer(String colKey) {
        this.colKey = colKey;
    }

    public static void main(String[] args) {
        System.out.println("aa".compareTo(""));
    }

    @Override
    public int compare(CSVRecord row1, CSVRecord row2) {
        String av = row1.get(colKey);
        String bv = row2.get(colKey);
        // Null values become empty strings, so they sort before every non-empty value; for example
        // null against "a" compares "" with "a" and gives a negative result.
        if (av == null) {
            av = "";
        }
        if (bv == null) {
            bv = "";
        }
        return av.compareTo(bv);
    }

}
