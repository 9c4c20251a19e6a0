/*
 * Two-valued enum with the constants True and False.
 */
package com.callevex.power.data.quality.component.annotation;

public enum Judge {
    True,
    False
}
