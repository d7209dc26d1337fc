/*
 * Builds a new presenter; PresenterViewModel calls it only when it holds none.
 */
package com.dormerex.cyberlib.mvp.persistent;

public interface PresenterFactory<T extends BasePresenter> {
    T create();
}
