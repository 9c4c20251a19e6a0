/*
 * Directed edge of a task graph, set only through the constructor, leading from the step ID in
 * from to the one in to; the tests build every edge with ActionEnum.TRUE.
 */
package com.callevex.power.data.quality.task;

/**
 * 步骤之间的连线：从 from 步骤到 to 步骤
 */
public class ActionInfo {

    private String from;

    private String to;

    private ActionEnum action;

    public ActionInfo(String from, String to, ActionEnum action) {
        this.from = from;
        this.to = to;
        this.action = action;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public ActionEnum getAction() {
        return action;
    }
}
