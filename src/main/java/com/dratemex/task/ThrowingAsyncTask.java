/*
 * Lets background work throw: doInBackground is final and calls doInBackgroundOrThrow, then packs
 * either the value or the caught exception into a Result, which AsyncTask hands to onPostExecute
 * on the main thread.
 */
package com.dratemex.task;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background work may throw; onPostExecute gets either its result or its error.
 */
public abstract class ThrowingAsyncTask<Params, Progress, R> extends AsyncTask<Params, Progress, ThrowingAsyncTask.Result<R>> {

    public static class Result<R> {
        public R result;
        public Exception error;
    }

    protected abstract R doInBackgroundOrThrow(Params... params) throws Exception;

    @Override
    protected final Result<R> doInBackground(Params... params) {
        Result<R> outcome = new Result<R>();
        try {
            outcome.result = doInBackgroundOrThrow(params);
        } catch (Exception e) {
            outcome.error = e;
        }
        return outcome;
    }
}
