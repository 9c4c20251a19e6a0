/*
 * Holds a task definition as a map of steps keyed by id and a list of actions. Each action is an
 * edge from one step id to another, labelled with an ActionEnum. Every query scans the whole
 * action list on each call, so its cost grows with the number of actions. getFirstSteps finds the
 * roots, getNextSteps and getPreSteps give the ids on either side of a step, and the Map variants
 * key those ids by action label. Both steps and actions must be set before any query.
 */
package com.callevex.power.data.quality.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskInfo {
    private String taskId;
    private String taskName;
    private int priority;
    private Map<String, StepInfo> steps;
    private List<ActionInfo> actions;

    public void parse(String define) {

    }

    /**
     * Returns the step that the first matching action comes from. It returns null if no action
     * matches, or if that source id has no entry in steps.
     */
    public StepInfo getPreStep (String stepId, ActionEnum action) {
        for (ActionInfo ai : actions) {
            if (ai.getTo().equals(stepId)  && ai.getAction().equals(action)) {
                return steps.get(ai.getFrom());
            }
        }
        return null;
    }

    // Steps that no action leads to, i.e. steps without predecessors
    public List<StepInfo> getFirstSteps() {
        // Result order follows the iteration order of the steps map.
        List<StepInfo> ss = new ArrayList<StepInfo>();
        for (StepInfo si :  steps.values()) {
            boolean isIn = false;
            for (ActionInfo action : actions) {
                if (si.getStepId().equals(action.getTo())) {
                    isIn = true;
                    break;
                }
            }

            if (!isIn) {
                ss.add(si);
            }
        }
        return ss;
    }

    /**
     * Duplicate actions give duplicate ids, and an id with no outgoing action gives an empty list,
     * never null.
     */
    public List<String> getNextSteps (String stepId) {
        List<String> ss = new ArrayList<String>();

        for (ActionInfo action : actions) {
            if (stepId.equals(action.getFrom())) {
                ss.add(action.getTo());
            }
        }

        return ss;
    }

    /**
     * When two actions from one step share a label, the later one wins: TRUE edges A→B then A→C
     * give {TRUE=C}.
     */
    public Map<ActionEnum,String> getNextStepsMap (String stepId) {
        Map<ActionEnum,String> ss = new HashMap<ActionEnum,String>();

        for (ActionInfo action : actions) {
            if (stepId.equals(action.getFrom())) {
                ss.put(action.getAction(),action.getTo());
            }
        }

        return ss;
    }

    /**
     * Duplicate actions give duplicate ids, and an unknown id gives an empty list.
     */
    public List<String> getPreSteps (String stepId) {
        List<String> ss = new ArrayList<String>();

        for (ActionInfo action : actions) {
            if (stepId.equals(action.getTo())) {
                ss.add(action.getFrom());
            }
        }

        return ss;
    }

    /**
     * Same overwrite rule: FALSE edges B→X then C→X give {FALSE=C}.
     */
    public Map<ActionEnum,String> getPreStepsMap (String stepId) {
        Map<ActionEnum,String> ss = new HashMap<ActionEnum, String>();

        for (ActionInfo action : actions) {
            if (stepId.equals(action.getTo())) {
                ss.put(action.getAction(), action.getFrom());
            }
        }

        return ss;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Map<String, StepInfo> getSteps() {
        return steps;
    }

    public void setSteps(Map<String, StepInfo> steps) {
        this.steps = steps;
    }

    public List<ActionInfo> getActions() {
        return actions;
    }

    public void setActions(List<ActionInfo> actions) {
        this.actions = actions;
    }
}
