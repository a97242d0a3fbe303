/*
 * Drives a text console on a board reached over TCP. onCreateView reads a board name, IP address
 * and port from the fragment arguments, shows the button panel that matches the board, and wires
 * every preset button to onClick, which passes a command string to send. send adds the chosen
 * newline and writes to the socket. The connect menu item starts WiFiSocketTask: its background
 * thread opens the socket, hands the socket's output stream to the fragment's outputStream field,
 * and reads lines that onProgressUpdate appends to receiveText through setStatus on the UI thread.
 * As a result, nothing can be sent until the task has connected. The received text can also be
 * saved to a timestamped file, or saved and shared, after storage access is checked or requested;
 * checkClick carries the chosen action across that permission round trip.
 */
package app.gkc.terminal.Wi_fi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.gkc.terminal.Bluetooth.TextUtil;
import app.gkc.terminal.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Terminal_Wi_fi extends Fragment implements View.OnClickListener {
    /**
     * The field is static; onDestroy closes the running connection task, so it does not outlive
     * this fragment.
     */
    public static WiFiSocketTask wifiTask;
    /**
     * board, ip and port come from the fragment arguments in onCreateView. board picks the visible
     * panel and the title, and port stays text until connectDevice parses it.
     */
    String board, ssid, password, ip, port;
    /**
     * Kept from onCreateOptionsMenu so the connect branch of onOptionsItemSelected can change an
     * item's icon after the menu has been built.
     */
    private Menu optionsMenu;
    /**
     * Socket output stream. Only WiFiSocketTask assigns it, after connect succeeds, and send
     * writes to it. It is closed but not cleared when the connection ends, so a later write fails
     * with an IOException instead of a null dereference.
     */
    OutputStream outputStream;
    TextView receiveText;
    /**
     * Line ending appended to every sent command. The newline dialog replaces it with an entry of
     * R.array.newline_values; with this default, "help" goes out as its four letters followed by
     * CR and LF.
     */
    private String newline = "\r\n";
    Handler mainHand = new Handler(Looper.getMainLooper());
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean pendingNewline = false;
    private boolean disconnectSignal = false;
    EditText sendText;
    /**
     * When true, send treats its input as hex text. The hex menu item flips it, and each console
     * burst sets it for the length of the burst and clears it at the end or on cancel.
     */
    private boolean hexEnabled = false;
    View view;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. The chained, delayed commands in onClick are scheduled on it.
     */
    Handler handler = new Handler();
    /**
     * True means the next press of the connect item connects. It changes only on those presses, so
     * after the board drops the link the next press still takes the disconnect branch.
     */
    boolean blue = true;
    /**
     * 1 means share the log, 2 means save it. It is set before access is checked, so the
     * permission callbacks finish the action that asked for access; the initial 0 does nothing.
     */
    private int checkClick = 0;
    /**
     * Holds the last span built by setStatus. send builds its own local span of the same name and
     * never touches this one.
     */
    SpannableStringBuilder spn = new SpannableStringBuilder();
    /**
     * Gate for setStatus. Clearing the log sets it false so incoming lines are dropped, and every
     * call to send sets it true again.
     */
    private boolean read = true;

    /**
     * Registered in a field initializer so the launcher exists before the fragment is started, as
     * the Activity Result API requires. It receives the return from the all-files-access settings
     * screen that requestPermission opens.
     */
    private ActivityResultLauncher<Intent> storageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult o) {
                    // The result code is ignored; the callback asks the system whether access is
                    // now granted. Below API 30 it does nothing, because requestPermission uses
                    // runtime permissions there and never launches this screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            if (checkClick == 1) {
                                saveDataToFile();
                            } else if (checkClick == 2) {
                                saveFile();
                            }
                        } else {
                            // Manage External Storage Permission is denied....
                            Toast.makeText(getActivity(), "Manage External Storage Permission is denied", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
    /**
     * Progress counter shared by all six console bursts. Each burst resets it to 0 when it starts
     * and stops sending once it reaches 1500.
     */
    int count;

    @Override
    public void onClick(View v) {
        // Maps each preset button id to a console command string and writes it through send, which
        // adds the current newline and needs an open connection. Several ids send the same text,
        // and an id that matches no case falls to default and sends nothing. The braced cases show
        // a dialog and send a second command after a delay.
        switch (v.getId()) {
            case R.id.AUDIOTEST: {
                // First half of a two-step sequence. The second command follows 500 ms later, and
                // this dialog is made non-cancelable so it stays up until the delayed runnable
                // dismisses it.
                send("audio_preinit");
                final ProgressDialog progressDialog7 = new ProgressDialog(getActivity());
                progressDialog7.setMessage("Wait....");
                progressDialog7.show();
                progressDialog7.setCancelable(false);
                // The delay runs on the fragment's handler. If the connection is lost in between,
                // the second send fails on its own and shows its toast.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog7.dismiss();
                        send("bootmusic");
                    }
                }, 500);
                break;
            }
            case R.id.AUDIOTESTPEN:
                send("audio_preinit bootmusic");
                break;
            case R.id.BACKLIGHTON:
                send("panel_init");
                break;
            case R.id.BACKON:
                send("panel_init");
                break;
            case R.id.BBTSHOW:
                send("emmcbootbin 0 boot1_2");
                break;
            case R.id.BOOT12COPY:
                send("emmcbootbin 0 boot1_2");
                break;
            case R.id.COPYDUMP:
                send("eeprom.dump");
                break;
            case R.id.DELETELOGO:
                send("destroy_logo");
                break;
            case R.id.DELETELOGOPEN:
                send("destroy_logo");
                break;
            case R.id.DETHELOGO:
                send("destroy_logo");
                break;
            case R.id.DLOGOPEN:
                send("bootlogo");
                break;
            case R.id.DP1:
                send("tcon.tp 2");
                break;
            case R.id.DP2:
                send("tcon.tp 3");
                break;
            case R.id.DP3:
                send("tcon.tp 4");
                break;
            case R.id.DP4:
                send("tcon.tp 5");
                break;
            case R.id.DP5:
                send("tcon.tp 6");
                break;
            case R.id.DP6:
                send("tcon.tp 7");
                break;
            case R.id.DTLOGO:
                send("logo");
                break;
            case R.id.DUMPSPIUSB:
                send("spi2usb");
                break;
            case R.id.ECOMMANDS:
                send("mmc ?");
                break;
            case R.id.ECOMMANDSPEN:
                send("mmcinfo");
                break;
            case R.id.ECOMMUNICATIONREL:
                send("mmc info");
                break;
            case R.id.EINFORM:
                send("mcinfo[00]");
                break;
            case R.id.EINFORMATION:
                send("msdc.configinfo");
                break;
            case R.id.EINFORMATIONPEN:
                send("mmcinfo");
                break;
            case R.id.ELIFEUSAGE:
                send("mmc report");
                break;
            case R.id.EMMCID:
                send("msdc.identify 1");
                break;
            case R.id.EMMCINFO:
                send("mmc info");
                break;
            case R.id.EMMCPARINFO:
                send("mmc part");
                break;
            case R.id.EMMCTOUSB:
                send("tcl_mmc_dump");
                break;
            case R.id.EMPEN:
                send("emmcbin 0");
                break;
            case R.id.ESTATUSREL:
                send("mmc speed");
                break;
            case R.id.ETESTING:
                send("memtest");
                break;
            case R.id.ETOUSBCOPY:
                send("usbstart 0 emmcbin 0");
                break;
            case R.id.ETUT:
                send("mmc dd mmc2usb 1");
                break;
            case R.id.ETUT2:
                send("mmc dd mmc2usb 2");
                break;
            case R.id.FIRUPGRADE:
                send("tcl_upgrade");
                break;
            case R.id.FUPGRADE:
                send("usbboot");
                break;
            case R.id.FUPGRADEPEN:
                send("memtest");
                break;
            case R.id.FUPGRADEREL:
                send("go r");
                break;
            case R.id.HELP:
                send("help");
                break;
            case R.id.HELPFIRE:
                send("help");
                break;
            case R.id.LDSIPLAYNU:
                send("bootlogo");
                break;
            case R.id.LFORMATS:
                send("pmx.s.ns");
                break;
            case R.id.LOFD:
                send("pmx.l");
                break;
            // Same two-step pattern as the first case: one command now, a second one 500 ms later,
            // just after the dialog closes.
            case R.id.MBRESTORE: {
                send("recovery");
                final ProgressDialog MBRESTORE = new ProgressDialog(getActivity());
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
                break;
            }
            case R.id.MEMORYTEST:
                send("memtest");
                break;
            case R.id.MIRRORON: {
                // Three commands spaced 500 ms apart: the edit now, save after 500 ms and reset
                // after 1000 ms. The dialog is dismissed just before the last one.
                send("env edit MIRROR_ON0");
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Wait....");
                progressDialog.show();
                progressDialog.setCancelable(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        send("save");
                        // The second delay is posted only from inside the first runnable, so reset
                        // can never be sent before save.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                send("reset");
                            }
                        }, 500);
                    }
                }, 500);
                break;
            }
            case R.id.NTOUSBCOPY:
                send("nandbinall");
                break;
            case R.id.PSOFTTRY:
                send("custar");
                break;
            case R.id.RCPU:
                send("b.reboot");
                break;
            case R.id.RECOVERY1: {
                send("recovery");
                final ProgressDialog progressDialog6 = new ProgressDialog(getActivity());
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
                break;
            }
            case R.id.RECOVERYMEDIATEK:
                send("reboot recovery");
                break;
            case R.id.RECOVERYNU:
                send("reset");
                break;
            case R.id.RECOVONE:
                send("reboot facotry_reset");
                break;
            case R.id.RECOVTWO:
                send("reboot recovery");
                break;
            case R.id.REHIl1:
                send("rec");
                break;
            case R.id.REHIl2:
                send("recovery yes");
                break;
            case R.id.REMLOG1:
                send("run update");
                break;
            case R.id.REMLOG2:
                send("reboot recovery");
                break;
            case R.id.REMLOG3:
                send("rebootfactory_reset");
                break;
            case R.id.REMLOG4:
                send("recovery");
                break;
            case R.id.RESETMEDIATEK:
                send("reset");
                break;
            case R.id.RESETNU:
                send("custar");
                break;
            case R.id.RESETPEN:
                send("SecureBootCmd");
                break;
            case R.id.RESETREL:
                send("reset");
                break;
            case R.id.REST:
                send("reset");
                break;
            case R.id.RETHECPU:
                send("reset cpu");
                break;
            case R.id.RMEDIATEK1:
                send("reset");
                break;
            case R.id.RMEDIATEK2:
                send("boot recovery");
                break;
            case R.id.RREALTEK1:
                send("recovery");
                break;
            case R.id.RREALTEK2:
                send("reset");
                break;
            case R.id.RREALTEK3:
                send("swu");
                break;
            case R.id.RREALTEK4:
                send("cusboot");
                break;
            case R.id.RTHEBOARD:
                send("reset");
                break;
            case R.id.Recovery2:
                send("cnstar");
                break;
            case R.id.SDSIPLAYTEST:
                send("dbtable_init");
                break;
            case R.id.SETIR:
                send("irda");
                break;
            case R.id.SETPANELTOFHD:
                send("inx_panel_set_fhd- panel_set_fhd");
                break;
            case R.id.SHOWLOGO:
                send("bootlogo");
                break;
            case R.id.SHOWLOGOMLO:
                send("logo display");
                break;
            case R.id.SODISPLAY:
                send("pmx.u.p");
                break;
            case R.id.SPANEL:
                send("panel a");
                break;
            case R.id.STEMMC:
                send("mmcinfo");
                break;
            case R.id.STORAGETEST:
                send("memtest");
                break;
            case R.id.SU1:
                send("custar");
                break;
            case R.id.SU2:
                send("cu");
                break;
            case R.id.SU3:
                send("uup");
                break;
            case R.id.SU4:
                send("run update");
                break;
            case R.id.SU5:
                send("usb_burn");
                break;
            case R.id.TOBL:
                send("panel_init");
                break;
            case R.id.TODISPLAY:
                send("inx_panel_set_4k2k- panel_set_4k2k");
                break;
            case R.id.TTESTING:
                send("tcon.i");
                break;
            case R.id.UARTOFF: {
                // Edits a setting and then sends save 500 ms later, closing the dialog first. The
                // case below follows the same order with a different edit.
                send("env edit UARTOnOoff");
                final ProgressDialog progressDialog9 = new ProgressDialog(getActivity());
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
                break;
            }
            case R.id.UARTON: {
                send("env edit UARTOnOffon");
                final ProgressDialog progressDialog8 = new ProgressDialog(getActivity());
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
                break;
            }
            case R.id.UCOPYTOEMMC:
                send("tcl_mmc_restore");
                break;
            case R.id.UFIRMWARE:
                send("u");
                break;
            case R.id.UON:
                send("setuart on");
                break;
            case R.id.UP1T:
                send("usb start");
                break;
            case R.id.UP2T:
                send("mtest");
                break;
            case R.id.UPFIRMWAREMLO:
                send("usb_burn");
                break;
            case R.id.UPGRADE1NU:
                send("custar");
                break;
            case R.id.UPGRADENuS:
                send("ustar");
                break;
            case R.id.USBSOFTTRY:
                send("run update");
                break;
            case R.id.USBTESTN:
                send("usb storage");
                break;
            case R.id.UTEMT:
                send("mmc dd usb2mmc 1");
                break;
            case R.id.UTET2:
                send("mmc dd usb2mmc 0");
                break;
            case R.id.UTONAND:
                send("bin2nand");
                break;
            case R.id.VIDEOTEST:
                send("ebist");
                break;
            default:
                break;
        }
    }

    @SuppressLint({"MissingInflatedId", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the single layout that holds the log view, the input row, every board panel and
        // all preset buttons. Each findViewById below relies on its id existing in this layout; a
        // missing id returns null and throws when its listener is set.
        view = inflater.inflate(R.layout.fragment_terminal__wi_fi, container, false);
        receiveText = view.findViewById(R.id.receive_text);
        receiveText.setTextColor(getResources().getColor(R.color.colorRecieveText));
        // Lets the log TextView scroll its own content as setStatus appends lines.
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());
        sendText = view.findViewById(R.id.send_text);

        // Lifts all StrictMode checks on the current thread, which is the UI thread here. This
        // lets send write to the socket from button handlers without a
        // NetworkOnMainThreadException. The connect and the reads still run on WiFiSocketTask's
        // background thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Requires an arguments bundle with the keys board, ip and port. getArguments() returns
        // null when the fragment was created without one, and that would throw here.
        board = getArguments().getString("board");
        ip = getArguments().getString("ip");
        port = getArguments().getString("port");

        getActivity().setTitle(board);
        getActivity().setTitleColor(Color.parseColor("#ffffff"));

        Toolbar mtoolbar = view.findViewById(R.id.toolbar);
        // The layout's toolbar becomes the action bar only when the host is an AppCompatActivity.
        // Otherwise the options menu attaches to whatever action bar the host provides.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mtoolbar);
        }

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected of this fragment are
        // never invoked.
        setHasOptionsMenu(true);

        Button Console1 = view.findViewById(R.id.Console1);
        Console1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Console burst: sends its hex text 1500 times at 10 ms spacing, about 15 seconds
                // in all, with hex mode on. Each tick writes the parsed bytes plus the newline
                // bytes. The dialog stays cancelable so the user can stop early.
                final ProgressDialog progressDialog1 = new ProgressDialog(getActivity());
                progressDialog1.setMessage("Wait.....");
                progressDialog1.show();
                // count and hexEnabled are fragment fields, so every running burst reads and
                // advances the same counter and the same mode flag.
                count = 0;
                hexEnabled = true;
                // Each burst gets its own Handler so that cancel can remove just this runnable.
                // The Handler binds to the looper of the click thread, which is the UI thread.
                final Handler handler1 = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Trace: the run that raises count from 1499 to 1500 still reposts itself,
                        // then dismisses the dialog and leaves hex mode. The reposted run finds
                        // count not below 1500 and does nothing more.
                        if (count < 1500) {
                            send("0D 0A");
                            count++;
                            handler1.postDelayed(this, 10);
                            if (count == 1500) {
                                hexEnabled = false;
                                progressDialog1.dismiss();
                            }
                        }
                    }
                };
                handler1.postDelayed(runnable, 10);
                // Back press or an outside tap cancels the dialog and stops the loop:
                // removeCallbacks drops the pending run, and hex mode is switched off so later
                // typed input goes out as text.
                progressDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog1.dismiss();
                        hexEnabled = false;
                        handler1.removeCallbacks(runnable);
                    }
                });
            }
        });
        // This and the next four bursts share one shape that differs from the first burst. The
        // stop check sits after the if, so the extra run posted at 1500 dismisses the dialog and
        // clears hexEnabled a second time, which changes nothing further.
        Button Console2 = view.findViewById(R.id.Consloe2);
        Console2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog2 = new ProgressDialog(getActivity());
                progressDialog2.setMessage("Wait.....");
                progressDialog2.show();
                count = 0;
                hexEnabled = true;
                final Handler handler2 = new Handler();
                final Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        if (count < 1500) {
                            // Following the hex path in send, each tick writes 3 bytes with the
                            // default newline, so a full run writes 4500 bytes.
                            send("1B");
                            count++;
                            handler2.postDelayed(this, 10);
                        }
                        if (count == 1500) {
                            hexEnabled = false;
                            progressDialog2.dismiss();
                        }
                    }
                };
                handler2.postDelayed(runnable1, 10);
                progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog2.dismiss();
                        hexEnabled = false;
                        handler2.removeCallbacks(runnable1);
                    }
                });
            }
        });
        Button Console3 = view.findViewById(R.id.Consloe3);
        Console3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog3 = new ProgressDialog(getActivity());
                progressDialog3.setMessage("Wait.....");
                progressDialog3.show();
                count = 0;
                hexEnabled = true;
                final Handler handler3 = new Handler();
                final Runnable runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (count < 1500) {
                            send("03");
                            count++;
                            handler3.postDelayed(this, 10);
                        }
                        if (count == 1500) {
                            hexEnabled = false;
                            progressDialog3.dismiss();
                        }
                    }
                };
                handler3.postDelayed(runnable2, 10);
                progressDialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog3.dismiss();
                        hexEnabled = false;
                        handler3.removeCallbacks(runnable2);
                    }
                });
            }
        });
        Button Console4 = view.findViewById(R.id.Consloe4);
        Console4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog4 = new ProgressDialog(getActivity());
                progressDialog4.setMessage("Wait.....");
                progressDialog4.show();
                count = 0;
                hexEnabled = true;
                final Handler handler4 = new Handler();
                final Runnable runnable3 = new Runnable() {
                    @Override
                    public void run() {
                        if (count < 1500) {
                            send("20");
                            count++;
                            handler4.postDelayed(this, 10);
                        }
                        if (count == 1500) {
                            hexEnabled = false;
                            progressDialog4.dismiss();
                        }
                    }
                };
                handler4.postDelayed(runnable3, 10);
                progressDialog4.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog4.dismiss();
                        hexEnabled = false;
                        handler4.removeCallbacks(runnable3);
                    }
                });
            }
        });
        Button Console5 = view.findViewById(R.id.Consloe5);
        Console5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog5 = new ProgressDialog(getActivity());
                progressDialog5.setMessage("Wait.....");
                progressDialog5.show();
                count = 0;
                hexEnabled = true;
                final Handler handler5 = new Handler();

                final Runnable runnable4 = new Runnable() {
                    @Override
                    public void run() {
                        if (count < 1500) {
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
                handler5.postDelayed(runnable4, 10);
                progressDialog5.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog5.dismiss();
                        hexEnabled = false;
                        handler5.removeCallbacks(runnable4);
                    }
                });
            }
        });
        Button Console6 = view.findViewById(R.id.Consloe6);
        Console6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog6 = new ProgressDialog(getActivity());
                progressDialog6.setMessage("Wait.....");
                progressDialog6.show();
                count = 0;
                hexEnabled = true;
                final Handler handler6 = new Handler();
                final Runnable runnable5 = new Runnable() {
                    @Override
                    public void run() {
                        if (count < 1500) {
                            send("09");
                            count++;
                            handler6.postDelayed(this, 10);
                        }
                        if (count == 1500) {
                            hexEnabled = false;
                            progressDialog6.dismiss();
                        }
                    }
                };
                handler6.postDelayed(runnable5, 10);
                progressDialog6.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog6.dismiss();
                        hexEnabled = false;
                        handler6.removeCallbacks(runnable5);
                    }
                });
            }
        });

        // These six buttons use the fragment itself as listener, and the rest use a method
        // reference to onClick. Both paths end in the same switch.
        Button USBSOFTTRY = view.findViewById(R.id.USBSOFTTRY);
        USBSOFTTRY.setOnClickListener(this);
        Button EMMCINFO = view.findViewById(R.id.EMMCINFO);
        EMMCINFO.setOnClickListener(this);
        Button EMMCPARINFO = view.findViewById(R.id.EMMCPARINFO);
        EMMCPARINFO.setOnClickListener(this);
        Button RECOVONE = view.findViewById(R.id.RECOVONE);
        RECOVONE.setOnClickListener(this);
        Button RECOVTWO = view.findViewById(R.id.RECOVTWO);
        RECOVTWO.setOnClickListener(this);
        Button HELPFIRE = view.findViewById(R.id.HELPFIRE);
        HELPFIRE.setOnClickListener(this);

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

        // Eleven board panels from the same layout. The chain below shows the one named by the
        // board argument, compared without regard to case, and hides the other ten.
        LinearLayout mstar1 = view.findViewById(R.id.MSTAR1);
        LinearLayout mstar2 = view.findViewById(R.id.MSTAR2);
        LinearLayout Mediatekdtv1 = view.findViewById(R.id.MEDIATEKDTV1);
        LinearLayout Mediatek5811 = view.findViewById(R.id.MEDIATEK5811);
        LinearLayout Realtek = view.findViewById(R.id.REALTEK);
        LinearLayout RealtekTCL = view.findViewById(R.id.REALTEKTCL);
        LinearLayout HiSilicon = view.findViewById(R.id.HISILICON);
        LinearLayout Panasonic = view.findViewById(R.id.PANASONIC);
        LinearLayout Amlogic = view.findViewById(R.id.AMLOGIC);
        LinearLayout Nugguet = view.findViewById(R.id.MSTARNUGGUET);
        LinearLayout firetv = view.findViewById(R.id.FIRETV);

        Log.e("ip",ip);
        Log.e("port",port);
        // A board name that matches no branch leaves every panel with the visibility the layout
        // gives it.
        if (board.equalsIgnoreCase("MSTAR1")) {
            mstar1.setVisibility(View.VISIBLE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.GONE);
            mstar2.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            firetv.setVisibility(View.GONE);
            Nugguet.setVisibility(View.GONE);
        } else if (board.equalsIgnoreCase("MSTAR2")) {
            mstar2.setVisibility(View.VISIBLE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.GONE);
            mstar1.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            firetv.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugguet.setVisibility(View.GONE);
        } else if (board.equalsIgnoreCase("MEDIATEKDTV1")) {
            mstar2.setVisibility(View.GONE);
            Mediatekdtv1.setVisibility(View.VISIBLE);
            Mediatek5811.setVisibility(View.GONE);
            mstar1.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            firetv.setVisibility(View.GONE);
            Nugguet.setVisibility(View.GONE);
        } else if (board.equalsIgnoreCase("MEDIATEK5811")) {
            mstar2.setVisibility(View.GONE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.VISIBLE);
            mstar1.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            firetv.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugguet.setVisibility(View.GONE);
        } else if (board.equalsIgnoreCase("REALTEK")) {
            mstar2.setVisibility(View.GONE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.GONE);
            mstar1.setVisibility(View.GONE);
            Realtek.setVisibility(View.VISIBLE);
            RealtekTCL.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            firetv.setVisibility(View.GONE);
            Nugguet.setVisibility(View.GONE);
        } else if (board.equalsIgnoreCase("REALTEKTCL")) {
            mstar2.setVisibility(View.GONE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.GONE);
            mstar1.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.VISIBLE);
            firetv.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugguet.setVisibility(View.GONE);
        } else if (board.equalsIgnoreCase("HISILICON")) {
            mstar2.setVisibility(View.GONE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.GONE);
            mstar1.setVisibility(View.GONE);
            firetv.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.VISIBLE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugguet.setVisibility(View.GONE);
        } else if (board.equalsIgnoreCase("PANASONIC")) {
            mstar2.setVisibility(View.GONE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.GONE);
            mstar1.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            firetv.setVisibility(View.GONE);
            Panasonic.setVisibility(View.VISIBLE);
            Amlogic.setVisibility(View.GONE);
            Nugguet.setVisibility(View.GONE);
        } else if (board.equalsIgnoreCase("AMLOGIC")) {
            mstar2.setVisibility(View.GONE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.GONE);
            mstar1.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            firetv.setVisibility(View.GONE);
            Amlogic.setVisibility(View.VISIBLE);
            Nugguet.setVisibility(View.GONE);
        } else if (board.equalsIgnoreCase("MSTARNUGGUET")) {
            mstar2.setVisibility(View.GONE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.GONE);
            mstar1.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            firetv.setVisibility(View.GONE);
            Nugguet.setVisibility(View.VISIBLE);
        } else if (board.equalsIgnoreCase("FIRETV")) {
            mstar2.setVisibility(View.GONE);
            Mediatekdtv1.setVisibility(View.GONE);
            Mediatek5811.setVisibility(View.GONE);
            mstar1.setVisibility(View.GONE);
            Realtek.setVisibility(View.GONE);
            RealtekTCL.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugguet.setVisibility(View.GONE);
            firetv.setVisibility(View.VISIBLE);
        }
        // These registrations run for every board, so buttons inside hidden panels are wired too,
        // and the switch in onClick serves all of them.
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

        // Sends the input field exactly as typed; in hex mode it must be hex text that TextUtil
        // can parse. The field is not cleared after sending, so pressing again repeats the
        // command.
        view.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = sendText.getText().toString();
                send(msg);
            }
        });

        return view;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The hex item's checkmark is taken from hexEnabled each time the menu is built, so it
        // reflects the mode at that moment.
        inflater.inflate(R.menu.menu_terminal_wi_fi, menu);
        menu.findItem(R.id.hex).setChecked(hexEnabled);
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clear empties the view and also sets read to false. setStatus then drops received lines
        // until the next send sets it back.
        if (id == R.id.clear) {
            read = false;
            receiveText.setText("");
            return true;
        } else if (id == R.id.share_log) {
            checkClick = 1;
            // With access already granted the action runs at once. Otherwise it runs later, from
            // onRequestPermissionsResult or from the settings-screen callback, depending on the
            // API level.
            if (checkPermission()) {
                saveDataToFile();
            } else {
                requestPermission();
            }
            return true;
        } else if (id == R.id.connect) {
            // The log is cleared on both connect and disconnect presses.
            receiveText.setText("");
            if (blue) {
                // connectDevice only starts the task. Whether the connection succeeded shows later
                // in the log as a Connect line or SOCKET_DISCONNECTED, and the icon changes either
                // way.
                connectDevice();
                // Index 1 is the second item of the inflated menu, which this code treats as the
                // connect item. Reordering the menu resource would change the icon of a different
                // item.
                optionsMenu.getItem(1).setIcon(R.drawable.baseline_network_wifi_connect);
                blue = false;
            } else {
                optionsMenu.getItem(1).setIcon(R.drawable.baseline_network_wifi_24);
                // If the task already ended on its own, wifiTask still points to it. disconnect
                // then closes the already closed socket again and clears the field.
                if (wifiTask != null) {
                    wifiTask.disconnect();
                }
                blue = true;
            }
            return true;

        } else if (id == R.id.save_log) {
            checkClick = 2;
            if (checkPermission()) {
                saveFile();
            } else {
                requestPermission();
            }
            return true;
        } else if (id == R.id.newline) {
            String[] newlineNames = getResources().getStringArray(R.array.newline_names);
            final String[] newlineValues = getResources().getStringArray(R.array.newline_values);
            // indexOf returns -1 when the current newline is not among the values;
            // setSingleChoiceItems then shows no row checked.
            int pos = Arrays.asList(newlineValues).indexOf(newline);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Newline");
            builder.setSingleChoiceItems(newlineNames, pos, (dialog, item1) -> {
                // Names and values are parallel arrays, so row i picked in the dialog stores value
                // i as the new line ending.
                newline = newlineValues[item1];
                dialog.dismiss();
            });
            builder.create().show();
            return true;
        } else if (id == R.id.hex) {
            // Switching mode empties the input so that text typed for one mode is not sent in the
            // other, and the hint marks hex mode.
            hexEnabled = !hexEnabled;
            sendText.setText("");
            sendText.setHint(hexEnabled ? "HEX mode" : "");
            item.setChecked(hexEnabled);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Asks for the storage access that checkPermission tests. From API 30 it opens the
     * all-files-access settings screen for this package and waits on
     * storageActivityResultLauncher. Below that it requests the two runtime permissions with
     * request code 100, which onRequestPermissionsResult answers.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", getActivity().getPackageName())));
                storageActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                storageActivityResultLauncher.launch(intent);
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        }
    }

    /**
     * Returns true when the save and share methods may write. From API 30 only all-files access
     * counts; below it, both the write and the read permission must be granted.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        } else {
            int write = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            return write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 matches the request in requestPermission. grantResults follows the order of the
        // requested array, so index 0 is write and index 1 is read. An empty array, as for an
        // interrupted request, does nothing.
        if (requestCode == 100) {
            if (grantResults.length > 0) {
                boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean read = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (write && read) {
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
     * Writes the whole log text to a new file named mytextfile_, then the current time as
     * yyyyMMdd_HHmmss, then .txt, without sharing it. From API 29 it inserts a text/plain entry
     * into MediaStore's external Files collection and writes through the content resolver; below
     * that it writes into the public Downloads folder directly. Failures end in a toast with the
     * exception message, or with its toString when the message is null.
     */
    private void saveFile() {
        try {

            String fileName = "mytextfile_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date()) + ".txt";

            // Android 10.0 (API 29) and above: Use Scoped Storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // Create ContentValues to hold file metadata
                ContentValues values = new ContentValues();
                // DISPLAY_NAME and MIME_TYPE are the only columns set, so the provider chooses the
                // folder for the new entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");

                // Insert the new record to get the content URI
                ContentResolver resolver = requireContext().getContentResolver();
                Uri externalUri = MediaStore.Files.getContentUri("external");
                // insert returns null when the provider cannot create the row; that case gets its
                // own toast below.
                Uri fileUri = resolver.insert(externalUri, values);

                if (fileUri != null) {
                    // Open output stream and write content
                    try (OutputStream outputStream = resolver.openOutputStream(fileUri);
                         OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
                        // Try-with-resources closes the writer and then the stream, which flushes
                        // the text. If openOutputStream returns null, the writer constructor
                        // throws and the outer catch reports it.
                        outputStreamWriter.write(receiveText.getText().toString());
                    }
                    Toast.makeText(requireContext(), "File saved and shared successfully!", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(requireContext(), "Error creating the file.", Toast.LENGTH_SHORT).show();
                }

            } else {
                try {
                    // For Android versions below 10, use direct file access
                    String externalFilesDir = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    File textFileDir = new File(externalFilesDir);
                    // The result of mkdirs is not checked. If the folder still does not exist, the
                    // FileWriter below throws and the inner catch shows the message.
                    if (!textFileDir.exists()) {
                        textFileDir.mkdirs(); // Create the directory if it doesn't exist
                    }

                    // Create a new text file with the current date and time
                    File textFile = new File(textFileDir, fileName);
                    // FileWriter creates the file, or truncates one that already has this name,
                    // and encodes with the platform default charset.
                    try (FileWriter fileWriter = new FileWriter(textFile)) {
                        fileWriter.append(receiveText.getText().toString());
                        fileWriter.flush();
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
     * Performs the same write as saveFile and then offers the file through a share chooser. From
     * API 29 the MediaStore content Uri is shared directly. Below that, the file in Downloads is
     * exposed through FileProvider as a content Uri, because a plain file Uri cannot be handed to
     * another app on API 24 and later.
     */
    private void saveDataToFile() {
        try {

            String fileName = "mytextfile_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date()) + ".txt";

            // Android 10.0 (API 29) and above: Use Scoped Storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // Create ContentValues to hold file metadata
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");

                // Insert the new record to get the content URI
                ContentResolver resolver = requireContext().getContentResolver();
                Uri externalUri = MediaStore.Files.getContentUri("external");
                // Each call inserts a new entry, so sharing twice leaves two files.
                Uri fileUri = resolver.insert(externalUri, values);

                if (fileUri != null) {
                    // Open output stream and write content
                    try (OutputStream outputStream = resolver.openOutputStream(fileUri);
                         OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
                        outputStreamWriter.write(receiveText.getText().toString());
                    }

                    // Trigger the share intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                    // Lets the receiving app read the content Uri for as long as the activity that
                    // received the intent holds it.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Grant temporary permission
                    // createChooser always shows the picker instead of a remembered default. The
                    // toast below appears at once, before the user picks a target.
                    startActivity(Intent.createChooser(shareIntent, "Share File"));

                    Toast.makeText(requireContext(), "File saved and shared successfully!", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(requireContext(), "Error creating the file.", Toast.LENGTH_SHORT).show();
                }

            } else {
                try {
                    // For Android versions below 10, use direct file access
                    String externalFilesDir = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    File textFileDir = new File(externalFilesDir);
                    if (!textFileDir.exists()) {
                        textFileDir.mkdirs(); // Create the directory if it doesn't exist
                    }

                    // Create a new text file with the current date and time
                    File textFile = new File(textFileDir, fileName);
                    try (FileWriter fileWriter = new FileWriter(textFile)) {
                        fileWriter.append(receiveText.getText().toString());
                        fileWriter.flush();
                    }

                    // The authority must equal the one declared for the FileProvider, and the
                    // Downloads path must be covered by its paths. Otherwise getUriForFile throws
                    // IllegalArgumentException, which the outer catch reports after the file has
                    // already been written.
                    Uri fileUri = FileProvider.getUriForFile(getActivity(), "app.gkc.terminal.fileprovider", textFile);


                    // Trigger the share intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Text File");
                    // With both EXTRA_TEXT and EXTRA_STREAM set, the receiving app chooses which
                    // one to use; the API 29 branch sends only the stream.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out this text file!");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Grant temporary permission
                    startActivity(Intent.createChooser(shareIntent, "Share Text File"));

                    Toast.makeText(requireContext(), "File shared successfully!", Toast.LENGTH_SHORT).show();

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
     * Cancels the current task and sets the fragment's own disconnectSignal, which is a different
     * field from the one the task's read loop checks. Unlike WiFiSocketTask.disconnect, it neither
     * closes the socket nor clears wifiTask.
     */
    private void Disconnect() {
        if (wifiTask != null) {
            wifiTask.cancel(true);// Stop the background task
        }
        disconnectSignal = true;
    }

    @Override
    public void onDestroy() {
        // The task outlives the screen in its static field: its socket is closed here.
        if (wifiTask != null) {
            wifiTask.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Replaces the whole log text instead of appending, and skips the read gate that setStatus
     * applies.
     */
    private void updateMessageTextView(final String message) {
        receiveText.setText(message);
    }

    public void send(String str) {
        // Re-enables setStatus output, so a send after a clear brings incoming lines back into the
        // log.
        read = true;
        try {
            byte[] data;

            // In hex mode the input is parsed through TextUtil, and the newline's bytes are
            // added in hex form after it. The combined hex text is then parsed back into the bytes
            // that are written. str keeps the hex text of what was actually sent, for the echo
            // span below, which is built but, as in the other terminals, not shown. With the
            // default newline, "1B" goes out as its parsed byte followed by the 2 newline bytes.
            if (hexEnabled) {
                StringBuilder sb = new StringBuilder();
                TextUtil.toHexString(sb, TextUtil.fromHexString(str));
                TextUtil.toHexString(sb, newline.getBytes());
                str = sb.toString();
                data = TextUtil.fromHexString(str);
            } else {
                // Text mode: the string and the newline are encoded with the platform default
                // charset, which is UTF-8 on Android, so "help" with CR LF becomes 6 bytes.
                data = (str + newline).getBytes();
            }
            SpannableStringBuilder spn = new SpannableStringBuilder(str + '\n');
            spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSendText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // outputStream is set only once WiFiSocketTask has connected. Before that it is null,
            // the resulting exception is caught below, nothing is sent and the toast says "not
            // connected", as it does when the write fails. The write happens on the calling
            // thread, which is the UI thread for every button, so it depends on the StrictMode
            // policy set in onCreateView.
            outputStream.write(data);
            // flush pushes the bytes out at once instead of leaving them in any buffer of the
            // socket stream.
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "not connected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a new WiFiSocketTask for the stored ip and port. The connection itself is made on the
     * task's background thread, so an unreachable address does not fail here; it ends later with
     * SOCKET_DISCONNECTED in the log.
     */
    public void connectDevice() {

        if (wifiTask != null) {
            setStatus("Already connected!");
        }

        try {// connect to the server

            // A missing or non-numeric port throws NumberFormatException, which is caught below
            // with the invalid address message. An out-of-range number passes here and fails when
            // InetSocketAddress is built inside the task.
            int port = Integer.parseInt(this.port);
            Log.i("Test", "To Connect");
            setStatus("Attempting to connect...");
            wifiTask = new WiFiSocketTask(ip, port);
            // execute runs tasks one after another on AsyncTask's serial executor. A task started
            // while an earlier one is still reading waits until that one returns from
            // doInBackground.
            wifiTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("error", e.toString());
            setStatus("Invalid address/port!");
        }

    }

    /**
     * Appends one line, with a trailing newline and the receive color, to the log view when read
     * is true. It touches views, so it must run on the UI thread; the task calls it only through
     * onProgressUpdate, never from doInBackground.
     */
    public void setStatus(String message) {
        if (read) {
            spn = new SpannableStringBuilder(message + '\n');

            spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorRecieveText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            receiveText.append(spn);
        }
    }

    /**
     * Inner, non-static class, so it reads and writes the enclosing fragment's outputStream and
     * calls its setStatus. Each instance is used once, because an AsyncTask can be executed only
     * one time.
     */
    public class WiFiSocketTask extends AsyncTask<Void, String, Void> {

        /**
         * Published as a log line when the background work ends, unless the task was cancelled.
         */
        private static final String DISCONNECTED_MSG = "SOCKET_DISCONNECTED";
        private static final String CONNECTED_MSG = "SOCKET_CONNECTED";
        private static final String PING_MSG = "SOCKET_PING";

        BufferedReader inStream = null;
        String address;
        /**
         * Separate from the fragment's field of the same name. It is set only when the socket
         * reports not connected, or by disconnect.
         */
        private boolean disconnectSignal = false;
        Socket socket = null;
        int port;
        /**
         * Connect timeout in milliseconds: an unreachable board has at most 10 seconds to answer
         * before connect throws SocketTimeoutException.
         */
        private int timeout = 10000;

        WiFiSocketTask(String address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public Void doInBackground(Void... params) {// connect to device
            try {
                socket = new Socket();
                // connect blocks this background thread. Any failure, including a timeout, a
                // refusal or an unresolvable name, jumps to the catch and then on to the
                // disconnect message.
                socket.connect(new InetSocketAddress(address, port), timeout);

                inStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Sets the fragment field that send writes to. From here on the UI thread writes
                // to the socket while this thread reads from it.
                outputStream = socket.getOutputStream();

                if (socket.isConnected()) {

                    // Shows "Connect" in the log before any board output arrives.
                    publishProgress("Connect");

                    // Wait until the device sends something
                    while (!inStream.ready()) {
                    }

                } else {
                    disconnectSignal = true;
                }

                // The loop ends when the task's own disconnectSignal is set, when the board closes
                // the connection (readLine() returns null), or when an exception is thrown.
                // Closing the socket from disconnect() makes a blocked readLine() throw.
                while (!disconnectSignal) {
                    // readLine strips the line ending, and setStatus adds its own newline. A
                    // partial line without an ending stays buffered until the ending or the end of
                    // the stream arrives.
                    String s = inStream.readLine();
                    if (s == null) break;
                    // Each line becomes a separate progress call, so the UI thread appends the
                    // lines one at a time and in order.
                    publishProgress(s);// hand the line to onProgressUpdate
                }

            } catch (Exception e) {
                // Any error ends the connection
            }

            // Reached on every path out of the loop or the catch. AsyncTask does not deliver
            // progress after cancel, so a disconnect through cancel shows only disconnect's own
            // lines.
            publishProgress(DISCONNECTED_MSG);

            try {
                if (socket != null) {
                    // Closing the socket also ends its streams. The fragment's outputStream stays
                    // assigned to the closed stream afterwards.
                    socket.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... message) {// to set text to text view

            // Only the first value of each call is used, because every publishProgress here passes
            // a single string.
            String textToSet = message[0];
            if (textToSet != null) {
                setStatus(textToSet);
                super.onProgressUpdate(message);
            }
        }

        /**
         * Called on the UI thread by the connect item and by onDestroy. Cancelling the task stops
         * progress delivery, and closing the socket makes the blocked readLine on the background
         * thread throw, which ends the loop. Clearing wifiTask lets the next connect press start a
         * fresh task.
         */
        public void disconnect() {
            if (wifiTask != null) {
                wifiTask.cancel(true);
            }
            try {
                if (socket != null) {
                    socket.close();
                    Log.d("Socket", "Socket closed");
                }
                if (inStream != null) {
                    inStream.close();
                    Log.d("InputStream", "InputStream closed");
                }
                if (outputStream != null) {
                    outputStream.close();
                    Log.d("OutputStream", "OutputStream closed");
                }

                // Runs only when every close succeeded. An IOException skips this step, leaves
                // wifiTask set, and only the final Disconnect line is written.
                wifiTask = null;
                disconnectSignal = true;
                setStatus("Disconnected");

                Log.d("Disconnect", "Disconnect successful");
            } catch (IOException e) {
                Log.e("Disconnect", "Error during disconnect: " + e.getMessage());
                e.printStackTrace();
            }
            // Reached on both paths, so after a clean close the log gets two lines: Disconnected,
            // then Disconnect.
            disconnectSignal = true;
            setStatus("Disconnect");
        }
    }


}
