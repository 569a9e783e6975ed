package xnj.lazydog.usbserialport.usbserialport;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this driver.
     *
     * @return the device
     */
    public UsbDevice getDevice();

    /**
     * Returns all available ports for this device.
     *
     * @return the list of ports
     */
    public List<UsbSerialPort> getPorts();
    
    /**
     * Name passed to the listener through onDeviceAttached when this driver is found.
     */
    public String getSerialPortName();


}
