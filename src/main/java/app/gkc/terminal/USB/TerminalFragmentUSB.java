/*
 * Drives a USB serial console screen: it finds the device and port chosen by the caller, asks for
 * USB permission when needed, opens the port and hands it to a bound background service, then
 * shows incoming bytes and sends typed text or fixed command strings. Control flows from a menu
 * tap into connect(), which may stop to ask for permission and resume through connect(Boolean)
 * when the permission broadcast arrives. Once connected turns True, send() writes through the
 * service, and the listener callbacks feed receive() and status(). The fields connected,
 * hexEnabled and newline are shared by every send path, including the delayed handler chains and
 * the repeating hex loops started from onCreateView. A nested ControlLines helper polls and
 * toggles the modem lines while enabled, and the menu can also save or share the received text
 * after a storage-permission round trip.
 */
package app.gkc.terminal.USB;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.gkc.terminal.Bluetooth.TextUtil;
import app.gkc.terminal.R;

import com.hoho.android.usbserial.driver.SerialTimeoutException;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;

/**
 * Terminal screen for one USB serial port. It binds to SerialServiceHc, receives the port data
 * through SerialListenerUSB, and turns button clicks into command strings sent to the board.
 */
public class TerminalFragmentUSB extends Fragment implements ServiceConnection, SerialListenerUSB, View.OnClickListener {
    /**
     * Tracks the link state: Pending is set in connect() just before the port is opened, True only
     * by onSerialConnect, and False by disconnect(); send() and the control-line helper act only
     * in True.
     */
    private enum Connected { False, Pending, True }

    /**
     * Action of the USB permission broadcast; connect() builds its pending intent with it and the
     * receiver below matches on it, so both sides must use this same string.
     */
    private static final String INTENT_ACTION_GRANT_USB = "app.gkc.terminal.GRANT_USB";

    /**
     * Read once from the fragment arguments in onCreate; deviceId is matched against attached
     * UsbDevice ids, and portNum indexes the driver's port list, so it must be below that list's
     * size.
     */
    private int deviceId, portNum, baudRate;
    /**
     * Set in connect() once a driver and port are found, and used afterwards for BREAK and the
     * modem lines; it stays null until a connect attempt gets that far.
     */
    private UsbSerialPort usbSerialPort;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so the connect
     * menu action checks it before starting a connection.
     */
    private SerialServiceHc service;

    /**
     * Holds received data and status lines; receive() may delete its last two characters when a CR
     * LF pair is split across read calls.
     */
    private TextView receiveText;
    private TextView sendText;
    private TextUtil.HexWatcher hexWatcher;

    private Connected connected = Connected.False;
    /**
     * True while the next connect tap may start a connection; cleared when connect is queued and
     * set again on disconnect, so a second tap cannot open the port twice.
     */
    private boolean initialStart = true;
    /**
     * Switches send() between plain text and hex input; the menu toggles it, and the repeating
     * console loops force it on while they run and off when they end or are cancelled.
     */
    private boolean hexEnabled = false;
    private boolean controlLinesEnabled = false;
    /**
     * Remembers that the last received fragment ended in a lone CR, so receive() can merge it with
     * an LF that starts the next fragment.
     */
    private boolean pendingNewline = false;
    /**
     * Appended to every sent payload and compared with CR LF in receive(); the newline menu
     * replaces it with an entry of the newline_values array.
     */
    private String newline = "\r\n";
    /**
     * Name of the board whose command panel is shown; compared case-insensitively in onCreateView,
     * so it must be non-null there.
     */
    private String board;
    /**
     * Created at the end of onCreateView; null before that, which onPause checks.
     */
    private ControlLines controlLines;

    /**
     * Kept from onCreateOptionsMenu so the connect tap can swap the icon of menu item 1.
     */
    private Menu optionsMenu;
    /**
     * Inputs of the write form: a name and a password that are sent as text, and a baud rate
     * spinner whose selected item must parse as an integer.
     */
    EditText value, password;
    Spinner baudrate;
    Button read, write;
    /**
     * True while the next tap on the connect menu item connects; false after it, when the next tap
     * disconnects and the icon switches back.
     */
    boolean blue = true;
    /**
     * Iteration counter shared by all six repeating console loops; each loop resets it to zero
     * when it starts, so starting one while another runs resets the running loop's count as well.
     */
    int count;
    /**
     * Records which storage action waits on a permission answer: 1 is share, 2 is save, 0 none
     * yet; both permission callbacks read it to resume that action.
     */
    private int checkClick = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment; carries the delayed
     * follow-up commands posted by onClick, which onDestroy removes.
     */
    Handler handler = new Handler();
    /*
     * Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps the fields, the service reference and the open port across
        // configuration changes, which onStop relies on when it skips detaching during a rotation.
        setRetainInstance(true);
        // getArguments() must be non-null here; device, port and baud come from the caller's
        // bundle, and a missing int key reads as 0.
        deviceId = getArguments().getInt("device");
        portNum = getArguments().getInt("port");
        baudRate = getArguments().getInt("baud");
        // Every caller sets the board; onCreateView shows that board's panel and hides the rest.
        board = getArguments().getString("board");

    }

    @Override
    public void onDestroy() {
        // Disconnects only when an attempt was started or the link is up; disconnect() sets
        // connected to False before telling the service.
        if (connected != Connected.False)
            disconnect();
        // Follow-up commands still waiting on the handler are dropped with the screen.
        handler.removeCallbacksAndMessages(null);
        // Stops the service started in onStart; since it is also bound from onAttach, it ends only
        // once that binding is released in onDetach too.
        getActivity().stopService(new Intent(getActivity(), SerialServiceHc.class));
        super.onDestroy();
    }

    /**
     * The lint warning is suppressed because the branch below passes the export flag where the
     * platform requires it.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onStart() {
        super.onStart();
        // From API 34, an app targeting 34 or higher must say whether a runtime receiver is
        // exported; NOT_EXPORTED limits it to broadcasts from this app, which matches the explicit
        // pending intent built in connect().
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getActivity().getApplicationInfo().targetSdkVersion>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB));
        }
        // If the binding already delivered the service, its callbacks are routed here again;
        // otherwise the service is started so it keeps running on its own until onDestroy stops
        // it, and onServiceConnected attaches once binding completes.
        if(service != null)
            service.attach(this);
        else
            getActivity().startService(new Intent(getActivity(), SerialServiceHc.class));
    }

    @Override
    public void onStop() {
        // Unregisters the grant receiver registered in onStart; while only paused, as under the
        // system's permission prompt, it still hears the answer.
        getActivity().unregisterReceiver(broadcastReceiver);
        // During a configuration change the retained fragment stays attached to the service, so
        // serial callbacks keep arriving through the restart.
        if(service != null && !getActivity().isChangingConfigurations())
            service.detach();
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Binding is asynchronous: service stays null until onServiceConnected, so a connect tap
        // before then starts nothing. BIND_AUTO_CREATE creates the service if it isn't running.
        getActivity().bindService(new Intent(getActivity(), SerialServiceHc.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // unbindService throws IllegalArgumentException when this connection isn't bound, which
        // the empty catch absorbs.
        try { getActivity().unbindService(this); } catch(Exception ignored) {}
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Polling of the control lines stops, while the port stays open.
        if(controlLines != null)
            controlLines.stop();
        super.onPause();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only for the binder type of SerialServiceHc; attach then routes the
        // service's serial callbacks to this fragment.
        service = ((SerialServiceHc.SerialBinder) binder).getService();
        service.attach(this);
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the service's process ends unexpectedly; with service null the connect tap
        // starts no connection until it is bound again.
        service = null;
    }

    @Override
    public void onClick(@NonNull View view) {
        // Maps each button id to a command string passed to send(), which appends the current
        // newline. Arrow cases don't fall through, so one branch runs per click, and an id with no
        // case does nothing.
        switch (view.getId()) {
            case R.id.DP1 -> send("tcon.tp 2");
            case R.id.DP2 -> send("tcon.tp 3");
            case R.id.DP3 -> send("tcon.tp 4");
            case R.id.DP4 -> send("tcon.tp 5");
            case R.id.DP5 -> send("tcon.tp 6");
            case R.id.DP6 -> send("tcon.tp 7");
            case R.id.EMMCINFO -> send("mmc info");
            case R.id.RCPU -> send("b.reboot");
            case R.id.EMMCPARINFO -> send("mmc part");
            case R.id.ECOMMANDSPEN -> send("mmcinfo");
            case R.id.EINFORMATIONPEN -> send("mmcinfo");
            case R.id.EINFORM -> send("mcinfo[00]");
            case R.id.DUMPSPIUSB -> send("spi2usb");
            case R.id.LFORMATS ->send("pmx.s.ns");
            case R.id.DTLOGO ->send("logo");
            case R.id.COPYDUMP ->send("eeprom.dump");
            case R.id.Recovery2 ->send("cnstar" );
            case R.id.STEMMC ->send("mmcinfo");
            case R.id.LOFD ->send("pmx.l");
            case R.id.FUPGRADEPEN ->send("memtest");
            case R.id.UFIRMWARE ->send("u");
            case R.id.SDSIPLAYTEST ->send("dbtable_init");
            case R.id.SODISPLAY -> send("pmx.u.p");
            case R.id.TTESTING ->send("tcon.i");
            case R.id.ETESTING, R.id.STORAGETEST ->send("memtest");
            case R.id.EMMCID ->send("msdc.identify 1");
            case R.id.EINFORMATION ->send("msdc.configinfo");
            case R.id.ECOMMANDS ->send("mmc ?");
            case R.id.UPFIRMWAREMLO ->send("usb_burn");
            // Sends the first command now, shows a wait dialog the user cannot cancel, and 500 ms
            // later dismisses it and sends the reset; each send checks the link on its own, so
            // either step is dropped with a toast if the link is down at that moment.
            case R.id.MBRESTORE -> {
                send("recovery");
                ProgressDialog MBRESTORE = new ProgressDialog(getActivity());
                MBRESTORE.setMessage("Wait....");
                MBRESTORE.show();
                MBRESTORE.setCancelable(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MBRESTORE.dismiss();
                        send("reset");

                    }
                }, 500);
            }
            // Same two-step sequence as the MBRESTORE case: one command now, the reset 500 ms
            // later, with a non-cancelable dialog in between.
            case R.id.RECOVERY1 -> {
                send("recovery");
                ProgressDialog progressDialog6 = new ProgressDialog(getActivity());
                progressDialog6.setMessage("Wait....");
                progressDialog6.show();
                progressDialog6.setCancelable(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog6.dismiss();
                        send("reset");
                    }
                }, 500);
            }
            case R.id.FUPGRADE -> send("usbboot");
            case R.id.UP1T -> send("usb start");
            case R.id.UP2T -> send("mtest");
            case R.id.RECOVERYMEDIATEK -> send("reboot recovery");
            case R.id.HELP, R.id.HELPFIRE -> send("help");
            case R.id.RESETMEDIATEK -> send("reset");
            case R.id.REST -> send("reset");
            case R.id.RTHEBOARD -> send("reset");
            case R.id.RMEDIATEK1 -> send("reset");
            case R.id.RMEDIATEK2 -> send("boot recovery");
            case R.id.RECOVONE -> send("reboot facotry_reset");
            case R.id.RECOVTWO -> send("reboot recovery");
            // Three commands chained on handler: the edit at 0 ms, save at 500 ms and reset at
            // 1000 ms after the click; the dialog stays up until the last step, about one second
            // in all.
            case R.id.MIRRORON -> {
                send("env edit MIRROR_ON0");
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Wait....");
                progressDialog.show();
                progressDialog.setCancelable(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        send("save");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                send("reset");
                            }
                        }, 500);
                    }
                }, 500);
            }
            case R.id.DLOGOPEN ,R.id.SHOWLOGO-> send("bootlogo");
            case R.id.SHOWLOGOMLO -> send("logo display");
            case R.id.RECOVERYNU -> send("reset");
            case R.id.TOBL -> send("panel_init");
            case R.id.DELETELOGOPEN ,R.id.DELETELOGO,R.id.DETHELOGO-> send("destroy_logo");
            case R.id.SPANEL -> send("panel a");
            case R.id.RESETNU, R.id.PSOFTTRY -> send("custar");
            case R.id.MEMORYTEST -> send("memtest");
            case R.id.UPGRADE1NU -> send("custar");
            case R.id.UPGRADENuS -> send("ustar");
            case R.id.LDSIPLAYNU -> send("bootlogo");
            case R.id.NTOUSBCOPY ->send("nandbinall");
            case R.id.UTONAND ->send("bin2nand");
            case R.id.ETOUSBCOPY->send("usbstart 0 emmcbin 0");
            case R.id.EMPEN->send("emmcbin 0");
            case R.id.BACKON,R.id.BACKLIGHTON->send("panel_init");
            case R.id.RESETPEN->send("SecureBootCmd");
            // Two commands 500 ms apart under a wait dialog; the second is posted on handler, so
            // onDestroy drops it if the screen closes first.
            case R.id.AUDIOTEST-> {
                send("audio_preinit");
                ProgressDialog progressDialog7 = new ProgressDialog(getActivity());
                progressDialog7.setMessage("Wait....");
                progressDialog7.show();
                progressDialog7.setCancelable(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog7.dismiss();
                        send("bootmusic");
                    }
                }, 500);
            }
            case R.id.AUDIOTESTPEN->send("audio_preinit bootmusic");
            case R.id.BOOT12COPY,R.id.BBTSHOW->send("emmcbootbin 0 boot1_2");
            case R.id.REHIl1->send("rec");
            case R.id.USBTESTN->send("usb storage");
            case R.id.REHIl2->send("recovery yes");
            case R.id.RREALTEK1->send("recovery");
            case R.id.RREALTEK2->send("reset");
            case R.id.RREALTEK3->send("swu");
            case R.id.RREALTEK4->send("cusboot");
            case R.id.UON->send("setuart on");
            case R.id.SETIR->send("irda");
            case R.id.RESETREL->send("reset");
            case R.id.FUPGRADEREL->send("go r");
            case R.id.ECOMMUNICATIONREL->send("mmc info");
            case R.id.ESTATUSREL->send("mmc speed");
            case R.id.ELIFEUSAGE->send("mmc report");
            case R.id.UCOPYTOEMMC->send("tcl_mmc_restore");
            case R.id.TODISPLAY->send("inx_panel_set_4k2k- panel_set_4k2k");
            case R.id.SETPANELTOFHD->send("inx_panel_set_fhd- panel_set_fhd");
            case R.id.EMMCTOUSB->send("tcl_mmc_dump");
            case R.id.UTEMT->send("mmc dd usb2mmc 1");
            case R.id.UTET2->send("mmc dd usb2mmc 0");
            case R.id.ETUT-> send("mmc dd mmc2usb 1");
            case R.id.ETUT2->send("mmc dd mmc2usb 2");
            case R.id.FIRUPGRADE ->send("tcl_upgrade");
            case R.id.RETHECPU->send("reset cpu");
            // Both commands go out back to back in the same click with no delay between them, each
            // followed by the current newline.
            case R.id.SU1-> {
                send("custar");
                send("cu");
            }
            case R.id.SU2 ->send("cu");
            case R.id.SU3->send("uup");
            case R.id.SU4->send("run update");
            case R.id.SU5->send("usb_burn");
            case R.id.USBSOFTTRY ->send("run update");
            case R.id.REMLOG1->send("run update");
            case R.id.REMLOG2->send("reboot recovery");
            case R.id.REMLOG3->send("rebootfactory_reset");
            case R.id.REMLOG4->send("recovery");
            case R.id.VIDEOTEST->send("ebist");
            // Sends the edit command, then 500 ms later dismisses the dialog and sends save;
            // unlike the MIRRORON case no reset follows.
            case R.id.UARTON->{
                send("env edit UARTOnOffon");
                ProgressDialog progressDialog8 = new ProgressDialog(getActivity());
                progressDialog8.setMessage("Wait....");
                progressDialog8.show();
                progressDialog8.setCancelable(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog8.dismiss();
                        send("save");
                    }
                }, 500);
            }
            // Same as UARTON with the other value, with the same 500 ms wait before save.
            case R.id.UARTOFF->{
                send("env edit UARTOnOoff");
                ProgressDialog progressDialog9 = new ProgressDialog(getActivity());
                progressDialog9.setMessage("Wait....");
                progressDialog9.show();
                progressDialog9.setCancelable(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog9.dismiss();
                        send("save");
                    }
                }, 500);
            }
            // Three queries spaced by Thread.sleep of 500 ms each, about one second in all, on the
            // thread running onClick; an interrupt during a sleep is rethrown unchecked.
            case R.id.read -> {
                try {
                    send("AT+NAME?");
                    Thread.sleep(500);
                    send("AT+PSWD?");
                    Thread.sleep(500);
                    send("AT+UART?");
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            case R.id.write -> {
                // The inputs are read at click time and the lambdas below capture these copies, so
                // edits made during the 8 s sequence don't change what is sent.
                String send_value = value.getText().toString();
                String send_baudrate = baudrate.getSelectedItem().toString();
                String send_password = password.getText().toString();
                // The name is checked before the password, so with both empty only the name field
                // shows an error; nothing is sent until both are filled.
                if (send_value.isEmpty()){
                    value.setError("Enter name");
                }else if (send_password.isEmpty()){
                    password.setError("Enter Password");
                }else {
                    // Commands are spaced 4 s apart, 8 s in all, posted on the handler so the UI
                    // thread keeps running. The spinner value must be an integer: with 9600, the
                    // last command text is AT+UART=9600,0,0 followed by CR LF, and send() adds
                    // the current newline after it.
                    send("AT+NAME=" + send_value);
                    handler.postDelayed(() -> send("AT+PSWD=" + "\"" + send_password + "\"" + "\r\n"), 4000);
                    handler.postDelayed(() -> send("AT+UART=" + Integer.parseInt(send_baudrate) + ",0,0\r\n"), 8000);
                }

            }
        }
    }
    /*
     * UI
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the one layout holding all board panels; every view looked up below must exist
        // in it, or findViewById returns null and the following setOnClickListener call throws.
        View view = inflater.inflate(R.layout.fragment_terminal__hc, container, false);
        receiveText = view.findViewById(R.id.receive_text);
        value = view.findViewById(R.id.send_value);
        baudrate = view.findViewById(R.id.send_buatrate);
        password = view.findViewById(R.id.send_password);
        read = view.findViewById(R.id.read);
        // read and write are handled in onClick alongside the command buttons.
        read.setOnClickListener(this);
        write = view.findViewById(R.id.write);
        write.setOnClickListener(this);
        receiveText.setTextColor(getResources().getColor(R.color.colorRecieveText)); // set as default color to reduce number of spans
        // Lets the received text scroll inside its own view.
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());
        sendText = view.findViewById(R.id.send_text);
        // The watcher is attached to the send field and enabled only in hex mode; the hex menu
        // toggle enables or disables it and clears the field.
        hexWatcher = new TextUtil.HexWatcher(sendText);
        hexWatcher.enable(hexEnabled);
        sendText.addTextChangedListener(hexWatcher);
        sendText.setHint(hexEnabled ? "HEX mode" : "");
        // Each of the six console buttons starts the same kind of loop: hexEnabled is forced on,
        // then a fixed hex byte string is sent every 10 ms for 1500 rounds, at least 15 s, under a
        // wait dialog. Reaching 1500 or cancelling the dialog turns hexEnabled off and dismisses
        // it; cancelling also removes the pending round. Each loop uses its own Handler, separate
        // from the handler field.
        view.findViewById(R.id.Console1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog progressDialog1 = new ProgressDialog(getActivity());
                progressDialog1.setMessage("Wait.....");
                progressDialog1.show();
                count = 0;
                hexEnabled =true;
                // A new Handler per click, on the looper of the UI thread that delivers the click;
                // removeCallbacks in the cancel listener needs this same Handler and Runnable
                // pair.
                Handler handler1 = new Handler();
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        // Here the end check sits inside the send branch: the 1500th send raises
                        // count to 1500 and ends the loop in the same run, yet still posts one
                        // more round, which finds count at 1500 and sends nothing.
                        if (count < 1500) {
                            send("0D 0A");
                            count++;
                            handler1.postDelayed(this, 10);

                            if (count==1500){
                                hexEnabled = false;
                                progressDialog1.dismiss();
                            }
                        }
                    }
                };
                handler1.postDelayed(runnable1, 10);

                // The dialog keeps its default cancelable setting, so a back press cancels it; the
                // listener stops the loop and turns hex mode off.
                progressDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDialog1.dismiss();
                        hexEnabled = false;
                        handler1.removeCallbacks(runnable1);
                    }
                });
            }
        });
        view.findViewById(R.id.Consloe2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog progressDialog2 = new ProgressDialog(getActivity());
                progressDialog2.setMessage("Wait.....");
                progressDialog2.show();
                count = 0;
                hexEnabled = true;
                Handler handler2 = new Handler();
                Runnable runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        // The end check sits after the send branch here, so the extra round posted
                        // by the 1500th send sends nothing and only repeats the dismissal and the
                        // reset of hexEnabled.
                        if (count < 1500) {
                            send("1B");
                            count++;
                            handler2.postDelayed(this, 10);
                        }
                        if (count == 1500) {
                            hexEnabled=false;
                            progressDialog2.dismiss();
                        }
                    }
                };
                handler2.postDelayed(runnable2, 10);

                progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDialog2.dismiss();
                        hexEnabled = false;
                        handler2.removeCallbacks(runnable2);
                    }
                });
            }
        });
        // Same loop as the Consloe2 button with another hex byte string.
        view.findViewById(R.id.Consloe3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog progressDialog3 = new ProgressDialog(getActivity());
                progressDialog3.setMessage("Wait.....");
                progressDialog3.show();
                count = 0;
                hexEnabled = true;
                Handler handler3 = new Handler();
                Runnable runnable3 = new Runnable() {
                    @Override
                    public void run() {
                        if (count < 1500) {
                            send("03");
                            count++;
                            handler3.postDelayed(this, 10);
                        }
                        if (count == 1500) {
                            hexEnabled=false;
                            progressDialog3.dismiss();
                        }
                    }
                };
                handler3.postDelayed(runnable3, 10);

                progressDialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDialog3.dismiss();
                        hexEnabled = false;
                        handler3.removeCallbacks(runnable3);
                    }
                });
            }
        });
        // Same loop as the Consloe2 button with another hex byte string.
        view.findViewById(R.id.Consloe4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog progressDialog4 = new ProgressDialog(getActivity());
                progressDialog4.setMessage("Wait.....");
                progressDialog4.show();
                count = 0;
                hexEnabled = true;

                Handler handler4 = new Handler();
                Runnable runnable4 = new Runnable() {
                    @Override
                    public void run() {

                        if (count < 1500) {
                            send("20");
                            count++;
                            handler4.postDelayed(this, 10);
                        }
                        if (count == 1500) {
                            hexEnabled=false;
                            progressDialog4.dismiss();
                        }
                    }
                };
                handler4.postDelayed(runnable4, 10);

                progressDialog4.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDialog4.dismiss();
                        hexEnabled = false;
                        handler4.removeCallbacks(runnable4);
                    }
                });
            }
        });
        // Same loop as the Consloe2 button, but with a two-byte hex string.
        view.findViewById(R.id.Consloe5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog progressDialog5 = new ProgressDialog(getActivity());
                progressDialog5.setMessage("Wait.....");
                progressDialog5.show();
                count = 0;
                hexEnabled = true;
                Handler handler5 = new Handler();
                Runnable runnable5 = new Runnable() {
                    @Override
                    public void run() {
                        if (count < 1500) {
                            // Two bytes per round here, so the 1500 rounds send 3000 payload
                            // bytes, each round followed by the newline.
                            send("11 43");
                            count++;
                            handler5.postDelayed(this, 10);
                        }
                        if (count == 1500) {
                            hexEnabled = false;
                            progressDialog5.dismiss();
                        }
                    }
                };
                handler5.postDelayed(runnable5, 10);

                progressDialog5.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDialog5.dismiss();
                        hexEnabled = false;
                        handler5.removeCallbacks(runnable5);
                    }
                });
            }
        });
        // Same loop as the Consloe2 button with another hex byte string.
        view.findViewById(R.id.Consloe6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog progressDialog6 = new ProgressDialog(getActivity());
                progressDialog6.setMessage("Wait.....");
                progressDialog6.show();
                count = 0;
                hexEnabled = true;

                Handler handler6 = new Handler();
                Runnable runnable6 = new Runnable() {
                    @Override
                    public void run() {
                        if (count < 1500) {
                            send("09");
                            count++;
                            handler6.postDelayed(this, 10);
                        }
                        if (count==1500){
                            hexEnabled = false;
                            progressDialog6.dismiss();
                        }
                    }
                };
                handler6.postDelayed(runnable6, 10);

                progressDialog6.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDialog6.dismiss();
                        hexEnabled = false;
                        handler6.removeCallbacks(runnable6);
                    }
                });
            }
        });


        // Listeners go on buttons of every panel, shown or hidden; each id registered here needs a
        // case in onClick, and this and this::onClick reach the same method.
        view.findViewById(R.id.USBSOFTTRY).setOnClickListener(this);
        view.findViewById(R.id.EMMCINFO).setOnClickListener(this);
        view.findViewById(R.id.EMMCPARINFO).setOnClickListener(this);
        view.findViewById(R.id.RECOVONE).setOnClickListener(this);
        view.findViewById(R.id.RECOVTWO).setOnClickListener(this);
        view.findViewById(R.id.HELPFIRE).setOnClickListener(this);
        view.findViewById(R.id.RTHEBOARD).setOnClickListener(this::onClick);
        view.findViewById(R.id.MEMORYTEST).setOnClickListener(this::onClick);
        view.findViewById(R.id.DUMPSPIUSB).setOnClickListener(this::onClick);
        view.findViewById(R.id.USBTESTN).setOnClickListener(this::onClick);
        view.findViewById(R.id.RECOVERYNU).setOnClickListener(this::onClick);
        view.findViewById(R.id.RESETNU).setOnClickListener(this::onClick);
        view.findViewById(R.id.BACKLIGHTON).setOnClickListener(this::onClick);
        view.findViewById(R.id.LDSIPLAYNU).setOnClickListener(this::onClick);
        view.findViewById(R.id.DETHELOGO).setOnClickListener(this::onClick);
        view.findViewById(R.id.NTOUSBCOPY).setOnClickListener(this::onClick);
        view.findViewById(R.id.UTONAND).setOnClickListener(this::onClick);
        view.findViewById(R.id.UPGRADE1NU).setOnClickListener(this::onClick);
        view.findViewById(R.id.UPGRADENuS).setOnClickListener(this::onClick);
        view.findViewById(R.id.REMLOG1).setOnClickListener(this::onClick);
        view.findViewById(R.id.REMLOG2).setOnClickListener(this::onClick);
        view.findViewById(R.id.REMLOG3).setOnClickListener(this::onClick);
        view.findViewById(R.id.REMLOG4).setOnClickListener(this::onClick);
        view.findViewById(R.id.UPFIRMWAREMLO).setOnClickListener(this::onClick);
        view.findViewById(R.id.SHOWLOGOMLO).setOnClickListener(this::onClick);
        view.findViewById(R.id.EINFORMATIONPEN).setOnClickListener(this::onClick);
        view.findViewById(R.id.ECOMMANDSPEN).setOnClickListener(this::onClick);
        view.findViewById(R.id.STORAGETEST).setOnClickListener(this::onClick);
        view.findViewById(R.id.VIDEOTEST).setOnClickListener(this::onClick);
        view.findViewById(R.id.AUDIOTESTPEN).setOnClickListener(this::onClick);
        view.findViewById(R.id.FUPGRADEPEN).setOnClickListener(this::onClick);
        view.findViewById(R.id.SDSIPLAYTEST).setOnClickListener(this::onClick);
        view.findViewById(R.id.TODISPLAY).setOnClickListener(this::onClick);
        view.findViewById(R.id.SETPANELTOFHD).setOnClickListener(this::onClick);
        view.findViewById(R.id.RESETPEN).setOnClickListener(this::onClick);
        view.findViewById(R.id.BACKON).setOnClickListener(this::onClick);
        view.findViewById(R.id.DLOGOPEN).setOnClickListener(this::onClick);
        view.findViewById(R.id.DELETELOGOPEN).setOnClickListener(this::onClick);
        view.findViewById(R.id.ETOUSBCOPY).setOnClickListener(this::onClick);
        view.findViewById(R.id.BOOT12COPY).setOnClickListener(this::onClick);
        view.findViewById(R.id.REHIl1).setOnClickListener(this::onClick);
        view.findViewById(R.id.REHIl2).setOnClickListener(this::onClick);
        view.findViewById(R.id.RREALTEK1).setOnClickListener(this::onClick);
        view.findViewById(R.id.RREALTEK2).setOnClickListener(this::onClick);
        view.findViewById(R.id.RREALTEK3).setOnClickListener(this::onClick);
        view.findViewById(R.id.RREALTEK4).setOnClickListener(this::onClick);
        view.findViewById(R.id.UON).setOnClickListener(this::onClick);
        view.findViewById(R.id.SETIR).setOnClickListener(this::onClick);
        view.findViewById(R.id.RESETREL).setOnClickListener(this::onClick);
        view.findViewById(R.id.FUPGRADEREL).setOnClickListener(this::onClick);
        view.findViewById(R.id.SPANEL).setOnClickListener(this::onClick);
        view.findViewById(R.id.ECOMMUNICATIONREL).setOnClickListener(this::onClick);
        view.findViewById(R.id.ESTATUSREL).setOnClickListener(this::onClick);
        view.findViewById(R.id.ELIFEUSAGE).setOnClickListener(this::onClick);
        view.findViewById(R.id.UCOPYTOEMMC).setOnClickListener(this::onClick);
        view.findViewById(R.id.EMMCTOUSB).setOnClickListener(this::onClick);
        view.findViewById(R.id.FIRUPGRADE).setOnClickListener(this::onClick);
        // Eleven panels are looked up; the chain below picks one by comparing board with each
        // panel's name.
        LinearLayout MSTAR1 = view.findViewById(R.id.MSTAR1);
        LinearLayout MSTAR2 = view.findViewById(R.id.MSTAR2);
        LinearLayout MEDIATEKDTV1 = view.findViewById(R.id.MEDIATEKDTV1);
        LinearLayout MEDIATEK5811 = view.findViewById(R.id.MEDIATEK5811);
        LinearLayout REALTEK = view.findViewById(R.id.REALTEK);
        LinearLayout REALTEKTCL = view.findViewById(R.id.REALTEKTCL);
        LinearLayout HISILICON = view.findViewById(R.id.HISILICON);
        LinearLayout PANASONIC = view.findViewById(R.id.PANASONIC);
        LinearLayout AMLOGIC = view.findViewById(R.id.AMLOGIC);
        LinearLayout MSTARNUGGUET = view.findViewById(R.id.MSTARNUGGUET);
        LinearLayout FIRETV = view.findViewById(R.id.FIRETV);

        // The comparison ignores letter case; a board value matching none of the names leaves
        // every panel at the visibility the layout gives it.
        if(board.equalsIgnoreCase("MSTAR1")){
            MSTAR1.setVisibility(View.VISIBLE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            MSTAR2.setVisibility(View.GONE);
            HISILICON.setVisibility(View.GONE);
            FIRETV.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.GONE);
        }
        else if(board.equalsIgnoreCase("MSTAR2")){
            MSTAR2.setVisibility(View.VISIBLE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            MSTAR1.setVisibility(View.GONE);
            HISILICON.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.GONE);
            FIRETV.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.GONE);
        }
        else if(board.equalsIgnoreCase("MEDIATEKDTV1")){
            MSTAR2.setVisibility(View.GONE);
            MEDIATEKDTV1.setVisibility(View.VISIBLE);
            MEDIATEK5811.setVisibility(View.GONE);
            MSTAR1.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            HISILICON.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.GONE);
            FIRETV.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.GONE);
        }
        else if(board.equalsIgnoreCase("MEDIATEK5811")){
            MSTAR2.setVisibility(View.GONE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.VISIBLE);
            MSTAR1.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            HISILICON.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.GONE);
            FIRETV.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.GONE);
        }
        else if(board.equalsIgnoreCase("REALTEK")){
            MSTAR2.setVisibility(View.GONE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.GONE);
            MSTAR1.setVisibility(View.GONE);
            REALTEK.setVisibility(View.VISIBLE);
            FIRETV.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            HISILICON.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.GONE);
        }

        else if(board.equalsIgnoreCase("REALTEKTCL")){
            MSTAR2.setVisibility(View.GONE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.GONE);
            MSTAR1.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.VISIBLE);
            HISILICON.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.GONE);
            FIRETV.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.GONE);
        }
        else if(board.equalsIgnoreCase("HISILICON")){
            MSTAR2.setVisibility(View.GONE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.GONE);
            MSTAR1.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            FIRETV.setVisibility(View.GONE);
            HISILICON.setVisibility(View.VISIBLE);
            PANASONIC.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.GONE);
        }
        else if(board.equalsIgnoreCase("PANASONIC")){
            MSTAR2.setVisibility(View.GONE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.GONE);
            MSTAR1.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            HISILICON.setVisibility(View.GONE);
            FIRETV.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.VISIBLE);
            AMLOGIC.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.GONE);
        }
        else if(board.equalsIgnoreCase("AMLOGIC")){
            MSTAR2.setVisibility(View.GONE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.GONE);
            MSTAR1.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            HISILICON.setVisibility(View.GONE);
            FIRETV.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.VISIBLE);
            MSTARNUGGUET.setVisibility(View.GONE);
        }
        else if(board.equalsIgnoreCase("MSTARNUGGUET")){
            MSTAR2.setVisibility(View.GONE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.GONE);
            MSTAR1.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            HISILICON.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.GONE);
            FIRETV.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.VISIBLE);
        }
        else if(board.equalsIgnoreCase("FIRETV")){
            MSTAR2.setVisibility(View.GONE);
            MEDIATEKDTV1.setVisibility(View.GONE);
            MEDIATEK5811.setVisibility(View.GONE);
            MSTAR1.setVisibility(View.GONE);
            REALTEK.setVisibility(View.GONE);
            REALTEKTCL.setVisibility(View.GONE);
            HISILICON.setVisibility(View.GONE);
            PANASONIC.setVisibility(View.GONE);
            AMLOGIC.setVisibility(View.GONE);
            MSTARNUGGUET.setVisibility(View.GONE);
            FIRETV.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.RMEDIATEK1).setOnClickListener(this::onClick);
        view.findViewById(R.id.RMEDIATEK2).setOnClickListener(this::onClick);
        view.findViewById(R.id.DP1).setOnClickListener(this::onClick);
        view.findViewById(R.id.DP2).setOnClickListener(this::onClick);
        view.findViewById(R.id.DP3).setOnClickListener(this::onClick);
        view.findViewById(R.id.DP4).setOnClickListener(this::onClick);
        view.findViewById(R.id.DP5).setOnClickListener(this::onClick);
        view.findViewById(R.id.DP6).setOnClickListener(this::onClick);
        view.findViewById(R.id.RCPU).setOnClickListener(this::onClick);
        view.findViewById(R.id.COPYDUMP).setOnClickListener(this::onClick);
        view.findViewById(R.id.LFORMATS).setOnClickListener(this::onClick);
        view.findViewById(R.id.DTLOGO).setOnClickListener(this::onClick);
        view.findViewById(R.id.LOFD).setOnClickListener(this::onClick);
        view.findViewById(R.id.UFIRMWARE).setOnClickListener(this::onClick);
        view.findViewById(R.id.SODISPLAY).setOnClickListener(this::onClick);
        view.findViewById(R.id.TTESTING).setOnClickListener(this::onClick);
        view.findViewById(R.id.ETESTING).setOnClickListener(this::onClick);
        view.findViewById(R.id.EMMCID).setOnClickListener(this::onClick);
        view.findViewById(R.id.EINFORMATION).setOnClickListener(this::onClick);
        view.findViewById(R.id.ECOMMANDS).setOnClickListener(this::onClick);
        view.findViewById(R.id.MBRESTORE).setOnClickListener(this::onClick);
        view.findViewById(R.id.FUPGRADE).setOnClickListener(this::onClick);
        view.findViewById(R.id.UP1T).setOnClickListener(this::onClick);
        view.findViewById(R.id.UP2T).setOnClickListener(this::onClick);
        view.findViewById(R.id.RECOVERYMEDIATEK).setOnClickListener(this::onClick);
        view.findViewById(R.id.RESETMEDIATEK).setOnClickListener(this::onClick);
        view.findViewById(R.id.RESETMEDIATEK).setOnClickListener(this::onClick);
        view.findViewById(R.id.Recovery2).setOnClickListener(this::onClick);
        view.findViewById(R.id.REST).setOnClickListener(this::onClick);
        view.findViewById(R.id.PSOFTTRY).setOnClickListener(this::onClick);
        view.findViewById(R.id.HELP).setOnClickListener(this::onClick);
        view.findViewById(R.id.MIRRORON).setOnClickListener(this::onClick);
        view.findViewById(R.id.TOBL).setOnClickListener(this::onClick);
        view.findViewById(R.id.SHOWLOGO).setOnClickListener(this::onClick);
        view.findViewById(R.id.DELETELOGO).setOnClickListener(this::onClick);
        view.findViewById(R.id.EMPEN).setOnClickListener(this::onClick);
        view.findViewById(R.id.BBTSHOW).setOnClickListener(this::onClick);
        view.findViewById(R.id.STEMMC).setOnClickListener(this::onClick);
        view.findViewById(R.id.RECOVERY1).setOnClickListener(this::onClick);
        view.findViewById(R.id.UARTON).setOnClickListener(this::onClick);
        view.findViewById(R.id.UARTOFF).setOnClickListener(this::onClick);
        view.findViewById(R.id.AUDIOTEST).setOnClickListener(this::onClick);
        view.findViewById(R.id.SU1).setOnClickListener(this::onClick);
        view.findViewById(R.id.SU2).setOnClickListener(this::onClick);
        view.findViewById(R.id.SU3).setOnClickListener(this::onClick);
        view.findViewById(R.id.SU4).setOnClickListener(this::onClick);
        view.findViewById(R.id.SU5).setOnClickListener(this::onClick);
        view.findViewById(R.id.UTEMT).setOnClickListener(this::onClick);
        view.findViewById(R.id.UTET2).setOnClickListener(this::onClick);
        view.findViewById(R.id.ETUT).setOnClickListener(this::onClick);
        view.findViewById(R.id.ETUT2).setOnClickListener(this::onClick);
        // Typed text goes through send() like a button command, so it follows hex mode and gets
        // the current newline.
        view.findViewById(R.id.send_btn).setOnClickListener(v -> send(sendText.getText().toString()));
        // Created last, once the view exists; onPause checks it for null, while the menu actions
        // and onSerialConnect use it directly.
        controlLines = new ControlLines(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Check states are copied from the fields because the menu may be rebuilt after they
        // changed; the menu reference is kept for the connect icon.
        inflater.inflate(R.menu.menu_terminal_usb, menu);
        menu.findItem(R.id.hex).setChecked(hexEnabled);
        menu.findItem(R.id.controlLines).setChecked(controlLinesEnabled);
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.clear) {
            receiveText.setText("");
            return true;
        }else if (item.getItemId() == R.id.connect) {
            // blue decides which action the tap takes. Connecting runs only when initialStart is
            // set and the service is bound; connect() is queued on the UI thread and may stop to
            // ask for USB permission, finishing later through the broadcast receiver. Control
            // lines start here only if the link is already up; otherwise onSerialConnect starts
            // them.
            if (blue) {
                if (initialStart && service != null) {
                    initialStart = false;
                    getActivity().runOnUiThread(this::connect);
                }
                if (controlLinesEnabled && controlLines != null && connected == Connected.True) {
                    controlLines.start();
                }
                blue = false;
                // Index 1 is the second item in the order the menu was inflated.
                optionsMenu.getItem(1).setIcon(R.drawable.baseline_usb_green);

            } else {
                // Resetting initialStart lets the next connect tap open the port again.
                disconnect();
                blue = true;
                initialStart = true;
                optionsMenu.getItem(1).setIcon(R.drawable.baseline_usb_24);
            }
            return true;
        } else if (item.getItemId() == R.id.save_log) {
            // checkClick is set before any permission request, so the callback after the answer
            // knows whether to save (2) or share (1).
            checkClick = 2;
            if (checkPermission()) {
                saveFile();
            } else {
                requestPermission();
            }
            return true;
        } else if (item.getItemId() == R.id.share_log) {
            checkClick = 1;
            if (checkPermission()) {
                saveDataToFile();
            } else {
                requestPermission();
            }
            return true;
        } else if (item.getItemId() == R.id.newline) {
            String[] newlineNames = getResources().getStringArray(R.array.newline_names);
            String[] newlineValues = getResources().getStringArray(R.array.newline_values);
            // indexOf gives -1 when newline isn't in the array, and -1 opens the list with nothing
            // checked; picking item i sets newline to newlineValues[i], so the two arrays must
            // line up by index.
            int pos = Arrays.asList(newlineValues).indexOf(newline);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Newline");
            builder.setSingleChoiceItems(newlineNames, pos, (dialog, item1) -> {
                newline = newlineValues[item1];
                dialog.dismiss();
            });
            builder.create().show();
            return true;
        } else if (item.getItemId() == R.id.hex) {
            hexEnabled = !hexEnabled;
            // The field is cleared so no text typed for the old mode stays when the watcher
            // switches.
            sendText.setText("");
            hexWatcher.enable(hexEnabled);
            sendText.setHint(hexEnabled ? "HEX mode" : "");
            item.setChecked(hexEnabled);
            return true;
        } else if (item.getItemId() == R.id.controlLines) {
            // Starting shows the control-line frame at once but polls only while connected;
            // stopping hides it and unchecks all buttons.
            controlLinesEnabled = !controlLinesEnabled;
            item.setChecked(controlLinesEnabled);
            if (controlLinesEnabled) {
                controlLines.start();
            } else {
                controlLines.stop();
            }
            return true;
        } else if (item.getItemId() == R.id.sendBreak) {
            // BREAK is held for 100 ms. Before any connect attempt usbSerialPort is null, and the
            // resulting exception reaches the same catch and is shown as a failure.
            try {
                usbSerialPort.setBreak(true);
                Thread.sleep(100); // 100 milliseconds
                status("send BREAK");
                usbSerialPort.setBreak(false);
            } catch (Exception e) {
                status("send BREAK failed: " + e.getMessage());
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Writes the received text to a new text file. From API 29 the file is inserted through
     * MediaStore into the external files collection; before that it goes into the public Downloads
     * directory, created if missing. Any error is shown as a toast with its message, or with the
     * exception text when the message is null.
     */
    private void saveFile() {
        try {
            // The name carries a timestamp with date and time to the second, formatted in the
            // default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timeStamp = dateFormat.format(new Date());
            String fileName = "mytextfile_" + timeStamp + ".txt";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");

                ContentResolver resolver = requireContext().getContentResolver();
                // A null URI means the row could not be created, which is reported instead of
                // writing.
                Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);

                if (uri != null) {
                    // Both streams close in reverse order at the end of the try block, which
                    // flushes the writer; text is encoded in the platform default charset.
                    try (OutputStream outputStream = resolver.openOutputStream(uri);
                         OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
                        writer.write(receiveText.getText().toString());
                    }
                    Toast.makeText(requireContext(), "File saved and shared successfully!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "Error creating the file.", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    // Before API 29 the public Downloads directory is written directly, which
                    // needs the storage permissions that checkPermission confirmed.
                    String base_directory = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    File base = new File(base_directory);
                    if (!base.exists()) {
                        base.mkdirs();
                    }
                    File file = new File(base, fileName);
                    // FileWriter creates or overwrites the file and uses the platform default
                    // charset.
                    try (FileWriter writer = new FileWriter(file)) {
                        writer.append(receiveText.getText().toString());
                        writer.flush();
                    }
                    Toast.makeText(requireContext(), "File saved and shared successfully!", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(requireContext(), Objects.toString(e.getMessage(), e.toString()), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), Objects.toString(e.getMessage(), e.toString()), Toast.LENGTH_SHORT).show();

        }
    }
    /**
     * Registered in a field initializer because registerForActivityResult must run during fragment
     * initialization. On return from the settings screen it checks all-files access again and
     * resumes the action stored in checkClick; below API 30 the callback does nothing.
     */
    private ActivityResultLauncher<Intent> storageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult o) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if(Environment.isExternalStorageManager()){
                            if (checkClick == 1) {
                                saveDataToFile();
                            } else if (checkClick == 2) {
                                saveFile();
                            }
                        }else {
                            Toast.makeText(getActivity(),"Manage External Storage Permission is denied",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
    );
    /**
     * From API 30 it opens the all-files access screen for this package, falling back to the
     * general screen if that one can't be started; the answer comes back through
     * storageActivityResultLauncher. Below API 30 it requests both storage permissions with
     * request code 100.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(String.format("package:%s", getActivity().getPackageName())));
                // Returning from the settings screen fires the callback of
                // storageActivityResultLauncher.
                storageActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                // The fallback screen lists all apps, so the user has to find this one there.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                storageActivityResultLauncher.launch(intent);
            }
        } else {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(getActivity(), permissions, 100);
        }
    }
    /**
     * Checks what requestPermission asks for at the same API level: all-files access from API 30,
     * otherwise both read and write storage permissions granted.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
           return Environment.isExternalStorageManager();
        } else {
            int write_permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read_permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            return write_permission == PackageManager.PERMISSION_GRANTED && read_permission == PackageManager.PERMISSION_GRANTED;
        }
    }
    /**
     * Handles request code 100 only; grantResults follow the order of the permissions array in
     * requestPermission, write first, read second. An empty array, as after an interrupted
     * request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults.length > 0) {
                boolean write_external_storage_access = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean read_external_storage_access = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (write_external_storage_access && read_external_storage_access) {
                    if (checkClick == 1) {
                        saveDataToFile();
                    } else if (checkClick == 2) {
                        saveFile();
                    }
                } else {
                    Toast.makeText(getActivity(), "External Storage Permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Does what saveFile does, then offers the file in a share chooser with read access granted on
     * its URI; from API 29 the MediaStore URI is shared, before that a FileProvider URI for the
     * file in Downloads.
     */
    private void saveDataToFile() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timeStamp = dateFormat.format(new Date());
            String fileName = "mytextfile_" + timeStamp + ".txt";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                ContentResolver resolver = requireContext().getContentResolver();
                Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
                if (uri != null) {
                    try (OutputStream outputStream = resolver.openOutputStream(uri);
                         OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
                        writer.write(receiveText.getText().toString());
                    }
                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI
                    // without any storage permission of its own.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share File"));
                    Toast.makeText(requireContext(), "File saved and shared successfully!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "Error creating the file.", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    String base_directory = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    File base = new File(base_directory);
                    if (!base.exists()) {
                        base.mkdirs();
                    }
                    File file = new File(base, fileName);
                    try (FileWriter writer = new FileWriter(file)) {
                        writer.append(receiveText.getText().toString());
                        writer.flush();
                    }
                    // The authority must match a FileProvider declared in the manifest whose paths
                    // cover Downloads, or getUriForFile throws IllegalArgumentException, which
                    // only the outer catch handles.
                    Uri fileUri = FileProvider.getUriForFile(getActivity(), "app.gkc.terminal.fileprovider", file);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Text File");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out this text file!");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share Text File"));
                    Toast.makeText(requireContext(), "File saved and shared successfully!", Toast.LENGTH_SHORT).show();

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(requireContext(), Objects.toString(e.getMessage(), e.toString()), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), Objects.toString(e.getMessage(), e.toString()), Toast.LENGTH_SHORT).show();
        }
    }
    /*
     * Serial
     */
    private void connect() {
        // Entry point from the menu; null marks that no permission answer is known yet, so a
        // missing permission is requested instead of reported.
        connect(null);
    }
    /**
     * Resolves the device, driver and port, then opens it; permissionGranted is null on the first
     * try and the broadcast's answer on the retry. Trace without permission: openDevice returns
     * null and the null argument leads to requestPermission and a return; on refusal the receiver
     * calls connect(false), which passes the request check, reaches the null-connection check and
     * reports permission denied instead of asking again.
     */
    private void connect(Boolean permissionGranted) {
        UsbDevice device = null;
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        // Device ids are compared exactly; if no attached device has deviceId, the loop leaves
        // device null.
        for(UsbDevice v : usbManager.getDeviceList().values())
            if(v.getDeviceId() == deviceId)
                device = v;
        if(device == null) {
            status("connection failed: device not found");
            return;
        }
        // CustomProber is tried only when the default prober returns no driver.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if(driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(device);
        }
        if(driver == null) {
            status("connection failed: no driver for device");
            return;
        }
        // portNum is zero-based: a single-port driver has size 1, so only portNum 0 passes.
        if(driver.getPorts().size() <= portNum) {
            status("connection failed: not enough ports at device");
            return;
        }
        usbSerialPort = driver.getPorts().get(portNum);
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // Asks only when opening failed, no answer has arrived yet and permission is missing; a
        // retry carrying an answer never asks again, which ends the permission loop.
        if(usbConnection == null && permissionGranted == null && !usbManager.hasPermission(driver.getDevice())) {
            // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to this intent before it
            // is broadcast back; the package makes the intent explicit, so only this app gets it.
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(getActivity().getPackageName()), PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }
        // Opening can fail with permission present, so the two causes get separate messages.
        if(usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice()))
                status("connection failed: permission denied");
            else
                status("connection failed: open failed");
            return;
        }
        // Pending marks the attempt while the port opens; send() still refuses until
        // onSerialConnect sets True.
        connected = Connected.Pending;
        try {
            usbSerialPort.open(usbConnection);
            // 8 data bits, 1 stop bit and no parity, at the baud rate from the arguments.
            usbSerialPort.setParameters(baudRate, 8, 1, UsbSerialPort.PARITY_NONE);
            SerialSocketHc socket = new SerialSocketHc(getActivity().getApplicationContext(), usbConnection, usbSerialPort);
            // The service takes over the socket, and onSerialConnect runs right after it returns;
            // a failure in open, setParameters or the service call goes to onSerialConnectError,
            // which disconnects.
            service.connect(socket);
            onSerialConnect();
        } catch (Exception e) {
            onSerialConnectError(e);
        }
    }
    /**
     * connected is cleared before the service call, so sends from handler callbacks still pending
     * are refused; the service must be bound when this runs.
     */
    private void disconnect() {
        connected = Connected.False;
        service.disconnect();
    }

    /**
     * Turns str into bytes and writes them through the service. In text mode data is str plus
     * newline in the platform charset: reset with CR LF gives 7 bytes. In hex mode str is parsed
     * as hex, the newline bytes are added as hex text, and the joined hex text is parsed back into
     * data. A write timeout is shown as status; any other failure is handled as a lost connection.
     */
    private void send(String str) {
        if(connected != Connected.True) {
            Toast.makeText(getActivity(), "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String msg;
            byte[] data;
            if(hexEnabled) {
                StringBuilder sb = new StringBuilder();
                TextUtil.toHexString(sb, TextUtil.fromHexString(str));
                TextUtil.toHexString(sb, newline.getBytes());
                msg = sb.toString();
                data = TextUtil.fromHexString(msg);
            } else {
                msg = str;
                data = (str + newline).getBytes();
            }
            SpannableStringBuilder spn = new SpannableStringBuilder(msg+'\n');
            spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSendText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            service.write(data);
        } catch (SerialTimeoutException e) {
            status("write timeout: " + e.getMessage());
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }
    /**
     * Decodes each fragment with the platform charset and appends them in order; CR LF folding
     * happens only when newline is CR LF. Trace: a fragment ending in a lone CR sets
     * pendingNewline and appears with CR in caret form; if the next fragment starts with LF, those
     * two caret characters are deleted, from spn when added in this batch, otherwise from the text
     * view, and pendingNewline then follows the new fragment's last character.
     */
    private void receive(ArrayDeque<byte[]> datas) {
        SpannableStringBuilder spn = new SpannableStringBuilder();
        for(byte[] data : datas) {
            String msg = new String(data);
            if(newline.equals("\r\n") && msg.length() > 0) {
                // don't show CR as ^M if directly before LF
                msg = msg.replace("\r\n", "\n");
                // special handling if CR and LF come in separate fragments
                if (pendingNewline && msg.charAt(0) == '\n') {
                    // spn holds only what this call appended; if the CR came in an earlier call,
                    // its caret form is already in receiveText.
                    if(spn.length() >= 2) {
                        spn.delete(spn.length() - 2, spn.length());
                    } else {
                        Editable edt = receiveText.getEditableText();
                        if (edt != null && edt.length() >= 2)
                            edt.delete(edt.length() - 2, edt.length());
                    }
                }
                // Tested after the replace: a fragment ending in CR LF now ends in LF, so only a
                // lone trailing CR sets the flag.
                pendingNewline = msg.charAt(msg.length() - 1) == '\r';
            }
            // The flag passed to toCaretString is false only when newline is empty.
            spn.append(TextUtil.toCaretString(msg, newline.length() != 0));
        }

        // One append per batch, however many fragments arrived.
        receiveText.append(spn);
    }

    /**
     * Appends term as its own line in the status color; used for connection, BREAK and error
     * messages.
     */
    void status(String term) {
        SpannableStringBuilder spn = new SpannableStringBuilder(term + '\n');
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    /*
     * SerialListenerUSB
     */
    @Override
    public void onSerialConnect() {
        // Also called directly from connect() after service.connect returns.
        status("connected");
        connected = Connected.True;
        if(controlLinesEnabled)
            controlLines.start();
    }

    @Override
    public void onSerialConnectError(Exception e) {
        status("connection failed: " + e.getMessage());
        // Resets the state to False and has the service drop the socket, so a later connect begins
        // from a closed link.
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        // A single fragment is wrapped so both overloads share receive() and its CR LF state.
        ArrayDeque<byte[]> datas = new ArrayDeque<>();
        datas.add(data);
        receive(datas);
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
        receive(datas);
    }

    @Override
    public void onSerialIoError(Exception e) {
        status("connection lost: " + e.getMessage());
        // Same reset as a connect error; the message marks a link that was up and then failed.
        disconnect();
    }

    private enum UsbPermission { Unknown, Requested, Granted, Denied }
    /**
     * Receives the answer to the USB permission request from connect(); the granted extra defaults
     * to false when absent, so a missing extra counts as refusal, and connect is retried with the
     * answer.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(INTENT_ACTION_GRANT_USB.equals(intent.getAction())) {
                usbPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        ? UsbPermission.Granted : UsbPermission.Denied;
                connect(usbPermission == UsbPermission.Granted);
            }
        }
    };

    /**
     * Last permission answer from the receiver; connect() takes the answer as its argument instead
     * of reading this field.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown;
    /**
     * Polls the modem lines every 200 ms while enabled and connected and shows them in six toggle
     * buttons; RTS and DTR can also be set by tapping. start() shows the frame and begins polling,
     * stop() cancels it and unchecks the buttons.
     */
    class ControlLines {
        private static final int refreshInterval = 200; // msec;

        /**
         * Posting on the main looper keeps every button update on the UI thread.
         */
        private final Handler mainLooper = new Handler(Looper.getMainLooper());
        private final ToggleButton rtsBtn, ctsBtn, dtrBtn, dsrBtn, cdBtn, riBtn;
        private final LinearLayout frame;
        private final Runnable runnable;

        ControlLines(View view) {
            runnable = this::run; // w/o explicit Runnable, a new lambda would be created on each postDelayed, which would not be found again by removeCallbacks.

            frame = view.findViewById(R.id.controlLines);
            rtsBtn = view.findViewById(R.id.controlLineRts);
            ctsBtn = view.findViewById(R.id.controlLineCts);
            dtrBtn = view.findViewById(R.id.controlLineDtr);
            dsrBtn = view.findViewById(R.id.controlLineDsr);
            cdBtn = view.findViewById(R.id.controlLineCd);
            riBtn = view.findViewById(R.id.controlLineRi);
            // Only RTS and DTR get listeners because the host drives them; CTS, DSR, CD and RI are
            // inputs shown read-only.
            rtsBtn.setOnClickListener(this::toggle);
            dtrBtn.setOnClickListener(this::toggle);
        }

        /**
         * A ToggleButton flips its checked state before the click listener runs, so when not
         * connected the flip is undone to keep the button matching the line.
         */
        private void toggle(View v) {
            ToggleButton btn = (ToggleButton) v;
            if (connected != Connected.True) {
                btn.setChecked(!btn.isChecked());
                Toast.makeText(getActivity(), "not connected", Toast.LENGTH_SHORT).show();
                return;
            }
            String ctrl = "";
            try {
                // ctrl is set before the call, so a failure message names the line that failed.
                if (btn.equals(rtsBtn)) { ctrl = "RTS"; usbSerialPort.setRTS(btn.isChecked()); }
                if (btn.equals(dtrBtn)) { ctrl = "DTR"; usbSerialPort.setDTR(btn.isChecked()); }
            } catch (IOException e) {
                status("set" + ctrl + " failed: " + e.getMessage());
            }
        }

        /**
         * Reschedules itself only after a successful read, so an IOException ends polling until
         * start() runs again; when connected isn't True it returns without rescheduling.
         */
        private void run() {
            if (connected != Connected.True)
                return;
            try {
                // The returned set holds the lines currently active.
                EnumSet<UsbSerialPort.ControlLine> controlLines = usbSerialPort.getControlLines();
                rtsBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.RTS));
                ctsBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.CTS));
                dtrBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.DTR));
                dsrBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.DSR));
                cdBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.CD));
                riBtn.setChecked(controlLines.contains(UsbSerialPort.ControlLine.RI));
                mainLooper.postDelayed(runnable, refreshInterval);
            } catch (IOException e) {
                status("getControlLines() failed: " + e.getMessage() + " -> stopped control line refresh");
            }
        }

        /**
         * Lines the driver can't report are made INVISIBLE, which keeps their space in the row.
         * The frame is shown even when not connected, but then no polling starts; onSerialConnect
         * calls start() again once the link is up.
         */
        void start() {
            frame.setVisibility(View.VISIBLE);
            if (connected != Connected.True)
                return;
            try {
                EnumSet<UsbSerialPort.ControlLine> controlLines = usbSerialPort.getSupportedControlLines();
                if (!controlLines.contains(UsbSerialPort.ControlLine.RTS)) { rtsBtn.setVisibility(View.INVISIBLE); }
                if (!controlLines.contains(UsbSerialPort.ControlLine.CTS)) { ctsBtn.setVisibility(View.INVISIBLE); }
                if (!controlLines.contains(UsbSerialPort.ControlLine.DTR)) { dtrBtn.setVisibility(View.INVISIBLE); }
                if (!controlLines.contains(UsbSerialPort.ControlLine.DSR)) { dsrBtn.setVisibility(View.INVISIBLE); }
                if (!controlLines.contains(UsbSerialPort.ControlLine.CD))   { cdBtn.setVisibility(View.INVISIBLE); }
                if (!controlLines.contains(UsbSerialPort.ControlLine.RI))   { riBtn.setVisibility(View.INVISIBLE); }
                run();
            } catch (IOException e) {
                Toast.makeText(getActivity(), "getSupportedControlLines() failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Removing the one stored runnable cancels the pending poll; the six buttons are then
         * unchecked so no old state shows after a restart.
         */
        void stop() {
            frame.setVisibility(View.GONE);
            mainLooper.removeCallbacks(runnable);
            rtsBtn.setChecked(false);
            ctsBtn.setChecked(false);
            dtrBtn.setChecked(false);
            dsrBtn.setChecked(false);
            cdBtn.setChecked(false);
            riBtn.setChecked(false);
        }
    }
}
