/*
 * Checked exception raised when a USB device's interface layout cannot be used.
 */
package com.dormerex.cyberlib.hid;

public class UsbInterfaceException extends Exception {
    public UsbInterfaceException(){
        super();
    }

    public UsbInterfaceException(String msg){
        super(msg);
    }
}
