/*
 * Runs one background task at a time and shows its progress in a single modal dialog. setupTask
 * registers this object as the task's progress tracker and calls executeNonGenericWay. The task
 * then reports through onProgress and onComplete, and a user cancel on the dialog arrives in
 * onCancel. Completion and cancel both hand the task to the listener and clear the current task,
 * which is what isWorking reports. retainTask detaches the task so handleRetainedTask can attach
 * it to another manager.
 */
package com.cytalix.fantasy.async.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cytalix.fantasy.components.CytaLixClient;

public final class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener {
    private final ProgressDialog mProgressDialog;
    private final OnTaskCompleteListener mTaskCompleteListener;
    private TaskBase<?,?> mAsyncTask;
    private boolean mShowProgress;
    private boolean mShowProgressOnComplete = false;

    /**
     * The dialog is indeterminate and can be cancelled with back but not by touching outside it.
     * Cancelling routes to onCancel.
     */
    public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
        mTaskCompleteListener = taskCompleteListener;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(this);
    }

    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    public void setupTask(TaskBase<?,?> asyncTask) {
        setupTask(asyncTask, false, true);
    }

    public void setupTask(TaskBase<?,?> asyncTask, boolean showProgressOnComplete) {
        setupTask(asyncTask, showProgressOnComplete, true);
    }


    /**
     * If showProgress is false, the dialog stays hidden for this task. If showProgressOnComplete
     * is true, a dialog already shown stays open after completion, so getProgressDialog must be
     * used to dismiss it.
     */
    public void setupTask(TaskBase<?,?> asyncTask, boolean showProgressOnComplete, boolean showProgress) {
        mShowProgressOnComplete = showProgressOnComplete;

        mAsyncTask = asyncTask;
        mShowProgress = showProgress;
        mAsyncTask.setProgressTracker(this);
        mAsyncTask.executeNonGenericWay();
    }


    @Override
    public void onProgress(String message) {
        if (!mShowProgress)
            return;

        try {
            if (!mProgressDialog.isShowing())
                mProgressDialog.show();

            // Messages go through the client singleton's translation table, and any exception
            // while showing or updating the dialog is ignored.
            mProgressDialog.setMessage(CytaLixClient.getInstance(null).translate(message));
        } catch (Exception ignored) {}
    }

    @Override
    public void onCancel(DialogInterface di) {
        if (mAsyncTask == null)
            return;

        try {
            mAsyncTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    @Override
    public void onComplete() {
        if (!mShowProgressOnComplete)
            mProgressDialog.dismiss();

        // The field is cleared before the listener runs, so isWorking already reports false inside
        // the callback.
        TaskBase<?,?> task = mAsyncTask;
        mAsyncTask = null;
        mTaskCompleteListener.onTaskComplete(task);
    }

    public Object retainTask() {
        if (mAsyncTask != null) {
            mAsyncTask.setProgressTracker(null);
        }
        return mAsyncTask;
    }

    public void handleRetainedTask(Object task) {
        if (task instanceof TaskBase) {
            mAsyncTask = (TaskBase<?, ?>) task;
            mAsyncTask.setProgressTracker(this);
        }
    }
    public boolean isWorking() {
        return mAsyncTask != null;
    }
}
