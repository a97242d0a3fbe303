/*
 * Stand-in for the USB serial driver library (com.hoho.android.usbserial), which no registry
 * serves: only the members the terminal calls, written from those calls.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/** Which driver serves which vendor and product id. */
public class ProbeTable {

    final Map<Integer, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public void addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(vendorId << 16 | productId, driverClass);
    }
}
