/*
 * Stand-in for the USB serial driver library (com.hoho.android.usbserial), which no registry
 * serves: only the members the terminal calls, written from those calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.EnumSet;

/** One serial port of a USB device. */
public interface UsbSerialPort {

    int PARITY_NONE = 0;

    enum ControlLine { RTS, CTS, DTR, DSR, CD, RI }

    /** Claims the port's interface on an open connection. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the port; its connection stays open. */
    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Waits for one packet (timeout 0: for ever) and returns its payload length, 0 on timeout. */
    int read(byte[] dest, int timeout) throws IOException;

    /** Writes all of src; SerialTimeoutException when the device takes no more. */
    void write(byte[] src, int timeout) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void setBreak(boolean value) throws IOException;

    EnumSet<ControlLine> getControlLines() throws IOException;

    EnumSet<ControlLine> getSupportedControlLines() throws IOException;
}
