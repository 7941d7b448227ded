/*
 * Keeps one team's live match state in a single lazily created instance: current set, match
 * status, sanction level, used/maximum/requested counters for substitutions, time-outs and
 * challenges, button-enable flags, and the player and substitution lists. Utils.SettaSquadra and
 * SettaRotazione fill PlayerList and each player's court position from server strings.
 * SettaButtonEnabled and SettaSubstitutionStatus overwrite the flags and substitution counters.
 * getListPlayerOnCourt and getListPlayerOnBench split PlayerList by court position for display.
 * Setters store values as given, with no check that used stays within max.
 */
package it.dataproject.esbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MatchTeam {

    public enum MatchStatusType {
        MS_UNDEFINIED,
        MS_NOT_STARTED,
        MS_INTERVAL,
        MS_SET,
        MS_MATCH_END,
        MS_GOLDEN_SET,
        MS_RALLY,
        MS_INTERVAL_NOLINEUP,
        MS_VIDEOCHALLENGE
    }

    public enum SanctionType {
        NONE,
        WARNED,
        SANTIONED
    }

    /**
     * Created on the first getInstance call and then shared; the private constructor leaves no
     * other way to get an instance.
     */
    private static MatchTeam mInstance = null ;

    /**
     * Plain value with no link to status; only setCurrentSet changes it.
     */
    private int CurrentSet = 0;
    private MatchStatusType status = MatchStatusType.MS_UNDEFINIED;
    private SanctionType sanctionLevel = SanctionType.NONE;

    private String teamName = "TEAM";
    private int Substitution_used = 0;
    /**
     * The default of 6 holds until SettaSubstitutionStatus parses the second field of its input,
     * which falls back to 2 (not 6) when that field is not a number.
     */
    private int Substitution_max =  6;
    private int Substitution_requested = 0;
    private String Substitution_recap = "";
    private int TimeOut_used = 0;
    private int TimeOut_max = 2;
    private int TimeOut_requested = 0;
    private int Challenge_used = 0;
    private int Challenge_max = 2;
    private int Challenge_requested = 0;
    private boolean TO_Enabled = true;
    private boolean SUB_Enabled = true;
    /**
     * Video challenge starts disabled while the other three flags start enabled.
     * SettaButtonEnabled sets them from fields in the order SUB, TO, VC, Lineup, and leaves a flag
     * untouched when its field is missing.
     */
    private boolean VC_Enabled = false;
    private boolean Lineup_Enabled = true;

    private String newCaptain = "";

    /**
     * Public and modified directly: SettaSquadra clears and refills it, and SettaRotazione
     * rewrites each player's position in place.
     */
    public List<TPlayer> PlayerList = new ArrayList<TPlayer>();
    public List<TSubstitution> SubstitutionList = new ArrayList<TSubstitution>();
    public List<TSubstitution> requestSubstitutionList = new ArrayList<TSubstitution>();

    private MatchTeam(){
    }

    public static MatchTeam getInstance(){
        if (mInstance == null) {
            mInstance = new MatchTeam();
        }
        return mInstance;
    }

    public int getCurrentSet() {
        return CurrentSet;
    }

    public void setCurrentSet(int currentSet) {
        CurrentSet = currentSet;
    }

    public MatchStatusType getStatus() {
        return status;
    }

    public void setStatus(MatchStatusType status) {
        this.status = status;
    }

    public SanctionType getSanctionLevel() {
        return sanctionLevel;
    }

    public void setSanctionLevel(SanctionType sanctionLevel) {
        this.sanctionLevel = sanctionLevel;
    }

    public int getSubstitution_used() {
        return Substitution_used;
    }

    public void setSubstitution_used(int substitution_used) {
        Substitution_used = substitution_used;
    }

    public int getSubstitution_max() {
        return Substitution_max;
    }

    public void setSubstitution_max(int substitution_max) {
        Substitution_max = substitution_max;
    }

    public int getSubstitution_requested() {
        return Substitution_requested;
    }

    public void setSubstitution_requested(int substitution_requested) {
        Substitution_requested = substitution_requested;
    }

    public int getTimeOut_used() {
        return TimeOut_used;
    }

    public void setTimeOut_used(int timeOut_used) {
        TimeOut_used = timeOut_used;
    }

    public int getTimeOut_max() {
        return TimeOut_max;
    }

    public void setTimeOut_max(int timeOut_max) {
        TimeOut_max = timeOut_max;
    }

    public int getTimeOut_requested() {
        return TimeOut_requested;
    }

    public void setTimeOut_requested(int timeOut_requested) {
        TimeOut_requested = timeOut_requested;
    }

    public int getChallenge_used() {
        return Challenge_used;
    }

    public void setChallenge_used(int challenge_used) {
        Challenge_used = challenge_used;
    }

    public int getChallenge_max() {
        return Challenge_max;
    }

    public void setChallenge_max(int challenge_max) {
        Challenge_max = challenge_max;
    }

    public int getChallenge_requested() {
        return Challenge_requested;
    }

    public void setChallenge_requested(int challenge_requested) {
        Challenge_requested = challenge_requested;
    }

    /**
     * Returns a new list of players with a positive court position, in ascending order of
     * position; e.g. positions 3, 0, 1, -1, 6 give the players at 1, 3, 6.
     */
    public List<TPlayer> getListPlayerOnCourt()
    {
        List<TPlayer> result = new ArrayList<TPlayer>();
        for (TPlayer player: PlayerList) {
            // Excludes both 0 (bench) and -1. SettaSquadra sets -1 for an unparsable position and
            // SettaRotazione sets it for a number absent from the rotation string, so such players
            // show in neither list.
            if (player.getPosition_on_court()>0) {
                result.add(player);
            }
        }
        Collections.sort(result, new Comparator<TPlayer>() {
            public int compare(final TPlayer lhs, final TPlayer rhs) {
                return (lhs.getPosition_on_court() < rhs.getPosition_on_court() ? -1 : (lhs.getPosition_on_court() > rhs.getPosition_on_court() ? 1 : 0));
            }
        });
        return result;
    }

    /**
     * Returns a new list of players whose position is exactly 0, in ascending order of shirt
     * number compared as integers, so 9 precedes 10.
     */
    public List<TPlayer> getListPlayerOnBench()
    {
        List<TPlayer> result = new ArrayList<TPlayer>();
        for (TPlayer player: PlayerList) {
            if (player.getPosition_on_court()==0) {
                result.add(player);
            }
        }
        Collections.sort(result, new Comparator<TPlayer>() {
            public int compare(final TPlayer lhs, final TPlayer rhs) {
                // Integer.valueOf parses the number string on each comparison; an empty or
                // non-numeric number makes the sort throw NumberFormatException.
                return (Integer.valueOf(lhs.getNumber()) < Integer.valueOf(rhs.getNumber()) ? -1 : (Integer.valueOf(lhs.getNumber()) > Integer.valueOf(rhs.getNumber()) ? 1 : 0));
            }
        });
        return result;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public boolean isTO_Enabled() {
        return TO_Enabled;
    }

    public void setTO_Enabled(boolean TO_Enabled) {
        this.TO_Enabled = TO_Enabled;
    }

    public boolean isVC_Enabled() {
        return VC_Enabled;
    }

    public void setVC_Enabled(boolean VC_Enabled) {
        this.VC_Enabled = VC_Enabled;
    }

    public boolean isSUB_Enabled() {
        return SUB_Enabled;
    }

    public void setSUB_Enabled(boolean SUB_Enabled) {
        this.SUB_Enabled = SUB_Enabled;
    }

    public boolean isLineup_Enabled() {
        return Lineup_Enabled;
    }

    public void setLineup_Enabled(boolean lineup_Enabled) {
        Lineup_Enabled = lineup_Enabled;
    }

    public String getNewCaptain() {
        return newCaptain;
    }

    public void setNewCaptain(String newCaptain) {
        this.newCaptain = newCaptain;
    }

    /**
     * Holds whatever text SettaSubstitutionStatus passes as its second argument, stored unparsed.
     */
    public String getSubstitution_recap() {
        return Substitution_recap;
    }

    public void setSubstitution_recap(String substitution_recap) {
        Substitution_recap = substitution_recap;
    }
}
