/*
 * STAND-IN: Google Play services' producer side of a Task.
 */
package com.google.android.gms.tasks;

/**
 * Lacks the public trySetResult and trySetException, which return false instead of throwing.
 */
public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<TResult>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!task.complete(result, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception e) {
        if (!task.complete(null, e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
