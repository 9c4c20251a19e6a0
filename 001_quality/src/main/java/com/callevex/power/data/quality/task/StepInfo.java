/*
 * Binds a step ID to the component that runs for it; the tests key the task's step map by the same
 * ID.
 */
package com.callevex.power.data.quality.task;

import com.callevex.power.data.quality.component.IExecuter;

/**
 * 流程中的一个步骤：步骤ID与该步骤执行的组件
 */
public class StepInfo {

    private String stepId;

    private IExecuter component;

    public StepInfo(String stepId, IExecuter component) {
        this.stepId = stepId;
        this.component = component;
    }

    public String getStepId() {
        return stepId;
    }

    public IExecuter getComponent() {
        return component;
    }
}
