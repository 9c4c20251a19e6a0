/*
 * Outcome of one component run, handed between steps: the result file path the next step reads,
 * processed and cut row counts, and start and end times; SortResult extends it with file size and
 * key column.
 */
package com.callevex.power.data.quality.component;

import java.util.Date;

/**
 * 组件执行结果
 */
public class ExecuteResult {

    private String instanceId;

    private String stepId;

    /**
     * 结果文件路径
     */
    private String filePath;

    /**
     * 处理行数
     */
    private long count;

    /**
     * 剔除行数
     */
    private long cutCount;

    private Date start;

    /**
     * 结束时间，有值表示步骤已完成
     */
    private Date end;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * In the tests a dedup reports its kept rows as count (7 of 9) while a row check reports every
     * row it read (9); in both, cutCount is the rows moved to cut files.
     */
    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getCutCount() {
        return cutCount;
    }

    public void setCutCount(long cutCount) {
        this.cutCount = cutCount;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
