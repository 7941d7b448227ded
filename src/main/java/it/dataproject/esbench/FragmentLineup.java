/*
 * Lets the user build a six-player starting lineup from the team roster and send it as one
 * message. Roster players appear as numbered buttons in a grid. Tapping one places its number in
 * the first empty court slot (player1 to player6); tapping it again, or tapping its court slot,
 * empties that slot. Once initialized, currentLineup holds six entries, and an entry with number
 * "-1" marks an empty slot. After every change, setUILineup recomputes positionAvailable, the
 * 1-based slot the next tap fills. Rotate shifts the entries cyclically, delete empties every
 * slot, and send only works when all six slots are filled.
 */
package it.dataproject.esbench;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FragmentLineup extends Fragment {

    private ESPlayer   player1;
    private ESPlayer   player2;
    private ESPlayer   player3;
    private ESPlayer   player4;
    private ESPlayer   player5;
    private ESPlayer   player6;

    PrefSingleton preferenze = PrefSingleton.getInstance();

    private List<TPlayer> currentLineup  = new ArrayList<TPlayer>();
    private List<TPlayer> currentRoster  = new ArrayList<TPlayer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        VariabiliDiProgetto.currentTABACTIVEFromFragment="FRAGMENT_INTERVAL";
        getActivity().findViewById(R.id.config_app).setVisibility(View.GONE);
        return inflater.inflate(R.layout.fragment_lineup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        initializeLineup();
        // sentLineup is cleared each time this view is built. Only a successful sendLineup sets it
        // again.
        VariabiliDiProgetto.sentLineup=false;
    }

    /**
     * Order matters. setupUI must run before createBench, which sizes every roster button from
     * player1's text size. deleteLineup needs the view ids that createBench stores on each player,
     * and it ends with setUILineup, which picks the first free slot.
     */
    public void initializeLineup() {
        setupUI();
        createBench();
        clearCurrentLineup();
        deleteLineup();
    }

    /**
     * Fills the lineup with six placeholder entries. Each later emptiness check parses the number
     * and treats a negative value as empty, so "-1" means the slot is free.
     */
    private void clearCurrentLineup() {
        currentLineup.clear();
        for (int i=0;i<6; i++) {
            currentLineup.add(new TPlayer("-1", TPlayer.RoleType.NONE));
        }
    }

    private void createBench() {

        GridLayout benchgrid = (GridLayout) getActivity().findViewById(R.id.player_onbench);
        benchgrid.removeAllViews();
        float pxPerDPI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,  getActivity().getResources().getDisplayMetrics());
        int row=0;
        int col=0;
        int counter=0;

        // This is the matchteam list object itself, not a copy. The view ids and court positions
        // set on these players stay on the shared TPlayer objects.
        currentRoster=VariabiliDiProgetto.matchteam.PlayerList;

        for (TPlayer player : currentRoster) {
            int marginTop=0;
            int marginRight=0;
            // Buttons go five per row, in columns 0 to 4. Only rows after the first get a 10dp top
            // gap, and only columns 0 to 3 get a 20dp right gap, so the last column stays flush.
            // For example, the eighth player (counter 7) lands at row 1, column 2.
            if (row>0) marginTop=Math.round(10*pxPerDPI);
            if (col<4) marginRight=Math.round(20*pxPerDPI);

            // creo il margine del player tenendo conto della sua posizione:
            GridLayout.LayoutParams lp_player = new GridLayout.LayoutParams();
            lp_player.topMargin=marginTop;
            lp_player.rightMargin=marginRight;
            lp_player.width=Math.round(80*pxPerDPI);
            lp_player.height=Math.round(80*pxPerDPI);
            lp_player.columnSpec= GridLayout.spec(col);
            lp_player.rowSpec=GridLayout.spec(row);

            // AddView:
            ESPlayer esPlayer=new ESPlayer(getActivity());
            // The id is stored on the player as well, so deleteLineup and the court-slot listener
            // can find this button again from a roster entry.
            int idView =getIdPerViewRoster(counter);
            esPlayer.setId(idView);
            player.setAssociated_viewID(idView);

            esPlayer.setText(player.getNumber());
            // The list position lets ClickPlayerOnRoster get from the tapped button back to its
            // entry in currentRoster.
            esPlayer.setListPosition(counter);
            // Reads player1, so setupUI must already have run or this throws a
            // NullPointerException.
            esPlayer.setTextSize(TypedValue.COMPLEX_UNIT_PX,player1.getTextSize());
            esPlayer.setTypeface(null, Typeface.BOLD);
            esPlayer.setGravity(Gravity.CENTER);
            // se è un libero lo disablito
            TPlayer.RoleType ruolo = player.getRole();
            // Liberos get the disabled look and no click listener, so they can never be placed in
            // the lineup.
            if (ruolo == TPlayer.RoleType.LIBERO1 || ruolo == TPlayer.RoleType.LIBERO2) {
                esPlayer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_disabledplayer));
                esPlayer.setTextColor(getActivity().getResources().getColor(R.color.numplayerdisabled));
            } else {
                esPlayer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_player));
                esPlayer.setTextColor(getActivity().getResources().getColor(R.color.numplayer));
                esPlayer.setOnClickListener(ClickPlayerOnRoster);
            }
            esPlayer.setCaptain(ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN);
            esPlayer.setOnCourt(false);
            benchgrid.addView(esPlayer,lp_player);

            counter++;
            col++;
            if (col>4) {
                col=0;
                row++;
            }
        }

    }

    /**
     * Maps list positions 0 to 13 to fixed roster view ids. Any other position falls through the
     * switch and yields 0.
     */
    private int getIdPerViewRoster(int counter) {
        int idView=0;
        switch (counter) {
            case 0:
                idView=R.id.roster_1;
                break;
            case 1:
                idView=R.id.roster_2;
                break;
            case 2:
                idView=R.id.roster_3;
                break;
            case 3:
                idView=R.id.roster_4;
                break;
            case 4:
                idView=R.id.roster_5;
                break;
            case 5:
                idView=R.id.roster_6;
                break;
            case 6:
                idView=R.id.roster_7;
                break;
            case 7:
                idView=R.id.roster_8;
                break;
            case 8:
                idView=R.id.roster_9;
                break;
            case 9:
                idView=R.id.roster_10;
                break;
            case 10:
                idView=R.id.roster_11;
                break;
            case 11:
                idView=R.id.roster_12;
                break;
            case 12:
                idView=R.id.roster_13;
                break;
            case 13:
                idView=R.id.roster_14;
                break;
        }
        return idView;
    }

    private View.OnClickListener ClickPlayerOnRoster = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = ((ESPlayer) view).getListPosition();
            // After toggling the player, setUILineup redraws the six slots and moves
            // positionAvailable to the new first empty slot.
            if (position>=0) {
                TPlayer player = currentRoster.get(position);
                assignPropertiesToPlayerOnCourt_ClickElement(player,(ESPlayer) view);
                setUILineup();
            }
       }
    };

    protected void assignPropertiesToPlayerOnCourt_ClickElement(TPlayer player, ESPlayer esPlayer) {
	    // Toggles the player. A player already on court (position above 0) is taken off. Otherwise
	    // the player goes into slot positionAvailable, but only if setUILineup found a free one.
	    // When all six slots are full it is -1, and the tap changes nothing.
	    if (player.getPosition_on_court()>0) {
	        //se era già sul campo lo tolgo
            player.setPosition_on_court(0);
            for (int i=0;i<currentLineup.size();i++) {
                TPlayer lu_player=currentLineup.get(i);
                if (lu_player.getNumber().compareTo(player.getNumber())==0) {
                    // Inserting the placeholder at i and then removing the shifted original at i+1
                    // keeps the list at six entries, with every other slot in place.
                    currentLineup.add(i,new TPlayer("-1", TPlayer.RoleType.NONE));
                    currentLineup.remove(i+1);
                    break;
                }
            }
            esPlayer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_player));
            esPlayer.setTextColor(getActivity().getResources().getColor(R.color.numplayer));
        } else {
            //se aveva posizione disponibile la assegno
            if (positionAvailable>0) {
                player.setPosition_on_court(positionAvailable);
                // Pads the list only when it is shorter than the target slot. After
                // clearCurrentLineup it already has six entries.
                while (currentLineup.size() <= positionAvailable - 1) {
                    currentLineup.add(new TPlayer("-1", TPlayer.RoleType.NONE));
                }
                // The placeholder in the slot is overwritten in place, not replaced. For example,
                // filling slot 3 writes number, role and position 3 into index 2.
                currentLineup.get(positionAvailable-1).setNumber(player.getNumber());
                currentLineup.get(positionAvailable-1).setRole(player.getRole());
                currentLineup.get(positionAvailable - 1).setPosition_on_court(positionAvailable);
                // The button keeps ClickPlayerOnRoster, so a second tap on it takes the branch
                // above and removes the player.
                esPlayer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_disabledplayer));
                esPlayer.setTextColor(getActivity().getResources().getColor(R.color.numplayerdisabled));
            }
        }
	
	}

	private View.OnClickListener ClickPlayerOnCourt = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String number = (String) ((ESPlayer) view).getText();
            // An empty slot shows "" and non-numeric text fails to parse. Both leave numPlayer at
            // -1, so the tap is ignored.
            int numPlayer=-1;
            try {
                if (number.length()>0)
                    numPlayer=Integer.valueOf(number);
            } catch (Exception e) {
            }
            if (numPlayer>=0) {
                for (int i=0;i<currentRoster.size();i++) {
                    // The roster entry is matched by number. Clicking its bench button then runs
                    // ClickPlayerOnRoster, which frees the slot and refreshes the court.
                    if (currentRoster.get(i).getNumber().compareTo(number)==0) {
                        int idView = currentRoster.get(i).getAssociated_viewID();
                        ESPlayer player = (ESPlayer) getActivity().findViewById(idView);
                        if (player != null) player.callOnClick();
                        return;
                    }
                }
            }
        }
    };

    private void setupUI() {
    //--- Gestione pulsanti DELETE/ROTATE:
        ImageButton button;

        button=(ImageButton)getActivity().findViewById(R.id.butDeleteLineup);
        button.setOnClickListener(listnerOperativeButton);

        button=(ImageButton)getActivity().findViewById(R.id.butRotateLeft);
        button.setOnClickListener(listnerOperativeButton);

        button=(ImageButton)getActivity().findViewById(R.id.butRotateRight);
        button.setOnClickListener(listnerOperativeButton);

        TextView buttontw;

        buttontw=(TextView)getActivity().findViewById(R.id.but_Send);
        buttontw.setOnClickListener(listnerOperativeButton);

        buttontw=(TextView)getActivity().findViewById(R.id.but_Cancel);
        buttontw.setOnClickListener(listnerOperativeButton);

        //--- PLAYER:

        player1 = (ESPlayer) getActivity().findViewById(R.id.player1);
        player2 = (ESPlayer) getActivity().findViewById(R.id.player2);
        player3 = (ESPlayer) getActivity().findViewById(R.id.player3);
        player4 = (ESPlayer) getActivity().findViewById(R.id.player4);
        player5 = (ESPlayer) getActivity().findViewById(R.id.player5);
        player6 = (ESPlayer) getActivity().findViewById(R.id.player6);

        player1.setOnClickListener(ClickPlayerOnCourt);
        player2.setOnClickListener(ClickPlayerOnCourt);
        player3.setOnClickListener(ClickPlayerOnCourt);
        player4.setOnClickListener(ClickPlayerOnCourt);
        player5.setOnClickListener(ClickPlayerOnCourt);
        player6.setOnClickListener(ClickPlayerOnCourt);
    }

	   private View.OnClickListener listnerOperativeButton = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Rotate-left passes 0 and rotate-right passes 1 to rotateLineup.
	            switch (v.getId()) {
                    case (R.id.but_Send):
                        sendLineup();
                        break;
                    case (R.id.but_Cancel):
                        cancelLineup();
                        break;
                    case (R.id.butRotateLeft):
                        rotateLineup(0);
                        break;
                    case (R.id.butRotateRight):
                        rotateLineup(1);
                        break;
                    case (R.id.butDeleteLineup):
                        deleteLineup();
                        break;
                    default:
                        break;
	            }
	        }
	   };

    /**
     * Empties the six slots and resets every roster player's court position to 0. It restores the
     * normal look and the roster listener only for non-liberos, because createBench left liberos
     * disabled with no listener. Finally it recomputes the free slot.
     */
    protected void deleteLineup() {
	    clearCurrentLineup();
        for (TPlayer player : currentRoster) {
            player.setPosition_on_court(0);
            ESPlayer esPlayer=(ESPlayer)getActivity().findViewById(player.getAssociated_viewID());
            if (esPlayer!=null)
                if (player.getRole()!= TPlayer.RoleType.LIBERO1 && player.getRole() != TPlayer.RoleType.LIBERO2) {
                    esPlayer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_player));
                    esPlayer.setTextColor(getActivity().getResources().getColor(R.color.numplayer));
                    esPlayer.setOnClickListener(ClickPlayerOnRoster);
                }
        }
        setUILineup();
    }

    //------------------------ AGIRE SUL GRAFICO
    private int positionAvailable=-1;
    /**
     * First draws each slot from its lineup entry. Then it makes the first empty slot the target
     * for the next roster tap. It shows that slot blank, and leaves positionAvailable at -1 when
     * none is empty.
     */
    private void setUILineup() {
        configurePlayer(0,player1);
        configurePlayer(1,player2);
        configurePlayer(2,player3);
        configurePlayer(3,player4);
        configurePlayer(4,player5);
        configurePlayer(5,player6);
        positionAvailable=-1;
        boolean tovalorize=true;
        for (int i=0; i <=5; i++) {
            // Integer.valueOf needs every lineup number to be numeric; any other text throws
            // NumberFormatException here. For example, numbers 7, -1, 3, -1, -1, -1 stop at i=1,
            // giving positionAvailable=2 with player2 shown blank.
            if (currentLineup.size()<=i || Integer.valueOf(currentLineup.get(i).getNumber())<0) {
                if (tovalorize) {
                    switch (i) {
                        case 0:
                            positionAvailable=1;
                            configureNextPlayer(player1);
                            tovalorize=false;
                            break;
                        case 1:
                            positionAvailable=2;
                            configureNextPlayer(player2);
                            tovalorize=false;
                            break;
                        case 2:
                            positionAvailable=3;
                            configureNextPlayer(player3);
                            tovalorize=false;
                            break;
                        case 3:
                            positionAvailable=4;
                            configureNextPlayer(player4);
                            tovalorize=false;
                            break;
                        case 4:
                            positionAvailable=5;
                            configureNextPlayer(player5);
                            tovalorize=false;
                            break;
                        case 5:
                            positionAvailable=6;
                            configureNextPlayer(player6);
                            tovalorize=false;
                    }
                    break;
                }
            }
        }
        setupBench();
    }

    private void setupBench() {
    }

    private void configureNextPlayer(ESPlayer esPlayer) {
        // Makes the next slot to fill visible but blank, even though configurePlayer has just
        // hidden it as empty.
        esPlayer.setVisibility(View.VISIBLE);
        esPlayer.setText("");
    }

    private void configurePlayer(int index_player, ESPlayer esPlayer) {
        TPlayer player=null;
        if (currentLineup.size()>index_player) player=currentLineup.get(index_player);
        // An empty slot is hidden rather than blanked, so only filled slots and the single next
        // target are visible.
        if (player==null || Integer.valueOf(player.getNumber())<0) {
            esPlayer.setVisibility(View.INVISIBLE);
            esPlayer.setText("");
            esPlayer.setCaptain(false);
        } else {
            esPlayer.setVisibility(View.VISIBLE);
            esPlayer.setText(player.getNumber());
            TPlayer.RoleType ruolo = player.getRole();
            esPlayer.setCaptain(ruolo == TPlayer.RoleType.CAPTAIN_ON_COURT || ruolo == TPlayer.RoleType.TEAM_CAPTAIN);
        }
    }

    //------------------------ AZIONI PULSANTI
    protected void cancelLineup() {
        ((MainActivity)getActivity()).CloseConfigAndStartNext();
    }

    protected void sendLineup() {
        // With lineup entry disabled on the match team, a toast is shown and nothing is sent.
        if (!VariabiliDiProgetto.matchteam.isLineup_Enabled()) {
            Toast.makeText(getActivity(),getResources().getString(R.string.lineup_disabled),Toast.LENGTH_LONG).show();
            return;
        }
        boolean incompleto=false;
        String lineup="";
        // Stops at the first empty slot and sends nothing. The user is not told which slot is
        // missing.
        for (int i=0; i <=5; i++) {
            if (Integer.valueOf(currentLineup.get(i).getNumber())<0) {
                incompleto=true;
                break;
            } else {
                // Numbers are joined in slot order with a trailing separator. For example, 7, 3,
                // 12, 1, 9, 5 gives "7;3;12;1;9;5;".
                lineup=new StringBuilder(lineup).append(currentLineup.get(i).getNumber()).append(";").toString();
            }
        }
        if (!incompleto) {
            VariabiliDiProgetto.global_messaggio.setClientSource();
            VariabiliDiProgetto.global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET);
            VariabiliDiProgetto.global_messaggio.setCommand("SET_LUP_ROSTER");
            VariabiliDiProgetto.global_messaggio.setContent1(lineup);
            VariabiliDiProgetto.global_messaggio.setContent2("");
            // The message is built in the shared global_messaggio. The screen closes only if
            // sendESBenchMessage reports success; otherwise it stays open for another try.
            if (((MainActivity)getActivity()).sendESBenchMessage(VariabiliDiProgetto.global_messaggio)){
                VariabiliDiProgetto.sentLineup=true;
                ((MainActivity)getActivity()).CloseConfigAndStartNext();
            }
        }
    }

    protected void rotateLineup(int direction) {
        //Direction 1 = rotazione verso destra = in senso antiorario
        if (direction==1) {
            // Moves index 0 to the end and shifts the rest down one, so [a,b,c,d,e,f] becomes
            // [b,c,d,e,f,a].
            TPlayer sos_player=currentLineup.get(0);
            for (int index=0;index<currentLineup.size()-1;index++) {
                currentLineup.set(index,currentLineup.get(index+1));
            }
            currentLineup.set(currentLineup.size()-1, sos_player);
        }

	//Direction 0 = rotazione verso sinistra = in senso orario
        //          Esco dalla 6 e sono in 1
        if (direction==0) {
            // Moves the last entry to index 0 and shifts the rest up one, so [a,b,c,d,e,f] becomes
            // [f,a,b,c,d,e].
            TPlayer sos_player=currentLineup.get(currentLineup.size()-1);
            for (int index=currentLineup.size()-1;index>0;index--) {
                currentLineup.set(index,currentLineup.get(index-1));
            }
            currentLineup.set( 0, sos_player);
        }
        // Placeholders rotate with the players, so empty slots move too. setUILineup then picks
        // the new first empty slot.
        reassignPositionOnCourt();
        setUILineup();
    }

    //Copia la posizione in campo dei giocatori della formazione sui giocatori del roster
	private void reassignPositionOnCourt() {
        // Copies the position stored on each lineup entry to every roster player with the same
        // number string. Lineup entries whose number matches no roster player change nothing.
        for (TPlayer player:currentLineup) {
            for (TPlayer playerRoster:currentRoster) {
                if (player.getNumber().compareTo(playerRoster.getNumber())==0) {
                    playerRoster.setPosition_on_court(player.getPosition_on_court());
                }
            }
        }
	}
}
