/*
 * Receives a task's progress as counts or as text, its result, its cancellation, or an exception.
 */
package com.dormerex.cyberlib.async;

public interface IASyncTaskCallback<TResult> {
    void progressUpdate(int progress, int size);
    void progressUpdate(String... value);
    void onComplete(TResult record);
    void onCancelled();
    void onException(Exception exception);
}
