/*
 * Shows a set of chip-family images and turns a tap into a board choice. That choice is bundled,
 * with the IP and port taken from this fragment's arguments, into a new Terminal_Wi_fi fragment.
 * onCreateView copies the arguments into fields, then initLayout makes this fragment the click
 * listener of eight images, and onClick routes each tap by view id. MSTAR, MEDIATECH and REALTEK
 * first open a two-row dialog built from m_layout, FIRETV asks for confirmation in an alert, and
 * the remaining four navigate at once. Every path ends in the same transaction: replace the
 * R.id.fragment container with the terminal, tag it "terminal" and add it to the back stack.
 */
package app.gkc.terminal.Wi_fi;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.gkc.terminal.R;

public class Wi_FI_Fraagment extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; initLayout finds the images inside it, so it must be assigned
     * before initLayout runs.
     */
    View view;
    String deviceAddress;
    /**
     * Port and IP strings are copied unchanged into every bundle sent to Terminal_Wi_fi; the click
     * listeners read these fields when a tap happens, not when the listener is created.
     */
    String port;
    String ip;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so all input
     * must come through setArguments rather than constructor parameters.
     */
    public Wi_FI_Fraagment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_wi__f_i__fraagment, container, false);


        // The caller must have set arguments holding "ip" and "port" keys; with no arguments
        // getArguments() returns null and this call throws. A missing key gives null, which is
        // then forwarded as is to the terminal bundle.
        deviceAddress = getArguments().getString("ip");
        port = getArguments().getString("port");
        ip = getArguments().getString("ip");
        Log.e("ip", ip);
        // Must follow the inflate above, because initLayout dereferences view.
        initLayout();
        initView();

        return view;
    }

    private void initLayout() {

        // All eight ids must exist in fragment_wi__f_i__fraagment; an id that is absent yields
        // null and its setOnClickListener call below throws.
        ImageView mstar = view.findViewById(R.id.MSTAR);
        ImageView mediatek = view.findViewById(R.id.MEDIATECH);
        ImageView realtek = view.findViewById(R.id.REALTEK);
        ImageView hisilcon = view.findViewById(R.id.HISILCON);
        ImageView panasonic = view.findViewById(R.id.PANASONIC);
        ImageView mlogic = view.findViewById(R.id.MLOGIC);
        ImageView mstarnugguet = view.findViewById(R.id.MSTARNUGGUET);
        ImageView firetv = view.findViewById(R.id.FIRETV);


        // One listener serves all eight images and onClick tells them apart by id, so an image
        // added to the layout also needs a case there.
        mstar.setOnClickListener(this);
        firetv.setOnClickListener(this);

        mediatek.setOnClickListener(this);
        realtek.setOnClickListener(this);
        hisilcon.setOnClickListener(this);
        panasonic.setOnClickListener(this);
        mlogic.setOnClickListener(this);
        mstarnugguet.setOnClickListener(this);


    }


    private void initView() {


    }


    @Override
    public void onClick(View v) {
        // A tap on a view whose id matches no case does nothing.
        switch (v.getId()) {
            case R.id.MSTAR:
                // Inflated with a null parent because the dialog, not a container, hosts the view.
                // m_layout provides two clickable rows (Button1, Button2) whose labels are
                // Button_one and Button_tow.
                final View newview = LayoutInflater.from(getActivity()).inflate(R.layout.m_layout, null);
                // create() rather than show() lets the custom view be attached and the row
                // listeners wired before the dialog appears at the end of this case.
                AlertDialog mstarDialog = new AlertDialog.Builder(getActivity()).create();
                mstarDialog.setView(newview);
                TextView button1 = newview.findViewById(R.id.Button_one);
                LinearLayout button1layout = newview.findViewById(R.id.Button1);
                LinearLayout button2layout = newview.findViewById(R.id.Button2);
                TextView button2 = newview.findViewById(R.id.Button_tow);

                button1.setText("MSTAR1");
                button2.setText("MSTAR2");
                // The listener sits on the row layout, not on the label, so the whole row is the
                // touch target.
                button1layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A custom view has no built-in buttons that close the dialog, so it is
                        // dismissed by hand before navigating; without this it would stay on
                        // screen above the terminal.
                        mstarDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("ip", ip);
                        bundle.putString("port", port);
                        bundle.putString("board", "MSTAR1");
                        Terminal_Wi_fi terminal_wi_fi = new Terminal_Wi_fi();
                        terminal_wi_fi.setArguments(bundle);
                        // replace swaps whatever occupies R.id.fragment for a fresh terminal.
                        // addToBackStack(null) lets Back return to this picker, and the "terminal"
                        // tag allows the fragment to be found later with findFragmentByTag.
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi, "terminal").addToBackStack(null).commit();
                    }
                });
                button2layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mstarDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("ip", ip);
                        bundle.putString("port", port);
                        bundle.putString("board", "MSTAR2");
                        Terminal_Wi_fi terminal_wi_fi = new Terminal_Wi_fi();
                        terminal_wi_fi.setArguments(bundle);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi, "terminal").addToBackStack(null).commit();
                    }
                });


                mstarDialog.show();
                break;
            case R.id.FIRETV:
                // Only a positive button is set, so leaving the alert with Back closes it without
                // navigating. A standard alert button dismisses the dialog by itself, unlike the
                // custom rows above.
                new AlertDialog.Builder(getActivity())
                        .setTitle("FIRETV")
                        .setMessage("Please set your WIFI module Baudrate to 460800")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle bundle = new Bundle();
                                bundle.putString("ip", ip);
                                bundle.putString("port", port);
                                // Unlike the dialog cases, the board is sent only after the user
                                // confirms the message about the module baud rate.
                                bundle.putString("board", "FIRETV");
                                Terminal_Wi_fi terminal_wi_fi = new Terminal_Wi_fi();
                                terminal_wi_fi.setArguments(bundle);
                                getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi, "terminal").addToBackStack(null).commit();
                            }})

                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                break;

            case R.id.MEDIATECH:
                // Each case inflates its own copy of m_layout and builds its own dialog, so the
                // rows and listeners of one dialog never reach another.
                final View mediatekView = LayoutInflater.from(getActivity()).inflate(R.layout.m_layout, null);
                AlertDialog mediatekDialog = new AlertDialog.Builder(getActivity()).create();
                mediatekDialog.setView(mediatekView);
                TextView button1media = mediatekView.findViewById(R.id.Button_one);
                TextView button2media = mediatekView.findViewById(R.id.Button_tow);
                LinearLayout button1Medialayout = mediatekView.findViewById(R.id.Button1);
                LinearLayout button2Medialayout = mediatekView.findViewById(R.id.Button2);

                button1media.setText("MEDIATEK DTV 1");
                button2media.setText("MEDIATEK 5811");
                button1Medialayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mediatekDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("ip", ip);
                        bundle.putString("port", port);
                        // The board value is what Terminal_Wi_fi receives and need not match the
                        // label. For example, the row shown as "MEDIATEK DTV 1" sends
                        // "MEDIATEKDTV1", and "MEDIATEK 5811" sends "MEDIATEK5811".
                        bundle.putString("board", "MEDIATEKDTV1");
                        Terminal_Wi_fi terminal_wi_fi = new Terminal_Wi_fi();
                        terminal_wi_fi.setArguments(bundle);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi, "terminal").addToBackStack(null).commit();
                    }
                });
                button2Medialayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mediatekDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("ip", ip);
                        bundle.putString("port", port);
                        bundle.putString("board", "MEDIATEK5811");
                        Terminal_Wi_fi terminal_wi_fi = new Terminal_Wi_fi();
                        terminal_wi_fi.setArguments(bundle);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi, "terminal").addToBackStack(null).commit();
                    }
                });
                mediatekDialog.show();
                break;
            case R.id.REALTEK:
                final View realtekView = LayoutInflater.from(getActivity()).inflate(R.layout.m_layout, null);
                AlertDialog realtekDialog = new AlertDialog.Builder(getActivity()).create();
                realtekDialog.setView(realtekView);
                TextView button1realtek = realtekView.findViewById(R.id.Button_one);
                TextView button2realtek = realtekView.findViewById(R.id.Button_tow);
                LinearLayout button1Realteklayout = realtekView.findViewById(R.id.Button1);
                LinearLayout button2Realteklayout = realtekView.findViewById(R.id.Button2);
                button1realtek.setText("REALTEK");
                // The second row sends "REALTEKTCL", the label with its space removed.
                button2realtek.setText("REALTEK TCL");
                button1Realteklayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        realtekDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("ip", ip);
                        bundle.putString("port", port);
                        bundle.putString("board", "REALTEK");
                        Terminal_Wi_fi terminal_wi_fi = new Terminal_Wi_fi();
                        terminal_wi_fi.setArguments(bundle);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi, "terminal").addToBackStack(null).commit();
                    }
                });
                button2Realteklayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        realtekDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("ip", ip);
                        bundle.putString("port", port);
                        bundle.putString("board", "REALTEKTCL");
                        Terminal_Wi_fi terminal_wi_fi = new Terminal_Wi_fi();
                        terminal_wi_fi.setArguments(bundle);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi, "terminal").addToBackStack(null).commit();

                    }
                });
                realtekDialog.show();
                break;
            // These last four images offer a single board each, so no dialog is shown and the
            // terminal opens straight from the tap.
            case R.id.HISILCON:
                Bundle bundle = new Bundle();
                bundle.putString("ip", ip);
                bundle.putString("port", port);
                // The string sent is "HISILICON", even though the view id is spelled HISILCON.
                bundle.putString("board", "HISILICON");
                Terminal_Wi_fi terminal_wi_fi = new Terminal_Wi_fi();
                terminal_wi_fi.setArguments(bundle);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi, "terminal").addToBackStack(null).commit();
                break;
            case R.id.PANASONIC:
                // The names bundle1, terminal_wi_fi1 and so on are needed because all cases share
                // one switch scope, where declaring bundle a second time would not compile.
                Bundle bundle1 = new Bundle();
                bundle1.putString("ip", ip);
                bundle1.putString("port", port);
                bundle1.putString("board", "PANASONIC");
                Terminal_Wi_fi terminal_wi_fi1 = new Terminal_Wi_fi();
                terminal_wi_fi1.setArguments(bundle1);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi1, "terminal").addToBackStack(null).commit();
                break;
            case R.id.MLOGIC:
                Bundle bundle2 = new Bundle();
                bundle2.putString("ip", ip);
                bundle2.putString("port", port);
                // The MLOGIC image sends the board string "AMLOGIC".
                bundle2.putString("board", "AMLOGIC");
                Terminal_Wi_fi terminal_wi_fi2 = new Terminal_Wi_fi();
                terminal_wi_fi2.setArguments(bundle2);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi2, "terminal").addToBackStack(null).commit();
                break;
            case R.id.MSTARNUGGUET:
                Bundle bundle3 = new Bundle();
                bundle3.putString("ip", ip);
                bundle3.putString("port", port);
                // Here the board string is the same as the view id, "MSTARNUGGUET".
                bundle3.putString("board", "MSTARNUGGUET");
                Terminal_Wi_fi terminal_wi_fi3 = new Terminal_Wi_fi();
                terminal_wi_fi3.setArguments(bundle3);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, terminal_wi_fi3, "terminal").addToBackStack(null).commit();
                break;
        }

    }
}
