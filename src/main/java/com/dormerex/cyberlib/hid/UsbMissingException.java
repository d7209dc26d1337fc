/*
 * Checked exception type for a USB device that is absent, with optional message.
 */
package com.dormerex.cyberlib.hid;

public class UsbMissingException extends Exception {
    public UsbMissingException(){
        super();
    }

    public UsbMissingException(String msg){
        super(msg);
    }
}
