/*
 * Orders task executers by ascending task priority, so lower values come first.
 */
package com.callevex.power.data.quality.task;

import java.util.Comparator;

public class TaskInfoComparer implements Comparator<TaskExecuter> {
    @Override
    public int compare(TaskExecuter a, TaskExecuter b) {
        return a.getTask().getPriority() - b.getTask().getPriority();
    }
}
