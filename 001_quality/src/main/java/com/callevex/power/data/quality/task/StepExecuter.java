package com.callevex.power.data.quality.task;

import com.callevex.power.data.quality.component.ExecuteResult;
import com.callevex.power.data.quality.component.IExecuter;
import com.callevex.power.data.quality.component.impl.DistinctComponent;
import com.callevex.power.data.quality.component.impl.RowCheckComponent;
import com.callevex.power.data.quality.component.impl.SortComponent;
import com.callevex.power.data.quality.component.impl.SortDistinctComponent;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepExecuter{
    private static final Logger logger = LoggerFactory.getLogger(StepExecuter.class);

    private StepInfo step;

    private ExecuteResult result;

    private boolean started;

    public StepExecuter() {}

    public StepExecuter(StepInfo step) {this.step = step;};

    /**
     * Hands the result files of the predecessors to the component, runs it and reports the result
     * through addLog, which runs the successors. A failing component is logged and its step stays
     * incomplete, so its successors do not run. A step runs once: a step reached by two paths is
     * run by the predecessor that completes last, and the other path finds it started.
     */
    public void execute(TaskExecuter taskExeInfo) {
        if (started) {
            return;
        }
        started = true;
        IExecuter component = step.getComponent();
        for (String pre : taskExeInfo.getTask().getPreSteps(step.getStepId())) {
            StepExecuter se = taskExeInfo.getStepInfo(pre);
            if (se != null && se.getResult() != null) {
                setInputFile(component, se.getResult().getFilePath());
            }
        }
        Date start = Calendar.getInstance().getTime();
        ExecuteResult r;
        try {
            r = component.execute();
        } catch (Exception e) {
            logger.error("流程：[{}]步骤[{}]执行失败", taskExeInfo.getInstanceId(), step.getStepId(), e);
            return;
        }
        r.setStart(start);
        r.setInstanceId(taskExeInfo.getInstanceId());
        r.setStepId(step.getStepId());
        r.setEnd(Calendar.getInstance().getTime());
        this.result = r;
        taskExeInfo.addLog(r);
    }

    /**
     * 前序步骤的结果文件作为本步骤组件的输入文件
     */
    private static void setInputFile(IExecuter component, String filePath) {
        if (component instanceof SortComponent) {
            ((SortComponent) component).setFilePath(filePath);
        } else if (component instanceof SortDistinctComponent) {
            ((SortDistinctComponent) component).setFilePath(filePath);
        } else if (component instanceof DistinctComponent) {
            ((DistinctComponent) component).addFile(filePath);
        } else if (component instanceof RowCheckComponent) {
            ((RowCheckComponent) component).setFilePath(filePath);
        }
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
