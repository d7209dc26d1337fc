/*
 * Base activity that keeps its presenter alive across recreation. onCreate fetches the presenter
 * from a PresenterViewModel, which calls the subclass's factory only when it holds none. The
 * presenter is then attached to this activity in onStart and detached in onStop. onStart can run
 * more than once, so attachment happens there and not in onCreate.
 */
package com.dormerex.cyberlib.mvp.persistent;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import com.dormerex.cyberlib.activities.BaseActivity;
import com.dormerex.cyberlib.common.WebUtil;

public abstract class BasePresenterActivity<P extends BasePresenter<V>,V> extends BaseActivity {

    private static final int LOADER_ID = 101;

    private P mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel outlives configuration changes such as rotation, so a recreated activity
        // gets back the same presenter.
        PresenterViewModel<P> viewModel = ViewModelProviders.of(this).get(PresenterViewModel.class);
        mPresenter = viewModel.getPresenter(getPresenterFactory());

        onPresenterCreatedOrRestored(mPresenter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPresenter.onViewAttached(getPresenterView());
    }

    @Override
    protected void onStop() {
        // Detaching before super.onStop() means the presenter drops the view while the activity is
        // still in a consistent state.
        mPresenter.onViewDetached();
        super.onStop();
    }

    protected abstract PresenterFactory<P> getPresenterFactory();

    protected abstract void onPresenterCreatedOrRestored(P presenter);

    protected V getPresenterView() {
        // Assumes the subclass implements V. The cast is unchecked, so a mismatch shows up only
        // where the presenter uses the view.
        return (V) this;
    }

    /**
     * Returns true if this app has connectivity to a network.
     */
    public boolean hasNetworkConnection() {
        return WebUtil.hasNetworkConnection(this);
    }

    /**
     * Returns the tag of a class.
     */
    protected abstract String tag();

    /**
     * Subclasses may override this to avoid clashing with other loaders.
     */
    protected int loaderId() {
        return LOADER_ID;
    }

}
