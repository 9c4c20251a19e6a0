package com.callevex.power.data.quality.task;

import com.callevex.power.data.quality.component.ExecuteResult;

public class StepExecuter{
    private StepInfo step;

    private ExecuteResult result;

    public StepExecuter() {}

    public StepExecuter(StepInfo step) {this.step = step;};

    public void execute(TaskExecuter taskExeInfo) {
    }



    public StepInfo getStep() {
        return step;
    }

    public void setStep(StepInfo step) {
        this.step = step;
    }

    public ExecuteResult getResult() {
        return result;
    }

    public void setResult(ExecuteResult result) {
        this.result = result;
    }

    /**
     * A step is complete only once its result has an end set. A missing result, or a result
     * without an end, means not complete.
     */
    public boolean isComplete() {
        if (this.result == null || this.result.getEnd() == null) {
            return false;
        }
        return true;
    }
}
