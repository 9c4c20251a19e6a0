/*
 * Labels that TaskInfo uses to key actions between steps.
 */
package com.callevex.power.data.quality.task;

public enum ActionEnum {
    TRUE,
    FALSE
}
