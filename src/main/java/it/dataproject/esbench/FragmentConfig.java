/*
 * Drives the setup screen where the user picks how to reach the remote device (Bluetooth or TCP),
 * which team side (TL or TR) this client takes, and confirms with a password. onCreateView first
 * loads saved preferences into the fields and shared VariabiliDiProgetto state, then onViewCreated
 * wires the buttons and may make one automatic reconnect attempt. Most UI decisions branch on the
 * shared flags isDeviceConnected, passwordInserita, homeConnected and guestConnected. On OK, the
 * installed version code is checked against ReleaseAPKRequested, then the credentials; on success
 * the choices are saved and a SET_CLIENT_TYPE message is sent before the activity moves on.
 */
package it.dataproject.esbench;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentConfig extends Fragment {
    /**
     * Shared preference store; every read and write in this fragment goes through it by string
     * key, with the default value passed at each call.
     */
    PrefSingleton preferenze = PrefSingleton.getInstance();

    /**
     * True when pref_confirmation_box holds "1"; refreshed by each loadDataFromPreferences call.
     */
    Boolean showConfirmationBox=true;

    public FragmentConfig()
    {}

    //inflates the setup layout and hides the config button
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records in shared state which screen is active before anything else runs.
        VariabiliDiProgetto.currentTABACTIVEFromFragment="FRAGMENT_CONFIG";
        // Loads here, before the view exists, so teamType and server_name are already set when
        // onViewCreated runs AssignUIMethods and setupTeamUI, which call equals on teamType.
        loadDataFromPreferences();
        getActivity().findViewById(R.id.config_app).setVisibility(View.GONE);
        return inflater.inflate(R.layout.fragment_setup, container, false);
    }

    //called during the Fragment initialization, requests preference values
    private void loadDataFromPreferences()
    {
        // server_name is blanked when no device is connected, so a stale name from an earlier
        // session is not shown.
        server_name=preferenze.getPreference("pref_config_servername","");
        if (VariabiliDiProgetto.isDeviceConnected==false)
            server_name="";
        // "TL" is the default side when nothing is stored yet.
        teamType=preferenze.getPreference("pref_config_team","TL");
        showConfirmationBox=preferenze.getPreference("pref_confirmation_box","1").equals("1");
        String connectionType=preferenze.getPreference("pref_connection_type","BT"); //BT or TCP
        // The stored connection type sets the shared transport flag; any value other than "BT"
        // counts as TCP.
        VariabiliDiProgetto.BTConnection=connectionType.equals("BT");
        // The saved endpoint is restored only while disconnected, so a live connection's details
        // are never replaced.
        if (VariabiliDiProgetto.isDeviceConnected==false)
        {
            if (connectionType.equals("BT"))
            {
                // LSInfo is created empty on first use so the setters below have an object to
                // fill.
                if (VariabiliDiProgetto.LSInfo==null)
                    VariabiliDiProgetto.LSInfo=new BTInfo("","");
                VariabiliDiProgetto.LSInfo.setDeviceAddress(preferenze.getPreference("pref_LS_DeviceAddress", ""));
                VariabiliDiProgetto.LSInfo.setDeviceName(preferenze.getPreference("pref_LS_DeviceName", ""));
            }
            else
            {
                // The stored TCP endpoint is used only when no address is held in memory yet, so
                // an address already set (for example from the TCP dialog) is kept.
                if (VariabiliDiProgetto.server_address.length()<=0)
                {
                    VariabiliDiProgetto.server_address = preferenze.getPreference("pref_server_ip", "");
                    VariabiliDiProgetto.server_port = preferenze.getPreference("pref_server_port", 0);
                }
            }
        }
    }

    //when the configuration is closed, it should save the parameters obtained in preferences for future usage
    private void saveDataToPreferences()
    {
        // The name is read back from the on-screen field, not from server_name, so it stores
        // whatever the view shows at save time.
        TextView e_server_name = (TextView)getActivity().findViewById(R.id.setup_name);
        preferenze.setPreference("pref_config_servername",e_server_name.getText().toString());
        preferenze.setPreference("pref_config_team",teamType);
        // Device address and name are saved only in Bluetooth mode; in TCP mode the stored LS
        // values are left as they were.
        if (VariabiliDiProgetto.BTConnection)
        {
            preferenze.setPreference("pref_LS_DeviceAddress",VariabiliDiProgetto.LSInfo.getDeviceAddress());
            preferenze.setPreference("pref_LS_DeviceName",VariabiliDiProgetto.LSInfo.getDeviceName());
        }
        // Server address and port are saved in both modes.
        preferenze.setPreference("pref_server_ip",VariabiliDiProgetto.server_address);
        preferenze.setPreference("pref_server_port",VariabiliDiProgetto.server_port);
        if (VariabiliDiProgetto.BTConnection)
            preferenze.setPreference("pref_connection_type","BT");
        else preferenze.setPreference("pref_connection_type","TCP");

        //inviare messaggio a eScoresheet per impostare il client come configurato
        VariabiliDiProgetto.global_messaggio.setClientSource();
        VariabiliDiProgetto.global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET);
        VariabiliDiProgetto.global_messaggio.setCommand("SET_CLIENT_TYPE");
        VariabiliDiProgetto.global_messaggio.setContent1(VariabiliDiProgetto.global_messaggio.getSource());
        // content2 carries the password held in VariabiliDiProgetto.PasswordES.
        VariabiliDiProgetto.global_messaggio.setContent2(VariabiliDiProgetto.PasswordES);
        ((MainActivity)getActivity()).sendESBenchMessage(VariabiliDiProgetto.global_messaggio);
    }

    //method called for the first time after a view is created, but was not added to the parent container
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView has loaded preferences, so the fields the UI code reads are
        // already filled.
        super.onViewCreated(view, savedInstanceState);
        // Clears the shared team type; the fragment keeps its own choice in the teamType field
        // until it saves.
        VariabiliDiProgetto.teamType="";
        // Wires the UI first, then reloads preferences into the fields and shared state.
        AssignUIMethods();
        loadDataFromPreferences();
        // Writes "1" back to pref_confirmation_box each time the view is created.
        preferenze.setPreference("pref_confirmation_box","1");

        // primaRiconnessione allows a single automatic reconnect attempt; it is cleared below
        // whether or not a connection was tried.
        if (VariabiliDiProgetto.primaRiconnessione)
        {
            String connectionType=preferenze.getPreference("pref_connection_type","BT"); //BT or TCP
            VariabiliDiProgetto.BTConnection=connectionType.equals("BT");
            if(connectionType.equals("BT"))
            {
                // An address longer than two characters is taken as a real saved endpoint; a
                // connection is attempted only when nothing is connected yet.
                if ((VariabiliDiProgetto.LSInfo.getDeviceAddress().length()>2)&&(VariabiliDiProgetto.isDeviceConnected==false))
                    ((MainActivity)getActivity()).tentaConnessione(VariabiliDiProgetto.LSInfo);
            }
            else
            if ((VariabiliDiProgetto.server_address.length()>2)&&(VariabiliDiProgetto.isDeviceConnected==false))
                    ((MainActivity)getActivity()).tentaConnessione(VariabiliDiProgetto.LSInfo);
        }
        VariabiliDiProgetto.primaRiconnessione=false;
    }

    /**
     * Text shown in the setup_name field: the Bluetooth device name, or "address:port" for TCP, or
     * empty when disconnected.
     */
    String server_name;
    /**
     * Selected side, "TL" or "TR"; drives setupTeamUI and is saved as pref_config_team.
     */
    String teamType;

    //method to set up events
    public void AssignUIMethods()
    {
        // Stays empty when disconnected, so the description label shows nothing.
        String connection_type="";
        if (VariabiliDiProgetto.isDeviceConnected==false)
            server_name="";
            else
            if (VariabiliDiProgetto.BTConnection)
            {
                server_name=VariabiliDiProgetto.LSInfo.getDeviceName();
                connection_type=getActivity().getResources().getString(R.string.connection_BT);
                ConnectionIndex=0;
            }
            else
            {
                // For TCP the label is host and port joined by a colon, e.g. address "srv" and
                // port 9000 give "srv:9000".
                server_name=VariabiliDiProgetto.server_address+":"+VariabiliDiProgetto.server_port;
                connection_type=getActivity().getResources().getString(R.string.connection_LAN);
                // ConnectionIndex follows the live transport so the matching button is highlighted
                // by RedrawConnectionButtons.
                ConnectionIndex=1;
            }

        TextView e_server_name = (TextView)getActivity().findViewById(R.id.setup_name);
        TextView setup_desc_name = (TextView)getActivity().findViewById(R.id.setup_desc_name);
        e_server_name.setText(server_name);
        setup_desc_name.setText(connection_type);

        // Called here so the team buttons are styled before the OK listener logic below may change
        // teamType; it is called again afterwards.
        setupTeamUI();

        TextView but_ok = (TextView) getActivity().findViewById(R.id.but_Send);
        but_ok.setOnClickListener(but_okListner);

        TextView but_disconnect = (TextView) getActivity().findViewById(R.id.setup_disconnect);
        but_disconnect.setOnClickListener(but_disconnectListner);
        // Disconnect is offered only while connected.
        if (VariabiliDiProgetto.isDeviceConnected)
            but_disconnect.setVisibility(View.VISIBLE);
        else but_disconnect.setVisibility(View.GONE);

        TextView but_search = (TextView)getActivity().findViewById(R.id.setup_choose);
        but_search.setOnClickListener(but_chooseListner);

        TextView but_search_tcp = (TextView)getActivity().findViewById(R.id.setup_tcp);
        but_search_tcp.setOnClickListener(but_tcpListner);

        TextView but_configure_connection = (TextView)getActivity().findViewById(R.id.setup_configure);
        but_configure_connection.setOnClickListener(but_configureListner);

        // Connected: show the endpoint and OK, and hide the chooser buttons with INVISIBLE so they
        // keep their space. Disconnected: hide the endpoint and OK with GONE and show the
        // choosers.
        if (VariabiliDiProgetto.isDeviceConnected)
        {
            e_server_name.setVisibility(View.VISIBLE);
            setup_desc_name.setVisibility(View.VISIBLE);
            but_search.setVisibility(View.INVISIBLE);
            but_search_tcp.setVisibility(View.INVISIBLE);
            but_configure_connection.setVisibility(View.INVISIBLE);
            but_ok.setVisibility(View.VISIBLE);

        }
        else
        {
            e_server_name.setVisibility(View.GONE);
            setup_desc_name.setVisibility(View.GONE);
            but_search.setVisibility(View.VISIBLE);
            but_search_tcp.setVisibility(View.VISIBLE);
            but_configure_connection.setVisibility(View.VISIBLE);
            but_ok.setVisibility(View.GONE);
        }
        TextView but_cancel = (TextView) getActivity().findViewById(R.id.but_Cancel);
        but_cancel.setOnClickListener(but_cancelListner);
        // Cancel is made INVISIBLE while disconnected; its listener also does nothing unless
        // connected.
        if (VariabiliDiProgetto.isDeviceConnected==false)
            but_cancel.setVisibility(View.INVISIBLE);

        // Before a password has been accepted, the side already taken by another client is
        // avoided: homeConnected locks the left button in setupTeamUI, so this client takes TR;
        // guestConnected locks the right, so it takes TL.
        if (VariabiliDiProgetto.passwordInserita==false)
        {
            if (VariabiliDiProgetto.homeConnected)
                teamType="TR";
            if (VariabiliDiProgetto.guestConnected)
                teamType="TL";
            // With both sides taken, OK gets no listener, so the configuration cannot be
            // confirmed.
            if ((VariabiliDiProgetto.homeConnected)&&(VariabiliDiProgetto.guestConnected))
                but_ok.setOnClickListener(null);
        }
        // Redrawn because teamType may have changed above.
        setupTeamUI();

        // Must come after setupTeamUI, which computes pxPerDPI; before that call the heights would
        // use the default 1 pixel per dp.
        RedrawConnectionButtons();
    }

    /**
     * Selected connection type: 0 for Bluetooth, 1 for TCP. It starts at 1 and is read by the
     * configure button and by RedrawConnectionButtons.
     */
    int ConnectionIndex=1;

    //loads the Bluetooth fragment to let the user pick a device
    private void setupConnessioneBT()
    {
        // Stores this fragment's tag in NextFragmentConnection and persists the BT choice before
        // handing over to the Bluetooth fragment.
        VariabiliDiProgetto.NextFragmentConnection="FRAGMENT_CONFIG";
        VariabiliDiProgetto.BTConnection=true;
        preferenze.setPreference("pref_connection_type","BT");
        ((MainActivity)getActivity()).CaricaFrammento("FRAGMENT_BLUETOOTH",true);
    }

    //method called when the user chooses to search BT devices
    private View.OnClickListener but_chooseListner = new View.OnClickListener() {
        // Only changes the selection and its highlight; nothing connects until the configure
        // button is pressed.
        public void onClick(View v) {
            ConnectionIndex=0;
            RedrawConnectionButtons();
        }
    };

    //method called when the user chooses to insert the TCP server parameters
    private View.OnClickListener but_tcpListner = new View.OnClickListener() {
        // Same as the Bluetooth chooser but selects TCP.
        public void onClick(View v) {
            ConnectionIndex=1;
            RedrawConnectionButtons();
        }
    };

    //method called when the user clicks on the configure button for the selected connection type
    private View.OnClickListener but_configureListner = new View.OnClickListener() {
        // Any index other than 0 opens the TCP dialog.
        public void onClick(View v) {
            if (ConnectionIndex==0)
                setupConnessioneBT();
            else setupConnessioneLAN();
        }
    };

    //highlights the button of the selected connection type
    protected void RedrawConnectionButtons() {
        TextView but_search = (TextView)getActivity().findViewById(R.id.setup_choose);
        TextView but_search_tcp = (TextView)getActivity().findViewById(R.id.setup_tcp);
        // The selected button is drawn 70dp tall, bold and with the selected drawable; the other
        // is 50dp and normal. With pxPerDPI 2.0, that gives heights of 140 and 100 pixels. An
        // index other than 0 or 1 leaves both buttons unchanged.
        if (ConnectionIndex==0) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) but_search.getLayoutParams();
            lp.height = Math.round(70f*pxPerDPI);
            but_search.setLayoutParams(lp);
            but_search.setBackground(getActivity().getResources().getDrawable(R.drawable.team_selected));
            but_search.setTextColor(getActivity().getResources().getColor(R.color.team_selected_text));
            but_search.setTypeface(null, Typeface.BOLD);

            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) but_search_tcp.getLayoutParams();
            lp1.height = Math.round(50f*pxPerDPI);
            but_search_tcp.setLayoutParams(lp1);
            but_search_tcp.setBackground(getActivity().getResources().getDrawable(R.drawable.team_notselected));
            but_search_tcp.setTextColor(getActivity().getResources().getColor(R.color.team_notselected_text));
            but_search_tcp.setTypeface(null, Typeface.NORMAL);
        }
        if (ConnectionIndex==1) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) but_search.getLayoutParams();
            lp.height = Math.round(50f*pxPerDPI);
            but_search.setLayoutParams(lp);
            but_search.setBackground(getActivity().getResources().getDrawable(R.drawable.team_notselected));
            but_search.setTextColor(getActivity().getResources().getColor(R.color.team_notselected_text));
            but_search.setTypeface(null, Typeface.NORMAL);

            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) but_search_tcp.getLayoutParams();
            lp1.height = Math.round(70f*pxPerDPI);
            but_search_tcp.setLayoutParams(lp1);
            but_search_tcp.setBackground(getActivity().getResources().getDrawable(R.drawable.team_selected));
            but_search_tcp.setTextColor(getActivity().getResources().getColor(R.color.team_selected_text));
            but_search_tcp.setTypeface(null, Typeface.BOLD);
        }
    }

    //private method triggered by buttonClick to let the user insert a TCP server
    private void setupConnessioneLAN()
    {
        // The transport flag and preference switch to TCP before the dialog opens, so they stay
        // switched even if the dialog is cancelled.
        VariabiliDiProgetto.BTConnection=false;
        preferenze.setPreference("pref_connection_type","TCP");
        ShowTCPSelection();
    }

    //method triggered by setupConnessioneLAN() to let the user insert parameters for the TCP server
    private void ShowTCPSelection()
    {
        // A new dialog is built on each call and kept in tcp_frame, which its button listeners use
        // to read fields and dismiss it.
        tcp_frame = new Dialog(getActivity());
        tcp_frame.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tcp_frame.setContentView(R.layout.setup_wifi);
        tcp_frame.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        EditText eServerIp = (EditText)tcp_frame.findViewById(R.id.eServerIp);
        eServerIp.setText(VariabiliDiProgetto.server_address);
        EditText eServerPort = (EditText)tcp_frame.findViewById(R.id.eServerPort);
        // The port is shown as decimal text; a port of 0 shows "0".
        eServerPort.setText(""+VariabiliDiProgetto.server_port);

        TextView but_cancel = (TextView)tcp_frame.findViewById(R.id.but_CancelServer);
        but_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel closes the dialog without touching the stored address or port.
                tcp_frame.dismiss();
            }
        });
        TextView but_apply = (TextView)tcp_frame.findViewById(R.id.but_ApplyServer);
        but_apply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fields are looked up again on the dialog at click time to read what the user
                // typed.
                EditText eServerIp = (EditText)tcp_frame.findViewById(R.id.eServerIp);
                EditText eServerPort = (EditText)tcp_frame.findViewById(R.id.eServerPort);
                VariabiliDiProgetto.BTConnection=false;
                VariabiliDiProgetto.server_address=eServerIp.getText().toString();
                // The port text is converted with 0 passed as the fallback for text that does not
                // parse.
                VariabiliDiProgetto.server_port=Utils.strToIntDef(eServerPort.getText().toString(),0);
                ((MainActivity) getActivity()).tentaConnessione(new BTInfo("", ""));
                tcp_frame.dismiss();
            }
        });

        tcp_frame.show();
    }

    //method called after the click on the button, to show the user which team is selected
    private void setupTeamUI()
    {
        TextView team_left = (TextView) getActivity().findViewById(R.id.setup_left);
        TextView team_right = (TextView) getActivity().findViewById(R.id.setup_right);
        // Once a password is accepted, locks are only ever raised in this branch, never cleared,
        // so a lock set by an earlier call stays for the life of this fragment. Before that, both
        // flags simply mirror homeConnected and guestConnected.
        if (VariabiliDiProgetto.passwordInserita) {
            if ((VariabiliDiProgetto.homeConnected)&&(teamType.equals("TR")))
                leftLocked=true;
            if ((VariabiliDiProgetto.guestConnected)&&(teamType.equals("TL")))
                rightLocked=true;
        } else {
            leftLocked = VariabiliDiProgetto.homeConnected;
            rightLocked = VariabiliDiProgetto.guestConnected;
        }
        // Pixels per density-independent pixel for the current display, e.g. 2.0 on a 2x screen;
        // RedrawConnectionButtons also relies on this value.
        pxPerDPI= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, getActivity().getResources().getDisplayMetrics());
        // Selected side is drawn 120dp and bold, the other 90dp and normal; a teamType matching
        // neither leaves both as they were.
        if (teamType.equalsIgnoreCase("TL"))
        {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) team_left.getLayoutParams();
            lp.height = Math.round(120f*pxPerDPI);
            team_left.setLayoutParams(lp);
            team_left.setBackground(getActivity().getResources().getDrawable(R.drawable.team_selected));
            team_left.setTextColor(getActivity().getResources().getColor(R.color.team_selected_text));
            team_left.setTypeface(null, Typeface.BOLD);

            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) team_right.getLayoutParams();
            lp1.height = Math.round(90f*pxPerDPI);
            team_right.setLayoutParams(lp1);
            team_right.setBackground(getActivity().getResources().getDrawable(R.drawable.team_notselected));
            team_right.setTextColor(getActivity().getResources().getColor(R.color.team_notselected_text));
            team_right.setTypeface(null, Typeface.NORMAL);

        }
        if (teamType.equalsIgnoreCase("TR"))
        {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) team_left.getLayoutParams();
            lp.height = Math.round(90f*pxPerDPI);
            team_left.setLayoutParams(lp);
            team_left.setBackground(getActivity().getResources().getDrawable(R.drawable.team_notselected));
            team_left.setTextColor(getActivity().getResources().getColor(R.color.team_notselected_text));
            team_left.setTypeface(null, Typeface.NORMAL);

            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) team_right.getLayoutParams();
            lp1.height = Math.round(120f*pxPerDPI);
            team_right.setLayoutParams(lp1);
            team_right.setBackground(getActivity().getResources().getDrawable(R.drawable.team_selected));
            team_right.setTextColor(getActivity().getResources().getColor(R.color.team_selected_text));
            team_right.setTypeface(null, Typeface.BOLD);
        }
        // Locked styling is applied after the selection styling, so it wins: with teamType "TL"
        // and leftLocked, the left button is first drawn 120dp selected and then redrawn 90dp
        // disabled.
        if (leftLocked)
        {
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) team_left.getLayoutParams();
            lp2.height = Math.round(90f*pxPerDPI);
            team_left.setLayoutParams(lp2);
            team_left.setBackground(getActivity().getResources().getDrawable(R.drawable.disabled_button));
            team_left.setTextColor(getActivity().getResources().getColor(R.color.but_text_disabled));
            team_left.setTypeface(null, Typeface.NORMAL);
        }
        if (rightLocked)
        {
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) team_right.getLayoutParams();
            lp2.height = Math.round(90f*pxPerDPI);
            team_right.setLayoutParams(lp2);
            team_right.setBackground(getActivity().getResources().getDrawable(R.drawable.disabled_button));
            team_right.setTextColor(getActivity().getResources().getColor(R.color.but_text_disabled));
            team_right.setTypeface(null, Typeface.NORMAL);
        }

        // A locked button loses its listener; an unlocked one gets a handler that sets the side
        // and redraws through this same method.
        if (leftLocked)
            team_left.setOnClickListener(null); else
        team_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                teamType = "TL";
                setupTeamUI();
            }
        });

        if (rightLocked)
            team_right.setOnClickListener(null); else
        team_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                teamType = "TR";
                setupTeamUI();
            }
        });

    }

    //implements onClick interface
    private View.OnClickListener but_disconnectListner = new View.OnClickListener() {
        // After asking the activity to disconnect, the endpoint display is cleared and hidden, and
        // the saved Bluetooth device is erased so the next preference load does not restore it.
        public void onClick(View v) {
            ((MainActivity)getActivity()).disconnectDevice_byUser();
            TextView but_disconnect = (TextView) getActivity().findViewById(R.id.setup_disconnect);
            but_disconnect.setVisibility(View.GONE);
            server_name="";
            TextView e_server_name = (TextView)getActivity().findViewById(R.id.setup_name);
            e_server_name.setText(server_name);
            e_server_name.setVisibility(View.GONE);
            TextView e_server_type = (TextView)getActivity().findViewById(R.id.setup_desc_name);
            e_server_type.setVisibility(View.GONE);
            // The password is replaced with a marker string, and AbortKillApplication is set so a
            // later Cancel while connected closes the application instead of continuing.
            VariabiliDiProgetto.PasswordES="NO_PASSWORD_INSERTED";
            VariabiliDiProgetto.AbortKillApplication=true;
            preferenze.setPreference("pref_LS_DeviceAddress","");
            preferenze.setPreference("pref_LS_DeviceName","");

            TextView but_search = (TextView)getActivity().findViewById(R.id.setup_choose);
            // The chooser listeners are attached again so the user can pick a new connection.
            but_search.setOnClickListener(but_chooseListner);
            TextView but_search_tcp = (TextView)getActivity().findViewById(R.id.setup_tcp);
            but_search_tcp.setOnClickListener(but_tcpListner);
            TextView but_configure_connection = (TextView)getActivity().findViewById(R.id.setup_configure);
            TextView but_ok = (TextView) getActivity().findViewById(R.id.but_Send);
            // The visibility branch follows whatever isDeviceConnected holds after the disconnect
            // call has returned.
            if (VariabiliDiProgetto.isDeviceConnected)
            {
                but_search.setVisibility(View.INVISIBLE);
                but_search_tcp.setVisibility(View.INVISIBLE);
                but_configure_connection.setVisibility(View.INVISIBLE);
                but_ok.setVisibility(View.VISIBLE);

            }
            else
            {
                but_search.setVisibility(View.VISIBLE);
                but_search_tcp.setVisibility(View.VISIBLE);
                but_configure_connection.setVisibility(View.VISIBLE);
                but_ok.setVisibility(View.INVISIBLE);
            }
        }
    };

    //implements onClick interface
    View.OnClickListener but_cancelListner = new View.OnClickListener() {
        public void onClick(View v) {
            // Cancel does nothing while disconnected.
            if (VariabiliDiProgetto.isDeviceConnected==true)
            {
                // AbortKillApplication chooses between closing the whole application and leaving
                // the configuration for the next screen.
                if (VariabiliDiProgetto.AbortKillApplication)
                    ((MainActivity)getActivity()).CloseApplication(); else
                    ((MainActivity)getActivity()).CloseConfigAndStartNext();
            }
        }
    };

    //TCP dialog
    private Dialog tcp_frame=null;

    //server name read from the setup view when OK is pressed
    String global_server_name="";

    //OK button
    View.OnClickListener but_okListner = new View.OnClickListener() {
        public void onClick(View v) {
            TextView e_server_name = (TextView)getActivity().findViewById(R.id.setup_name);
            // Kept in a field so the password dialog callback can store it as the last server
            // name.
            global_server_name=e_server_name.getText().toString();
            try
            {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);

                int version=info.versionCode;
                // The check runs only when ReleaseAPKRequested is non-empty. Text that does not
                // parse falls back to 999, so with versionCode 12, "15" blocks and "abc" also
                // blocks; "10" passes.
                if (VariabiliDiProgetto.ReleaseAPKRequested.length()>0)
                {
                    int iVer=Utils.strToIntDef(VariabiliDiProgetto.ReleaseAPKRequested,999);
                    if (version<iVer)
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("ES Bench");
                        alert.setMessage("APK Version Number is different from the one installed in eScoresheet Folder. Please reinstall this application.");
                        alert.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                    }
                                });


                        alert.show();
                        // Leaves without saving or moving on; the user only sees the alert.
                        return; //apk was updated in eScoresheet folders and should be reinstalled
                    }

                }

            }
                catch(Exception e)
                {
                    // A failure to read package info is printed and does not stop the credential
                    // check below.
                    e.printStackTrace();
                }
            String last_teamtype=preferenze.getPreference("pref_last_teamtype","");
            String last_servername=preferenze.getPreference("pref_last_servername","");
            String last_pwd=preferenze.getPreference("pref_last_pwd","");
            // If the team, server name and password (compared without case) all match the last
            // accepted set, the password prompt is skipped. Empty stored values mean a first run
            // only matches when all three current values are empty too.
            if ((teamType.equals(last_teamtype))&&(global_server_name.equals(last_servername))&&(VariabiliDiProgetto.PasswordES.equalsIgnoreCase(last_pwd)))
            {
                    saveDataToPreferences();
                    VariabiliDiProgetto.passwordInserita=true;
                    // Accepted configuration: the saved values are pushed and the activity moves
                    // to the next screen.
                    VariabiliDiProgetto.AbortKillApplication=false; //può provare a riconnettersi al ls
                    preferenze.setPreference("pref_confirmation_box","1");
                    ((MainActivity)getActivity()).CloseConfigAndStartNext();
            } else //new credentials, enter the password again
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("ES Bench");
                alert.setMessage("Type configuration password");

                // Plain text field added to the alert for the password.
                final EditText input = new EditText(getActivity());
                alert.setView(input);
                alert.setPositiveButton("Apply",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                        String value = input.getText().toString();
                                        // Password compared without case. On success the accepted
                                        // team, server name and password are remembered, so the
                                        // next OK with the same values skips this prompt.
                                        if (value.equalsIgnoreCase(VariabiliDiProgetto.PasswordES)) {
                                            preferenze.setPreference("pref_last_pwd",value);
                                            preferenze.setPreference("pref_last_servername",global_server_name);
                                            preferenze.setPreference("pref_last_teamtype",teamType);
                                            saveDataToPreferences();
                                            VariabiliDiProgetto.passwordInserita=true;
                                            VariabiliDiProgetto.AbortKillApplication=false;
                                            ((MainActivity)getActivity()).CloseConfigAndStartNext();
                                        } else
                                        {
                                            // A wrong password clears passwordInserita and leaves
                                            // the screen open with a short toast.
                                            VariabiliDiProgetto.passwordInserita=false;
                                            Toast.makeText(getActivity(),
                                                    "Wrong password", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                        });
                // Cancel just closes the prompt; nothing is saved.
                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                            }
                        });
                alert.show();
            }
        }
    };

    //is the left team blocked
    boolean leftLocked=false;
    //is the right team blocked
    boolean rightLocked=false;
    /**
     * Pixels per dp, 1 until setupTeamUI reads the display metrics; all button heights are scaled
     * by it.
     */
    float pxPerDPI=1f;

}
