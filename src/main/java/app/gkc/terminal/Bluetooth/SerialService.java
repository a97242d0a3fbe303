package app.gkc.terminal.Bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.function.Consumer;

import app.gkc.terminal.R;

/**
 * Holds the Bluetooth link for the terminal, started and bound. It is the socket's listener: every
 * event goes to the attached fragment on the main thread, and the events that come while none is
 * attached wait for the next attach, reads in a row as one batch. While connected it runs in the
 * foreground with a notification whose Disconnect action closes the link.
 */
public class SerialService extends Service implements SerialListener {

    class SerialBinder extends Binder {
        SerialService getService() {
            return SerialService.this;
        }
    }

    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    private final IBinder binder = new SerialBinder();
    private final ArrayDeque<Consumer<SerialListener>> queue = new ArrayDeque<>();
    /** The reads that wait at the end of the queue, so that the next read joins them. */
    private ArrayDeque<byte[]> queuedReads;

    private SerialSocket socket;
    private SerialListener listener;
    private boolean connected;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    public void connect(SerialSocket socket) throws IOException {
        socket.connect(this);
        this.socket = socket;
        connected = true;
        startForeground(Constants.NOTIFY_MANAGER_START_FOREGROUND_SERVICE, notification());
    }

    public void disconnect() {
        connected = false;
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
        stopForeground(true);
    }

    public void write(byte[] data) throws IOException {
        if (!connected)
            throw new IOException("not connected");
        socket.write(data);
    }

    /** Hands over, in order, what came while no fragment was attached. Main thread only. */
    public void attach(SerialListener listener) {
        this.listener = listener;
        queuedReads = null;
        while (!queue.isEmpty() && this.listener == listener)
            queue.poll().accept(listener);
    }

    public void detach() {
        listener = null;
    }

    private Notification notification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, "Background service", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent open = new Intent().setClassName(this, Constants.INTENT_CLASS_MAIN_ACTIVITY)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent disconnect = new Intent(Constants.INTENT_ACTION_DISCONNECT).setPackage(getPackageName());
        return new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.baseline_bluetooth_connected_green)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("Connected")
                .setContentIntent(PendingIntent.getActivity(this, 1, open, PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, "Disconnect", PendingIntent.getBroadcast(this, 1, disconnect, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    private void post(Consumer<SerialListener> event) {
        mainLooper.post(() -> {
            if (listener != null) {
                event.accept(listener);
            } else {
                queuedReads = null;
                queue.add(event);
            }
        });
    }

    /*
     * SerialListener: called by the socket, mostly from its thread.
     */
    @Override
    public void onSerialConnect() {
        post(SerialListener::onSerialConnect);
    }

    @Override
    public void onSerialConnectError(Exception e) {
        post(l -> l.onSerialConnectError(e));
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
        post(l -> l.onSerialRead(datas));
    }

    @Override
    public void onSerialRead(byte[] data) {
        mainLooper.post(() -> {
            if (listener != null) {
                listener.onSerialRead(data);
            } else {
                if (queuedReads == null) {
                    ArrayDeque<byte[]> reads = queuedReads = new ArrayDeque<>();
                    queue.add(l -> l.onSerialRead(reads));
                }
                queuedReads.add(data);
            }
        });
    }

    @Override
    public void onSerialIoError(Exception e) {
        post(l -> l.onSerialIoError(e));
    }
}
