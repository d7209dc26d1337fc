/*
 * Tests HIDConnector, which finds a USB device by vendor and product id and opens a connection to
 * it, and HIDComm, which moves data in 64-byte reports over one IN and one OUT interrupt endpoint.
 * Devices are built with UsbDevice.Builder and registered with Robolectric's UsbManager shadow,
 * with or without permission. Device subclasses the connection and overrides bulkTransfer: writes
 * to OUT are recorded one array per call, reads from IN take the next queued report, and -1 is
 * returned when none is queued. filled() makes byte runs that let a test check which part of the
 * data landed where.
 */
package com.dormerex.cyberlib.hid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HidTest {

    /**
     * Bit 7 of the endpoint address gives the direction: 0x81 is IN, 0x01 is OUT. Both carry
     * 64-byte packets.
     */
    private static final UsbEndpoint IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
    private static final UsbEndpoint OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);

    /**
     * Vendor 0x1234, the given product id, and the given number of HID interfaces, each holding
     * the same IN/OUT pair, all under one configuration.
     */
    private static UsbDevice device(int productId, int interfaces) {
        UsbInterface[] list = new UsbInterface[interfaces];
        for (int i = 0; i < interfaces; i++) {
            list[i] = new UsbInterface(i, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
            list[i].setEndpoints(new UsbEndpoint[]{IN, OUT});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "hid", 0, 50);
        configuration.setInterfaces(list);
        // The device name ends with the product id, so each device made here gets its own name.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + productId, 0x1234, productId, 0, 0, 0, "maker",
                "reader", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void connectorFindsAndOpensTheDevice() throws Exception {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice reader = device(1, 1);
        shadowOf(usb).addOrUpdateUsbDevice(reader, false);
        HIDConnector connector = new HIDConnector(usb);
        // The lookup matches vendor and product: product 1 returns the registered device itself,
        // and the unregistered product 2 gives null.
        assertSame(reader, connector.getUsbDevice(0x1234, 1));
        assertNull(connector.getUsbDevice(0x1234, 2));
        // Without permission connectDevice throws; registering the same device again with
        // permission lets it return a connection.
        assertThrows(UsbPermissionsException.class, () -> connector.connectDevice(reader));

        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        assertNotNull(connector.connectDevice(reader));

        UsbDevice composite = device(2, 2);
        shadowOf(usb).addOrUpdateUsbDevice(composite, true);
        // A device with two HID interfaces is refused with UsbInterfaceException even though
        // permission is granted.
        assertThrows(UsbInterfaceException.class, () -> connector.connectDevice(composite));
    }

    /** The device's end of the connection: reports it was sent, and reports it has to send. */
    private static class Device extends UsbDeviceConnection {
        final List<byte[]> sent = new ArrayList<>();
        final ArrayDeque<byte[]> toSend = new ArrayDeque<>();

        Device() {
            super(null);
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Compared by identity, with the same static endpoints passed to HIDComm.
            if (endpoint == OUT) {
                sent.add(Arrays.copyOf(buffer, length));
                return length;
            }
            // A read from any endpoint other than IN gets nothing, and so returns -1.
            byte[] report = endpoint == IN ? toSend.poll() : null;
            // -1 is what bulkTransfer returns for a failed transfer, so an empty queue looks like
            // a read with nothing to deliver.
            if (report == null) {
                return -1;
            }
            System.arraycopy(report, 0, buffer, 0, report.length);
            return report.length;
        }
    }

    /**
     * Consecutive byte values starting at from; past 127 they wrap to negatives, so filled(3, 127)
     * is 7F 80 81.
     */
    private static byte[] filled(int length, int from) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (from + i);
        }
        return bytes;
    }

    @Test
    public void commSendsPaddedReportsAndGathersReceivedOnes() {
        Device device = new Device();
        HIDComm comm = new HIDComm(device, IN, OUT);
        // 150 bytes go out as 64 + 64 + 22: three reports, the second holding bytes 64..127 and
        // the last zero-padded to a full 64.
        comm.sendAll(filled(150, 0));
        assertEquals(3, device.sent.size());
        assertArrayEquals(filled(64, 64), device.sent.get(1));
        byte[] last = new byte[64];
        System.arraycopy(filled(22, 128), 0, last, 0, 22);
        assertArrayEquals(last, device.sent.get(2));

        device.toSend.add(filled(64, 0));
        device.toSend.add(filled(64, 64));
        // Two 64-byte reports give 128 bytes; only the first 100 are wanted, and they land at
        // offset 10, filling indices 10..109.
        byte[] buffer = new byte[110];
        assertTrue(comm.receiveAll(buffer, 10, 100, 1000));
        assertArrayEquals(filled(100, 0), Arrays.copyOfRange(buffer, 10, 110));

        device.toSend.add(filled(64, 0));
        // After one report the queue is empty and the next read returns -1, so 100 bytes can't be
        // gathered and receiveAll returns false.
        assertFalse(comm.receiveAll(buffer, 0, 100, 1000));
    }
}
