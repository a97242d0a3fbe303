/*
 * Lets the user choose a TV chip family for the Bluetooth device passed in as the "device"
 * argument, then opens a TerminalFragment for that choice. A tap on a chip image is handled in one
 * of three ways. It may open a two-choice dialog (MSTAR, MEDIATECH, REALTEK), ask for a baud-rate
 * confirmation (FIRETV), or open the terminal at once. Every path builds a Bundle with the same
 * device address plus a "board" string. It then replaces the R.id.fragment container with the tag
 * "terminal" and pushes the change onto the back stack, so Back returns to this chooser.
 */
package app.gkc.terminal.Bluetooth;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.gkc.terminal.R;

/**
 * Implements the click interface itself so one onClick handles all eight chip images. The buttons
 * inside the dialogs use their own anonymous listeners.
 */
public class Button_Fragment_BLE extends Fragment implements View.OnClickListener {
    /**
     * Root of the inflated layout, kept so initLayout can look up the images.
     */
    View view;
    /**
     * Read once when the view is created, then copied into every Bundle sent to TerminalFragment.
     */
    String deviceAddress;
    /**
     * Passes attachToRoot false because the FragmentManager attaches the returned view itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_button___b_l_e,container,false);
        // getArguments() returns null if no arguments were set, which throws here. A missing
        // "device" key gives null, and that null is passed on unchanged.
        deviceAddress= getArguments().getString("device");
        // Must run after inflation, because initLayout reads from view.
        initLayout();
        initView();
        return view;
    }

    private void initView() {

    }

    private void initLayout(){

        ImageView MSTAR = view.findViewById(R.id.MSTAR);
        ImageView MEDIATECH = view.findViewById(R.id.MEDIATECH);
        ImageView REALTEK = view.findViewById(R.id.REALTEK);
        ImageView HISILCON = view.findViewById(R.id.HISILCON);
        ImageView PANASONIC = view.findViewById(R.id.PANASONIC);
        ImageView MLOGIC = view.findViewById(R.id.MLOGIC);
        ImageView MSTARNUGGUET = view.findViewById(R.id.MSTARNUGGUET);
        ImageView FIRETV = view.findViewById(R.id.FIRETV);

        // A method reference and a plain this both send clicks to the same onClick, so the two
        // styles behave the same.
        MSTAR.setOnClickListener(this::onClick);
        MEDIATECH.setOnClickListener(this::onClick);
        FIRETV.setOnClickListener(this::onClick);
        REALTEK.setOnClickListener(this);
        HISILCON.setOnClickListener(this);
        PANASONIC.setOnClickListener(this);
        MLOGIC.setOnClickListener(this);
        MSTARNUGGUET.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The case is chosen by the id of the image tapped; an id with no case does nothing.
        switch (v.getId()){

            case R.id.MSTAR:

                // With a null root, the root layout params in m_layout are not applied; the dialog
                // becomes the parent when setView runs.
                View mstar = LayoutInflater.from(getActivity()).inflate(R.layout.m_layout, null);
                // Built with create() rather than show() so the listeners can be attached first;
                // the dialog is shown at the end of the case.
                final AlertDialog mstarAlertDialog= new AlertDialog.Builder(getActivity()).create();
                mstarAlertDialog.setView(mstar);
                // The three two-choice dialogs reuse m_layout and only change the labels of
                // Button_one/Button_tow. The clicks go to the Button1/Button2 containers.
                TextView Mstarone = mstar.findViewById(R.id.Button_one);
                LinearLayout  mstarfirst = mstar.findViewById(R.id.Button1);
                LinearLayout mstartow = mstar.findViewById(R.id.Button2);
                TextView mstartow1 = mstar.findViewById(R.id.Button_tow);

                Mstarone.setText("MSTAR1");
                mstartow1.setText("MSTAR2");

                mstarfirst.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Dismissed before the transaction so the dialog does not stay on screen
                        // over the terminal.
                        mstarAlertDialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("device", deviceAddress);
                        // Only this board string separates the two MSTAR choices. Both use the
                        // same device address and container.
                        args.putString("board", "MSTAR1");
                        Fragment fragment = new TerminalFragment();
                        fragment.setArguments(args);
                        // replace swaps out whatever is in R.id.fragment. addToBackStack(null)
                        // lets Back pop the terminal and bring this chooser back.
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                    }
                });

                mstartow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        mstarAlertDialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("device", deviceAddress);
                        args.putString("board", "MSTAR2");
                        Fragment fragment = new TerminalFragment();
                        fragment.setArguments(args);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                    }
                });

                // Shown only after both containers have listeners.
                mstarAlertDialog.show();
                break;

            case R.id.MEDIATECH:

                View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.m_layout, null);
                final AlertDialog mediatekAlertDialog= new AlertDialog.Builder(getActivity()).create();
                mediatekAlertDialog.setView(view1);
                TextView Mediatek = view1.findViewById(R.id.Button_one);
                TextView Mediatek1 = view1.findViewById(R.id.Button_tow);
                LinearLayout  mediatek = view1.findViewById(R.id.Button1);
                LinearLayout  mediatek1 = view1.findViewById(R.id.Button2);

                // The labels are only display text. The value passed on is the board string, for
                // example "MEDIATEK DTV 1" sends "MEDIATEKDTV1".
                Mediatek.setText("MEDIATEK DTV 1");
                Mediatek1.setText("MEDIATEK 5811");

                mediatek.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        mediatekAlertDialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("device", deviceAddress);
                        args.putString("board", "MEDIATEKDTV1");
                        Fragment fragment = new TerminalFragment();
                        fragment.setArguments(args);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                    }
                });
                // Second choice: same steps as the first, but with board "MEDIATEK5811".
                mediatek1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        mediatekAlertDialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("device", deviceAddress);
                        args.putString("board", "MEDIATEK5811");
                        Fragment fragment = new TerminalFragment();
                        fragment.setArguments(args);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                    }
                });

                mediatekAlertDialog.show();
                break;


            case R.id.REALTEK:
                View realtek = LayoutInflater.from(getActivity()).inflate(R.layout.m_layout, null);
                final AlertDialog realtekAlertDialog= new AlertDialog.Builder(getActivity()).create();
                realtekAlertDialog.setView(realtek);
                TextView Realtekone = realtek.findViewById(R.id.Button_one);
                TextView Realtektow = realtek.findViewById(R.id.Button_tow);
                LinearLayout  realtekfirst = realtek.findViewById(R.id.Button1);
                LinearLayout realtektow = realtek.findViewById(R.id.Button2);


                // The labels here match the board strings except for the space: "REALTEK TCL"
                // sends "REALTEKTCL".
                Realtekone.setText("REALTEK");
                Realtektow.setText("REALTEK TCL");
                realtekfirst.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        realtekAlertDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putString("device", deviceAddress);
                        args.putString("board", "REALTEK");
                        Fragment fragment = new TerminalFragment();
                        fragment.setArguments(args);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                    }
                });
                realtektow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        realtekAlertDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putString("device", deviceAddress);
                        args.putString("board", "REALTEKTCL");
                        Fragment fragment = new TerminalFragment();
                        fragment.setArguments(args);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                    }
                });
                // As in the other dialog cases, nothing happens if the dialog is closed without
                // picking a button.
                realtekAlertDialog.show();

                break;

            // The remaining chips have only one choice, so they open the terminal straight away
            // without a dialog.
            case R.id.HISILCON:
                // All switch cases share one scope, so each direct case needs its own names
                // (args1, fragment1 and so on).
                Bundle args = new Bundle();
                args.putString("device", deviceAddress);
                args.putString("board","HISILICON");
                Fragment fragment = new TerminalFragment();
                fragment.setArguments(args);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                break;

            case R.id.PANASONIC:
                Bundle args1 = new Bundle();
                args1.putString("device", deviceAddress);
                args1.putString("board","PANASONIC");
                Fragment fragment1 = new TerminalFragment();
                fragment1.setArguments(args1);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment1, "terminal").addToBackStack(null).commit();
                break;

            case R.id.MLOGIC:
                Bundle args2 = new Bundle();
                args2.putString("device",deviceAddress);
                // The MLOGIC image sends the board string "AMLOGIC".
                args2.putString("board", "AMLOGIC");
                Fragment fragment2 = new TerminalFragment();
                fragment2.setArguments(args2);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment2, "terminal").addToBackStack(null).commit();
                break;

            // Sends the board string unchanged from the view id.
            case R.id.MSTARNUGGUET:
                Bundle args3 = new Bundle();
                args3.putString("device", deviceAddress);
                args3.putString("board", "MSTARNUGGUET");
                Fragment fragment3 = new TerminalFragment();
                fragment3.setArguments(args3);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment3, "terminal").addToBackStack(null).commit();
                break;

            // The only case that asks for confirmation before connecting, because the module must
            // first be set to a specific baud rate.
            case R.id.FIRETV:

                // Has a positive button only. Closing the dialog any other way leaves the user on
                // this chooser.
                new AlertDialog.Builder(getActivity())
                        .setTitle("FIRETV")
                        .setMessage("Please set your TTL module Baudrate to 460800")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // A positive button press closes the dialog on its own, so no dismiss
                            // call is needed before the transaction.
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle args4 = new Bundle();
                                args4.putString("device", deviceAddress);
                                args4.putString("board", "FIRETV");
                                Fragment fragment4 = new TerminalFragment();
                                fragment4.setArguments(args4);
                                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment4, "terminal").addToBackStack(null).commit();
                            }
                        })

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                // Without this break, the code would fall out of the switch anyway, since this is
                // the last case.
                break;
        }



    }
}
