/*
 * Checked exception that carries only a message, set at construction.
 */
package com.callevex.power.data.quality.exception;

public class RowCheckException extends Exception {

    public RowCheckException(String msg) {
        super (msg);
    }
}
