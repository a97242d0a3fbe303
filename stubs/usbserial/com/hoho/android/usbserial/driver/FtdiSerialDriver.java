/*
 * Stand-in for the USB serial driver library (com.hoho.android.usbserial), which no registry
 * serves: only the members the terminal calls, written from those calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * FTDI USB serial chips: one port per interface, bytes through its bulk endpoints, settings and
 * modem lines through FTDI's vendor control requests. Each packet read starts with two modem
 * status bytes.
 */
public class FtdiSerialDriver implements UsbSerialDriver {

    private static final int REQUEST_OUT = 0x40, REQUEST_IN = 0xC0;
    private static final int RESET = 0, MODEM_CTRL = 1, SET_BAUD_RATE = 3, SET_DATA = 4, GET_MODEM_STATUS = 5;
    private static final int DTR_ON = 0x0101, DTR_OFF = 0x0100, RTS_ON = 0x0202, RTS_OFF = 0x0200;
    private static final int BREAK_ON = 0x4000;
    private static final int CONTROL_TIMEOUT = 5000;
    private static final int STATUS_BYTES = 2;
    /** Eighths of the divisor, as FTDI codes them. */
    private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public FtdiSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++)
            ports.add(new FtdiSerialPort(i));
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private class FtdiSerialPort implements UsbSerialPort {

        private final int portNumber;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint, writeEndpoint;
        private UsbRequest readRequest;
        private int dataConfig;
        private boolean dtr, rts;

        FtdiSerialPort(int portNumber) {
            this.portNumber = portNumber;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null)
                throw new IOException("already open");
            usbInterface = device.getInterface(portNumber);
            if (!connection.claimInterface(usbInterface, true))
                throw new IOException("could not claim interface " + portNumber);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    readEndpoint = endpoint;
                else
                    writeEndpoint = endpoint;
            }
            if (readEndpoint == null || writeEndpoint == null) {
                connection.releaseInterface(usbInterface);
                throw new IOException("no bulk endpoints");
            }
            this.connection = connection;
            control(RESET, 0, index());
            readRequest = new UsbRequest();
            readRequest.initialize(connection, readEndpoint);
        }

        @Override
        public void close() throws IOException {
            if (connection == null)
                throw new IOException("already closed");
            readRequest.close();
            // Only the interface is released and the UsbDeviceConnection stays open, unlike the
            // library, whose close also closes the connection it was given.
            connection.releaseInterface(usbInterface);
            connection = null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            int value, index = 0;
            if (baudRate >= 3000000) {
                value = 0;
            } else {
                // A baud rate of 0 throws ArithmeticException here and a negative one passes
                // unchecked, whereas the library rejects a rate of zero or less with
                // IllegalArgumentException.
                int eighths = (24000000 + baudRate / 2) / baudRate;
                int code = FRACTION_CODES[eighths & 7];
                value = eighths >> 3 | (code & 3) << 14;
                index = code >> 2;
            }
            index = device.getInterfaceCount() > 1 ? index << 8 | index() : index;
            control(SET_BAUD_RATE, value, index);
            dataConfig = dataBits | parity << 8 | (stopBits == 2 ? 2 : 0) << 11;
            control(SET_DATA, dataConfig, index());
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection connection = checkOpen();
            ByteBuffer packet = ByteBuffer.allocate(readEndpoint.getMaxPacketSize());
            if (!readRequest.queue(packet))
                throw new IOException("read failed");
            UsbRequest done;
            try {
                done = timeout > 0 ? connection.requestWait(timeout) : connection.requestWait();
            } catch (TimeoutException e) {
                readRequest.cancel();
                return 0;
            }
            if (done != readRequest)
                throw new IOException("read failed");
            int length = Math.min(packet.position() - STATUS_BYTES, dest.length);
            if (length <= 0)
                return 0;
            System.arraycopy(packet.array(), STATUS_BYTES, dest, 0, length);
            return length;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection connection = checkOpen();
            int offset = 0;
            while (offset < src.length) {
                int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
                int written = connection.bulkTransfer(writeEndpoint, src, offset, length, timeout);
                if (written <= 0)
                    throw new SerialTimeoutException("wrote " + offset + " of " + src.length + " bytes");
                offset += written;
            }
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            control(MODEM_CTRL, value ? DTR_ON : DTR_OFF, index());
            dtr = value;
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            control(MODEM_CTRL, value ? RTS_ON : RTS_OFF, index());
            rts = value;
        }

        @Override
        public void setBreak(boolean value) throws IOException {
            control(SET_DATA, value ? dataConfig | BREAK_ON : dataConfig, index());
        }

        @Override
        public EnumSet<ControlLine> getControlLines() throws IOException {
            byte[] status = new byte[2];
            if (checkOpen().controlTransfer(REQUEST_IN, GET_MODEM_STATUS, 0, index(), status, status.length, CONTROL_TIMEOUT) != status.length)
                throw new IOException("could not read the modem status");
            EnumSet<ControlLine> lines = EnumSet.noneOf(ControlLine.class);
            if (rts) lines.add(ControlLine.RTS);
            if (dtr) lines.add(ControlLine.DTR);
            if ((status[0] & 0x10) != 0) lines.add(ControlLine.CTS);
            if ((status[0] & 0x20) != 0) lines.add(ControlLine.DSR);
            if ((status[0] & 0x40) != 0) lines.add(ControlLine.RI);
            if ((status[0] & 0x80) != 0) lines.add(ControlLine.CD);
            return lines;
        }

        @Override
        public EnumSet<ControlLine> getSupportedControlLines() {
            return EnumSet.allOf(ControlLine.class);
        }

        private int index() {
            return portNumber + 1;
        }

        private UsbDeviceConnection checkOpen() throws IOException {
            UsbDeviceConnection connection = this.connection;
            if (connection == null)
                throw new IOException("port not open");
            return connection;
        }

        private void control(int request, int value, int index) throws IOException {
            if (checkOpen().controlTransfer(REQUEST_OUT, request, value, index, null, 0, CONTROL_TIMEOUT) < 0)
                throw new IOException("control request " + request + " failed");
        }
    }
}
