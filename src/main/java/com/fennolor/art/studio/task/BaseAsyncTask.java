/*
 * AsyncTask-like runner. execute moves the task from PENDING to RUNNING, calls onPreExecute on the
 * calling thread and runs doInBackground on a shared cached pool. It then posts the result to the
 * main looper, which sets FINISHED and calls onPostExecute. status is volatile, so any thread
 * reads the current stage.
 */
package com.fennolor.art.studio.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread; onPreExecute and onPostExecute run on the main thread.
 */
public abstract class BaseAsyncTask<P, G, R> {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * A cached pool gives each task an idle thread or a new one, so tasks run in parallel with no
     * fixed order.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private volatile TaskStatus status = TaskStatus.PENDING;

    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * Call from the main thread; a task runs once.
     */
    @SafeVarargs
    public final BaseAsyncTask<P, G, R> execute(final P... params) {
        // Throws even after FINISHED, so each instance runs exactly once.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("The task has already run");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // An exception thrown here is not caught, so the post below never happens:
                // onPostExecute is not called and status stays RUNNING.
                final R result = doInBackground(params);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Set on the main thread just before onPostExecute, so getStatus on the
                        // main thread never shows FINISHED before the result is delivered.
                        status = TaskStatus.FINISHED;
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }

    protected void onPreExecute() {
    }

    protected abstract R doInBackground(P... params);

    protected void onPostExecute(R result) {
    }
}
