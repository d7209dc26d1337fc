/*
 * Base for USB intent handlers that keeps the activity passed at construction, so subclasses can
 * act on it when handling an intent.
 */
package com.dormerex.cyberlib.hid;

import android.content.Intent;

import com.dormerex.cyberlib.activities.BaseActivity;

public abstract class AbstractUsbReceieverHandler implements IUsbReceiverHandler {
    protected BaseActivity mCallingActivity;

    public AbstractUsbReceieverHandler(BaseActivity callingActivity) {
        mCallingActivity = callingActivity;
    }

    @Override
    public abstract void handle(Intent intent);
}
