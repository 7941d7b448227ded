/*
 * Drives the interval screen's lineup button. On each resume it reads the confirmation-box
 * preference to decide whether a tap or a long press opens the lineup fragment. It also sets the
 * button's look by whether the shared match state is in the interval with lineup editing enabled,
 * and shows a short confirmation when a lineup was just sent. The match state and the sent flag
 * are static fields of VariabiliDiProgetto, and the button is looked up in the activity's layout.
 */
package it.dataproject.esbench;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

//Si occupa della gestione dell'intervallo
public class FragmentInterval extends Fragment {
    /**
     * Refreshed from the preference at each setupUI, so its initial value never decides the
     * button's mode.
     */
    Boolean showConfirmationBox = true;
    PrefSingleton preferenze = PrefSingleton.getInstance();

    @Override
    //Collegamento al file xml della parte visuale
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set when the view is created, marking this fragment as the active tab.
        VariabiliDiProgetto.currentTABACTIVEFromFragment = "FRAGMENT_INTERVAL";

        // Hides the activity's configuration control while this fragment is shown.
        getActivity().findViewById(R.id.config_app).setVisibility(View.GONE);

        return  inflater.inflate(
                R.layout.fragment_interval, container, false);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so preference or match-state changes made elsewhere appear when
        // returning here.
        setupUI();

    }
    
    public void setupUI() {
        //Cerco le preferenze utente
        String s_confirmation_box = preferenze.getPreference("pref_confirmation_box","1");
        // The default "1" selects tap mode when the preference is unset; any other stored value
        // selects long-press mode.
        showConfirmationBox = s_confirmation_box.equals("1");

        TextView but_lineup = (TextView)getActivity().findViewById(R.id.but_Lineup);

        //Gestisco l'aspetto e il comportamento del bottone di modifica formazione
        // Each mode also clears the other mode's listener, left by an earlier resume.
        if (showConfirmationBox)
        {
            but_lineup.setOnLongClickListener(null);
            but_lineup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Status and lineup flag are read again at click time, since they can change
                    // after the listener is set.
                    if (VariabiliDiProgetto.matchteam.getStatus() == MatchTeam.MatchStatusType.MS_INTERVAL) {
                        boolean LineupEnabled = VariabiliDiProgetto.matchteam.isLineup_Enabled();
                        if (LineupEnabled)
                            ((MainActivity) getActivity()).CaricaFrammento("FRAGMENT_LINEUP", true);
                    }
                }
            });
        }
        else
        {
            but_lineup.setOnClickListener(null);
            but_lineup.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                        if (VariabiliDiProgetto.matchteam.getStatus() == MatchTeam.MatchStatusType.MS_INTERVAL)
                        {
                            boolean LineupEnabled = VariabiliDiProgetto.matchteam.isLineup_Enabled();
                            if (LineupEnabled)
                                ((MainActivity) getActivity()).CaricaFrammento("FRAGMENT_LINEUP", true);

                        }
                    // Returning false reports the long press as not consumed.
                    return false;

                }
            });
        }
        boolean LineupEnabled = VariabiliDiProgetto.matchteam.isLineup_Enabled();
        // Setting a background can replace the view's padding with the drawable's, so the current
        // padding is saved here and reapplied after.
        int pL = but_lineup.getPaddingLeft();
        int pT = but_lineup.getPaddingTop();
        int pR = but_lineup.getPaddingRight();
        int pB = but_lineup.getPaddingBottom();

        // The enabled look needs both conditions; either way the listeners above still run and
        // make their own check.
        if (VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_INTERVAL)&&LineupEnabled)
            but_lineup.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_button));
        else
            but_lineup.setBackground(getActivity().getResources().getDrawable(R.drawable.disabled_button));

        but_lineup.setPadding(pL, pT, pR, pB);

        // Cleared before showing, so the confirmation appears once per sent lineup rather than on
        // every resume.
        if (VariabiliDiProgetto.sentLineup) {
            VariabiliDiProgetto.sentLineup = false;
            ShowConfirmationFrame("SET_LUP_ROSTER");
        }
    }

    //Mostra per 3 secondi una conferma della richiesta inviata
    private void ShowConfirmationFrame(String request) {
        // Serializes dialog creation on this fragment instance.
        synchronized (this) {
            // Any request other than SET_LUP_ROSTER shows this generic text.
            String richiesta = "Generic";

            if (request.equals("SET_LUP_ROSTER")) {
                richiesta = "LINEUP";
            }

            final Dialog confirmation_frame = new Dialog(getActivity());
            confirmation_frame.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmation_frame.setContentView(R.layout.confirmation);
            // Full width, with height fitted to the confirmation layout.
            confirmation_frame.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView tw = (TextView) confirmation_frame.findViewById(R.id.confirmation_text);
            tw.setText(richiesta);
            confirmation_frame.show();
            // Created on the calling thread, here the UI thread via onResume, so the runnable runs
            // there too.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The user may already have closed the dialog.
                    if (confirmation_frame.isShowing())
                        confirmation_frame.dismiss();
                }
            };

            // Removing the pending runnable on dismiss stops it from running after an early close
            // and drops its hold on the dialog.
            confirmation_frame.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    handler.removeCallbacks(runnable);
                }
            });

            // Automatic dismissal after 3000 milliseconds.
            handler.postDelayed(runnable, 3000);
        }
    }


}
