/*
 * Queue of task executers, lowest task priority value at head.
 */
package com.callevex.power.data.quality.task;

import java.util.PriorityQueue;

public class TaskContext {


    private final PriorityQueue<TaskExecuter> pq = new PriorityQueue<TaskExecuter>(11, new TaskInfoComparer());
}
