/*
 * Runs a serial terminal over a Bluetooth link and offers board-specific buttons that send preset
 * text commands to the connected device. The fragment binds to SerialService when attached and
 * registers itself as the SerialListener once the binder arrives. From then on the service calls
 * back with connect results, received bytes and I/O errors, and these are appended to the receive
 * view. Every outgoing path (typed text, preset buttons, timed repeat buttons) goes through send,
 * which writes only when the connection state is True and adds the chosen newline. The board
 * argument decides which button panel is shown, and the log menu items save or share the received
 * text as a timestamped file after a storage permission check.
 */
package app.gkc.terminal.Bluetooth;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.gkc.terminal.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * One instance serves as the ServiceConnection passed to bindService, as the listener passed to
 * service.attach, and as the click listener for most command buttons. All those buttons land in
 * the single onClick switch at the end, which maps a view id to a command string.
 */
public class TerminalFragment extends Fragment implements ServiceConnection, SerialListener,View.OnClickListener {

    /**
     * Link state. False before connecting or after disconnect. Pending between connect and the
     * service's connect callback. True only after onSerialConnect, and send writes only in that
     * state.
     */
    private enum Connected {False, Pending, True}

    /**
     * Created when the fragment is constructed, so its delayed runnables run on that thread's
     * looper. onClick uses it to send follow-up commands 500 ms after the first one.
     */
    Handler handler=new Handler();

    /**
     * True while the connect menu item stands for starting a connection. onOptionsItemSelected
     * sets it to false once a connection is started and back to true after disconnect, swapping
     * the menu icon to match.
     */
    boolean blue=true;
    /**
     * Records which log action asked for storage permission so the permission callbacks can resume
     * it. 1 means share (saveDataToFile), 2 means save only (saveFile), and 0 means no log action
     * has been requested yet, so nothing is resumed.
     */
    private int checkClick = 0;
    /**
     * Read from the fragment arguments in onCreate and handed to getRemoteDevice in connect.
     */
    private String deviceAddress;
    /**
     * Null until onServiceConnected assigns it. onStart, onStop and the connect menu path test it
     * for null before use; disconnect and send call it directly.
     */
    private SerialService service;

    private TextView receiveText;
    private TextView sendText;
    /**
     * Attached to sendText and switched on or off to follow hexEnabled, both when the view is
     * built and when the hex menu item is toggled.
     */
    private TextUtil.HexWatcher hexWatcher;
    /**
     * Kept from onCreateOptionsMenu so the connect handler can change the icon of menu item 1
     * later.
     */
    private Menu optionsMenu;

    private Connected connected = Connected.False;
    /**
     * True until the connect item starts a connection, and reset to true on disconnect. Together
     * with blue, it allows only one connect per connect/disconnect cycle.
     */
    private boolean initialStart = true;
    /**
     * Chooses how send turns text into bytes. The hex menu item toggles it. Each repeat button
     * forces it to true for the length of its loop and sets it back to false when the loop ends or
     * is cancelled.
     */
    private boolean hexEnabled = false;
    /**
     * Set when the last received chunk ended in a CR. receive can then merge that CR with an LF
     * that opens the next chunk, even when the two arrive in separate callbacks.
     */
    private boolean pendingNewline = false;
    /**
     * Appended to every sent command. receive checks it to decide whether CR/LF merging applies.
     * The Newline dialog replaces it with one of the values from R.array.newline_values.
     */
    private String newline = "\r\n";
    /**
     * Comes from the arguments. It is shown as the activity title and matched case-insensitively
     * to pick the visible button panel.
     */
    String board;

    /**
     * Progress counter shared by all six repeat buttons. Each click resets it to 0, and that
     * click's runnable raises it toward 1500.
     */
    int count;

    /**
     * The launcher is registered in a field initializer so it exists before the fragment is
     * created, which the result API requires. It receives the return from the all-files-access
     * settings screen that requestPermission opens on Android 11 and later.
     */
    private ActivityResultLauncher<Intent> storageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    // The result code is ignored; the permission state is re-read from Environment
                    // instead. Below Android 11 this callback does nothing, because that path is
                    // answered by onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            // perform action when allow permission success
                            if (checkClick==1){
                                saveDataToFile();
                            }else if (checkClick==2){
                                saveFile();
                            }

                        } else {
                            Toast.makeText(getActivity(), "Manage External Storage Permission is denied", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

    /*
     * Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // The fragment instance survives configuration changes, so service, connected, hexEnabled
        // and the repeat counter keep their values while onCreateView rebuilds the view.
        setRetainInstance(true);
        // Both arguments are read with no null check. The fragment must therefore be created with
        // a bundle holding "device" and "board".
        deviceAddress = getArguments().getString("device");
        board=getArguments().getString("board");
    }


    @Override
    public void onDestroy() {
        // Closes an open or pending link before stopping the service, so the service is not
        // stopped with a socket still assigned.
        if (connected != Connected.False)
            disconnect();
        // Ends the started state begun in onStart. The binding made in onAttach is released
        // separately, in onDetach.
        getActivity().stopService(new Intent(getActivity(), SerialService.class));
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start the bind from onAttach has usually not completed yet. The service is
        // then started so it outlives the binding, and attach happens later in onServiceConnected.
        // On later starts the bound service exists and the fragment just re-registers as listener.
        if(service != null)
            service.attach(this);
        else
            getActivity().startService(new Intent(getActivity(), SerialService.class));
    }

    @Override
    public void onStop() {
        // During a configuration change the listener stays attached, so the retained fragment
        // keeps receiving events while its view is rebuilt. Otherwise it detaches, and the service
        // no longer calls into a fragment that is not visible.
        if(service != null && !getActivity().isChangingConfigurations())
            service.detach();
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives
        // asynchronously in onServiceConnected.
        getActivity().bindService(new Intent(getActivity(), SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // Any exception from unbinding is swallowed, for example when the bind never succeeded.
        try { getActivity().unbindService(this); } catch(Exception ignored) {}
        super.onDetach();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a SerialService.SerialBinder, or this cast throws.
        service = ((SerialService.SerialBinder) binder).getService();
        // Registers for serial callbacks. It must come after the assignment above, because the
        // callbacks may call send or disconnect, and both use service.
        service.attach(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /*
     * UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terminal, container, false);

        receiveText = view.findViewById(R.id.receive_text);
        // Received text uses its own colour. Sent lines and status lines get other colours through
        // spans.
        receiveText.setTextColor(getResources().getColor(R.color.colorRecieveText));
        // Makes the receive view scroll by itself, without a surrounding ScrollView.
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The window title shows the board argument exactly as passed in.
        getActivity().setTitle(board);
        getActivity().setTitleColor(Color.parseColor("#ffffff"));

        sendText = view.findViewById(R.id.send_text);
        // Because the fragment is retained, a rebuilt view starts the watcher in the hex state the
        // fragment already had.
        hexWatcher = new TextUtil.HexWatcher(sendText);
        hexWatcher.enable(hexEnabled);
        sendText.addTextChangedListener(hexWatcher);
        // In text mode the hint is empty.
        sendText.setHint(hexEnabled ? "HEX mode" : "");


        // Each of the six repeat buttons follows the same pattern. It shows a cancellable progress
        // dialog and switches send into hex mode. It then sends one fixed hex string every 10 ms
        // until 1500 sends have been made, which takes at least 15 seconds. Cancelling the dialog
        // stops the loop and restores text mode.
        Button btn1 = view.findViewById(R.id.Console1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialog progressDialog= new ProgressDialog(getActivity());
                progressDialog.setMessage("Wait.....");

                progressDialog.show();

                // count and hexEnabled are fields, not locals of this loop. They are shared with
                // the other five repeat buttons and with the hex menu item.
                count=0;
                hexEnabled=true;

                // Each click gets its own Handler and Runnable. The cancel listener below can
                // therefore remove exactly this loop's pending run.
                Handler h=new Handler();
                Runnable r=new Runnable() {
                    @Override
                    public void run() {

                        // Trace of the loop. The first run sends and raises count from 0 to 1,
                        // then schedules the next run 10 ms later. The 1500th run sends, raises
                        // count to 1500, schedules one more run, and then sees count == 1500, so
                        // it restores text mode and closes the dialog. That extra run finds count
                        // not below 1500 and stops without rescheduling.
                        if (count<1500) {
                            // With no open link, send shows a "not connected" toast and returns.
                            // The loop keeps counting regardless, so it still ends after 1500
                            // calls.
                            send("0D 0A");
                            count++;
                            h.postDelayed(this, 10);
                            if (count==1500){
                                hexEnabled=false;
                                progressDialog.dismiss();
                            }

                        }

                    }
                };
                // The first send happens 10 ms after the click, not during it.
                h.postDelayed(r,10);



                // Reached only through a user cancel, such as back or a touch outside the dialog.
                // The dismiss calls inside the loop do not fire a cancel listener. removeCallbacks
                // drops the pending run, so no further send follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog.dismiss();
                        hexEnabled=false;
                        h.removeCallbacks(r);

                    }
                });

            }
        });


        Button btn2 = view.findViewById(R.id.Consloe2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialog progressDialog= new ProgressDialog(getActivity());
                progressDialog.setMessage("Wait.....");
                progressDialog.show();

                count=0;
                hexEnabled=true;

                Handler h=new Handler();
                Runnable r=new Runnable() {
                    @Override
                    public void run() {



                        // Here the end check comes after the send block instead of inside it.
                        // After the 1500th send it runs in the same call. The extra run scheduled
                        // by that call also sees count == 1500 and repeats the dismiss and the
                        // reset of hexEnabled.
                        if (count<1500) {
                            send("1B");
                            count++;
                            h.postDelayed(this,10);

                        }



                        if (count==1500){
                            hexEnabled=false;
                            progressDialog.dismiss();
                        }
                    }
                };

                h.postDelayed(r,10);



                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog.dismiss();
                        hexEnabled=false;
                        h.removeCallbacks(r);
                    }
                });

            }
        });


        // Same 1500-send loop and cancel handling as the second repeat button, with a different
        // one-byte hex string.
        Button btn3 =view.findViewById(R.id.Consloe3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialog progressDialog= new ProgressDialog(getActivity());
                progressDialog.setMessage("Wait.....");
                progressDialog.show();
                count=0;
                hexEnabled=true;

                Handler h=new Handler();
                Runnable r=new Runnable() {
                    @Override
                    public void run() {

                        if (count<1500) {
                            send("03");
                            count++;
                            h.postDelayed(this, 10);



                        }
                        if (count==1500){
                            hexEnabled=false;
                            progressDialog.dismiss();
                        }


                    }
                };

                h.postDelayed(r,10);




                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog.dismiss();
                        hexEnabled=false;
                        h.removeCallbacks(r);
                    }
                });

            }
        });


        // Same loop again, with another one-byte hex string sent 1500 times at 10 ms intervals.
        Button btn4 =view.findViewById(R.id.Consloe4);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Wait.....");

                progressDialog.show();

                count=0;
                hexEnabled=true;





                Handler h=new Handler();
                Runnable r=new Runnable() {
                    @Override
                    public void run() {
                        if (count<1500) {
                            send("20");
                            count++;
                            h.postDelayed(this, 10);
                        }
                        if (count==1500){
                            hexEnabled=false;
                            progressDialog.dismiss();
                        }

                    }
                };

                h.postDelayed(r,10);





                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {


                        progressDialog.dismiss();
                        hexEnabled=false;
                        h.removeCallbacks(r);

                    }
                });



            }
        });


        // Same loop. This one's hex string names two bytes, and send adds the newline bytes after
        // them on every send.
        Button btn5 =view.findViewById(R.id.Consloe5);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Wait.....");

                progressDialog.show();

                count=0;

                hexEnabled=true;

                Handler h=new Handler();
                Runnable r=new Runnable() {
                    @Override
                    public void run() {
                        if (count<1500) {
                            send("11 43");
                            count++;
                            h.postDelayed(this, 10);

                        }
                        if (count==1500){
                            hexEnabled=false;
                            progressDialog.dismiss();
                        }

                    }
                };

                h.postDelayed(r,10);





                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        progressDialog.dismiss();
                        hexEnabled=false;
                        h.removeCallbacks(r);

                    }
                });

            }
        });


        // Last repeat button, with the same loop, counter and cancel behaviour as the others.
        Button btn6 =view.findViewById(R.id.Consloe6);
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Wait.....");

                progressDialog.show();

                count=0;
                hexEnabled=true;

                Handler h=new Handler();
                Runnable r=new Runnable() {
                    @Override
                    public void run() {

                        if (count<1500) {
                            send("09");
                            count++;
                            h.postDelayed(this, 10);


                        }
                        if (count==1500){
                            hexEnabled=false;
                            progressDialog.dismiss();
                        }

                    }
                };

                h.postDelayed(r,10);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        progressDialog.dismiss();
                        hexEnabled=false;
                        h.removeCallbacks(r);
                    }

                });

            }
        });

        // From here on, buttons are wired to onClick, which picks a command string by view id. A
        // button whose id has no case in that switch sends nothing.
        Button USBSOFTTRY = view.findViewById(R.id.USBSOFTTRY);
        USBSOFTTRY.setOnClickListener(this::onClick);

        Button EmmcInfo=view.findViewById(R.id.EMMCINFO);
        EmmcInfo.setOnClickListener(this::onClick);

        Button EmmcParinfo=view.findViewById(R.id.EMMCPARINFO);
        EmmcParinfo.setOnClickListener(this::onClick);

        Button RecovOne=view.findViewById(R.id.RECOVONE);
        RecovOne.setOnClickListener(this::onClick);

        Button RecovTwo=view.findViewById(R.id.RECOVTWO);
        RecovTwo.setOnClickListener(this::onClick);

        Button HelpFire=view.findViewById(R.id.HELPFIRE);
        HelpFire.setOnClickListener(this::onClick);



        Button REBOOTTHEBOARD=view.findViewById(R.id.RTHEBOARD);
        REBOOTTHEBOARD.setOnClickListener(this::onClick);

        Button Memorytest=view.findViewById(R.id.MEMORYTEST);
        Memorytest.setOnClickListener(this::onClick);


        Button CreateUsbdump=view.findViewById(R.id.DUMPSPIUSB);
        CreateUsbdump.setOnClickListener(this::onClick);

        Button Usbtestnugget=view.findViewById(R.id.USBTESTN);
        Usbtestnugget.setOnClickListener(this::onClick);


        Button Recoverynugget=view.findViewById(R.id.RECOVERYNU);
        Recoverynugget.setOnClickListener(this::onClick);

        Button ResetNugget=view.findViewById(R.id.RESETNU);
        ResetNugget.setOnClickListener(this::onClick);

        Button Backlighton=view.findViewById(R.id.BACKLIGHTON);
        Backlighton.setOnClickListener(this::onClick);

        Button LdisplayNugget=view.findViewById(R.id.LDSIPLAYNU);
        LdisplayNugget.setOnClickListener(this::onClick);

        Button Dethelogo=view.findViewById(R.id.DETHELOGO);
        Dethelogo.setOnClickListener(this::onClick);

        Button NandUsbcopy=view.findViewById(R.id.NTOUSBCOPY);
        NandUsbcopy.setOnClickListener(this::onClick);

        Button U2Nand=view.findViewById(R.id.UTONAND);
        U2Nand.setOnClickListener(this::onClick);

        Button Upgradenugget1=view.findViewById(R.id.UPGRADE1NU);
        Upgradenugget1.setOnClickListener(this::onClick);

        Button Upgradenugget2=view.findViewById(R.id.UPGRADENuS);
        Upgradenugget2.setOnClickListener(this::onClick);

        Button remLog1=view.findViewById(R.id.REMLOG1);
        remLog1.setOnClickListener(this::onClick);

        Button remLog2=view.findViewById(R.id.REMLOG2);
        remLog2.setOnClickListener(this::onClick);

        Button remLog3=view.findViewById(R.id.REMLOG3);
        remLog3.setOnClickListener(this::onClick);

        Button remLog4=view.findViewById(R.id.REMLOG4);
        remLog4.setOnClickListener(this::onClick);

        Button UpdatefirmwareMlo=view.findViewById(R.id.UPFIRMWAREMLO);
        UpdatefirmwareMlo.setOnClickListener(this::onClick);

        Button ShowlogoMlo=view.findViewById(R.id.SHOWLOGOMLO);
        ShowlogoMlo.setOnClickListener(this::onClick);

        Button EinfoPen=view.findViewById(R.id.EINFORMATIONPEN);
        EinfoPen.setOnClickListener(this::onClick);

        Button EcommandsPen=view.findViewById(R.id.ECOMMANDSPEN);
        EcommandsPen.setOnClickListener(this::onClick);

        Button STORAGETESTPen=view.findViewById(R.id.STORAGETEST);
        STORAGETESTPen.setOnClickListener(this::onClick);

        Button VideotestPen=view.findViewById(R.id.VIDEOTEST);
        VideotestPen.setOnClickListener(this::onClick);

        Button AudiotestPen=view.findViewById(R.id.AUDIOTESTPEN);
        AudiotestPen.setOnClickListener(this::onClick);

        Button FupgradePen=view.findViewById(R.id.FUPGRADEPEN);
        FupgradePen.setOnClickListener(this::onClick);

        Button SdisplayPen=view.findViewById(R.id.SDSIPLAYTEST);
        SdisplayPen.setOnClickListener(this::onClick);

        Button TodisplayPen=view.findViewById(R.id.TODISPLAY);
        TodisplayPen.setOnClickListener(this::onClick);

        Button SetpaneltofhdPen=view.findViewById(R.id.SETPANELTOFHD);
        SetpaneltofhdPen.setOnClickListener(this::onClick);

        Button ResetbutPen=view.findViewById(R.id.RESETPEN);
        ResetbutPen.setOnClickListener(this::onClick);

        Button BacklightonPEN=view.findViewById(R.id.BACKON);
        BacklightonPEN.setOnClickListener(this::onClick);

        Button DlogoPEN=view.findViewById(R.id.DLOGOPEN);
        DlogoPEN.setOnClickListener(this::onClick);

        Button DdeletelogoPEN=view.findViewById(R.id.DELETELOGOPEN);
        DdeletelogoPEN.setOnClickListener(this::onClick);

        Button Etousbcopypen=view.findViewById(R.id.ETOUSBCOPY);
        Etousbcopypen.setOnClickListener(this::onClick);

        Button Boot12copy=view.findViewById(R.id.BOOT12COPY);
        Boot12copy.setOnClickListener(this::onClick);

        Button rehi1=view.findViewById(R.id.REHIl1);
        rehi1.setOnClickListener(this::onClick);

        Button rehi2=view.findViewById(R.id.REHIl2);
        rehi2.setOnClickListener(this::onClick);

        Button rRealtek1=view.findViewById(R.id.RREALTEK1);
        rRealtek1.setOnClickListener(this::onClick);

        Button rRealtek2=view.findViewById(R.id.RREALTEK2);
        rRealtek2.setOnClickListener(this::onClick);

        Button rRealtek3=view.findViewById(R.id.RREALTEK3);
        rRealtek3.setOnClickListener(this::onClick);

        Button rRealtek4=view.findViewById(R.id.RREALTEK4);
        rRealtek4.setOnClickListener(this::onClick);

        Button rUon=view.findViewById(R.id.UON);
        rUon.setOnClickListener(this::onClick);

        Button rsetIr=view.findViewById(R.id.SETIR);
        rsetIr.setOnClickListener(this::onClick);

        Button Resetreal=view.findViewById(R.id.RESETREL);
        Resetreal.setOnClickListener(this::onClick);

        Button Fupgradereal=view.findViewById(R.id.FUPGRADEREL);
        Fupgradereal.setOnClickListener(this::onClick);

        Button SbuttonReal=view.findViewById(R.id.SPANEL);
        SbuttonReal.setOnClickListener(this::onClick);

        Button Ecommunicationreal=view.findViewById(R.id.ECOMMUNICATIONREL);
        Ecommunicationreal.setOnClickListener(this::onClick);

        Button Estatusreal=view.findViewById(R.id.ESTATUSREL);
        Estatusreal.setOnClickListener(this::onClick);

        Button Elifeusagereal=view.findViewById(R.id.ELIFEUSAGE);
        Elifeusagereal.setOnClickListener(this::onClick);

        Button UcopytoEmmc=view.findViewById(R.id.UCOPYTOEMMC);
        UcopytoEmmc.setOnClickListener(this::onClick);

        Button EmmcToUsb=view.findViewById(R.id.EMMCTOUSB);
        EmmcToUsb.setOnClickListener(this::onClick);

        Button FireUpgradeTapi=view.findViewById(R.id.FIRUPGRADE);
        FireUpgradeTapi.setOnClickListener(this::onClick);

        // Each LinearLayout holds the button panel for one board value. The chain below shows the
        // panel that matches board and hides the other ten.
        LinearLayout Mstar1=view.findViewById(R.id.MSTAR1);
        LinearLayout Mstar2=view.findViewById(R.id.MSTAR2);
        LinearLayout mediatekdtv1=view.findViewById(R.id.MEDIATEKDTV1);
        LinearLayout mediatek5811=view.findViewById(R.id.MEDIATEK5811);
        LinearLayout realtek=view.findViewById(R.id.REALTEK);
        LinearLayout realtekTcl=view.findViewById(R.id.REALTEKTCL);
        LinearLayout HiSilicon=view.findViewById(R.id.HISILICON);
        LinearLayout Panasonic=view.findViewById(R.id.PANASONIC);
        LinearLayout Amlogic=view.findViewById(R.id.AMLOGIC);
        LinearLayout Nugget=view.findViewById(R.id.MSTARNUGGUET);
        LinearLayout Firetv=view.findViewById(R.id.FIRETV);


        // Each of the eleven known board strings is matched ignoring case. If board matches none,
        // the chain does nothing and every panel keeps the visibility set in the layout file.
        if (board.equalsIgnoreCase("MSTAR1")){
            Mstar1.setVisibility(View.VISIBLE);
            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.GONE);
            realtek.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.GONE);
            Mstar2.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Firetv.setVisibility(View.GONE);
            Nugget.setVisibility(View.GONE);

        }
        else if (board.equalsIgnoreCase("MSTAR2")){
            Mstar2.setVisibility(View.VISIBLE);
            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.GONE);
            realtek.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.GONE);
            Mstar1.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Firetv.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugget.setVisibility(View.GONE);
        }
        else if (board.equalsIgnoreCase("MEDIATEKDTV1")){
            Mstar2.setVisibility(View.GONE);
            mediatekdtv1.setVisibility(View.VISIBLE);
            mediatek5811.setVisibility(View.GONE);
            Mstar1.setVisibility(View.GONE);
            realtek.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Firetv.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugget.setVisibility(View.GONE);
        }else if (board.equalsIgnoreCase("MEDIATEK5811")){
            Mstar2.setVisibility(View.GONE);
            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.VISIBLE);
            Mstar1.setVisibility(View.GONE);
            realtek.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Firetv.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugget.setVisibility(View.GONE);
        }else if (board.equalsIgnoreCase("REALTEK")){
            Mstar2.setVisibility(View.GONE);
            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.GONE);
            Mstar1.setVisibility(View.GONE);
            realtek.setVisibility(View.VISIBLE);
            realtekTcl.setVisibility(View.GONE);
            Firetv.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugget.setVisibility(View.GONE);
        }
        else if (board.equalsIgnoreCase("REALTEKTCL")){
            Mstar2.setVisibility(View.GONE);
            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.GONE);
            Mstar1.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.VISIBLE);
            realtek.setVisibility(View.GONE);
            Firetv.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugget.setVisibility(View.GONE);
        }
        else if (board.equalsIgnoreCase("HISILICON")){
            Mstar2.setVisibility(View.GONE);
            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.GONE);
            Mstar1.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.GONE);
            realtek.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.VISIBLE);
            Firetv.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugget.setVisibility(View.GONE);


        }else if (board.equalsIgnoreCase("PANASONIC")){
            Mstar2.setVisibility(View.GONE);
            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.GONE);
            Mstar1.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.GONE);
            Firetv.setVisibility(View.GONE);
            realtek.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Nugget.setVisibility(View.GONE);
            Panasonic.setVisibility(View.VISIBLE);
        }else if (board.equalsIgnoreCase("AMLOGIC")){

            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.GONE);
            Mstar1.setVisibility(View.GONE);
            realtek.setVisibility(View.GONE);
            Firetv.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.VISIBLE);
            Nugget.setVisibility(View.GONE);
            Mstar2.setVisibility(View.GONE);


        }
        else if (board.equalsIgnoreCase("MSTARNUGGUET")){

            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.GONE);
            Mstar1.setVisibility(View.GONE);
            realtek.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.GONE);
            Firetv.setVisibility(View.GONE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugget.setVisibility(View.VISIBLE);
            Mstar2.setVisibility(View.GONE);

        }
        else if (board.equalsIgnoreCase("FIRETV")){

            mediatekdtv1.setVisibility(View.GONE);
            mediatek5811.setVisibility(View.GONE);
            Mstar1.setVisibility(View.GONE);
            realtek.setVisibility(View.GONE);
            realtekTcl.setVisibility(View.GONE);
            Firetv.setVisibility(View.VISIBLE);
            HiSilicon.setVisibility(View.GONE);
            Panasonic.setVisibility(View.GONE);
            Amlogic.setVisibility(View.GONE);
            Nugget.setVisibility(View.GONE);
            Mstar2.setVisibility(View.GONE);

        }


        // Wiring continues after the panel selection. It does not depend on the board, so buttons
        // inside hidden panels still get listeners.
        Button RMEDIATEk1=view.findViewById(R.id.RMEDIATEK1);
        RMEDIATEk1.setOnClickListener(this::onClick);

        Button RMEDIATEK2=view.findViewById(R.id.RMEDIATEK2);
        RMEDIATEK2.setOnClickListener(this::onClick);

        Button DP1=view.findViewById(R.id.DP1);
        DP1.setOnClickListener(this::onClick);

        Button DP2=view.findViewById(R.id.DP2);
        DP2.setOnClickListener(this::onClick);

        Button DP3=view.findViewById(R.id.DP3);
        DP3.setOnClickListener(this::onClick);

        Button DP4=view.findViewById(R.id.DP4);
        DP4.setOnClickListener(this::onClick);

        Button DP5=view.findViewById(R.id.DP5);
        DP5.setOnClickListener(this::onClick);

        Button DP6=view.findViewById(R.id.DP6);
        DP6.setOnClickListener(this::onClick);
        Button RCPUM=view.findViewById(R.id.RCPU);
        RCPUM.setOnClickListener(this::onClick);

        Button CopyDump=view.findViewById(R.id.COPYDUMP);
        CopyDump.setOnClickListener(this::onClick);

        Button LSFormat=view.findViewById(R.id.LFORMATS);
        LSFormat.setOnClickListener(this::onClick);

        Button DownloadLogo=view.findViewById(R.id.DTLOGO);
        DownloadLogo.setOnClickListener(this::onClick);

        Button LoadFirmware=view.findViewById(R.id.LOFD);
        LoadFirmware.setOnClickListener(this::onClick);

        Button UFirmware=view.findViewById(R.id.UFIRMWARE);
        UFirmware.setOnClickListener(this::onClick);

        Button EmmcDisplay=view.findViewById(R.id.SODISPLAY);
        EmmcDisplay.setOnClickListener(this::onClick);

        Button TTesting=view.findViewById(R.id.TTESTING);
        TTesting.setOnClickListener(this::onClick);

        Button ETesting=view.findViewById(R.id.ETESTING);
        ETesting.setOnClickListener(this::onClick);

        Button Emmcid=view.findViewById(R.id.EMMCID);
        Emmcid.setOnClickListener(this::onClick);

        Button InformationBtn=view.findViewById(R.id.EINFORMATION);
        InformationBtn.setOnClickListener(this::onClick);

        Button CommandsBtn=view.findViewById(R.id.ECOMMANDS);
        CommandsBtn.setOnClickListener(this::onClick);

        Button MbrestoreMAST=view.findViewById(R.id.MBRESTORE);
        MbrestoreMAST.setOnClickListener(this::onClick);

        Button FupgradeMAST=view.findViewById(R.id.FUPGRADE);
        FupgradeMAST.setOnClickListener(this::onClick);

        Button UP1TMEDIATEK=view.findViewById(R.id.UP1T);
        UP1TMEDIATEK.setOnClickListener(this::onClick);

        Button UP2TMEDIATEK=view.findViewById(R.id.UP2T);
        UP2TMEDIATEK.setOnClickListener(this::onClick);

        Button RECMEDIATEK=view.findViewById(R.id.RECOVERYMEDIATEK);
        RECMEDIATEK.setOnClickListener(this::onClick);

        Button RESETMEDIATEK=view.findViewById(R.id.RESETMEDIATEK);
        RESETMEDIATEK.setOnClickListener(this::onClick);

        Button RESETMEDIATE=view.findViewById(R.id.RESETMEDIATEK);
        RESETMEDIATE.setOnClickListener(this::onClick);

        Button Recoverytwo=view.findViewById(R.id.Recovery2);
        Recoverytwo.setOnClickListener(this::onClick);

        Button RestReal4k=view.findViewById(R.id.REST);
        RestReal4k.setOnClickListener(this::onClick);

        Button SOFTWARETRYREAL=view.findViewById(R.id.PSOFTTRY);
        SOFTWARETRYREAL.setOnClickListener(this::onClick);

        Button Help=view.findViewById(R.id.HELP);
        Help.setOnClickListener(this::onClick);


        Button MIRRORON=view.findViewById(R.id.MIRRORON);
        MIRRORON.setOnClickListener(this::onClick);

        Button EnableMLO=view.findViewById(R.id.TOBL);
        EnableMLO.setOnClickListener(this::onClick);

        Button ShowLogo=view.findViewById(R.id.SHOWLOGO);
        ShowLogo.setOnClickListener(this::onClick);

        Button DeleteLogo=view.findViewById(R.id.DELETELOGO);
        DeleteLogo.setOnClickListener(this::onClick);

        Button EMMCD=view.findViewById(R.id.EMPEN);
        EMMCD.setOnClickListener(this::onClick);

        Button BootTop=view.findViewById(R.id.BBTSHOW);
        BootTop.setOnClickListener(this::onClick);

        Button STATUSEMMC=view.findViewById(R.id.STEMMC);
        STATUSEMMC.setOnClickListener(this::onClick);

        Button RECOVERY=view.findViewById(R.id.RECOVERY1);
        RECOVERY.setOnClickListener(this::onClick);

        Button UARTON=view.findViewById(R.id.UARTON);
        UARTON.setOnClickListener(this::onClick);

        Button UARTOFF=view.findViewById(R.id.UARTOFF);
        UARTOFF.setOnClickListener(this::onClick);

        Button AUDIOTEST=view.findViewById(R.id.AUDIOTEST);
        AUDIOTEST.setOnClickListener(this::onClick);

        Button SU1=view.findViewById(R.id.SU1);
        SU1.setOnClickListener(this::onClick);

        Button SU2=view.findViewById(R.id.SU2);
        SU2.setOnClickListener(this::onClick);

        Button SU3=view.findViewById(R.id.SU3);
        SU3.setOnClickListener(this::onClick);

        Button SU4=view.findViewById(R.id.SU4);
        SU4.setOnClickListener(this::onClick);

        Button SU5=view.findViewById(R.id.SU5);
        SU5.setOnClickListener(this::onClick);

        Button UTE=view.findViewById(R.id.UTEMT);
        UTE.setOnClickListener(this::onClick);

        Button UT2=view.findViewById(R.id.UTET2);
        UT2.setOnClickListener(this::onClick);

        Button ET=view.findViewById(R.id.ETUT);
        ET.setOnClickListener(this::onClick);

        Button ET2=view.findViewById(R.id.ETUT2);
        ET2.setOnClickListener(this::onClick);

        // Sends the field's text as it stands and does not clear it, so the same line can be sent
        // again with another press.
        view.findViewById(R.id.send_btn).setOnClickListener(v -> send(sendText.getText().toString()));
        return view;
    }
    /*

     * Menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_terminal, menu);
        // The check mark follows the retained hexEnabled value, so it stays correct after the menu
        // is rebuilt.
        menu.findItem(R.id.hex).setChecked(hexEnabled);
        // The connect branch of onOptionsItemSelected reads this reference, so this method must
        // have run before that branch.
        optionsMenu = menu;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true. Unknown ids go to the superclass.
        int id = item.getItemId();
        if (id == R.id.clear) {
            // Only the on-screen text is cleared. Both log actions copy this view's contents, so
            // cleared lines are not in later files.
            receiveText.setText("");
            return true;
        } else if (id == R.id.newline) {
            String[] newlineNames = getResources().getStringArray(R.array.newline_names);
            String[] newlineValues = getResources().getStringArray(R.array.newline_values);
            // pos is -1 when the current newline matches no entry, and the dialog then opens with
            // no item checked.
            int pos = Arrays.asList(newlineValues).indexOf(newline);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Newline");
            builder.setSingleChoiceItems(newlineNames, pos, (dialog, item1) -> {
                // The chosen index is used directly in newline_values, so newline_names and
                // newline_values must have the same length and order.
                newline = newlineValues[item1];
                dialog.dismiss();
            });
            builder.create().show();
            return true;
        } else if (id == R.id.hex) {
            // The field is cleared on toggle so text typed in one mode is not carried over into
            // the other. The watcher and hint then switch to match.
            hexEnabled = !hexEnabled;
            sendText.setText("");
            hexWatcher.enable(hexEnabled);
            sendText.setHint(hexEnabled ? "HEX mode" : "");
            item.setChecked(hexEnabled);
            return true;
        } else if (id == R.id.connect) {
            // The receive view is cleared on both connect and disconnect presses.
            receiveText.setText("");
            if (blue) {
                // If the service is not bound yet, the press only clears the view. blue stays
                // true, so a later press tries again.
                if (initialStart && service != null) {

                    initialStart = false;
                    // Menu callbacks already run on the UI thread, so runOnUiThread runs connect
                    // right away, before the lines below.
                    getActivity().runOnUiThread(TerminalFragment.this::connect);
                    // blue and the icon change as soon as the attempt starts, before the service
                    // reports the outcome.
                    blue = false;
                    // Index 1 must be the connect item in menu_terminal. optionsMenu is set in
                    // onCreateOptionsMenu, so the menu must have been created first.
                    optionsMenu.getItem(1).setIcon(R.drawable.baseline_bluetooth_connected_green);
                    Log.e("Connect", "True");
                }
            } else {
                // disconnect sets the state to False before the service closes the link.
                // initialStart is then reset, so the next press can connect again.
                disconnect();
                optionsMenu.getItem(1).setIcon(R.drawable.baseline_bluetooth_connected_24);
                blue = true;
                initialStart = true;
                Log.e("Connect", "False");
            }

            return true;
        } else if (id == R.id.save_log) {


            // checkClick is set before the permission check. A permission result that arrives
            // later can then tell which action to resume: 2 saves only.
            checkClick = 2;
            if (checkPermission()) {
                saveFile();
            } else {
                requestPermission();
            }
            return true;

        } else if (id == R.id.share_log) {
            // 1 selects the save-and-share action, both when permission is already held and when
            // it is granted later.
            checkClick = 1;
            if (checkPermission()) {
                saveDataToFile();
            } else {
                requestPermission();
            }
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * On Android 11 and later this opens this app's all-files-access settings screen, and the
     * answer arrives in storageActivityResultLauncher. If that screen cannot be launched, the
     * general all-files-access list is opened instead. Earlier versions ask for the write and read
     * storage permissions at runtime with request code 100, answered in
     * onRequestPermissionsResult.
     */
    private void requestPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The data URI has the form package:<name>, which points the settings screen at
                // this app's entry.
                intent.setData(Uri.parse(String.format("package:%s", getActivity().getPackageName())));
                storageActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                storageActivityResultLauncher.launch(intent);
            }
        } else {
            //below android 11
            ActivityCompat.requestPermissions(getActivity(), new String[]{WRITE_EXTERNAL_STORAGE,
                    READ_EXTERNAL_STORAGE}, 100);
        }

    }

    /**
     * Returns true when the storage access that fits the running version is held: all-files-access
     * on Android 11 and later, otherwise both the write and read runtime permissions.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int write = ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);
            int read = ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE);
            return write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the request code used in requestPermission. An empty result array is skipped,
        // which leaves the pending log action unresumed; Android delivers one when the request is
        // interrupted.
        if (requestCode == 100) {
            if (grantResults.length > 0) {
                boolean writePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // The indices follow the order of the array passed in requestPermission: write at
                // 0, read at 1.
                boolean readPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (writePermission && readPermission) {
                    if (checkClick==1){
                        saveDataToFile();
                    }else if (checkClick==2){
                        saveFile();
                    }
                } else {
                    Toast.makeText(getActivity(), "External Storage Permission denied", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }



    /**
     * Writes the current receive text to a new plain-text file, with no sharing. The name is
     * mytextfile_ plus the local time in the pattern yyyyMMdd_HHmmss, which is eight digits, an
     * underscore and six digits, followed by .txt.
     */
    private void saveFile() {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String currentDateTime = sdf.format(new Date());
            String fileName = "mytextfile_" + currentDateTime + ".txt";

            // On Android 10 and later the file is created through MediaStore in the external Files
            // collection, so no file path is needed. Older versions write straight into the public
            // Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                ContentResolver resolver = requireContext().getContentResolver();
                // insert returns null when no row can be created, and the else branch reports that
                // case.
                Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);

                if (uri != null) {
                    // The writer uses the platform default charset. It and the MediaStore output
                    // stream are closed even when the write fails.
                    try (OutputStream outputStream = resolver.openOutputStream(uri);
                         OutputStreamWriter fileWriter = new OutputStreamWriter(outputStream)) {
                        // The whole text is written in one call. The view may hold a large log,
                        // and it is copied to a String first.
                        fileWriter.write(receiveText.getText().toString());
                    }


                    // Shown only after the try-with-resources block has closed both streams
                    // without throwing.
                    Toast.makeText(requireContext(), "File saved and shared successfully!", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(requireContext(), "Error creating the file.", Toast.LENGTH_SHORT).show();
                }
            } else {

                try {
                    // This direct path is used only below Android 10, where the legacy permissions
                    // that checkPermission tests apply.
                    String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                    File file = new File(directory);
                    // The result of mkdirs is not checked. If the directory is still missing,
                    // FileWriter throws, and the catch below reports the IOException.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // FileWriter creates the file or overwrites an existing one. Two saves within
                    // the same second produce the same name, and the later one replaces the
                    // earlier.
                    try (FileWriter writer = new FileWriter(file + "/" + fileName)) {
                        writer.append(receiveText.getText().toString());
                        writer.flush();
                    }
                    Toast.makeText(requireContext(), "File saved and shared successfully!", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Objects.toString falls back to the exception's toString when getMessage
                    // returns null, so the toast never shows just "null".
                    Toast.makeText(requireContext(), Objects.toString(e.getMessage(), e.toString()), Toast.LENGTH_SHORT).show();
                }

            }

        } catch (Exception e) {
            // Catches failures outside the inner handler, such as exceptions from the content
            // resolver on the MediaStore path.
            e.printStackTrace();
            Toast.makeText(requireContext(), Objects.toString(e.getMessage(), e.toString()), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Creates the file exactly as saveFile does, then opens a share chooser offering it to other
     * apps. It has the same versioned branches, file name and error reporting.
     */
    private void saveDataToFile() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String currentDateTime = sdf.format(new Date());
            String fileName = "mytextfile_" + currentDateTime + ".txt";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                ContentResolver resolver = requireContext().getContentResolver();
                Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);

                if (uri != null) {
                    try (OutputStream outputStream = resolver.openOutputStream(uri);
                         OutputStreamWriter fileWriter = new OutputStreamWriter(outputStream)) {
                        fileWriter.write(receiveText.getText().toString());
                    }


                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The MediaStore content URI itself is shared. FLAG_GRANT_READ_URI_PERMISSION
                    // lets the receiving app read it without its own storage permission.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The chooser opens only after the writer block has closed the stream, so the
                    // receiving app sees the complete file.
                    startActivity(Intent.createChooser(shareIntent, "Share File"));

                    Toast.makeText(requireContext(), "File saved and shared successfully!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "Error creating the file.", Toast.LENGTH_SHORT).show();
                }
            } else {

                try {
                    String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                    File file = new File(directory);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    try (FileWriter writer = new FileWriter(file + "/" + fileName)) {
                        writer.append(receiveText.getText().toString());
                        writer.flush();
                    }

                    // Points at the same path the writer just created.
                    File srcFile=new File(file+"/"+fileName);
                    // getUriForFile throws IllegalArgumentException if no provider with this
                    // authority covers the Downloads path. The outer catch reports that in a
                    // toast.
                    Uri uri = FileProvider.getUriForFile(getActivity(), "app.gkc.terminal.fileprovider", srcFile);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Text File");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out this text file!");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Set permissions for the recipient to read the file
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Start the share activity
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
     * Serial + UI
     */
    private void connect() {
        try {
            // getDefaultAdapter returns null on devices without Bluetooth. The
            // NullPointerException that follows is caught below and reported like any other
            // connect failure.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which is
            // also caught below.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            status("connecting...");
            // The state stays Pending until the service reports back through onSerialConnect or
            // onSerialConnectError.
            connected = Connected.Pending;
            // The socket receives the application context, not the activity.
            SerialSocket socket = new SerialSocket(getActivity().getApplicationContext(), device);
            service.connect(socket);
        } catch (Exception e) {
            // A failure here takes the same path as an asynchronous connect failure: a status
            // line, then disconnect.
            onSerialConnectError(e);
        }
    }

    /**
     * The state is set first, so send rejects writes at once. The service is then told to close
     * the link. service must be non-null here.
     */
    private void disconnect() {
        connected = Connected.False;
        service.disconnect();

    }

    private void send(String str) {
        // Pending counts as not connected too, so commands issued while connecting are dropped
        // with a toast, not queued.
        if (connected != Connected.True) {
            Toast.makeText(getActivity(), "not connected", Toast.LENGTH_SHORT).show();
            return;
        }


        try {
            byte[] data;
            // In hex mode str must be hex text. The bytes it names are re-formatted, the newline
            // bytes are appended in hex form, and the combined string is parsed back into data.
            // For example, with newline "\r\n" and input "1B", data holds the byte written as 1B
            // followed by the two newline bytes, and str becomes the combined hex text that is
            // logged.
            if (hexEnabled) {
                StringBuilder sb = new StringBuilder();
                TextUtil.toHexString(sb, TextUtil.fromHexString(str));
                TextUtil.toHexString(sb, newline.getBytes());
                str = sb.toString();
                data = TextUtil.fromHexString(str);
            } else {
                // Text mode appends the newline and encodes with the platform default charset.
                data = (str + newline).getBytes();
            }
            SpannableStringBuilder spn = new SpannableStringBuilder(str + '\n');
            spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSendText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Any exception from building the bytes or writing them goes to onSerialIoError, which
            // reports "connection lost" and disconnects.
            service.write(data);

            // Logs each outgoing line at error level under the tag "data"; in hex mode that is the
            // hex text including the newline bytes.
            Log.e("data",str);



        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * Decodes each chunk with the platform default charset, merges CR/LF pairs when the newline is
     * "\r\n", and passes the text through TextUtil.toCaretString. All chunks are built into one
     * SpannableStringBuilder and appended to the view once at the end.
     */
    private void receive(ArrayDeque<byte[]> datas) {
        SpannableStringBuilder spn = new SpannableStringBuilder();
        for (byte[] data : datas) {
            String msg = new String(data);
            // Merging happens only when newline is "\r\n". Empty chunks skip this block, because
            // charAt would throw on them.
            if (newline.equals("\r\n") && msg.length() > 0) {
                // don't show CR as ^M if directly before LF
                msg = msg.replace("\r\n", "\n");
                // special handling if CR and LF come in separate fragments
                if (pendingNewline && msg.charAt(0) == '\n') {
                    if(spn.length() >= 2) {
                        spn.delete(spn.length() - 2, spn.length());
                    } else {
                        Editable edt = receiveText.getEditableText();
                        if (edt != null && edt.length() >= 2)
                            edt.delete(edt.length() - 2, edt.length());
                    }
                }
                // Recomputed for every non-empty chunk, so a chunk ending in anything other than
                // CR clears it.
                pendingNewline = msg.charAt(msg.length() - 1) == '\r';
            }
            // The second argument tells toCaretString whether any newline is configured.
            spn.append(TextUtil.toCaretString(msg, newline.length() != 0));
        }
        receiveText.append(spn);
    }


    private void status(String str) {
        // Status lines get their own colour so they stand apart from received data.
        SpannableStringBuilder spn = new SpannableStringBuilder(str + '\n');
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    /*
     * SerialListener
     */
    @Override
    public void onSerialConnect() {
        status("connected");
        // The only place the state becomes True. From here on send writes to the service.
        connected = Connected.True;
    }

    @Override
    public void onSerialConnectError(Exception e) {
        // A null exception message is shown as "null", because string concatenation turns null
        // into that text.
        status("connection failed: " + e.getMessage());
        // Resets the state to False and closes the socket.
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        // Wraps a single chunk in a deque so both read callbacks share one receive path.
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
        // Any write or read failure ends the link. A new connection needs another press of the
        // connect item.
        status("connection lost: " + e.getMessage());
        disconnect();
    }



    @Override
    public void onClick(View v) {
        // Each case sends one command line. send adds the newline and drops the command when not
        // connected. Several ids send the same string.
        switch (v.getId()) {

            case R.id.USBSOFTTRY:
                send("run update");
                break;

            case R.id.EMMCINFO:
                send("mmc info");
                break;

            case R.id.EMMCPARINFO:
                send("mmc part");
                break;
            case R.id.RECOVONE:
                send("reboot facotry_reset");

                break;
            case R.id.RECOVTWO:
                send("reboot recovery");

                break;
            case R.id.HELPFIRE:
                send("help");

                break;

            case R.id.RTHEBOARD:
                send("reset");

                break;
            case R.id.MEMORYTEST:
                send("memtest");

                break;
            case R.id.DUMPSPIUSB:
                send("spi2usb");

                break;
            case R.id.USBTESTN:
                send("usb storage");

                break;

            case R.id.RECOVERYNU:
                send("reset");
                break;

            case R.id.RESETNU:
                send("custar");

                break;
            case R.id.BACKLIGHTON:
                send("panel_init");
                break;

            case R.id.LDSIPLAYNU:
                send("bootlogo");

                break;
            case R.id.DETHELOGO:
                send("destroy_logo");

                break;
            case R.id.NTOUSBCOPY:
                send("nandbinall");

                break;
            case R.id.UTONAND:
                send("bin2nand");

                break;
            case R.id.UPGRADE1NU:
                send("custar");

                break;

            case R.id.UPGRADENuS:
                send("ustar");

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

            case R.id.UPFIRMWAREMLO:
                send("usb_burn");

                break;
            case R.id.SHOWLOGOMLO:
                send("logo display");

                break;
            case R.id.EINFORMATIONPEN:
                send("mmcinfo");

                break;
            case R.id.ECOMMANDSPEN:
                send("mmcinfo");

                break;
            case R.id.STORAGETEST:
                send("memtest");
                break;
            case R.id.VIDEOTEST:
                send("ebist");
                break;
            case R.id.AUDIOTESTPEN:
                send("audio_preinit bootmusic");
                break;
            case R.id.FUPGRADEPEN:
                send("memtest");

                break;
            case R.id.SDSIPLAYTEST:
                send("dbtable_init");
                break;
            case R.id.TODISPLAY:
                send("inx_panel_set_4k2k- panel_set_4k2k");

                break;
            case R.id.SETPANELTOFHD:
                send("inx_panel_set_fhd- panel_set_fhd");

                break;
            case R.id.RESETPEN:
                send("SecureBootCmd");

                break;
            case R.id.BACKON:
                send("panel_init");
                break;
            case R.id.DLOGOPEN:
                send("bootlogo");
                break;
            case R.id.DELETELOGOPEN:
                send("destroy_logo");
                break;
            case R.id.ETOUSBCOPY:
                send("usbstart 0 emmcbin 0");

                break;
            case R.id.RREALTEK3:
                send("swu");

                break;
            case R.id.RREALTEK4:
                send("cusboot");

                break;
            case R.id.UON:
                send("setuart on");

                break;
            case R.id.SETIR:
                send("irda");

                break;
            case R.id.RESETREL:
                send("reset");

                break;
            case R.id.FUPGRADEREL:
                send("go r");

                break;
            case R.id.SPANEL:
                send("panel a");
                break;
            case R.id.ECOMMUNICATIONREL:
                send("mmc info");
                break;
            case R.id.ESTATUSREL:
                send("mmc speed");

                break;
            case R.id.ELIFEUSAGE:
                send("mmc report");

                break;
            case R.id.UCOPYTOEMMC:
                send("tcl_mmc_restore");
                break;
            case R.id.EMMCTOUSB:
                send("tcl_mmc_dump");
                break;
            case R.id.FIRUPGRADE:
                send("tcl_upgrade");
                break;
            case R.id.RMEDIATEK2:
                send("boot recovery");
                break;

            case R.id.RMEDIATEK1:
                send("reset");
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
            case R.id.RCPU:
                send("b.reboot");
                break;
            case R.id.COPYDUMP:
                send("eeprom.dump");
                break;
            case R.id.LFORMATS:
                send("pmx.s.ns");
                break;

            case R.id.DTLOGO:
                send("logo");
                break;

            case R.id.LOFD:
                send("pmx.l");
                break;
            case R.id.REHIl1:
                send("rec");
                break;

            case R.id.REHIl2:
                send("recovery yes");
                break;

            case R.id.UFIRMWARE:
                send("u");
                break;

            case R.id.SODISPLAY:
                send("pmx.u.p");
                break;

            case R.id.TTESTING:
                send("tcon.i");
                break;

            case R.id.ETESTING:
                send("memtest");
                break;
            case R.id.RESETMEDIATEK:
                send("reset");
                break;

            case R.id.EMMCID:
                send("msdc.identify 1");
                break;

            case R.id.EINFORM:
                send("mcinfo[00]");
                break;

            case R.id.EINFORMATION:
                send("msdc.configinfo");
                break;

            case R.id.ECOMMANDS:
                send("mmc ?");
                break;

            case R.id.MBRESTORE:
                send("recovery");


                // Shows a dialog that cannot be cancelled. 500 ms after the first command, it
                // closes the dialog and sends "reset".
                ProgressDialog MBRESTORE= new ProgressDialog(getActivity());
                MBRESTORE.setMessage("Wait....");

                MBRESTORE.show();
                // Called after show, and it still takes effect on the dialog that is already
                // showing.
                MBRESTORE.setCancelable(false);

                // Uses the shared field handler. The follow-up send passes through the same
                // connection check as any other command.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MBRESTORE.dismiss();

                        send("reset");

                    }
                },500);

                break;

            case R.id.FUPGRADE:
                send("usbboot");
                break;
            case R.id.UP1T:
                send("usb start");
                break;
            case R.id.UP2T:
                send("mtest");
                break;

            case R.id.HELP:
                send("help");
                break;

            case R.id.RECOVERYMEDIATEK:
                send("reboot recovery");
                break;

            case R.id.REST:
                send("reset");
                break;

            case R.id.RETHECPU:
                send("reset cpu");
                break;

            case R.id.PSOFTTRY:
                send("custar");
                break;
            case R.id.SU1:
                send("custar");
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
            case R.id.RECOVERY1:
                send("recovery");

                ProgressDialog progressDialog6= new ProgressDialog(getActivity());
                progressDialog6.setMessage("Wait....");

                progressDialog6.show();
                progressDialog6.setCancelable(false);

                // Same two-step sequence as above: the first command now, then "reset" 500 ms
                // later, with the UI held by a dialog that cannot be cancelled.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog6.dismiss();
                        send("reset");

                    }
                },500);

                break;
            case R.id.Recovery2:
                send("cnstar");
                break;


            case R.id.BOOT12COPY:
                send("emmcbootbin 0 boot1_2");
                break;
            case R.id.MIRRORON:
                send("env edit MIRROR_ON0");

                ProgressDialog progressDialog= new ProgressDialog(getActivity());
                progressDialog.setMessage("Wait....");

                progressDialog.show();
                progressDialog.setCancelable(false);


                // Three-step sequence. The edit goes out now, "save" 500 ms later, and "reset" a
                // further 500 ms later, about one second after the click. The dialog closes just
                // before the reset is sent.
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
                        },500);



                    }
                },500);



                break;
            case R.id.TOBL:
                send("panel_init");
                break;

            case R.id.SHOWLOGO:
                send("bootlogo");
                break;

            case R.id.DELETELOGO:
                send("destroy_logo");
                break;

            case R.id.EMPEN:
                send("emmcbin 0");
                break;

            case R.id.BBTSHOW:
                send("emmcbootbin 0 boot1_2");
                break;

            case R.id.STEMMC:
                send("mmcinfo");
                break;

            case R.id.UARTON:
                send("env edit UARTOnOffon");


                ProgressDialog progressDialog8= new ProgressDialog(getActivity());

                progressDialog8.setMessage("Wait....");

                progressDialog8.show();
                progressDialog8.setCancelable(false);


                // Edit now and "save" after 500 ms, with no reset afterwards.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog8.dismiss();
                        send("save");

                    }
                },500);
                break;

            case R.id.UARTOFF:
                send("env edit UARTOnOoff");


                ProgressDialog progressDialog9= new ProgressDialog(getActivity());

                progressDialog9.setMessage("Wait....");

                progressDialog9.show();
                progressDialog9.setCancelable(false);


                // Same edit-then-save sequence as the previous case, with the other value.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog9.dismiss();
                        send("save");

                    }
                },500);
                break;


            case R.id.AUDIOTEST:
                send("audio_preinit");

                ProgressDialog progressDialog7= new ProgressDialog(getActivity());
                progressDialog7.setMessage("Wait....");

                progressDialog7.show();
                progressDialog7.setCancelable(false);


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog7.dismiss();
                        send("bootmusic");

                    }
                },500);

                break;

            case R.id.RREALTEK1:
                send("recovery");
                break;
            case R.id.RREALTEK2:
                send("reset");
                break;

            case R.id.UTEMT:
                send("mmc dd usb2mmc 1");
                break;

            case R.id.UTET2:
                send("mmc dd usb2mmc 0");
                break;
            case R.id.ETUT:
                send("mmc dd mmc2usb 1");
                break;
            case R.id.ETUT2:
                send("mmc dd mmc2usb 2");
                break;

            // Ids without a case, including those of buttons wired in onCreateView but not listed
            // here, end up here and send nothing.
            default:
                break;
        }

    }
}
