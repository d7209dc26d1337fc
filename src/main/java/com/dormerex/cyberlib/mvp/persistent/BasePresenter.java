package com.dormerex.cyberlib.mvp.persistent;

/**
 * Contains general lifecycle methods that are needed for every Presenter.
 *
 * @param <V> The View type (interface) with which this Presenter works.
 */
public interface BasePresenter<V> {

    /**
     * Neither BasePresenterActivity nor PresenterViewModel calls this, so the owner of the
     * presenter must.
     */
    void onDestroyed();

    /**
     * Called by a PresenterActivity.onStart();
     *
     * Do not execute expensive code in onViewAttached because onStart()
     * can be called multiple times, for example, on rotation.
     */
    void onViewAttached(V view);

    /**
     * Called by a PresenterActivity.onStop();
     */
    void onViewDetached();
}
