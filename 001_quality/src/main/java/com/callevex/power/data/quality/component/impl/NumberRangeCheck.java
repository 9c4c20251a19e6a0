/*
 * Row check that passes a row when the named column, read as a double, lies between min and max;
 * isLessEquals makes the lower bound inclusive and isMaxEquals the upper one. A null bound given
 * to the constructor becomes -Double.MAX_VALUE or Double.MAX_VALUE, so that side admits every
 * finite number.
 */
package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.component.RowComponent;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 数字范围检测算子
 */
public class NumberRangeCheck extends RowComponent {


    private String column;

    private double min;

    private double max;


    private boolean isLessEquals;

    private boolean isMaxEquals;

    public NumberRangeCheck(String stepId,String column, Double min, Double max, boolean isLessEquals, boolean isMaxEquals) {
        this.stepId=stepId;
        this.column = column;
        if(min!=null) {
            this.min = min.doubleValue();
        }else {
            this.min=-Double.MAX_VALUE;
        }
        if(max!=null){
            this.max = max.doubleValue();
        }
        else{
            this.max = Double.MAX_VALUE;
        }
        this.isLessEquals = isLessEquals;
        this.isMaxEquals = isMaxEquals;
    }

    @Override
    public boolean processRow(CSVRecord row) {
        String v= row.get(column);
        // A blank or non-numeric value is NaN, which fails every comparison below.
        double dv=NumberUtils.toDouble(v, Double.NaN);

        // With min 0 and max 10, the value 0 passes only when isLessEquals is true, and the value
        // 10 passes only when isMaxEquals is true.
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
        }else{
            if(dv > min ){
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
        // Reached only when the value is below min, or equal to it while the lower bound is
        // exclusive.
        return false;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public double getMin() {
        return min;
    }

    /**
     * The setters take plain doubles, so the open-bound defaults apply only through the
     * constructor.
     */
    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }
}
