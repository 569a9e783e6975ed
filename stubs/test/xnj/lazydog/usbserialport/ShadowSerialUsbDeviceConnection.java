// Stand-in for a USB CDC ACM serial device, seen through the app's connection to it: bulk OUT
// collects what the app writes, bulk IN hands the app the bytes that a test queued, and a control
// transfer keeps the line coding that the app sent.
package xnj.lazydog.usbserialport;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowSerialUsbDeviceConnection extends ShadowUsbDeviceConnection {
    public static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public static final LinkedBlockingQueue<byte[]> toRead = new LinkedBlockingQueue<byte[]>();
    public static volatile byte[] lineCoding;

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        lineCoding = Arrays.copyOf(buffer, length);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            written.write(buffer, 0, length);
            return length;
        }
        try {
            byte[] data = toRead.poll(timeout, TimeUnit.MILLISECONDS);
            if (data == null) {
                return -1;
            }
            System.arraycopy(data, 0, buffer, 0, data.length);
            return data.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
