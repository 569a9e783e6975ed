// Stand-in for the user's answer to the app's request for USB permission: the answer is granted
// unless a test sets userGrants to false, and goes back through the app's PendingIntent.
package xnj.lazydog.usbserialport;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowSerialUsbManager extends ShadowUsbManager {
    public static boolean userGrants = true;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        if (userGrants) {
            grantPermission(device);
        }
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, userGrants));
    }
}
