/*
 * Base class for the Robolectric tests. start() runs MainActivity through its launch lifecycle and
 * keeps controller and activity for subclasses. Static helpers build a USB device, register a
 * service for binding, set the storage app-op and drive the main looper. Instance helpers click
 * views of that activity and then idle the looper so posted work runs before the next assertion.
 * Tests must call start() before any instance helper, and must call bindable or storageAccess
 * before start() for the activity to see them.
 */
package app.gkc.terminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: the app started as Android starts it, and a user's taps. */
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected void start() {
        // setup() drives create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** An FTDI serial adapter, one port per interface, whose packets in are 8 bytes. */
    protected static UsbDevice ftdi(int ports) {
        Parcelable[] interfaces = new Parcelable[ports];
        for (int i = 0; i < ports; i++) {
            // Interface i gets IN endpoint 0x81+2i with an 8-byte max packet and OUT endpoint
            // 0x02+2i with 64 bytes. For ports=2 that gives 0x81/0x02 and 0x83/0x04. The 0x80 bit
            // marks the IN direction.
            UsbInterface usbInterface = new UsbInterface(i, 0, "port" + i, 0xff, 0xff, 0xff);
            usbInterface.setEndpoints(new Parcelable[] {
                    new UsbEndpoint(0x81 + 2 * i, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0),
                    new UsbEndpoint(0x02 + 2 * i, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
            interfaces[i] = usbInterface;
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(interfaces);
        // The product string FT232R is what the device list shows as "USB FT232R". The single
        // configuration carries all interfaces built above.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Every package gets the same serial.
                        return "1";
                    }
                });
    }

    /** A real service that bindService hands to the terminal, as Android would. */
    protected static <T extends Service> T bindable(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        // Registers this instance's onBind(null) binder for the service's ComponentName, so a
        // bindService for that class receives it. It must happen before start() for the activity's
        // bind to find it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
        return service;
    }

    /** All-files access (Android 11+), as the settings screen leaves it. */
    protected static void storageAccess(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        int uid = app.getApplicationInfo().uid;
        ShadowEnvironment.addExternalDir("storage");
        // A denied value maps to MODE_ERRORED, not MODE_IGNORED.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid,
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the link's own thread work until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and a looper idle, about 5 seconds in all. The sleep
        // lets the background thread run, and idle runs the main-thread work it posted. A
        // condition still false after that fails the assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void pickDevice(int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // getChildAt takes the index among laid-out rows, so position must be a row currently on
        // screen.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    protected void tap(int id) {
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    protected void menu(int id) {
        menu(activity.findViewById(R.id.toolbar), id);
    }

    protected void menu(Toolbar toolbar, int id) {
        // Fails when no menu item with that id handles the action.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    protected String log() {
        return ((TextView) activity.findViewById(R.id.receive_text)).getText().toString();
    }
}
