/*
 * Keeps one presenter per ViewModel scope. The presenter is created lazily on the first
 * getPresenter call and released in onCleared.
 */
package com.dormerex.cyberlib.mvp.persistent;

import androidx.lifecycle.ViewModel;

public class PresenterViewModel<T extends BasePresenter> extends ViewModel {
    private T mPresenter;

    public T getPresenter(PresenterFactory<T> factory) {
        // Once a presenter exists, any factory passed in later is ignored.
        if (mPresenter == null) {
            mPresenter = factory.create();
        }
        return mPresenter;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        mPresenter = null;
    }
}
