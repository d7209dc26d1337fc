package com.dormerex.cyberlib.hid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

/**
 * Wraps one claimed USB connection and its IN/OUT endpoints; data moves in fixed 64-byte reports.
 */
public class HIDComm {
    private static final String TAG = "HIDComm";
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mReadEndpoint; // receive

    private UsbEndpoint mWriteEndpoint; // transmit
    private int MaxPacketSize = 64;

    public HIDComm(){}
    public HIDComm(UsbDeviceConnection connection, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        mConnection = connection;
        mReadEndpoint = readEndpoint;
        mWriteEndpoint = writeEndpoint;
    }

    /*
     * Sends the given report, returns false if failed to send
     */
    private boolean sendReport(byte[] report) {
        // A timeout of 0 waits until the transfer completes; a negative count means the write
        // failed.
        int i = mConnection.bulkTransfer(mWriteEndpoint, report, report.length, 0);
        if (i < 0) {
            Log.d(TAG, "sendReport: trouble writing to endpoint.\n");
            return false;   // fail
        } else{
            return true;   // success
        }
    }

    /*
     * Receives a report (HID packet), returns null if it failed to receive packet
     */
    public byte[] receiveReport(int timeoutMillis) {
        // The whole buffer is returned whatever count bulkTransfer gives, so callers always get
        // MaxPacketSize bytes.
        byte[] arr = new byte[MaxPacketSize];
        int i = mConnection.bulkTransfer(mReadEndpoint, arr, arr.length, timeoutMillis);
        if (i < 0) {
            Log.d(TAG, "receiveReport: trouble reading from endpoint.\n");
            return null;
        } else
            return arr;
    }

    /*
     * Sends byte[] of arbitrary length to the USB device while being split into packets of max size 64 bytes
     */
    public void sendAll(byte[] arr) {
        int bytesSent = 0;
        byte[] report = new byte[MaxPacketSize];

        // Example: 150 bytes go out as reports of 64, 64 and 22 bytes, the last padded to 64 with
        // zeros. An empty array sends nothing.
        while (bytesSent < arr.length) {

            int bytesToSend = arr.length - bytesSent;

            // Handle > packet size, copy packet size bytes
            if (bytesToSend > MaxPacketSize)
                bytesToSend = MaxPacketSize;

                // Copy the rest of the buffer
            else {
                // Must zero out the remaining buffer - remove stale bytes
                for (int i = bytesToSend; i < MaxPacketSize; i++)
                    report[i] = 0x00;
            }

            // Full chunks overwrite every byte of the reused report, so only a short final chunk
            // needs the zero fill.
            System.arraycopy(arr, bytesSent, report, 0, bytesToSend);
            bytesSent += bytesToSend;

            sendReport(report);



        }
    }

    /*
     * Receives given byte array into buffer
     */

    public boolean receiveAll(byte[] buffer, int startOffset, int size, int timeoutMillis) {
        // The buffer must hold startOffset + size bytes; a size of 0 returns true without reading.
        int expectedBytes = size;
        int bytesRead = 0;

        while (bytesRead < expectedBytes) {
            byte[] bytesReceived = this.receiveReport(timeoutMillis);
            // set timeout for subsequent packets to 250 ms
            timeoutMillis = 250;
            // Only the first packet waits timeoutMillis. A null from any packet returns false and
            // leaves the buffer partly filled.
            if (bytesReceived == null)
                return false;

            // This is always MaxPacketSize, so a size of 100 takes two reports: 64 bytes, then 36.
            int bytesInPacket = bytesReceived.length;
            int bytesInThisCopy = expectedBytes - bytesRead;
             if (bytesInThisCopy > bytesInPacket)
                bytesInThisCopy = bytesInPacket;


            System.arraycopy(bytesReceived, 0, buffer, startOffset+bytesRead, bytesInThisCopy);
            bytesRead += bytesInThisCopy;
        }

        return true;
    }

    public void close() {
        mConnection.close();
    }
}
