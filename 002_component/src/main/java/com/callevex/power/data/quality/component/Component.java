/*
 * Base of the components, holding the task instance and step IDs that the setters fill in;
 * subclasses read them directly as protected fields.
 */
package com.callevex.power.data.quality.component;

/**
 * 组件基类：组件所属的任务实例与步骤
 */
public abstract class Component {

    /**
     * 任务实例ID
     */
    protected String instanceId;

    /**
     * 任务实例步骤ID
     */
    protected String stepId;

    public String getStepId() {
        return stepId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }
}
