/*
 * Exercises the library's activity helpers under Robolectric: the ActivityStarter builder,
 * BaseFragmentActivity's fragment container and back handling, and BasePresenterActivity's
 * presenter lifecycle and network check. Host and Screen are minimal subclasses declared here.
 * Host uses android.R.id.content as its container, so it needs no layout. Screen counts the
 * presenters its factory makes in a static field, and the recreation test resets that field before
 * counting. Fragment tests idle the main looper after each change, so that pending transactions
 * have run before the fragment manager is inspected.
 */
package com.dormerex.cyberlib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dormerex.cyberlib.mvp.persistent.BasePresenter;
import com.dormerex.cyberlib.mvp.persistent.BasePresenterActivity;
import com.dormerex.cyberlib.mvp.persistent.PresenterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivitiesTest {

    @Test
    public void starterPassesTheBundleAndFinishesOnlyWhenAsked() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        Bundle bundle = new Bundle();
        bundle.putString("account", "acme");
        // start(false) puts the bundle under the extra key "activity_bundle" and leaves the caller
        // running; start(true) further down also finishes it.
        ActivityStarter.builder().useContext(caller).newActivity(Host.class).withBundle(bundle).start(false);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(Host.class.getName(), started.getComponent().getClassName());
        assertEquals("acme", started.getBundleExtra("activity_bundle").getString("account"));
        assertFalse(caller.isFinishing());

        // startForResult passes the request code, 5 here, to startActivityForResult.
        ActivityStarter.builder().useContext(caller).newActivity(Host.class).startForResult(5);
        assertEquals(5, shadowOf(caller).getNextStartedActivityForResult().requestCode);
        ActivityStarter.builder().useContext(caller).newActivity(Host.class).start(true);
        assertTrue(caller.isFinishing());
    }

    /**
     * The constructor argument is the id of the view that fragments are placed in.
     */
    public static class Host extends BaseFragmentActivity {
        public Host() {
            super(android.R.id.content);
        }
    }

    @Test
    public void fragmentsGoToTheContainerAndBackRemovesTheStackedOne() {
        Host host = Robolectric.setupActivity(Host.class);
        FragmentManager fragments = host.getSupportFragmentManager();
        Fragment first = new Fragment();
        Fragment stacked = new Fragment();
        // The first fragment replaces the container's content, then the second is added on top and
        // put on the back stack, so the container shows the stacked one.
        host.replaceFragment(first, "first");
        host.addFragmentToStack(stacked, "stacked");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(stacked, fragments.findFragmentById(android.R.id.content));

        // Back pops the stacked fragment off, and the one placed by replaceFragment shows again.
        host.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragments.findFragmentByTag("stacked"));
        assertSame(first, fragments.findFragmentById(android.R.id.content));

        Fragment replacement = new Fragment();
        // replaceFragment removes the current fragment rather than stacking on it, so first is no
        // longer added.
        host.replaceFragment(replacement, "replacement");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isAdded());
        assertSame(replacement, fragments.findFragmentById(android.R.id.content));
    }

    /**
     * Keeps the attached view so the test can see when the base activity attaches and detaches it.
     */
    public static class Presenter implements BasePresenter<Screen> {
        Screen view;

        public void onDestroyed() { }

        public void onViewAttached(Screen view) { this.view = view; }

        public void onViewDetached() { view = null; }
    }

    public static class Screen extends BasePresenterActivity<Presenter, Screen> {
        static int presentersMade;
        Presenter presenter;

        protected PresenterFactory<Presenter> getPresenterFactory() {
            // Each factory call bumps the counter; a count of 1 after recreation shows the base
            // activity handed back the kept presenter instead of asking the factory again.
            return () -> {
                presentersMade++;
                return new Presenter();
            };
        }

        protected void onPresenterCreatedOrRestored(Presenter presenter) { this.presenter = presenter; }

        protected String tag() { return "screen"; }
    }

    @Test
    public void presenterSurvivesRecreationAndHoldsTheViewWhileStarted() {
        // Static, so it is reset before this test counts.
        Screen.presentersMade = 0;
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        Presenter presenter = screen.get().presenter;
        assertSame(screen.get(), presenter.view);

        // recreate destroys the activity and builds a new one; the same presenter must come back
        // and be attached to the new instance.
        screen.recreate();
        assertSame(presenter, screen.get().presenter);
        assertSame(screen.get(), presenter.view);
        assertEquals(1, Screen.presentersMade);

        // The view is detached by the time the activity has stopped, so a stopped activity is not
        // held by its presenter.
        screen.pause().stop();
        assertNull(presenter.view);
    }

    @Test
    public void networkConnectionFollowsTheDevice() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue(screen.hasNetworkConnection());
        // With no active network info, hasNetworkConnection turns false, so it follows the
        // ConnectivityManager's active network.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(screen.hasNetworkConnection());
    }
}
