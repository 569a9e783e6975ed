/*
 * Drives MainActivity end to end on Robolectric with shadowed USB classes: each test starts from
 * the splash, plugs in a CDC device, then works the screen by clicks, touches and spinner choices
 * and checks the views, the toasts and what the shadows record as sent to the device. The shadows
 * keep their state in static fields, so setup clears them, and ToolView's static flags, before
 * every test. Data fed through toRead is checked by waiting with Helpers.until rather than
 * asserting at once.
 */
package xnj.lazydog.usbserialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xnj.lazydog.usbserialport.ShadowSerialUsbDeviceConnection.lineCoding;
import static xnj.lazydog.usbserialport.ShadowSerialUsbDeviceConnection.toRead;
import static xnj.lazydog.usbserialport.ShadowSerialUsbDeviceConnection.written;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSerialUsbManager.class, ShadowSerialUsbDeviceConnection.class})
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    // Has a communication and a CDC data interface, so the prober finds a driver for it.
    final UsbDevice device = Helpers.cdcDevice();
    // Only a vendor-specific interface, so no driver matches it.
    final UsbDevice vendorDevice = Helpers.device("Vendor Device", UsbConstants.USB_CLASS_VENDOR_SPEC);

    @Before
    public void startFromTheSplashAndPlugIn() throws Exception {
        // Static and shared, so a test that turned HEX or auto-send on would otherwise leak into
        // the next.
        ToolView.isHex = false;
        ToolView.isAutoSend = false;
        written.reset();
        toRead.clear();
        lineCoding = null;
        // The shadow manager grants permission unless a test turns this off.
        ShadowSerialUsbManager.userGrants = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Started with the intent the splash fired, as at a real launch.
        controller = Robolectric.buildActivity(MainActivity.class, Helpers.startedBy(splash)).setup();
        main = controller.get();
        // Not yet connected: the waiting circle shows until a device is plugged in.
        assertEquals(View.VISIBLE, main.waitingCircle.getVisibility());
        Helpers.plug(main, device, true);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /** A finger put down on the view at the given fraction of its width, once it is on screen. */
    void touch(View view, float x) {
        // Drawing first gives the view a frame before it gets the touch; x is a fraction of the
        // width, so 0.1 hits the left part and 0.5 the middle.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() * x, view.getHeight() / 2f, 0));
    }

    void click(int id) {
        main.findViewById(id).performClick();
        // Idles the main looper so work posted by the click has run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(String text) {
        main.sendText.setText(text);
        click(R.id.send_button);
    }

    void assertConnected(boolean isConnected) {
        assertEquals(isConnected, main.manager.isConnected);
        assertEquals(isConnected, main.switchButton.isChecked);
        assertEquals(isConnected ? View.GONE : View.VISIBLE, main.waitingCircle.getVisibility());
    }

    @Test
    public void aPluggedInDeviceIsNamedAndConnectedUntilItIsUnplugged() throws Exception {
        assertEquals("Serial Board", main.deviceName.getText().toString());
        assertEquals(main.getString(R.string.permitted), ShadowToast.getTextOfLatestToast());
        assertConnected(true);
        // 9600 is 0x2580, sent little-endian as 80 25 00 00, then stop code 0, parity 0 and 8 data
        // bits.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, lineCoding);

        // A second device that no driver matches must not disturb the open connection: data still
        // arrives and the name stays.
        Helpers.plug(main, vendorDevice, true);
        toRead.add("AB".getBytes());
        Helpers.until(() -> main.received.getText().toString().equals("AB"));
        Helpers.plug(main, vendorDevice, false);
        assertEquals("Serial Board", main.deviceName.getText().toString());
        assertConnected(true);

        // Unplugging the connected device resets the name and the connection.
        Helpers.plug(main, device, false);
        assertEquals(main.getString(R.string.no_device), main.deviceName.getText().toString());
        assertConnected(false);
    }

    @Test
    public void aDeniedPermissionOrADeviceWithoutCdcDataLeavesItUnconnected() {
        Helpers.plug(main, device, false);
        // With no device attached, a vendor-only device is not named.
        Helpers.plug(main, vendorDevice, true);
        assertEquals(main.getString(R.string.no_device), main.deviceName.getText().toString());
        Helpers.plug(main, vendorDevice, false);
        // With permission refused, a CDC device is named but not connected, and the refusal is
        // toasted.
        ShadowSerialUsbManager.userGrants = false;
        Helpers.plug(main, Helpers.device("Other Board", UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_CDC_DATA), true);
        assertEquals("Other Board", main.deviceName.getText().toString());
        assertEquals(main.getString(R.string.not_permitted), ShadowToast.getTextOfLatestToast());
        assertConnected(false);
    }

    @Test
    public void receivedBytesShowAsTextOrWithHexOnAsHexPairs() throws Exception {
        toRead.add("AB\n".getBytes());
        Helpers.until(() -> main.received.getText().toString().equals("AB\n"));
        click(R.id.tab_send);
        // A touch at 0.1 of the tool's width turns HEX on; the tool sits on the Send page, so that
        // tab is shown first.
        touch(main.toolView, 0.1f);
        toRead.add(new byte[] {0x41, 0x0A});
        Helpers.until(() -> main.received.getText().toString().equals("AB\n41 0A "));
        // Five bytes received, three shown as text and two as hex, and nothing sent.
        assertEquals(main.getString(R.string.counts, 5, 0), main.counts.getText().toString());
    }

    @Test
    public void typedTextOrWithHexOnItsHexPairsReachTheDevice() throws Exception {
        click(R.id.tab_send);
        send("hello");
        Helpers.until(() -> written.toString().equals("hello"));
        touch(main.toolView, 0.1f);
        // With HEX on, "48 69" goes out as 0x48 0x69, the text "Hi".
        send("48 69");
        Helpers.until(() -> written.toString().equals("helloHi"));
        // Five bytes of "hello" plus two of "Hi".
        Helpers.until(() -> main.counts.getText().toString().equals(main.getString(R.string.counts, 0, 7)));
    }

    @Test
    public void anEmptyFieldBadHexOrNoConnectionSendsNothingAndSaysSo() throws Exception {
        click(R.id.tab_send);
        send("");
        assertEquals(main.getString(R.string.nothing_to_send), ShadowToast.getTextOfLatestToast());
        touch(main.toolView, 0.1f);
        // Cleared so the next check cannot pass on the toast the empty field gave.
        ShadowToast.reset();
        // G is not a hex digit, so hexToBytes gives null.
        send("4G");
        assertEquals(main.getString(R.string.nothing_to_send), ShadowToast.getTextOfLatestToast());
        Helpers.plug(main, device, false);
        // With no device the manager refuses the bytes, which gives the send-failed toast.
        send("41");
        assertEquals(main.getString(R.string.send_failed), ShadowToast.getTextOfLatestToast());
        // Gives a late write time to show before checking that none happened.
        Thread.sleep(100);
        assertEquals(0, written.size());
    }

    @Test
    public void autoSendSendsTheFieldEverySecondUntilTurnedOff() throws Exception {
        click(R.id.tab_send);
        main.sendText.setText("x");
        // A touch in the middle of the tool turns auto-send on, which first sends one loopMs
        // later.
        touch(main.toolView, 0.5f);
        for (String expected : new String[] {"x", "xx"}) {
            // Each idle for one period runs one autoSend, which sends once and reposts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.toolView.loopMs));
            Helpers.until(() -> written.toString().equals(expected));
        }
        touch(main.toolView, 0.5f);
        // After the second touch turns it off, three more seconds of idling send nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(100);
        assertEquals("xx", written.toString());
    }

    @Test
    public void eachSettingReachesTheDeviceAsANewLineCoding() {
        click(R.id.tab_settings);
        // 115200 is 0x0001C200, so the rate bytes are 00 C2 01 00; the other settings keep their
        // values.
        select(R.id.baud_rate, "115200");
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0, 0, 0, 8}, lineCoding);
        select(R.id.data_bits, "7");
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0, 0, 0, 7}, lineCoding);
        // Stop bits 2 is the only value sent as code 2.
        select(R.id.stop_bits, "2");
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0, 2, 0, 7}, lineCoding);
        // Even is at position 2, sent as parity code 2.
        select(R.id.parity, "Even");
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0, 2, 2, 7}, lineCoding);
    }

    void select(int id, String value) {
        Spinner spinner = main.findViewById(id);
        String[] values = new String[spinner.getCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = spinner.getItemAtPosition(i).toString();
        }
        // Picks the entry by its text and idles so the selection listener runs.
        spinner.setSelection(Arrays.asList(values).indexOf(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSwitchDisconnectsAndConnectsAgain() {
        // Touching the middle of the switch turns it off and disconnects.
        touch(main.switchButton, 0.5f);
        assertConnected(false);
        // Cleared so the check below proves that reconnecting sends the line coding again.
        lineCoding = null;
        touch(main.switchButton, 0.5f);
        assertConnected(true);
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, lineCoding);
        // Off, then another device is plugged in: closing the screen (destroy()) must still work.
        touch(main.switchButton, 0.5f);
        Helpers.plug(main, vendorDevice, true);
    }

    @Test
    public void eachTabShowsItsPageAndMovesTheHighlight() {
        int[] tabs = {R.id.tab_receive, R.id.tab_send, R.id.tab_settings};
        // Tabs are visited in the order 1, 2, 0, so every page is both hidden and shown; the
        // highlight target is (2 * tab + 1) / 6, e.g. 0.5 for tab 1.
        for (int tab : new int[] {1, 2, 0}) {
            click(tabs[tab]);
            for (int page = 0; page < 3; page++) {
                assertEquals(page == tab, main.pages[page].getVisibility() == View.VISIBLE);
            }
            assertEquals((2 * tab + 1) / 6f, main.rectView.rect_x_ratio_set, 1e-6f);
        }
    }
}
