package it.dataproject.esbench;

public final class Utils {

    public static int strToIntDef(String value, int def)
    {
        int result = def;
        try {
            result = Integer.valueOf(value);
        } catch (Exception e) {
        }
        return  result;
    }

    public static void SettaSquadra(String content1)
    {
        VariabiliDiProgetto.matchteam.PlayerList.clear();
        String[] players = content1.split("\u000B");
        String[] player_data;
        TPlayer cur_player;
        for (String s : players) {
            player_data = s.split(";", -1);
            cur_player = new TPlayer(player_data[0]);
            cur_player.setPosition_on_court(strToIntDef(player_data[5], -1));
            cur_player.setSubstitute(player_data[6]);
            if (player_data[7].equals("-1"))
                cur_player.setSubstitute("ES");
            cur_player.setRole(TPlayer.RoleType.NONE);
            if (player_data[1].equalsIgnoreCase("-1"))
                cur_player.setRole(TPlayer.RoleType.TEAM_CAPTAIN);
            if (player_data[2].equalsIgnoreCase("-1"))
                cur_player.setRole(TPlayer.RoleType.CAPTAIN_ON_COURT);
            if (player_data[3].equalsIgnoreCase("-1"))
                cur_player.setRole(TPlayer.RoleType.LIBERO1);
            if (player_data[4].equalsIgnoreCase("-1"))
                cur_player.setRole(TPlayer.RoleType.LIBERO2);
            cur_player.setSubsByLibero(player_data[8].equalsIgnoreCase("-1"));
            cur_player.setSubsByLiberoNumber(player_data[9]);
            VariabiliDiProgetto.matchteam.PlayerList.add(cur_player);
        }
    }

    public static void SettaRotazione(String content1)
    {
        String[] rotazione = content1.split(";", -1);
        boolean SubsByLibero;
        String SubsByLiberoNumber;
        String[] libero;
        for (TPlayer player: VariabiliDiProgetto.matchteam.PlayerList) {
            player.setPosition_on_court(-1);
            player.setSubsByLibero(false);
            int cur_rot = 0;
            for (String posizione : rotazione) {
                cur_rot++;
                SubsByLibero = false;
                SubsByLiberoNumber = "";
                if (posizione.startsWith("L"))
                {
                    SubsByLibero = true;
                    libero = posizione.substring(1).split(":", -1);
                    posizione = libero[0];
                    SubsByLiberoNumber = libero[1];
                }
               if (player.getNumber().equals(posizione)) {
                    player.setPosition_on_court(cur_rot);
                    player.setSubsByLiberoNumber(SubsByLiberoNumber);
                    if (SubsByLibero)
                        player.setSubsByLibero(true);
                }
            }
        }
    }

    public static void SettaReason(String content1)
    {
        VariabiliDiProgetto.VCreason.clear();
        String[] reasons = content1.split(";", -1);
        for (String reason: reasons) {
            if (reason.length()>0)
                VariabiliDiProgetto.VCreason.add(reason);
        }
    }

    public static void SettaButtonEnabled(String content1)
    {
        String[] buttons = content1.split(";", -1);
        if (buttons.length>0)
            VariabiliDiProgetto.matchteam.setSUB_Enabled(buttons[0].equals("true"));
        if (buttons.length>1)
            VariabiliDiProgetto.matchteam.setTO_Enabled(buttons[1].equals("true"));
        if (buttons.length>2)
            VariabiliDiProgetto.matchteam.setVC_Enabled(buttons[2].equals("true"));
        if (buttons.length>3)
            VariabiliDiProgetto.matchteam.setLineup_Enabled(buttons[3].equals("true"));
    }

    public static String getP1Player() {
        //comunica il numero maglia del giocatore in posizione 1
        String result = "";
        try {
            for  (TPlayer player: VariabiliDiProgetto.matchteam.PlayerList) {
                if (player.getPosition_on_court()==1) {
                    result = player.getNumber();
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static void SettaSubstitutionStatus(String content1, String content2) //usato per sistemare il riepilogo dei cambi
    {
        String[] subs = content1.split(";", -1);
        if (subs.length>0)
            VariabiliDiProgetto.matchteam.setSubstitution_used(strToIntDef(subs[0],0));
        if (subs.length>1)
            VariabiliDiProgetto.matchteam.setSubstitution_max(strToIntDef(subs[1],2));
        VariabiliDiProgetto.matchteam.setSubstitution_recap(content2);
    }

    public static void SettaPunteggi(String content1, String content2)
    {
        if (VariabiliDiProgetto.teamType.length()<1) {
            if (PrefSingleton.getInstance().getPreference(PrefSingleton.pref_config_team, "TL").equals("TL"))
                VariabiliDiProgetto.teamType = VariabiliDiProgetto.CS_LEFTTEAM;
            else
                VariabiliDiProgetto.teamType = VariabiliDiProgetto.CS_RIGHTTEAM;
        }

        String[] score = content1.split(";", -1);
        String[] scoreG = content2.split(";", -1);

        if (VariabiliDiProgetto.teamOnTheLeft.contains(VariabiliDiProgetto.CS_HOMETEAM)) //squadra di casa a sinistra
        {
            if (VariabiliDiProgetto.teamType.contains(VariabiliDiProgetto.CS_LEFTTEAM))  //squadra di sinistra
            {
                VariabiliDiProgetto.teamPunti = score[1];      //score
                VariabiliDiProgetto.opponentPunti = scoreG[1]; //scoreG
            }
            else
            {
                VariabiliDiProgetto.teamPunti = scoreG[1];
                VariabiliDiProgetto.opponentPunti = score[1];
            }
        }
        else //squadra di casa a destra
        {
            if (VariabiliDiProgetto.teamType.contains(VariabiliDiProgetto.CS_RIGHTTEAM))  //squadra di destra
            {
                VariabiliDiProgetto.teamPunti = score[1];
                VariabiliDiProgetto.opponentPunti = scoreG[1];
            }
            else
            {
                VariabiliDiProgetto.teamPunti = scoreG[1];
                VariabiliDiProgetto.opponentPunti = score[1];
            }
        }
    }

}
