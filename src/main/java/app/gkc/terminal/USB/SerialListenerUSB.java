/*
 * Callbacks for USB serial connect, errors and incoming data, given either as one byte array or as
 * a queue of them.
 */
package app.gkc.terminal.USB;

import java.util.ArrayDeque;

interface SerialListenerUSB
{
    void onSerialConnect      ();
    void onSerialConnectError (Exception e);
    void onSerialRead         (byte[] data);
    void onSerialRead         (ArrayDeque<byte[]> datas);
    void onSerialIoError      (Exception e);
}
