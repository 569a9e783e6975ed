/*
 * Shared test helpers: until polls a condition while running the main looper's posted work,
 * startedBy waits for the next real activity start, device builds a UsbDevice with a chosen list
 * of interface classes, and plug adds or removes a device in the shadow USB manager and broadcasts
 * the matching attach or detach. plug returns only after the broadcast has been handled on the
 * main looper.
 */
package xnj.lazydog.usbserialport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app's threads, and plugging a USB device in and out. */
class Helpers {
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Fails after 100 unmet checks, so a condition gets about 3 seconds (100 sleeps of 30
            // ms).
            assertTrue(i < 100);
            Thread.sleep(30);
            // Runs what other threads posted to the main thread, such as runOnUiThread work,
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The intent of the activity that the given one starts, waited for; permission requests are passed over. */
    static Intent startedBy(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call takes one intent off the queue, so permission request
        // intents are consumed and skipped.
        until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started[0].getAction()));
        return started[0];
    }

    /** A device with the given interfaces: a CDC ACM one has class 2 and class 10 (bulk IN, bulk OUT). */
    static UsbDevice device(String name, int... interfaceClasses) {
        Parcelable[] interfaces = new Parcelable[interfaceClasses.length];
        for (int i = 0; i < interfaces.length; i++) {
            // Interface i gets id i; its two bulk endpoints, with 64-byte packets, are IN at 0x81
            // + i and OUT at 0x02 + i, so no two interfaces share an address.
            UsbInterface usbInterface = new UsbInterface(i, 0, null, interfaceClasses[i], 0, 0);
            usbInterface.setEndpoints(new Parcelable[] {
                    new UsbEndpoint(0x81 + i, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(0x02 + i, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
            interfaces[i] = usbInterface;
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        // The name serves both as the last part of the device path and as the product name, which
        // the driver reports as the port name.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + name, 0x2341, 0x43, 0, 0, 0, null, name, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    static UsbDevice cdcDevice() {
        return device("Serial Board", UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_CDC_DATA);
    }

    static void plug(Context context, UsbDevice device, boolean in) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (in) {
            // The device list is changed before the broadcast, so code reacting to it sees the new
            // list.
            shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        } else {
            shadowOf(usbManager).removeUsbDevice(device);
        }
        context.sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        // Delivers the broadcast and any work it posts before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
