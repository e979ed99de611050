package com.cytalix.fantasy.async.components;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of every task. Progress text goes to the tracker's onProgress and completion to its
 * onComplete, both on the UI thread. A tracker attached after the task finished (a retained task
 * handed to a new AsyncTaskManager) gets the last message and the completion at once. A cancelled
 * task reports nothing: AsyncTaskManager reports the cancel itself.
 */
public abstract class TaskBase<P, R> extends AsyncTask<P, Void, R> {

    protected Resources mResources;

    private IProgressTracker mProgressTracker;
    private String mProgressMessage;
    private boolean mCompleted;

    public TaskBase(Resources resources) {
        mResources = resources;
    }

    /**
     * null detaches the current tracker.
     */
    public void setProgressTracker(IProgressTracker progressTracker) {
        mProgressTracker = progressTracker;

        if (mProgressTracker != null) {
            if (mProgressMessage != null) {
                mProgressTracker.onProgress(mProgressMessage);
            }
            if (mCompleted) {
                notifyComplete();
            }
        }
    }

    /**
     * Runs on the thread pool, so tasks started side by side run in parallel. No params are
     * passed: an empty array built here would be an Object[], which a subclass's
     * doInBackground(Void...) bridge cannot cast, while null passes.
     */
    public void executeNonGenericWay() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (P[]) null);
    }

    /**
     * Called from doInBackground. Only the first message is used; it reaches the tracker on the
     * UI thread, before the completion.
     */
    protected final void publishProgress(String... messages) {
        if (isCancelled()) {
            return;
        }

        final String message = messages[0];

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mProgressMessage = message;

                if (mProgressTracker != null) {
                    mProgressTracker.onProgress(message);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(R result) {
        mCompleted = true;

        if (mProgressTracker != null) {
            notifyComplete();
        }
    }

    @Override
    protected void onCancelled() {
        mProgressTracker = null;
    }

    /**
     * The tracker is dropped before it is told, so it hears of the completion once.
     */
    private void notifyComplete() {
        IProgressTracker tracker = mProgressTracker;
        mProgressTracker = null;
        tracker.onComplete();
    }
}
