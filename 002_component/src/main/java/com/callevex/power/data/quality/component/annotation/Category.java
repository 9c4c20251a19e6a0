/*
 * Component categories, each pairing an icon CSS class with a Chinese display label; the last
 * three share one icon.
 */
package com.callevex.power.data.quality.component.annotation;

public enum Category {

    Optimization("icon-flow-yhl", "优化类"),
    Number("icon-flow-szl", "数值类"),
    Range("icon-flow-fwqr", "范围确认"),
    FormatCheck("icon-flow-gsjc", "格式检查"),
    Char("icon-flow-zfl", "字符类"),
    Replace("icon-flow-thl", "替换类"),
    InOutPut("icon-flow-thl", "输入输出"),
    Query("icon-flow-thl", "查询");

    private String iconCls;
    private String text;

    Category(String iconCls, String text) {
        this.iconCls = iconCls;
        this.text = text;
    }

    public String getIconCls() {
        return iconCls;
    }

    public String getText() {
        return text;
    }

    /**
     * Looks up a constant by declaration position, from 0 for Optimization to 7 for Query; any
     * other value throws IndexOutOfBoundsException.
     */
    public static Category valueOf(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) {
            throw new IndexOutOfBoundsException("Invalid ordinal");
        }
        return values()[ordinal];
    }
}
