/*
 * Checks MainActivity's device list. One test fills one bonded Bluetooth device and a two-port
 * FTDI device before start(), then checks the rows and that row 0 opens Button_Fragment_BLE with
 * the address. The other enters the Wi-Fi row, opens a board, backs out twice, then opens a
 * Bluetooth board and checks that the toolbar still shows the connect item.
 */
package app.gkc.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.gkc.terminal.Bluetooth.Button_Fragment_BLE;
import app.gkc.terminal.Bluetooth.SerialService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void deviceListShowsBluetoothUsbAndWifi() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("HC-05");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // ftdi(2) has two interfaces, so it yields two list rows. false means permission is not
        // granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(ftdi(2), false);
        start();
        ListView list = activity.findViewById(android.R.id.list);
        // 4 = one bonded device + two USB ports + one Wi-Fi row, expected in the order Bluetooth,
        // USB per port, Wi-Fi last.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("HC-05\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        assertEquals("USB FT232R\nport 0", list.getAdapter().getItem(1));
        assertEquals("USB FT232R\nport 1", list.getAdapter().getItem(2));
        assertEquals("Wi-Fi", list.getAdapter().getItem(3));
        pickDevice(0);
        Fragment picker = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(picker instanceof Button_Fragment_BLE);
        assertEquals("00:11:22:33:44:55", picker.getArguments().getString("device"));
    }

    @Test
    public void terminalsAfterTheWifiTerminalKeepTheirMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // Registered before start() so the terminal's bind finds SerialService.
        bindable(SerialService.class);
        start();
        // With no USB device, row 0 is the Bluetooth device and row 1 is Wi-Fi.
        pickDevice(1);
        AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) address.findViewById(android.R.id.text1)).setText("127.0.0.1");
        ((EditText) address.findViewById(android.R.id.text2)).setText("23");
        // The host and port are typed into text1 and text2 before confirming.
        address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(R.id.MLOGIC);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Two back presses are expected to return to the device list, since row 0 is picked next.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        pickDevice(0);
        tap(R.id.HISILCON);
        assertEquals("HISILICON", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The connect item must still be visible after a Wi-Fi terminal was opened earlier.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.connect).isVisible());
    }
}
