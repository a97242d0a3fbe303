package app.gkc.terminal.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import app.gkc.terminal.AppTest;
import app.gkc.terminal.MediaStoreStandIn;
import app.gkc.terminal.R;

/** The Bluetooth picker, terminal and service; Robolectric's socket stands in for the board. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTerminalTest extends AppTest {

    private BluetoothDevice device;
    private SerialService service;
    private BluetoothSocket board;

    @Before
    public void openPicker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("HC-05");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        service = bindable(SerialService.class);
        start();
        pickDevice(0);
    }

    private void chooseVariant(int tile, int choice) {
        tap(tile);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(choice).performClick());
        idle();
    }

    private void connect() throws Exception {
        chooseVariant(R.id.MSTAR, R.id.Button1);
        menu(R.id.connect);
        waitFor(() -> log().contains("connected\n"));
        board = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private String sent() throws IOException {
        InputStream sink = shadowOf(board).getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        sink.read(data);
        return new String(data);
    }

    private void feed(String text) throws IOException {
        shadowOf(board).getInputStreamFeeder().write(text.getBytes());
        shadowOf(board).getInputStreamFeeder().flush();
    }

    @Test
    public void tilesOpenTheTerminalOfTheChosenBoard() {
        tap(R.id.MSTAR);
        Dialog variants = ShadowDialog.getLatestDialog();
        assertEquals("MSTAR2", ((TextView) variants.findViewById(R.id.Button_tow)).getText().toString());
        variants.findViewById(R.id.Button2).performClick();
        idle();
        Fragment terminal = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(terminal instanceof TerminalFragment);
        assertEquals("00:11:22:33:44:55", terminal.getArguments().getString("device"));
        assertEquals("MSTAR2", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MSTAR2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.MSTAR1).getVisibility());

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        tap(R.id.FIRETV);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("FIRETV", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.FIRETV).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.MSTAR2).getVisibility());
    }

    @Test
    public void connectsAndSendsABoardCommand() throws Exception {
        connect();
        assertEquals("connecting...\nconnected\n", log());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(R.drawable.baseline_bluetooth_connected_green,
                shadowOf(toolbar.getMenu().findItem(R.id.connect).getIcon()).getCreatedFromResId());
        tap(R.id.HELP);
        assertEquals("help\r\n", sent());

        menu(R.id.connect);
        tap(R.id.HELP);
        assertEquals("not connected", ShadowToast.getTextOfLatestToast());
        assertEquals("", sent());
    }

    @Test
    public void timedSequenceSendsItsFollowUps() throws Exception {
        connect();
        tap(R.id.MIRRORON);
        assertEquals("env edit MIRROR_ON0\r\n", sent());
        idleFor(499);
        assertEquals("", sent());
        idleFor(1);
        assertEquals("save\r\n", sent());
        idleFor(500);
        assertEquals("reset\r\n", sent());
    }

    @Test
    public void consoleKeyRepeatsUntilCancelledThenTextModeIsBack() throws Exception {
        connect();
        tap(R.id.Consloe4);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        idleFor(30);
        assertEquals(" \r\n \r\n \r\n", sent());
        wait.cancel();
        idleFor(100);
        assertEquals("", sent());
        tap(R.id.HELP);
        assertEquals("help\r\n", sent());
    }

    @Test
    public void hexModeAndNewlineChoice() throws Exception {
        connect();
        menu(R.id.newline);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tap(R.id.HELP);
        assertEquals("help\r", sent());

        menu(R.id.hex);
        TextView sendText = activity.findViewById(R.id.send_text);
        sendText.setText("4g1 42");
        assertEquals("41 42", sendText.getText().toString());
        tap(R.id.send_btn);
        assertEquals("AB\r", sent());
    }

    @Test
    public void receivedTextJoinsCrLfAcrossReadsAndShowsControlCharacters() throws Exception {
        connect();
        feed("ok\r");
        waitFor(() -> log().endsWith("ok^M"));
        feed("\nnext\u0007");
        waitFor(() -> log().endsWith("connected\nok\nnext^G"));
    }

    @Test
    public void droppedLinkIsReported() throws Exception {
        connect();
        shadowOf(board).getInputStreamFeeder().close();
        waitFor(() -> log().contains("connection lost: "));
        tap(R.id.HELP);
        assertEquals("not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesAndSharesTheLog() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        storageAccess(true);
        connect();
        menu(R.id.save_log);
        String name = media.files.keySet().iterator().next();
        assertTrue(name.matches("mytextfile_\\d{8}_\\d{6}\\.txt"));
        assertEquals("connecting...\nconnected\n", media.content(name));

        menu(R.id.share_log);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void serviceKeepsTheLinkInTheForegroundAndHoldsEventsWhileAway() throws Exception {
        connect();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Constants.NOTIFICATION_CHANNEL, notification.getChannelId());
        assertEquals("app.gkc.terminal.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.pause().stop();
        feed("late\r\n");
        Thread.sleep(200);
        idle();
        controller.start().resume();
        idle();
        assertTrue(log().endsWith("connected\nlate\n"));

        notification.actions[0].actionIntent.send();
        waitFor(() -> log().contains("connection lost: background disconnect"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
