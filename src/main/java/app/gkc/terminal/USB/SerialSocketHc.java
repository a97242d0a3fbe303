/*
 * Wraps a USB serial port that the caller has already opened. connect marks the port connected and
 * starts a thread that reads it in a loop and passes each chunk to the listener. close is
 * synchronized and keyed on the connected flag, so the port and the device connection are closed
 * once, whether disconnect, the Disconnect broadcast or a read failure gets there first. Because
 * disconnect clears the listener, the events that follow are dropped.
 */
package app.gkc.terminal.USB;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;

import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * One opened USB serial port. The port is open already, so connecting only starts the thread that
 * reads it and reports to the listener; the notification's Disconnect broadcast closes it.
 */
class SerialSocketHc implements Runnable {

    /**
     * The timeout, in milliseconds, passed to each port write.
     */
    private static final int WRITE_WAIT_MILLIS = 2000;

    private final Context context;
    private final UsbDeviceConnection connection;
    private final UsbSerialPort serialPort;
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before disconnect, which clears the field, so the error can still be reported.
            SerialListenerUSB listener = SerialSocketHc.this.listener;
            disconnect();
            if (listener != null)
                listener.onSerialIoError(new IOException("background disconnect"));
        }
    };

    private volatile SerialListenerUSB listener;
    private volatile boolean connected;

    SerialSocketHc(Context context, UsbDeviceConnection connection, UsbSerialPort serialPort) {
        this.context = context;
        this.connection = connection;
        this.serialPort = serialPort;
    }

    void connect(SerialListenerUSB listener) throws IOException {
        this.listener = listener;
        ContextCompat.registerReceiver(context, disconnectReceiver,
                new IntentFilter(ConstantsU.INTENT_ACTION_DISCONNECT), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Set before the thread starts, since run loops only while connected is true.
        connected = true;
        new Thread(this, "SerialSocketHc").start();
    }

    /** Closes the port; what is still read or failing after this is not reported. */
    void disconnect() {
        // Cleared before close, so the read that then fails on the closed port reports nothing.
        listener = null;
        close();
        try {
            context.unregisterReceiver(disconnectReceiver);
        } catch (IllegalArgumentException ignored) {
            // not registered
        }
    }

    void write(byte[] data) throws IOException {
        if (!connected)
            throw new IOException("not connected");
        serialPort.write(data, WRITE_WAIT_MILLIS);
    }

    @Override
    public void run() {
        try {
            byte[] buffer = new byte[1024];
            while (connected) {
                // A timeout of 0 waits with no limit. A count of 0 or less delivers nothing, and
                // the loop reads again.
                int len = serialPort.read(buffer, 0);
                SerialListenerUSB listener = this.listener;
                if (len > 0 && listener != null)
                    listener.onSerialRead(Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            SerialListenerUSB listener = this.listener;
            close();
            if (listener != null)
                listener.onSerialIoError(e);
        }
    }

    private synchronized void close() {
        // Any later call returns here, so the port and connection are closed only once.
        if (!connected)
            return;
        connected = false;
        try {
            serialPort.close();
        } catch (IOException ignored) {
            // closed already
        }
        // The device connection is closed after the port that was opened on it.
        connection.close();
    }
}
