package com.dormerex.cyberauditlite.main;

import android.os.Bundle;

import com.dormerex.cyberauditlite.R;
import com.dormerex.cyberlib.activities.BaseFragmentActivity;

/**
 * Hosts CawWebFragment, the web view onto the server's mobile pages.
 */
public class MainActivity extends BaseFragmentActivity implements CawWebFragment.OnFragmentInteractionListener {

    private static final String WEB_FRAGMENT_TAG = "web";

    public MainActivity() {
        super(R.id.fragment_container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The fragment manager restores the fragment on recreation.
        if (savedInstanceState == null) {
            replaceFragment(CawWebFragment.newInstance(), WEB_FRAGMENT_TAG);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the web history first.
        CawWebFragment fragment = (CawWebFragment) getSupportFragmentManager().findFragmentByTag(WEB_FRAGMENT_TAG);
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
