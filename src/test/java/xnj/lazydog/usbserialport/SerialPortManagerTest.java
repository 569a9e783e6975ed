package xnj.lazydog.usbserialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static xnj.lazydog.usbserialport.ShadowSerialUsbDeviceConnection.lineCoding;
import static xnj.lazydog.usbserialport.ShadowSerialUsbDeviceConnection.toRead;
import static xnj.lazydog.usbserialport.ShadowSerialUsbDeviceConnection.written;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import xnj.lazydog.usbserialport.usbserialport.SerialPortManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSerialUsbManager.class, ShadowSerialUsbDeviceConnection.class})
public class SerialPortManagerTest {
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    final Application app = RuntimeEnvironment.getApplication();
    final SerialPortManager.SerialPortOptions options = SerialPortManager.getDefaultOptions();
    SerialPortManager manager;

    @Before
    public void start() {
        written.reset();
        toRead.clear();
        lineCoding = null;
        ShadowSerialUsbManager.userGrants = true;
        manager = new SerialPortManager(app, new SerialPortManager.SerialPortListener() {
            public void onDataRecv(byte[] data, int len) { events.add("recv:" + new String(data, 0, len)); }
            public void onDataSent(byte[] data) { events.add("sent:" + new String(data)); }
            public void onDeviceAttached(String portName) { events.add("attached:" + portName); }
            public void onDeviceDetached() { events.add("detached"); }
            public void onStateChanged(boolean isConnected) { events.add("state:" + isConnected); }
            public void onDevicePermitted(boolean isPermitted) { events.add("permitted:" + isPermitted); }
        }, options);
    }

    @After
    public void destroy() {
        manager.destroy(app);
    }

    String next() throws InterruptedException {
        return events.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void aPermittedDeviceConnectsReceivesSendsTakesNewParametersAndDetaches() throws Exception {
        UsbDevice device = Helpers.cdcDevice();
        Helpers.plug(app, device, true);
        assertEquals("attached:Serial Board", next());
        assertEquals("permitted:true", next());
        assertEquals("state:true", next());
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, lineCoding);

        toRead.add("hi".getBytes());
        assertEquals("recv:hi", next());
        assertTrue(manager.pushByteArray("ok".getBytes()));
        assertEquals("sent:ok", next());
        assertEquals("ok", written.toString());

        options.baudRateInt = 115200;
        options.dataBitsInt = 7;
        options.stopBitsInt = 2;
        options.parityInt = 1;
        manager.updateParameters();
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0, 2, 1, 7}, lineCoding);

        Helpers.plug(app, device, false);
        assertEquals("detached", next());
        assertEquals("state:false", next());
        assertFalse(manager.pushByteArray("ok".getBytes()));
    }

    @Test
    public void aDeviceWithoutCdcDataOrWithoutPermissionStaysUnconnected() throws Exception {
        Helpers.plug(app, Helpers.device("Vendor Device", 0xff), true);
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));

        ShadowSerialUsbManager.userGrants = false;
        Helpers.plug(app, Helpers.cdcDevice(), true);
        assertEquals("attached:Serial Board", next());
        assertEquals("permitted:false", next());
        assertFalse(manager.isConnected);
        assertNull(lineCoding);
    }
}
