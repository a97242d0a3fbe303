/*
 * Connects to a Bluetooth device on a thread of its own, then reads its input in a loop and hands
 * each connect result, chunk of data or failure to the listener given to connect. The listener,
 * socket and connected flag are volatile because the reader thread, the caller of disconnect and
 * the broadcast receiver all touch them. disconnect clears the listener before it closes the
 * socket, so whatever the reader hits afterwards goes unreported.
 */
package app.gkc.terminal.Bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * One RFCOMM link to a paired device over the serial-port profile. It connects and then reads on
 * its own thread, and reports to its listener; the notification's Disconnect broadcast closes it.
 */
class SerialSocket implements Runnable {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothDevice device;
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener is read before disconnect, because disconnect clears the field and the
            // error would otherwise not be reported.
            SerialListener listener = SerialSocket.this.listener;
            disconnect();
            if (listener != null)
                listener.onSerialIoError(new IOException("background disconnect"));
        }
    };

    private volatile SerialListener listener;
    private volatile BluetoothSocket socket;
    private volatile boolean connected;

    SerialSocket(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /** Starts connecting off the main thread; the listener hears how it went. */
    void connect(SerialListener listener) throws IOException {
        // Set before the thread starts, so the first event the thread sends reaches this listener.
        this.listener = listener;
        ContextCompat.registerReceiver(context, disconnectReceiver,
                new IntentFilter(Constants.INTENT_ACTION_DISCONNECT), ContextCompat.RECEIVER_NOT_EXPORTED);
        // connect returns at once; the outcome arrives later, from the new thread, as
        // onSerialConnect or onSerialConnectError.
        new Thread(this, "SerialSocket").start();
    }

    /** Closes the link; what is still read or failing after this is not reported. */
    void disconnect() {
        // Cleared first, so the reader thread that fails on the closed socket finds no listener.
        listener = null;
        connected = false;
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
        socket.getOutputStream().write(data);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
            // Set only after socket.connect returns, so write refuses data until the link is
            // really up.
            connected = true;
        } catch (Exception e) {
            // Captured before close, in the same order as in the read loop below.
            SerialListener listener = this.listener;
            close();
            if (listener != null)
                listener.onSerialConnectError(e);
            return;
        }
        SerialListener listener = this.listener;
        if (listener != null)
            listener.onSerialConnect();
        try {
            // Each read fills up to 1024 bytes, and Arrays.copyOf passes on only the len bytes
            // read, so the buffer can be reused; for example, 5 bytes read become a 5-byte array.
            byte[] buffer = new byte[1024];
            while (true) {
                int len = socket.getInputStream().read(buffer);
                // A negative count means end of stream. It is turned into an IOException so the
                // catch below reports it as a lost link.
                if (len < 0)
                    throw new IOException("end of stream");
                // Read again on each pass, so a disconnect between two reads stops delivery.
                listener = this.listener;
                if (listener != null)
                    listener.onSerialRead(Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            connected = false;
            listener = this.listener;
            close();
            if (listener != null)
                listener.onSerialIoError(e);
        }
    }

    private void close() {
        // The field is taken and nulled before closing, so a later call finds null and skips the
        // close.
        BluetoothSocket socket = this.socket;
        this.socket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
