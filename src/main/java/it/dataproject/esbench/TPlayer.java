/*
 * Describes one player: shirt number kept as a string, role, court position (0 on the bench,
 * positive on court, -1 when Utils finds no position) and libero-replacement data. The natural
 * ordering compares shirt numbers as integers.
 */
package it.dataproject.esbench;

public class TPlayer implements Comparable<TPlayer> {

    public enum RoleType {
        NONE,
        LIBERO1,
        LIBERO2,
        CAPTAIN_ON_COURT,
        TEAM_CAPTAIN
    }

    private String number = "";
    private RoleType role = RoleType.NONE;
    private int position_on_court = 0;
    private String substitute = "";
    private int associated_viewID = 0;
    /**
     * SettaRotazione sets this true when the player's rotation entry has the L prefix, and stores
     * the number after the colon in SubsByLiberoNumber.
     */
    private boolean SubsByLibero = false;
    private String SubsByLiberoNumber = "";

    /**
     * Role defaults to NONE and position to 0, so a new player counts as on the bench.
     */
    public TPlayer(String number) {
        this.number = number;
    }

    public TPlayer(String number, RoleType role) {
        this.number = number;
        this.role = role;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public RoleType getRole() {
        return role;
    }

    public void setRole(RoleType role) {
        this.role = role;
    }

    public int getPosition_on_court() {
        return position_on_court;
    }

    public void setPosition_on_court(int position_on_court) {
        this.position_on_court = position_on_court;
    }

    public String getSubstitute() {
        return substitute;
    }

    public void setSubstitute(String substitute) {
        this.substitute = substitute;
    }

    @Override
    public int compareTo(TPlayer another) {
        // Parses both numbers on every call, so 9 sorts before 10, unlike string order; an empty
        // or non-numeric number throws NumberFormatException.
        return (Integer.valueOf(number) < Integer.valueOf(another.number) ? -1 : (Integer.valueOf(number) > Integer.valueOf(another.number) ? 1 : 0));
    }

    public int getAssociated_viewID() {
        return associated_viewID;
    }

    public void setAssociated_viewID(int associated_viewID) {
        this.associated_viewID = associated_viewID;
    }

    public boolean isSubsByLibero() {
        return SubsByLibero;
    }

    public void setSubsByLibero(boolean substByLibero) {
        SubsByLibero = substByLibero;
    }

    public String getSubsByLiberoNumber() {
        return SubsByLiberoNumber;
    }

    public void setSubsByLiberoNumber(String subsByLiberoNumber) {
        SubsByLiberoNumber = subsByLiberoNumber;
    }
}
