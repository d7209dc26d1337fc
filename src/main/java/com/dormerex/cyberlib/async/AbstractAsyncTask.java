/*
 * Base for background tasks that report to an IASyncTaskCallback. Subclasses do their work in
 * doInBackground, and the result, cancellation and progress reach the callback on the UI thread.
 * Progress travels as strings, with numeric progress encoded as a tagged triple.
 */
package com.dormerex.cyberlib.async;

import android.os.AsyncTask;

import com.dormerex.cyberlib.common.ICancellable;
import com.dormerex.cyberlib.common.IProgress;
import com.dormerex.cyberlib.common.Util;

public abstract class AbstractAsyncTask<TInput, TResult> extends AsyncTask<TInput, String, TResult> implements IProgress {

    protected IASyncTaskCallback<TResult> mCallback;

    public AbstractAsyncTask(IASyncTaskCallback<TResult> callback) {
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected abstract TResult doInBackground(TInput... inputFilePath);

    @Override
    protected void onPostExecute(TResult record) {
        mCallback.onComplete(record);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // A first element of exactly INT marks numeric progress. For example, updateProgress(3,
        // 10) publishes INT, 3, 10, which arrives here as progressUpdate(3, 10). Any other first
        // element is passed on as text.
        if (values[0].equals("INT")) {
            // Integer progress bar
            int progress = Integer.parseInt(values[1]);
            int size     = Integer.parseInt(values[2]);

            mCallback.progressUpdate(progress, size);

        } else {
            // String progress message
            mCallback.progressUpdate(values);
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mCallback.onCancelled();
    }

    /**
     * Overridden from IProgress
     */
    @Override
    public void updateProgress(int progress, int max) {
        // Integer progress bar
        this.publishProgress("INT", Integer.toString(progress), Integer.toString(max));
    }

    public void publishTaskProgress(String... progress) {
        super.publishProgress(progress);
    }

    /**
     * Lets doInBackground stop at a chosen point: it throws CancelException once a cancel has been
     * requested, and otherwise pauses for the given number of milliseconds.
     */
    public void checkCancel(int sleepMilliseconds) throws ICancellable.CancelException {

        if (isCancelled()) {
            throw new ICancellable.CancelException();
        }
        Util.sleep(sleepMilliseconds);
    }

}
