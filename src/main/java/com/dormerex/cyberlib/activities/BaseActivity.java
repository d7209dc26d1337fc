package com.dormerex.cyberlib.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the library's activities: an AppCompatActivity, so a FragmentActivity for BiometricPrompt
 * and an activity with an action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
