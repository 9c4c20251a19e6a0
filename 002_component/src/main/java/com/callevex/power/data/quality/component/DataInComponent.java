/*
 * Source component of a flow: adds the data file path and a row count to the base IDs.
 */
package com.callevex.power.data.quality.component;

/**
 * 数据输入组件：流程的数据来源（文件、数据库查询）
 */
public abstract class DataInComponent extends Component {

    /**
     * 数据文件路径
     */
    protected String filePath;

    /**
     * 数据行数
     */
    private long count;

    public void setCount(long count) {
        this.count = count;
    }
}
