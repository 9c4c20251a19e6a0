/*
 * Checked exception carrying an optional message and cause, built through one of four
 * constructors.
 */
package com.callevex.power.data.quality.exception;

public class SortException extends Exception {
    public SortException() {}

    public SortException(String msg) {
        super(msg);
    }

    public SortException(Exception exc) {
        super(exc);
    }

    public SortException(String msg, Exception exc) {
        super(msg, exc);
    }
}
