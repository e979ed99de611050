/*
 * Receives the task once it has completed or been cancelled.
 */
package com.cytalix.fantasy.async.components;

public interface OnTaskCompleteListener {
    void onTaskComplete(TaskBase<?,?> task);
}
