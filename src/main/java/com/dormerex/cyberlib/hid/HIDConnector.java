/*
 * Finds an attached USB device by vendor and product ID, then opens it for HID-style traffic.
 * connectDevice checks permission, requires at most one interface, picks interrupt endpoints from
 * interface 0, opens the device and claims that interface. Only after all of these steps succeed
 * does it wrap the connection and endpoints in an HIDComm. Missing permission or a bad interface
 * raise checked exceptions, while missing endpoints, a failed open or a failed claim return null.
 */
package com.dormerex.cyberlib.hid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class HIDConnector {
    private static final String TAG = "HIDConnector";
    private UsbManager mUsbManager;

    public HIDConnector(UsbManager usbManager) {
        mUsbManager = usbManager;
    }

    /*
     * Returns UsbDevice of the given vendor and product IDs
     */
    public UsbDevice getUsbDevice(int vendorId, int productId) {
        // Reused on each loop pass, so after the loop it holds the last device checked, which is
        // why a miss returns null explicitly below.
        UsbDevice device = null;

        // get list of all attached devices
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        // find the one we are looking for
        for (String curKey : deviceList.keySet()) {

            // Keys are only used to look up values; matching is done on the IDs, never on the key
            // string.
            device = deviceList.get(curKey);
            int VID = device.getVendorId();
            int PID = device.getProductId();
            if (VID == vendorId && PID == productId) {
                Log.d(TAG, String.format(Locale.US, "VID: %d vendorId: %d pid: %d productId: %d",VID, vendorId, PID, productId));
                return device;
            }
        }

        // Also the result when no devices are attached at all.
        return null;
    }

    /*
     * Returns HID Comm instance if is able to connect
     */
    public HIDComm connectDevice(UsbDevice device) throws
            UsbPermissionsException, UsbInterfaceException {

        // Checked first, before the device is opened, so a caller without permission gets an
        // exception.
        if (!mUsbManager.hasPermission(device)) {
            Log.d(TAG, "permission denied!");
            throw new UsbPermissionsException("Insufficient permissions");
        }

        // Only composite devices are rejected here; the endpoint search below looks at interface 0
        // alone.
        if (device.getInterfaceCount() > 1) {
            Log.d(TAG, "more than one interface, BAD!");
            throw new UsbInterfaceException();
        }

        UsbInterface devIfc = device.getInterface(0);

        if (devIfc == null) {
            Log.d(TAG, "interface is null, BAD!");
            throw new UsbInterfaceException();
        }

        UsbEndpoint read = null;
        UsbEndpoint write = null;

        // Iterate endpoints and find in and out
        for (int i = 0; i < devIfc.getEndpointCount(); i++) {
            UsbEndpoint ep = devIfc.getEndpoint(i);

            // Only interrupt endpoints are kept; if several share a direction, the last one in the
            // list wins.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    read = ep;
                else if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
                    write = ep;
            }
        }

        // The search counts as failed only when neither direction was found, and that is reported
        // as null rather than as an exception.
        if (read == null && write == null) {
            Log.d(TAG, "failed to get endpoints!");
            return null;
        }

        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null) {
            Log.d(TAG, "could not make connection!");
            return null;
        }

        // Passing true asks Android to detach any kernel driver holding the interface so this app
        // can claim it.
        boolean success = connection.claimInterface(devIfc, true);
        if (success) {
            Log.d(TAG, "established a GOOD connection");
            return new HIDComm(connection, read, write);

        } else {
            Log.d(TAG, "claimInterface is bad!");
            // Closed here because the caller only receives null and would have no handle to
            // release the connection.
            connection.close();
            return null;
        }
    }


}
