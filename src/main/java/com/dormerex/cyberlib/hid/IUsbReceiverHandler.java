/*
 * Callback contract for code that reacts to USB-related intents delivered to an activity.
 */
package com.dormerex.cyberlib.hid;

import android.content.Intent;

public interface IUsbReceiverHandler {
    void handle(Intent intent);
}
