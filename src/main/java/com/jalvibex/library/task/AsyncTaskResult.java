package com.jalvibex.library.task;

/**
 * The outcome of a background task: a result or the error that stopped it.
 */
public class AsyncTaskResult<T> {
    private T result;
    private Throwable error;

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(Throwable error) {
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }
}
