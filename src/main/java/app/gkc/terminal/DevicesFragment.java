/*
 * Builds a list of targets you can connect to and opens the matching board picker when an entry is
 * tapped. Paired Bluetooth devices are listed when an adapter exists and the connect permission
 * allows it. Each port of a USB device that the default or the custom prober recognises gets its
 * own entry, and Wi-Fi is always the last entry. The list is rebuilt on each resume and after the
 * permission answer. A tap puts the target into a Bundle, and open replaces the container's
 * fragment while keeping this list on the back stack.
 */
package app.gkc.terminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;

import app.gkc.terminal.Bluetooth.Button_Fragment_BLE;
import app.gkc.terminal.USB.Button_Fragment_USB;
import app.gkc.terminal.USB.CustomProber;
import app.gkc.terminal.Wi_fi.Wi_FI_Fraagment;

/**
 * The device list: paired Bluetooth devices, each port of each attached USB serial device, and
 * Wi-Fi. An entry opens its link's board picker.
 */
public class DevicesFragment extends ListFragment {

    /**
     * Kept in step with targets: each add to one is matched by an add to the other, so a list
     * position indexes both.
     */
    private final ArrayList<String> names = new ArrayList<>();
    /** Per entry: a Bluetooth address, a USB {device id, port}, or null for Wi-Fi. */
    private final ArrayList<Object> targets = new ArrayList<>();

    /**
     * Registered as a field initializer, since launchers must be registered before the fragment is
     * created. The list is refreshed whatever the answer, so a grant shows the paired devices at
     * once.
     */
    private final ActivityResultLauncher<String> bluetoothPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> refresh());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks only when the permission is missing; below Android 12 bluetoothAllowed is always
        // true, so no request is made.
        if (!bluetoothAllowed())
            bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle("Devices");
        refresh();
    }

    private boolean bluetoothAllowed() {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older versions
        // pass without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    private void refresh() {
        // Both lists are cleared together, so they stay the same length.
        names.clear();
        targets.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, and then no Bluetooth
        // entries are added.
        if (adapter != null && bluetoothAllowed()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                names.add(device.getName() + "\n" + device.getAddress());
                targets.add(device.getAddress());
            }
        }
        UsbManager usbManager = (UsbManager) requireContext().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // probeDevice gives null for a device it does not recognise; the custom prober is then
            // tried.
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
            if (driver == null)
                driver = CustomProber.getCustomProber().probeDevice(device);
            // The driver != null test skips devices that neither prober knows. For example, a
            // driver with 2 ports adds entries for port 0 and port 1.
            for (int port = 0; driver != null && port < driver.getPorts().size(); port++) {
                names.add("USB " + device.getProductName() + "\nport " + port);
                // The device id and port index are read back as [0] and [1] in onListItemClick.
                targets.add(new int[] {device.getDeviceId(), port});
            }
        }
        names.add("Wi-Fi");
        // null marks the Wi-Fi entry; onListItemClick sends anything that is neither a String nor
        // an int[] to the Wi-Fi dialog.
        targets.add(null);
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object target = targets.get(position);
        Bundle args = new Bundle();
        if (target instanceof String) {
            args.putString("device", (String) target);
            open(new Button_Fragment_BLE(), args);
        } else if (target instanceof int[]) {
            // Each baud entry is parsed with Integer.parseInt when it is chosen, so the array must
            // hold plain integers.
            String[] bauds = getResources().getStringArray(R.array.baud_rates);
            new AlertDialog.Builder(requireActivity())
                    .setTitle("Baud rate")
                    .setItems(bauds, (dialog, which) -> {
                        // The arguments are filled only when a rate is chosen, so dismissing the
                        // dialog opens nothing.
                        args.putInt("device", ((int[]) target)[0]);
                        args.putInt("port", ((int[]) target)[1]);
                        args.putInt("baud", Integer.parseInt(bauds[which]));
                        open(new Button_Fragment_USB(), args);
                    })
                    .show();
        } else {
            EditText ip = new EditText(requireContext());
            ip.setId(android.R.id.text1);
            ip.setHint("IP");
            ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            EditText port = new EditText(requireContext());
            port.setId(android.R.id.text2);
            port.setHint("Port");
            port.setInputType(InputType.TYPE_CLASS_NUMBER);
            LinearLayout fields = new LinearLayout(requireContext());
            fields.setOrientation(LinearLayout.VERTICAL);
            fields.addView(ip);
            fields.addView(port);
            new AlertDialog.Builder(requireActivity())
                    .setTitle("Wi-Fi")
                    .setView(fields)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Both values are passed as the raw text of the fields, with no check
                        // here; an empty field gives an empty string.
                        args.putString("ip", ip.getText().toString());
                        args.putString("port", port.getText().toString());
                        open(new Wi_FI_Fraagment(), args);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * replace swaps out whatever is in R.id.fragment. addToBackStack lets Back return to this
     * list, whose onResume then rebuilds it.
     */
    private void open(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "board").addToBackStack(null).commit();
    }
}
