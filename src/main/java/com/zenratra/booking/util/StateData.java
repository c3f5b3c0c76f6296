/*
 * Immutable holder that pairs a value with a load status and an optional error. Each transition
 * method returns a new instance and leaves this one unchanged.
 */
package com.zenratra.booking.util;

public class StateData<T> {

    private final DataStatus status;
    private final T data;
    private final Throwable error;

    public StateData() {
        this(DataStatus.CREATED, null, null);
    }

    public StateData(T data) {
        this(DataStatus.CREATED, data, null);
    }

    private StateData(DataStatus status, T data, Throwable error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    /**
     * Keeps the current data but drops any error, so starting a retry clears an earlier failure.
     */
    public StateData<T> loading() {
        return new StateData<>(DataStatus.LOADING, data, null);
    }

    public StateData<T> success(T data) {
        return new StateData<>(DataStatus.SUCCESS, data, null);
    }

    public StateData<T> error(Throwable error) {
        return new StateData<>(DataStatus.ERROR, data, error);
    }

    /**
     * Unlike loading and success, this keeps both the data and the error, so a completed failed
     * load still reports its error.
     */
    public StateData<T> complete() {
        return new StateData<>(DataStatus.COMPLETE, data, error);
    }

    public DataStatus getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }

    public enum DataStatus {
        CREATED, SUCCESS, ERROR, LOADING, COMPLETE
    }
}
