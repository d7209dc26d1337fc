/*
 * Shows fragments in the container whose ID subclasses pass to the constructor. A fragment can be
 * added over the current one with a back-stack entry, or it can replace the current content
 * without one.
 */
package com.dormerex.cyberlib.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseFragmentActivity extends BaseActivity {

    private int mFragmentContainerID;

    public BaseFragmentActivity(int fragmentContainerID) {
        super();
        mFragmentContainerID = fragmentContainerID;
    }

    public void addFragmentToStack(final Fragment fragment, String tag) {
        // Viewing a new fragment without reloading the Activity
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(mFragmentContainerID, fragment, tag);
        transaction.addToBackStack(null);
        // Allows the commit even after the activity state is saved; the cost is that the change
        // may be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    public void replaceFragment(final Fragment fragment, String tag) {
        // Viewing a new fragment without reloading the Activity
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // With no back-stack entry, back does not return to the replaced fragment.
        transaction.replace(mFragmentContainerID, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

}
