/*
 * Drives the Wi-Fi terminal under Robolectric. Each test picks device 0, types the loopback
 * address and a port into the address dialog, and picks a board. It then works the terminal's
 * toolbar menu while a local ServerSocket plays the board's side of the link. listen() opens the
 * server before each test, and close() afterwards shuts the app's static link, the accepted socket
 * and the server. connect() is the shared path to an open link whose log has been checked, and
 * received() reads what the app sent to the board.
 */
package app.gkc.terminal.Wi_fi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.gkc.terminal.AppTest;
import app.gkc.terminal.MediaStoreStandIn;
import app.gkc.terminal.R;

/** The Wi-Fi picker and terminal; a ServerSocket on 127.0.0.1 stands in for the board. */
@RunWith(RobolectricTestRunner.class)
public class WifiTerminalTest extends AppTest {

    private ServerSocket server;
    private Socket board;
    private Toolbar toolbar;

    @Before
    public void listen() throws Exception {
        // Port 0 makes the system choose a free port, which connect() reads back with
        // getLocalPort; the backlog of 1 covers the single link the app opens.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        start();
    }

    @After
    public void close() throws Exception {
        // wifiTask is a static field, so it outlives the test instance; disconnecting it here
        // keeps one test's open link from reaching the next.
        if (Terminal_Wi_fi.wifiTask != null)
            Terminal_Wi_fi.wifiTask.disconnect();
        if (board != null)
            board.close();
        server.close();
    }

    private void openTerminal(String port) {
        pickDevice(0);
        // The address dialog is taken as the latest dialog shown after picking device 0; text1
        // takes the host and text2 the port, both as plain text, so the port need not be a number
        // at this point.
        AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) address.findViewById(android.R.id.text1)).setText("127.0.0.1");
        ((EditText) address.findViewById(android.R.id.text2)).setText(port);
        address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(R.id.HISILCON);
        Fragment terminal = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Kept in a field so the tests' menu() calls go to the terminal fragment's own toolbar.
        toolbar = terminal.getView().findViewById(R.id.toolbar);
    }

    private void connect() throws Exception {
        openTerminal(String.valueOf(server.getLocalPort()));
        menu(toolbar, R.id.connect);
        // accept() blocks until the app dials in after the connect menu item, so the greeting
        // below is written only to an open link.
        board = server.accept();
        board.getOutputStream().write("hello\r\n".getBytes());
        // The board sends hello with CR LF, while the log is expected to end in hello and LF
        // alone; waiting for that ending keeps the exact assertion from racing the app's reader.
        waitFor(() -> log().endsWith("hello\n"));
        assertEquals("Attempting to connect...\nConnect\nhello\n", log());
    }

    private String received(int length) throws Exception {
        byte[] data = new byte[length];
        InputStream in = board.getInputStream();
        // A single read may return fewer bytes than asked, so the loop repeats until all length
        // bytes are in.
        for (int n = 0; n < length; )
            n += in.read(data, n, length - n);
        // ISO-8859-1 maps each byte to one char, so the string has exactly length characters.
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void addressOpensTheBoardPicker() {
        openTerminal("2323");
        Fragment terminal = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(terminal instanceof Terminal_Wi_fi);
        assertEquals("127.0.0.1", terminal.getArguments().getString("ip"));
        assertEquals("2323", terminal.getArguments().getString("port"));
        assertEquals("HISILICON", terminal.getArguments().getString("board"));
    }

    @Test
    public void connectsSendsAndDisconnects() throws Exception {
        connect();
        tap(R.id.REHIl2);
        // 14 bytes is "recovery yes" (12 characters) plus CR and LF.
        assertEquals("recovery yes\r\n", received(14));
        tap(R.id.Console1);
        idleFor(20);
        ShadowDialog.getLatestDialog().cancel();
        // Eight bytes are four CR LF pairs, expected after tapping Console1, idling and cancelling
        // the dialog it shows.
        assertEquals("\r\n\r\n\r\n\r\n", received(8));

        // With the link open, the same connect item now disconnects it.
        menu(toolbar, R.id.connect);
        assertTrue(log().endsWith("Disconnected\nDisconnect\n"));
    }

    @Test
    public void linkEndsWhenTheBoardClosesIt() throws Exception {
        connect();
        // Shutting down only the output gives the app end of stream while the board can still
        // read. The -1 read proves the app then closed its side, and the 5000 ms timeout turns a
        // hang into a failure.
        board.shutdownOutput();
        board.setSoTimeout(5000);
        assertEquals(-1, board.getInputStream().read());
        idle();
        assertTrue(log().endsWith("hello\nSOCKET_DISCONNECTED\n"));
    }

    @Test
    public void leavingTheTerminalClosesTheLink() throws Exception {
        connect();
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        board.setSoTimeout(5000);
        // The same -1 check: leaving the terminal by back press must close the socket.
        assertEquals(-1, board.getInputStream().read());
    }

    @Test
    public void portThatIsNoNumberIsRefused() {
        openTerminal("23a");
        menu(toolbar, R.id.connect);
        // "23a" is refused before any socket opens, so this error line is the whole log.
        assertEquals("Invalid address/port!\n", log());
    }

    @Test
    public void saveAsksForStorageAccessFirstThenSaves() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        // Access is denied first, so save_log must send the user to the all-files-access settings
        // instead of writing; the empty media.files shows nothing was saved yet.
        storageAccess(false);
        connect();
        menu(toolbar, R.id.save_log);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertTrue(media.files.isEmpty());

        storageAccess(true);
        // Granting access and then returning RESULT_OK for that settings request lets the save go
        // on; the first file written holds the log text connect() asserted.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        idle();
        assertEquals("Attempting to connect...\nConnect\nhello\n", media.content(media.files.keySet().iterator().next()));
    }
}
