/*
 * Stand-in for the USB serial driver library (com.hoho.android.usbserial), which no registry
 * serves: only the members the terminal calls, written from those calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver for one attached USB serial device and its ports. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
