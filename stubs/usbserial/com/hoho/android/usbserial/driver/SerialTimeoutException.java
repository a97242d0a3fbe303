/*
 * Stand-in for the USB serial driver library (com.hoho.android.usbserial), which no registry
 * serves: only the members the terminal calls, written from those calls.
 */
package com.hoho.android.usbserial.driver;

import java.io.InterruptedIOException;

/** A write the device did not take in time. */
public class SerialTimeoutException extends InterruptedIOException {

    public SerialTimeoutException(String message) {
        super(message);
    }
}
