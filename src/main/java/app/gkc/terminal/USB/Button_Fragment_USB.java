/*
 * Lets the user pick a board type from a grid of image buttons, then opens a USB terminal for that
 * board. onCreateView reads the device, port and baud values from the fragment arguments into
 * fields, and every click handler later copies them into a new Bundle with a "board" string.
 * MSTAR, REALTEK and MEDIATECH first open a two-choice dialog built from the same m_layout layout,
 * FIRETV first shows a confirmation alert, and the other buttons go straight on. Every path ends
 * the same way: a TerminalFragmentUSB replaces the R.id.fragment container, tagged "terminal", and
 * the change is added to the back stack.
 */
package app.gkc.terminal.USB;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.gkc.terminal.R;

public class Button_Fragment_USB extends Fragment implements View.OnClickListener
{
    /**
     * Root of the inflated layout; it must be set before initLayout runs, because initLayout looks
     * up the buttons through it.
     */
    View view;
    /**
     * Copied from the arguments once in onCreateView and forwarded unchanged to every
     * TerminalFragmentUSB this fragment starts.
     */
    int deviceId, portNum, baudRate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_button___u_s_b, container, false);
        // The fragment must be created with an arguments Bundle; getInt returns 0 for any key that
        // is missing.
        deviceId = getArguments().getInt("device");
        portNum = getArguments().getInt("port");
        baudRate = getArguments().getInt("baud");
        // Called after view is assigned, since initLayout calls view.findViewById.
        initLayout();
        initView();
        return view;
    }



    private void initLayout()
    {
        // Variable names are short aliases for the layout ids, for example NR is the MSTARNUGGUET
        // image and AM is the MLOGIC image.
        ImageView MSTAR = view.findViewById(R.id.MSTAR);
        ImageView MTK = view.findViewById(R.id.MEDIATECH);
        ImageView RTK = view.findViewById(R.id.REALTEK);
        ImageView HT = view.findViewById(R.id.HISILCON);
        ImageView PN = view.findViewById(R.id.PANASONIC);
        ImageView AM = view.findViewById(R.id.MLOGIC);
        ImageView NR = view.findViewById(R.id.MSTARNUGGUET);
        ImageView FR = view.findViewById(R.id.FIRETV);
        // Passing this::onClick and passing this have the same effect here; both send the click to
        // onClick below.
        MSTAR.setOnClickListener(this :: onClick);
        FR.setOnClickListener(this :: onClick);
        MTK.setOnClickListener(this :: onClick);
        RTK.setOnClickListener(this);
        HT.setOnClickListener(this);
        PN.setOnClickListener(this);
        AM.setOnClickListener(this);
        NR.setOnClickListener(this);

    }
    private void initView()
    {

    }


    /**
     * Chooses the board from the id of the clicked view; an id with no case is ignored by the
     * default branch.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.MSTAR:
                AlertDialog mstarDialog;
                // Inflated with a null parent because the dialog supplies the window; any layout
                // params on the root of m_layout are ignored.
                View mstarview = LayoutInflater.from(getActivity()).inflate(R.layout.m_layout, null);
                // The dialog is only created here and is not visible until show() at the end of
                // this case, so the two click listeners are attached before the user can tap.
                mstarDialog = new AlertDialog.Builder(getActivity()).create();
                mstarDialog.setView(mstarview);

                TextView mstarbutton1 = mstarview.findViewById(R.id.Button_one);
                TextView mstarbutton2 = mstarview.findViewById(R.id.Button_tow);
                LinearLayout btn1 = mstarview.findViewById(R.id.Button1);
                LinearLayout btn2 = mstarview.findViewById(R.id.Button2);
                // Only the captions are changed; the clickable targets are the LinearLayouts btn1
                // and btn2, not these TextViews.
                mstarbutton1.setText("MSTAR1");
                mstarbutton2.setText("MSTAR2");

                btn1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        // The dialog belongs to the activity window, so without this dismiss it
                        // would stay on screen above the terminal fragment.
                        mstarDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putInt("device", deviceId);
                        bundle.putInt("port", portNum);
                        bundle.putInt("baud", baudRate);
                        // Only the board string differs between the buttons; device, port and baud
                        // pass through exactly as received.
                        bundle.putString("board", "MSTAR1");
                        Fragment fragment = new TerminalFragmentUSB();
                        fragment.setArguments(bundle);
                        // Replacing the container and adding the change to the back stack means
                        // Back returns to this chooser; the "terminal" tag lets the fragment be
                        // found again with findFragmentByTag.
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                    }
                });
                btn2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mstarDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putInt("device", deviceId);
                        bundle.putInt("port", portNum);
                        bundle.putInt("baud", baudRate);
                        bundle.putString("board", "MSTAR2");
                        Fragment fragment = new TerminalFragmentUSB();
                        fragment.setArguments(bundle);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();

                    }
                });
                mstarDialog.show();

                break;
            case R.id.REALTEK:
                AlertDialog realtekDialog;
                // The same m_layout layout is reused for each two-choice dialog; only the two
                // captions and the board strings differ.
                View view2 = LayoutInflater.from(getActivity()).inflate(R.layout.m_layout, null);
                realtekDialog = new AlertDialog.Builder(getActivity()).create();
                realtekDialog.setView(view2);


                TextView button1 = view2.findViewById(R.id.Button_one);
                TextView button2 = view2.findViewById(R.id.Button_tow);
                LinearLayout btn_1 = view2.findViewById(R.id.Button1);
                LinearLayout btn_2 = view2.findViewById(R.id.Button2);
                button1.setText("REALTEK");
                button2.setText("REALTEK TCL");

                btn_1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        realtekDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putInt("device", deviceId);
                        bundle.putInt("port", portNum);
                        bundle.putInt("baud", baudRate);
                        bundle.putString("board", "REALTEK");
                        Fragment fragment = new TerminalFragmentUSB();
                        fragment.setArguments(bundle);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();

                    }
                });
                btn_2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        realtekDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putInt("device", deviceId);
                        bundle.putInt("port", portNum);
                        bundle.putInt("baud", baudRate);
                        // The stored value "REALTEKTCL" has no space, unlike the caption "REALTEK
                        // TCL", so any code that checks the board string must use this exact
                        // spelling.
                        bundle.putString("board", "REALTEKTCL");
                        Fragment fragment = new TerminalFragmentUSB();
                        fragment.setArguments(bundle);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                    }
                });
                realtekDialog.show();

                break;
            case R.id.HISILCON:
                // The bundles and fragments are numbered because the case bodies without braces
                // share one scope inside the switch, so each local name must be unique.
                Bundle bundle2 = new Bundle();
                bundle2.putInt("device", deviceId);
                bundle2.putInt("port", portNum);
                bundle2.putInt("baud", baudRate);
                // This case opens the terminal at once, with no dialog; the board string is
                // spelled "HISILICON" although the view id is HISILCON.
                bundle2.putString("board", "HISILICON");
                Fragment fragment2 = new TerminalFragmentUSB();
                fragment2.setArguments(bundle2);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment2, "terminal").addToBackStack(null).commit();
                break;
            case R.id.PANASONIC:
                Bundle bundle3 = new Bundle();
                bundle3.putInt("device", deviceId);
                bundle3.putInt("port", portNum);
                bundle3.putInt("baud", baudRate);
                bundle3.putString("board", "PANASONIC");
                Fragment fragment3 = new TerminalFragmentUSB();
                fragment3.setArguments(bundle3);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment3, "terminal").addToBackStack(null).commit();
                break;
            case R.id.MLOGIC:
                Bundle bundle4 = new Bundle();
                bundle4.putInt("device", deviceId);
                bundle4.putInt("port", portNum);
                bundle4.putInt("baud", baudRate);
                // The MLOGIC view id sends the board string "AMLOGIC".
                bundle4.putString("board", "AMLOGIC");
                Fragment fragment4 = new TerminalFragmentUSB();
                fragment4.setArguments(bundle4);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment4, "terminal").addToBackStack(null).commit();
                break;
            case R.id.MSTARNUGGUET:
                Bundle bundle5 = new Bundle();
                bundle5.putInt("device", deviceId);
                bundle5.putInt("port", portNum);
                bundle5.putInt("baud", baudRate);
                // The spelling "MSTARNUGGUET" matches the view id exactly, and any code that reads
                // the board string has to use that same spelling.
                bundle5.putString("board", "MSTARNUGGUET");
                Fragment fragment5 = new TerminalFragmentUSB();
                fragment5.setArguments(bundle5);
                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment5, "terminal").addToBackStack(null).commit();
                break;
            case R.id.FIRETV:
            {
                // The terminal opens only if the user taps the positive button; dismissing the
                // alert any other way leaves the user on this chooser. The message only tells the
                // user what to do: the baud value forwarded is still the one from the arguments.
                new AlertDialog.Builder(getActivity())
                        .setTitle("FIRETV")
                        .setMessage("Please set your Bluetooth module Baudrate to 460800")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // No dismiss call is needed here, because AlertDialog closes
                                // itself when one of its buttons is pressed.
                                Bundle bundle6 = new Bundle();
                                bundle6.putInt("device", deviceId);
                                bundle6.putInt("port", portNum);
                                bundle6.putInt("baud", baudRate);
                                bundle6.putString("board", "FIRETV");
                                Fragment fragment6 = new TerminalFragmentUSB();
                                fragment6.setArguments(bundle6);
                                getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment6, "terminal").addToBackStack(null).commit();

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }

            break;

            case R.id.MEDIATECH:
            {
                // The braces scope this case's locals, so its dialog and views cannot clash with
                // names in the other cases.
                AlertDialog mediatekDialog;
                View mediatekview = LayoutInflater.from(getActivity()).inflate(R.layout.m_layout, null);
                mediatekDialog = new AlertDialog.Builder(getActivity()).create();
                mediatekDialog.setView(mediatekview);


                TextView mediatekbutton1 = mediatekview.findViewById(R.id.Button_one);
                TextView mediatekbutton2 = mediatekview.findViewById(R.id.Button_tow);
                LinearLayout mediatekbtn1 = mediatekview.findViewById(R.id.Button1);
                LinearLayout mediatekbtn2 = mediatekview.findViewById(R.id.Button2);
                // For example, tapping the first choice dismisses the dialog and opens the
                // terminal with board "MEDIATEKDTV1", while the second sends "MEDIATEK5811".
                mediatekbutton1.setText("MEDIATEK DTV 1");
                mediatekbutton2.setText("MEDIATEK 5811");
                mediatekbtn1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mediatekDialog.dismiss();
                        Bundle bundle7 = new Bundle();
                        bundle7.putInt("device", deviceId);
                        bundle7.putInt("port", portNum);
                        bundle7.putInt("baud", baudRate);
                        bundle7.putString("board", "MEDIATEKDTV1");
                        Fragment fragment7 = new TerminalFragmentUSB();
                        fragment7.setArguments(bundle7);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment7, "terminal").addToBackStack(null).commit();
                    }
                });
                mediatekbtn2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mediatekDialog.dismiss();
                        Bundle bundle8 = new Bundle();
                        bundle8.putInt("device", deviceId);
                        bundle8.putInt("port", portNum);
                        bundle8.putInt("baud", baudRate);
                        bundle8.putString("board", "MEDIATEK5811");
                        Fragment fragment8 = new TerminalFragmentUSB();
                        fragment8.setArguments(bundle8);
                        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment8, "terminal").addToBackStack(null).commit();
                    }
                });
                mediatekDialog.show();

            }
            break;

            default:
                break;
        }
    }
}
