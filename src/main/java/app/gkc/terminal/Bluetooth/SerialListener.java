/*
 * Serial connection callbacks: connect, connect error, I/O error, and data read singly or queued.
 */
package app.gkc.terminal.Bluetooth;

import java.util.ArrayDeque;

interface SerialListener {

    void onSerialConnect();
    void onSerialConnectError(Exception e);
    void onSerialRead(ArrayDeque<byte[]> datas);
    void onSerialIoError(Exception e);

    void onSerialRead(byte[] data);
}
