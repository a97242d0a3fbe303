/*
 * Stand-in for the USB serial driver library (com.hoho.android.usbserial), which no registry
 * serves: only the members the terminal calls, written from those calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** Finds the driver of a device by its vendor and product id. */
public class UsbSerialProber {

    private static final int FTDI_VENDOR_ID = 0x0403;

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /** Knows FTDI's USB serial chips (FT232R, FT2232, FT4232H, FT232H, FT-X). */
    public static UsbSerialProber getDefaultProber() {
        ProbeTable table = new ProbeTable();
        for (int productId : new int[] {0x6001, 0x6010, 0x6011, 0x6014, 0x6015})
            table.addProduct(FTDI_VENDOR_ID, productId, FtdiSerialDriver.class);
        return new UsbSerialProber(table);
    }

    /** The driver for the device, or null when the table has none. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = probeTable.drivers.get(device.getVendorId() << 16 | device.getProductId());
        if (driverClass == null)
            return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
