/*
 * Checked exception raised when the app lacks permission to open a USB device.
 */
package com.dormerex.cyberlib.hid;

public class UsbPermissionsException extends Exception {
    public UsbPermissionsException(){
        super();
    }

    public UsbPermissionsException(String msg){
        super(msg);
    }
}
