/*
 * Robolectric tests of the USB picker and terminal, with a UsbManager shadow installed through
 * @Config. A test adds an ftdi device, starts the activity, picks a port row, a baud row and a
 * board tile, then connects from the menu. The shadow keeps the permission PendingIntent without
 * acting on it and refuses openDevice until permission is granted. connect() therefore grants
 * through a re-added device and a broadcast. The shadow's two static fields are shared by all
 * tests and cleared in @Before.
 */
package app.gkc.terminal.USB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.InputStream;

import app.gkc.terminal.AppTest;
import app.gkc.terminal.R;

/** The USB picker and terminal; Robolectric's USB shadows stand in for an FTDI board (8-byte packets). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTerminalTest.AndroidUsbManager.class)
public class UsbTerminalTest extends AppTest {

    /** As Android: no connection without the user's permission; keeps the request and what it opened. */
    @Implements(UsbManager.class)
    public static class AndroidUsbManager extends ShadowUsbManager {
        /**
         * Holds the connection last returned by openDevice. sent() reads it, so it needs a
         * successful connect first.
         */
        static UsbDeviceConnection opened;
        /**
         * requestPermission only stores this intent. The test answers it itself through grant().
         */
        static PendingIntent asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent answer) {
            asked = answer;
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Without permission no connection is made and opened keeps its previous value.
            return hasPermission(device) ? opened = super.openDevice(device) : null;
        }
    }

    private UsbManager usbManager;

    @Before
    public void plugIn() {
        // Cleared so a connection or request from an earlier test can't satisfy this test's
        // assertions.
        AndroidUsbManager.opened = null;
        AndroidUsbManager.asked = null;
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Registered before start() so the USB terminal's bind finds SerialServiceHc.
        bindable(SerialServiceHc.class);
    }

    private void openTerminal(UsbDevice device, int entry, int baud) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        start();
        pickDevice(entry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, baud, baud);
        idle();
        tap(R.id.HISILCON);
    }

    private void connect() throws Exception {
        // One port, row 0, baud row 4.
        openTerminal(ftdi(1), 0, 4);
        menu(R.id.connect);
        // Tapping connect alone must not open the device, only ask for permission.
        assertNull(AndroidUsbManager.opened);
        assertEquals(activity.getPackageName(), shadowOf(AndroidUsbManager.asked).getSavedIntent().getPackage());
        controller.pause(); // the system's permission prompt covers the terminal
        // Permission is given while the activity is paused and the result is checked after resume.
        grant(true);
        controller.resume();
        waitFor(() -> log().endsWith("connected\n"));
        assertEquals("connected\n", log());
    }

    private void grant(boolean granted) {
        // Re-adding the device with granted=true gives the permission. The broadcast then carries
        // the same answer in EXTRA_PERMISSION_GRANTED.
        shadowOf(usbManager).addOrUpdateUsbDevice(ftdi(1), granted);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("app.gkc.terminal.GRANT_USB")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    private String sent() throws IOException {
        // Reads exactly what is available, which drains the stream. Each call returns only bytes
        // written since the previous call, and "" when none were.
        InputStream out = shadowOf(AndroidUsbManager.opened).getOutgoingDataStream();
        byte[] data = new byte[out.available()];
        out.read(data);
        return new String(data);
    }

    @Test
    public void portAndBaudOpenTheTerminalOfTheChosenBoard() {
        shadowOf(usbManager).addOrUpdateUsbDevice(ftdi(1), false);
        start();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("USB FT232R\nport 0", list.getAdapter().getItem(0));
        pickDevice(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        idle();
        tap(R.id.REALTEK);
        ShadowDialog.getLatestDialog().findViewById(R.id.Button2).performClick();
        idle();
        Fragment terminal = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(terminal instanceof TerminalFragmentUSB);
        // ftdi(1) builds a new object each call, but with the same device name, so its id matches
        // the one passed to the terminal.
        assertEquals(ftdi(1).getDeviceId(), terminal.getArguments().getInt("device"));
        assertEquals(0, terminal.getArguments().getInt("port"));
        assertEquals(115200, terminal.getArguments().getInt("baud"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.REALTEKTCL).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.REALTEK).getVisibility());
    }

    @Test
    public void connectsAfterPermissionThenSendsAndReceives() throws Exception {
        connect();
        tap(R.id.REHIl1);
        assertEquals("rec\r\n", sent());
        // The 8 bytes fill one 8-byte packet. The log must end with "ok\nxy": the leading 0x01
        // 0x60 must not appear, and CR LF must show as one newline.
        shadowOf(AndroidUsbManager.opened).writeIncomingData(new byte[] {0x01, 0x60, 'o', 'k', '\r', '\n', 'x', 'y'});
        waitFor(() -> log().endsWith("connected\nok\nxy"));

        menu(R.id.connect);
        tap(R.id.REHIl1);
        assertEquals("not connected", ShadowToast.getTextOfLatestToast());
        assertEquals("", sent());
    }

    @Test
    public void connectFailuresAreReported() throws Exception {
        // Baud row 0 here, unlike connect().
        openTerminal(ftdi(1), 0, 0);
        menu(R.id.connect);
        grant(false);
        assertTrue(log().endsWith("connection failed: permission denied\n"));

        menu(R.id.connect);
        // The device is removed between the two connect taps, so the second tap must report that
        // it is gone.
        shadowOf(usbManager).removeUsbDevice(ftdi(1));
        menu(R.id.connect);
        assertTrue(log().endsWith("connection failed: device not found\n"));
    }

    @Test
    public void portMissingFromTheDeviceIsReported() {
        // Row 1 is the second port of the two-port device.
        openTerminal(ftdi(2), 1, 0);
        // Re-registers the device with a single interface and permission granted, so port 1 no
        // longer exists when connecting.
        shadowOf(usbManager).addOrUpdateUsbDevice(ftdi(1), true);
        menu(R.id.connect);
        assertTrue(log().endsWith("connection failed: not enough ports at device\n"));
    }

    @Test
    public void controlLinesShowAndRtsAndBreakReachThePort() throws Exception {
        connect();
        menu(R.id.controlLines);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controlLines).getVisibility());
        ToggleButton rts = activity.findViewById(R.id.controlLineRts);
        assertFalse(rts.isChecked());
        rts.performClick();
        // Lets posted work after the click run before the toggle state is read.
        idleFor(200);
        assertTrue(rts.isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.controlLineDtr)).isChecked());

        menu(R.id.sendBreak);
        assertTrue(log().endsWith("send BREAK\n"));
    }

    @Test
    public void hc05WriteNeedsNameAndPasswordThenSendsTheSettings() throws Exception {
        connect();
        tap(R.id.write);
        // An empty name sets an error on the field and sends nothing.
        assertEquals("Enter name", ((EditText) activity.findViewById(R.id.send_value)).getError().toString());
        assertEquals("", sent());

        ((EditText) activity.findViewById(R.id.send_value)).setText("BOARD");
        ((EditText) activity.findViewById(R.id.send_password)).setText("1234");
        ((Spinner) activity.findViewById(R.id.send_buatrate)).setSelection(4);
        tap(R.id.write);
        // Only the name line goes out at once.
        assertEquals("AT+NAME=BOARD\r\n", sent());
        idleFor(8000);
        // After 8000 ms the password and UART lines, each followed by an extra CR LF, have also
        // been sent.
        assertEquals("AT+PSWD=\"1234\"\r\n\r\nAT+UART=115200,0,0\r\n\r\n", sent());
        tap(R.id.read);
        // Reading sends all three queries at once, without the delay that writing uses.
        assertEquals("AT+NAME?\r\nAT+PSWD?\r\nAT+UART?\r\n", sent());
    }
}
