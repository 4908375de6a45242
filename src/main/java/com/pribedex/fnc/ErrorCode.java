/*
 * Return codes stored by ordinal in the RET field; getErrorText joins the name and the throwable,
 * as in "EXCEPTION java.lang.IllegalStateException: boom 1".
 */
package com.pribedex.fnc;

public class ErrorCode {
    public enum Return {
        OK, WAIT_FAILED, REQUEST_FAILED, EXCEPTION, OUT_OF_MEMORY, THROWABLE, ABORT, ERRDISHOSTABORT;

        public String getErrorText(Throwable t) {
            return name() + " " + t;
        }
    }
}
