package xnj.lazydog.usbserialport.usbserialport;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a driver for each attached device that it can serve.
 */
public class UsbSerialProber {

    /**
     * Returns a new prober each time; it holds no state.
     */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        // Only CDC ACM is tried, so a device that probe rejects is left out of the list.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = CdcAcmSerialDriver.probe(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }
}
