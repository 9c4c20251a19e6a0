/*
 * Runs one instance of a TaskInfo as a graph of steps. start wraps each StepInfo in a
 * StepExecuter, then runs the steps that no action leads to. Each finished step reports through
 * addLog, which records its result and runs each successor whose predecessors are all complete, so
 * control passes from one step's execute into the next by nested calls. The steps and logs maps
 * are keyed by step id and shared by these calls, and setTask must come before start.
 */
package com.callevex.power.data.quality.task;

import com.callevex.power.data.quality.component.ExecuteResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskExecuter {
    private TaskInfo task;
    private String instanceId;

    private Map<String, StepExecuter> steps = new HashMap<>();
    private Map<String, ExecuteResult> logs = new HashMap<>();

    /**
     * steps is filled only here, so getStepInfo returns null for every id before start.
     */
    public void start() {
        for(Map.Entry<String, StepInfo> kv : task.getSteps().entrySet()) {
            steps.put(kv.getKey(), new StepExecuter(kv.getValue()));
        }

        List<StepInfo> ss = task.getFirstSteps();
        for (StepInfo s : ss) {
            StepExecuter se  = steps.get(s.getStepId());
            se.execute(this);
        }
    }

    /**
     * Returns true only when the step has no successor, so it ends a path.
     */
    public boolean addLog(ExecuteResult log){
        logs.put(log.getStepId(), log);
        List <String> ss = task.getNextSteps(log.getStepId());
        if(ss != null && ss.size() > 0) {
            for (String s : ss) {
                if(preStepsAllComplete(s)) {
                    steps.get(s).execute(this);
                }
            }
            return false;
        }
        return true;
    }

    public boolean stepComplete (String stepId) {
        StepExecuter step = this.getStepInfo(stepId);
        if (step != null) {
            return step.isComplete();
        }
        // An id with no executer counts as complete.
        return true;
    }

    public StepExecuter getStepInfo (String stepId) {
        return steps.get(stepId);
    }

    public boolean preStepsAllComplete(String stepId) {
        List<String> ss = task.getPreSteps(stepId);
        if (ss != null && ss.size() > 0) {
            for (String s : ss) {
                StepExecuter sei  = steps.get(s);
                // A predecessor id with no executer is skipped and does not block the step.
                if (sei == null) {
                    continue;
                }
                if (!sei.isComplete()) {
                    return false;
                }
            }
        }
        return true;
    }

    public TaskInfo getTask() {
        return task;
    }

    public void setTask(TaskInfo task) {
        this.task = task;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
