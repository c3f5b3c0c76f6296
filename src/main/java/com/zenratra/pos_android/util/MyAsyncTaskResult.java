/*
 * Wraps the outcome of a background task: either a result, which may be an Object[] packed by the
 * varargs constructor, or an Exception.
 */
package com.zenratra.pos_android.util;

public class MyAsyncTaskResult<CL> {
    public static Object EmptyResult = new Object();

    private CL result;
    private Exception error;

    /**
     * Each constructor sets only one of result or error. The other stays null.
     */
    public MyAsyncTaskResult(CL result) {
        this.result = result;
    }

    public MyAsyncTaskResult(Exception error) {
        this.error = error;
    }

    /** Several results at once: getResult() returns them as an Object[]. */
    @SuppressWarnings("unchecked")
    public MyAsyncTaskResult(Object... results) {
        this.result = (CL) results;
    }

    public CL getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }
}
