/*
 * Row check that passes a row when the named column parses as a date in one of the listed formats
 * and lies between min and max, both held as epoch milliseconds. isLessEquals makes the lower
 * bound inclusive and isMaxEquals the upper one; a null bound given to the constructor becomes
 * Long.MIN_VALUE or Long.MAX_VALUE, which leaves that side open.
 */
package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.component.RowComponent;

import java.util.Date;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期范围检测算子
 */
public class DateRangeCheck extends RowComponent {


    private String column;

    private long min;

    private long max;


    private boolean isLessEquals;

    private boolean isMaxEquals;

    public DateRangeCheck(String stepId,String column, Date min, Date max, boolean isLessEquals, boolean isMaxEquals) {
        this.stepId=stepId;
        this.column = column;
        if(min!=null) {
            this.min = min.getTime();
        }else {
            this.min=Long.MIN_VALUE;
        }
        if(max!=null){
            this.max = max.getTime();
        }
        else{
            this.max = Long.MAX_VALUE;
        }
        this.isLessEquals = isLessEquals;
        this.isMaxEquals = isMaxEquals;
    }

    @Override
    public boolean processRow(CSVRecord row) {
        String v= row.get(column);
        // parseDateStrictly tries the patterns in order and rejects impossible values such as
        // month 13; a value with no time part parses as midnight in the JVM default time zone.
        String[] pattern={"yyyy-MM-dd HH:mm:ss","yyyy/MM/dd HH:mm:ss","yyyyMMddHHmmss","yyyy-MM-dd","yyyy/MM/dd","yyyyMMdd","yyyy-MM","yyyyMM","yyyy/MM"};
        try {
            Date d= DateUtils.parseDateStrictly(v, pattern);
            long dv=d.getTime();
            // For min 2020-01-01 00:00, a value of 2020-01-01 passes when isLessEquals is true and
            // fails when it is false, because the lower test then becomes dv <= min.
            if(isLessEquals){
                if(dv >= min ){
                    if(isMaxEquals){
                        if(dv <= max){
                            return true;
                        }else{
                            return false;
                        }
                    }else{
                        if(dv < max){
                            return true;
                        }else{
                            return false;
                        }
                    }
                }
                else{
                    return false;
                }
            }else{
                if(dv <= min ){
                    return false;
                }else{
                    if(isMaxEquals){
                        if(dv <= max){
                            return true;
                        }else{
                            return false;
                        }
                    }else{
                        if(dv < max){
                            return true;
                        }else{
                            return false;
                        }
                    }
                }
            }

        } catch (Exception e) {
            return false;
        }

    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public boolean isLessEquals() {
        return isLessEquals;
    }

    public void setLessEquals(boolean lessEquals) {
        isLessEquals = lessEquals;
    }

    public boolean isMaxEquals() {
        return isMaxEquals;
    }

    public void setMaxEquals(boolean maxEquals) {
        isMaxEquals = maxEquals;
    }

    public long getMin() {
        return min;
    }

    /**
     * Takes epoch milliseconds, the same unit the constructor derives with Date.getTime.
     */
    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }
}
