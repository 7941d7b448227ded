package it.dataproject.esbench;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentSet extends Fragment {

    Boolean showConfirmationBox=true; //verificare se mostrare il messaggio di conferma cliccando su un singolo click
    PrefSingleton preferenze = PrefSingleton.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_set, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().findViewById(R.id.config_app).setVisibility(View.GONE);
        setupUI();
        initializeTimerTask();
        if (VariabiliDiProgetto.sendSubstitution)
        {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            VariabiliDiProgetto.sendSubstitution = false;
                            invokeSubstitution();
                        }
                    }, 500);
                }
            });
        }
        VariabiliDiProgetto.currentTABACTIVE  = "FRAGMENT_SET";
        VariabiliDiProgetto.currentTABACTIVEFromFragment = "FRAGMENT_SET";
    }

    View.OnClickListener operationalButtonClick = new View.OnClickListener() { //click on button
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.but_Substitution: if (showConfirmationBox) callSubstitution(); break;
                case R.id.but_deletesub: deleteSubstitution(); break;
                case R.id.but_Timeout: if (showConfirmationBox) callTimeout(); break;
                case R.id.but_Videocheck: if (showConfirmationBox) callVideocheck(); break;
            }
        }
    };

    View.OnLongClickListener operationalButtonLongClick = new View.OnLongClickListener() { //long click on button
        public boolean onLongClick(View v) {
            switch (v.getId())
            {
                case R.id.but_Substitution: if (!showConfirmationBox) callSubstitution(); break;
                case R.id.but_deletesub: deleteSubstitution(); break;
                case R.id.but_Timeout: if (!showConfirmationBox) callTimeout(); break;
                case R.id.but_Videocheck: if (!showConfirmationBox) callVideocheck(); break;
            }
            return false;
        }
    };


    public void setupUI()
    {
        showConfirmationBox = preferenze.getPreference("pref_confirmation_box", "1").equals("1");
        TextView but_substitution = (TextView) getActivity().findViewById(R.id.but_Substitution);
        if (showConfirmationBox) {
            but_substitution.setOnClickListener(operationalButtonClick);
        }
        else but_substitution.setOnLongClickListener(operationalButtonLongClick);
        ESProgress prg_sub = (ESProgress) getActivity().findViewById(R.id.prg_Substitution);
        prg_sub.setMax(6);
        prg_sub.setProgress(0);
        prg_sub.setProgressUpdate(0);
        setUIGroupSubstitution();
        TextView but_timeout = (TextView) getActivity().findViewById(R.id.but_Timeout);
        if (showConfirmationBox) but_timeout.setOnClickListener(operationalButtonClick);
        else but_timeout.setOnLongClickListener(operationalButtonLongClick);
        ESProgress prg_timeout = (ESProgress) getActivity().findViewById(R.id.prg_Timeout);
        prg_timeout.setMax(2);
        prg_timeout.setProgress(0);
        prg_timeout.setProgressUpdate(0);
        TextView but_vc = (TextView) getActivity().findViewById(R.id.but_Videocheck);
        if (showConfirmationBox) but_vc.setOnClickListener(operationalButtonClick);
        else but_vc.setOnLongClickListener(operationalButtonLongClick);
        ESProgress prg_vc = (ESProgress) getActivity().findViewById(R.id.prg_Videocheck);
        prg_vc.setMax(2);
        prg_vc.setProgress(0);
        prg_vc.setProgressUpdate(0);
        ImageButton but_deletesub = (ImageButton)getActivity().findViewById(R.id.but_deletesub);
        but_deletesub.setOnClickListener(operationalButtonClick);
        updateUI();
    }

    Timer timer;
    TimerTask timerTask;

    TextView vc_counter;

    public void startTimer() {
        // A timer left by an earlier request is stopped first.
        stoptimertask();
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //schedule the timer, after the first 200ms the TimerTask will run every 200ms
        timer.schedule(timerTask, 200, 200);
    }
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            try
            {
                timer.cancel();
            }
            catch (Exception e) {};
            timer = null;
        }
    }
    public void initializeTimerTask() {
        if (timerTask != null) timerTask.cancel();
        try {
            timerTask = new TimerTask() {
                public void run() {
                    vc_handler.post(new Runnable() {
                        public void run() {
                            long now_time = Calendar.getInstance().getTimeInMillis();
                            long elapsed = now_time - vc_start_time;
                            int i_elapsed = (int) Math.floor(elapsed / 1000.0F);
                            try {vc_counter.setText("" + i_elapsed);}
                            catch (Exception e) {}
                        }
                    });
                }
            };
        }
        catch (Exception e) {Log.d("ES_BENCH","InitializeTimerError: "+ e.getMessage());};
    }

    long vc_start_time = 0;
    final android.os.Handler vc_handler = new android.os.Handler();
    String univokeCodeVideoCheck ="";

    Dialog reason_frame;
    private void ShowVideoCheckReason()
    {
        synchronized( this ) {
            reason_frame = new Dialog(getActivity());
            reason_frame.requestWindowFeature(Window.FEATURE_NO_TITLE);
            reason_frame.setContentView(R.layout.vcreason);
            reason_frame.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout wrapReason =  (LinearLayout) reason_frame.findViewById(R.id.wrapReason);
            for (String reason : VariabiliDiProgetto.VCreason)
            {
                LiteScoreButton  lsButton = new LiteScoreButton(this.getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
                int margine = (int) getActivity().getResources().getDimension(R.dimen.reason_button_margin);
                lp.setMargins(margine, margine, margine, margine);

                lsButton.setLayoutParams(lp);
                lsButton.setText(reason);
                lsButton.setSeparateFirstNumber(true);
                lsButton.setColorfill(Color.parseColor("#A64D79"));
                lsButton.setColornumvalue(Color.parseColor("#A64D79"));
                lsButton.setColorstroke(Color.parseColor("#A64D79"));
                lsButton.setDoublecolor(true);
                lsButton.setDoublevalue(false);
                lsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stoptimertask();
                        reason_frame.dismiss();
                        String content2 = ((LiteScoreButton) v).getText().toString();
                        VariabiliDiProgetto.matchteam.setChallenge_requested(VariabiliDiProgetto.matchteam.getChallenge_used() + 1);
                        VariabiliDiProgetto.global_messaggio.setClientSource();
                        VariabiliDiProgetto.global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET);
                        VariabiliDiProgetto.global_messaggio.setCommand("REQ_VC");
                        VariabiliDiProgetto.global_messaggio.setContent1(univokeCodeVideoCheck +","+ VariabiliDiProgetto.matchteam.getChallenge_requested());
                        VariabiliDiProgetto.global_messaggio.setContent2(content2);
                        if (((MainActivity)getActivity()).sendESBenchMessage(VariabiliDiProgetto.global_messaggio))
                        {
                            ShowConfirmationFrame("REQ_VC", 8000);
                        }
                    }
                });
                wrapReason.addView(lsButton);
            }
            TextView but_cancel = (TextView) reason_frame.findViewById(R.id.but_Cancel);
            but_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stoptimertask();
                    reason_frame.dismiss();
                }
            });
            vc_counter = (TextView) reason_frame.findViewById(R.id.vc_counter);
            vc_start_time = Calendar.getInstance().getTimeInMillis();
            startTimer();
            reason_frame.show();
        }
    }

    private void ShowTimeOutConfirmation()
    {
        synchronized( this ) {
            final Dialog timeout_frame = new Dialog(getActivity());
            //remove Title
            timeout_frame.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //set frame
            timeout_frame.setContentView(R.layout.confirm_timeout);
            timeout_frame.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            timeout_frame.getWindow().setGravity(Gravity.TOP);
            WindowManager.LayoutParams lp = timeout_frame.getWindow().getAttributes();
            lp.verticalMargin = 0.10F;
            timeout_frame.getWindow().setAttributes(lp);
            // set compoments for frame action
            TextView but_send = (TextView) timeout_frame.findViewById(R.id.but_Send);
            but_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeout_frame.dismiss();
                    invokeTimeout(8000);
                }
            });
            TextView but_cancel = (TextView) timeout_frame.findViewById(R.id.but_Cancel);
            but_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeout_frame.dismiss();
                }
            });
            //show frame
            timeout_frame.show();
        }
    }

    private void ShowSubstitutionConfirmation()
    {
        synchronized( this ) {
            //create the frame
            final Dialog substitution_frame = new Dialog(getActivity());
            //remove Title
            substitution_frame.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //set frame
            substitution_frame.setContentView(R.layout.confirm_substitution);
            substitution_frame.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

            substitution_frame.getWindow().setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = substitution_frame.getWindow().getAttributes();
            lp.verticalMargin = 0.22F;
            substitution_frame.getWindow().setAttributes(lp);

            TextView but_send = (TextView) substitution_frame.findViewById(R.id.but_Send);
            but_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    substitution_frame.dismiss();
                    invokeSubstitution();
                }
            });
            TextView but_cancel = (TextView) substitution_frame.findViewById(R.id.but_Cancel);
            but_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    substitution_frame.dismiss();
                }
            });
            //show frame
            substitution_frame.show();
        }
    }


    protected void invokeTimeout(int confirmationTime)
    {
        VariabiliDiProgetto.matchteam.setTimeOut_requested(VariabiliDiProgetto.matchteam.getTimeOut_used()+1);
        VariabiliDiProgetto.global_messaggio.setClientSource();
        VariabiliDiProgetto.global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET);
        VariabiliDiProgetto.global_messaggio.setCommand("REQ_TO");
        VariabiliDiProgetto.global_messaggio.setContent1(""+VariabiliDiProgetto.matchteam.getTimeOut_requested());
        VariabiliDiProgetto.global_messaggio.setContent2("");
        if (((MainActivity)getActivity()).sendESBenchMessage(VariabiliDiProgetto.global_messaggio))
        {
            ShowConfirmationFrame("REQ_TO",confirmationTime);
        }
        updateUI();
    }

    private void ShowConfirmationFrame(String request, int time)
    {
        synchronized( this ) {
            String richiesta ="Generic";
            if (request.equals("REQ_SUB")) {richiesta = "Substitution";}
            if (request.equals("REQ_TO")) {richiesta = "Time Out";}
            if (request.equals("REQ_VC")) {richiesta = getActivity().getString(R.string.but_videocheck);}
            if (request.equals("SET_CHALLENGE_EXPIRED")) {richiesta = "Time Expired";}
            final Dialog confirmation_frame = new Dialog(getActivity());
            //remove Title
            confirmation_frame.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //set frame
            confirmation_frame.setContentView(R.layout.confirmation);
            confirmation_frame.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tw = (TextView) confirmation_frame.findViewById(R.id.confirmation_text);
            tw.setText(richiesta); //set the request.
            TextView tw1 = (TextView) confirmation_frame.findViewById(R.id.sent_text);
            if (request.equals("SET_CHALLENGE_EXPIRED"))
            {
                tw1.setVisibility(View.INVISIBLE);  //the expiry notice doesn't need the SENT word.
            }
            else tw1.setVisibility(View.VISIBLE);
            confirmation_frame.show();
            final android.os.Handler handler = new android.os.Handler();
            final Runnable runnable = new Runnable() {
                public void run() {
                    if (confirmation_frame.isShowing()){confirmation_frame.dismiss();};
                }
            };
            confirmation_frame.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    handler.removeCallbacks(runnable);
                }
            });
            handler.postDelayed(runnable, time);
        }
    }

    public void updateUI()
    {
        TextView but_substitution = (TextView) getActivity().findViewById(R.id.but_Substitution);
        but_substitution.setOnClickListener(operationalButtonClick);
        ESProgress prg_sub = (ESProgress) getActivity().findViewById(R.id.prg_Substitution);
        prg_sub.setProgress(VariabiliDiProgetto.matchteam.getSubstitution_used());
        prg_sub.setProgressUpdate(VariabiliDiProgetto.matchteam.getSubstitution_requested());
        prg_sub.setContent(VariabiliDiProgetto.matchteam.getSubstitution_recap());
        setUIGroupSubstitution();
        TextView videoChallengeMessage = (TextView) getActivity().findViewById(R.id.bannerVideoChallenge);
        videoChallengeMessage.setVisibility((VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_VIDEOCHALLENGE))?View.VISIBLE:View.INVISIBLE);

        boolean button_enabled;
        int pL = but_substitution.getPaddingLeft();
        int pT = but_substitution.getPaddingTop();
        int pR = but_substitution.getPaddingRight();
        int pB =but_substitution.getPaddingBottom();
        button_enabled=true;
        if (!VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_SET) && (VariabiliDiProgetto.matchteam.requestSubstitutionList.size()>0)) button_enabled=false;
        if (button_enabled && (VariabiliDiProgetto.matchteam.getSubstitution_used() + VariabiliDiProgetto.matchteam.getSubstitution_requested() < VariabiliDiProgetto.matchteam.getSubstitution_max())) button_enabled=true; else button_enabled=false;
        if (button_enabled && VariabiliDiProgetto.matchteam.isSUB_Enabled()) button_enabled = true; else button_enabled = false;
        int SubstitutionLeft = VariabiliDiProgetto.matchteam.getSubstitution_max() - VariabiliDiProgetto.matchteam.getSubstitution_used();
        if (button_enabled)
        {
            if ( SubstitutionLeft == 1) but_substitution.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_button_minus1));
            else but_substitution.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_button));
        }
        else
        {
            if (SubstitutionLeft>1) but_substitution.setBackground(getActivity().getResources().getDrawable(R.drawable.disabled_button));
            else if (SubstitutionLeft==1) but_substitution.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_button_disabled_minus1));
            else but_substitution.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_button_disabled_ended));
        }
        but_substitution.setPadding(pL, pT, pR, pB);

        button_enabled=(VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_SET))&&VariabiliDiProgetto.matchteam.isTO_Enabled();
        button_enabled=button_enabled && VariabiliDiProgetto.matchteam.getTimeOut_used() < VariabiliDiProgetto.matchteam.getTimeOut_max();
        TextView but_timeout = (TextView) getActivity().findViewById(R.id.but_Timeout);
        if (button_enabled)
            but_timeout.setBackground(getActivity().getResources().getDrawable(R.drawable.to_button));
        else
            {
                if (VariabiliDiProgetto.matchteam.getTimeOut_used() < VariabiliDiProgetto.matchteam.getTimeOut_max())
                    but_timeout.setBackground(getActivity().getResources().getDrawable(R.drawable.disabled_button));
                else
                    but_timeout.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_button_disabled_ended));
            }
        but_timeout.setPadding(pL, pT, pR, pB);
        but_timeout.setOnClickListener(operationalButtonClick);
        ESProgress prg_timeout = (ESProgress) getActivity().findViewById(R.id.prg_Timeout);
        prg_timeout.setProgress(VariabiliDiProgetto.matchteam.getTimeOut_used());
        prg_timeout.setProgressUpdate(VariabiliDiProgetto.matchteam.getTimeOut_requested());
        button_enabled = VariabiliDiProgetto.matchteam.isVC_Enabled() && VariabiliDiProgetto.matchteam.getChallenge_used() < VariabiliDiProgetto.matchteam.getChallenge_max();
        TextView but_vc = (TextView) getActivity().findViewById(R.id.but_Videocheck);
        but_vc.setOnClickListener(operationalButtonClick);
        if (button_enabled)
        {
            but_vc.setBackground(getActivity().getResources().getDrawable(R.drawable.vc_button));
        }
        else
            {
                if (VariabiliDiProgetto.matchteam.getChallenge_used() < VariabiliDiProgetto.matchteam.getChallenge_max())
                {
                    but_vc.setBackground(getActivity().getResources().getDrawable(R.drawable.disabled_button));
                }
                else
                {
                    but_vc.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_button_disabled_ended));
                }
            }
        but_vc.setPadding(pL, pT, pR, pB);

        ESProgress prg_vc = (ESProgress) getActivity().findViewById(R.id.prg_Videocheck);
        prg_vc.setProgress(VariabiliDiProgetto.matchteam.getChallenge_used());
        prg_vc.setProgressUpdate(VariabiliDiProgetto.matchteam.getChallenge_requested());

    }


    protected void callTimeout() {
        if ((VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_SET)) &&
                VariabiliDiProgetto.matchteam.isTO_Enabled() &&
                VariabiliDiProgetto.matchteam.getTimeOut_used() < VariabiliDiProgetto.matchteam.getTimeOut_max()) {
            if (showConfirmationBox) ShowTimeOutConfirmation();
            else invokeTimeout(8000);
        }
    }

    protected void callSubstitution()
    {
        if ((VariabiliDiProgetto.matchteam.getSubstitution_used() + VariabiliDiProgetto.matchteam.getSubstitution_requested() < VariabiliDiProgetto.matchteam.getSubstitution_max()) &&
                VariabiliDiProgetto.matchteam.isSUB_Enabled()) {
            if (VariabiliDiProgetto.matchteam.requestSubstitutionList.isEmpty()) {
                ((MainActivity) getActivity()).StartFragmentSubstitutionDetail(true);
            } else {
                if (VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_SET)) {
                    if (showConfirmationBox) ShowSubstitutionConfirmation();
                    else invokeSubstitution();
                }
            }
        }

    }
    private void invokeSubstitution() {
        if ((VariabiliDiProgetto.matchteam.getSubstitution_used() + VariabiliDiProgetto.matchteam.getSubstitution_requested() < VariabiliDiProgetto.matchteam.getSubstitution_max()) &&
                VariabiliDiProgetto.matchteam.isSUB_Enabled()) {
            if (VariabiliDiProgetto.matchteam.requestSubstitutionList.isEmpty()) {
                ((MainActivity) getActivity()).StartFragmentSubstitutionDetail(true);
            }
            else if (VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_SET))
            {
                VariabiliDiProgetto.matchteam.setSubstitution_requested(VariabiliDiProgetto.matchteam.getSubstitution_used() + VariabiliDiProgetto.matchteam.requestSubstitutionList.size());
                String content1 = "";
                for (TSubstitution subs : VariabiliDiProgetto.matchteam.requestSubstitutionList) {
                    String tipo ="S";
                    if (subs.isExceptional())
                    {
                        tipo="F";
                    }
                    content1 = content1 + tipo+";"+subs.getNum_in() + ";" + subs.getNum_out() + ";" + '\u000b';
                }
                if (VariabiliDiProgetto.matchteam.getNewCaptain().length()>0)
                {
                    content1 = content1 + "C"+";"+VariabiliDiProgetto.matchteam.getNewCaptain() + ";" + ";" + '\u000b';
                }
                VariabiliDiProgetto.global_messaggio.setClientSource();
                VariabiliDiProgetto.global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET);
                VariabiliDiProgetto.global_messaggio.setCommand("REQ_SUB");
                VariabiliDiProgetto.global_messaggio.setContent1("" + VariabiliDiProgetto.matchteam.getSubstitution_requested());
                VariabiliDiProgetto.global_messaggio.setContent2(content1);
                if (((MainActivity) getActivity()).sendESBenchMessage(VariabiliDiProgetto.global_messaggio)) {
                    ShowConfirmationFrame("REQ_SUB", 8000);
                    VariabiliDiProgetto.matchteam.requestSubstitutionList.clear();
                    VariabiliDiProgetto.matchteam.setSUB_Enabled(false); //disable further substitution requests
                }
                setUIGroupSubstitution();
                updateUI();
            }
        }
    }

    protected void callVideocheck()
    {
        if (VariabiliDiProgetto.matchteam.isVC_Enabled()) {
            if (VariabiliDiProgetto.matchteam.getChallenge_used() < VariabiliDiProgetto.matchteam.getChallenge_max()) {
                VariabiliDiProgetto.matchteam.setChallenge_requested(VariabiliDiProgetto.matchteam.getChallenge_used() + 1);
                VariabiliDiProgetto.global_messaggio.setClientSource();
                VariabiliDiProgetto.global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET);
                VariabiliDiProgetto.global_messaggio.setCommand("REQ_VC");
                Calendar c = Calendar.getInstance();
                univokeCodeVideoCheck = ""+c.getTimeInMillis();
                VariabiliDiProgetto.global_messaggio.setContent1(univokeCodeVideoCheck +","+ VariabiliDiProgetto.matchteam.getChallenge_requested());
                VariabiliDiProgetto.global_messaggio.setContent2("");
                ((MainActivity) getActivity()).sendESBenchMessage(VariabiliDiProgetto.global_messaggio); //send video challenge without confirmation
                ShowVideoCheckReason();
            }
            updateUI();
        }

    }


    protected void deleteSubstitution()
    {
        VariabiliDiProgetto.matchteam.requestSubstitutionList.clear();
        VariabiliDiProgetto.matchteam.setSubstitution_requested(0);
        updateUI();
    }

    private void setUIGroupSubstitution()
    {
        ImageButton but_delete = (ImageButton)getActivity().findViewById(R.id.but_deletesub);
        LinearLayout detail_sub = (LinearLayout)getActivity().findViewById(R.id.detailsub);
        if (VariabiliDiProgetto.matchteam.requestSubstitutionList.isEmpty())
        {
            but_delete.setVisibility(View.INVISIBLE);
            detail_sub.setVisibility(View.INVISIBLE);
            TextView tw = (TextView) getActivity().findViewById(R.id.but_Prepare);
            tw.setText(getActivity().getResources().getString(R.string.but_prepare));
        }
        else
        {
            but_delete.setVisibility(View.VISIBLE);
            detail_sub.setVisibility(View.VISIBLE);
            TextView tw = (TextView) getActivity().findViewById(R.id.but_Prepare);
            tw.setText(getActivity().getResources().getString(R.string.but_send));
            String sostituzioni = "";
            int progressione =0;
            String newCaptain = VariabiliDiProgetto.matchteam.getNewCaptain();
            for (TSubstitution subs : VariabiliDiProgetto.matchteam.requestSubstitutionList) {
                if (progressione>0) sostituzioni = sostituzioni + ", ";
                sostituzioni = sostituzioni + subs.getNum_in() +"-"+subs.getNum_out();
                progressione++;
            }
            if (newCaptain.length()>0)
            {
                sostituzioni = sostituzioni + ", "+ newCaptain+"C";
            }
            TextView tw1 = (TextView) getActivity().findViewById(R.id.riepilogo_sostituzioni);
            tw1.setText(sostituzioni);
            if (VariabiliDiProgetto.matchteam.requestSubstitutionList.size()>2)
            {
                tw1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.subst_litte));
            }
            else {tw1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.subst_big));}
        }
    }

    public void executeTestCommand()
    {
        if (VariabiliDiProgetto.TestRequestCommand.length()>0)
        {
            if (VariabiliDiProgetto.TestRequestCommand.equalsIgnoreCase("REQ_TO"))
            {
                invokeTimeout(2000);
            }
            if (VariabiliDiProgetto.TestRequestCommand.equalsIgnoreCase("REQ_VC"))
            {
                VariabiliDiProgetto.matchteam.setChallenge_requested(VariabiliDiProgetto.matchteam.getChallenge_used() + 1);
                VariabiliDiProgetto.global_messaggio.setClientSource();
                VariabiliDiProgetto.global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET);
                VariabiliDiProgetto.global_messaggio.setCommand("REQ_VC");
                VariabiliDiProgetto.global_messaggio.setContent1(univokeCodeVideoCheck +","+ VariabiliDiProgetto.matchteam.getChallenge_requested());
                VariabiliDiProgetto.global_messaggio.setContent2("TEST REQUEST");
                if (((MainActivity)getActivity()).sendESBenchMessage(VariabiliDiProgetto.global_messaggio))
                {
                    ShowConfirmationFrame("REQ_VC", 2000);
                }
            }
        }
    }

    public void executeCommand(String command) {
        try {
            if (command.equalsIgnoreCase("SET_CHALLENGE_EXPIRED")) {
                if (reason_frame.isShowing()) {
                    stoptimertask();
                    reason_frame.dismiss();
                    ShowConfirmationFrame("SET_CHALLENGE_EXPIRED", 4000);
                }
            }
        }
        catch (Exception e)
        {
            Log.d("ES_BENCH", "Error executing command: "+command);
        }
    }
}
