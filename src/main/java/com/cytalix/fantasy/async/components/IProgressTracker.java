/*
 * Callbacks a running task uses to report a message and completion.
 */
package com.cytalix.fantasy.async.components;

public interface IProgressTracker {
    void onProgress(String message);
    void onComplete();
}
