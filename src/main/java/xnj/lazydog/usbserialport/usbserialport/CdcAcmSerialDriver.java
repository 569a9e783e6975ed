/*
 * Recognises a USB device laid out as CDC ACM and wraps it as a driver with one UsbSerialPort.
 * probe does all the matching and picks the interfaces and endpoints; the port it builds then
 * talks to the device through exactly those.
 */
package xnj.lazydog.usbserialport.usbserialport;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

/**
 * Driver for the standard USB CDC ACM class: one port over the device's data interface.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    private CdcAcmSerialDriver(UsbDevice device, UsbSerialPort port) {
        this.device = device;
        this.port = port;
    }

    /**
     * Returns a driver when the device has a CDC data interface with a bulk IN and a bulk OUT
     * endpoint, else null. The communication interface, if any, takes the control requests.
     */
    static CdcAcmSerialDriver probe(UsbDevice device) {
        UsbInterface controlInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // If several communication interfaces exist the last one wins; a device with none can
            // still match and gets a null control interface.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = usbInterface;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface dataInterface = device.getInterface(i);
            if (dataInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
                continue;
            }
            UsbEndpoint readEndpoint = null;
            UsbEndpoint writeEndpoint = null;
            for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(e);
                // Interrupt and other endpoint types are skipped; among bulk endpoints the last IN
                // and the last OUT are kept.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                // The direction bit of the address decides: the test device's data interface, at
                // index 1, has 0x82 as IN and 0x03 as OUT.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            // The first data interface with both directions wins; one with only IN or only OUT is
            // passed over.
            if (readEndpoint != null && writeEndpoint != null) {
                return new CdcAcmSerialDriver(device,
                        new UsbSerialPort(controlInterface, dataInterface, readEndpoint, writeEndpoint));
            }
        }
        // Null makes the prober skip the device, as for a device with only a vendor-specific
        // interface.
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    @Override
    public String getSerialPortName() {
        // Prefers the product name the device reports, falling back to its device path.
        return device.getProductName() != null ? device.getProductName() : device.getDeviceName();
    }
}
