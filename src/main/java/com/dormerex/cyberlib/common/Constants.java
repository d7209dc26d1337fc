/*
 * Shared string keys for a USB permission intent action and an activity bundle.
 */
package com.dormerex.cyberlib.common;

public class Constants {
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final String ACTIVITY_BUNDLE = "activity_bundle";
}
