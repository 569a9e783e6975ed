/*
 * Holds the interfaces and endpoints a driver found and does the transfers once a connection is
 * opened: open claims the interfaces and keeps the connection, setParameters, read and write use
 * it, and close releases everything. Every call other than open needs an open port.
 */
package xnj.lazydog.usbserialport.usbserialport;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * A CDC ACM serial port: line coding through the control interface, data through bulk transfers.
 */
public class UsbSerialPort {
    /**
     * Request type 0x21 under the USB standard: host to device, class request, addressed to an
     * interface.
     */
    static final int USB_RT_ACM = 0x21;
    static final int SET_LINE_CODING = 0x20;

    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbInterface controlInterface, UsbInterface dataInterface,
                  UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("Device could not be opened");
        }
        // Claimed with force so the port takes the interface even if the system has bound it; if
        // the control claim fails the data claim is not tried.
        if ((controlInterface != null && !connection.claimInterface(controlInterface, true))
                || !connection.claimInterface(dataInterface, true)) {
            throw new IOException("Interfaces could not be claimed");
        }
        // Stored only after both claims succeed.
        this.connection = connection;
    }

    /**
     * Sends SET_LINE_CODING: the baud rate little-endian, then stop bits (0 for 1, 2 for 2),
     * parity (0 none, 1 odd, 2 even, 3 mark, 4 space) and data bits.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Seven bytes: for 115200 = 0x0001C200 the rate bytes are 00 C2 01 00; any stop-bits value
        // other than 2 is sent as 0; parity and data bits are cut to a byte as given.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        // The request is addressed to the control interface's number, or to interface 0 when the
        // device has none.
        int index = controlInterface != null ? controlInterface.getId() : 0;
        if (connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, index, lineCoding,
                lineCoding.length, 5000) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    /**
     * Returns the number of bytes read, 0 when the timeout passes first.
     */
    public int read(byte[] dest, int timeoutMs) throws IOException {
        // A negative result, which bulkTransfer gives on a timeout or an error, becomes 0, so
        // callers cannot tell the two apart.
        return Math.max(connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMs), 0);
    }

    public int write(byte[] src, int timeoutMs) throws IOException {
        int length = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMs);
        // Only a negative result counts as failure; a short write returns the smaller count.
        if (length < 0) {
            throw new IOException("Write failed");
        }
        return length;
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Not open");
        }
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        connection.releaseInterface(dataInterface);
        connection.close();
        // Cleared so a second close throws instead of closing again.
        connection = null;
    }
}
