/*
 * Records one substitution: the score text at that moment, the shirt numbers in and out, their
 * roles and an exceptional flag, all settable after construction.
 */
package it.dataproject.esbench;

public class TSubstitution {

    private String score = "";
    /**
     * num_in and num_out have no initializer; they hold what the constructor is given, including
     * null.
     */
    private String num_in ;
    private String num_out ;
    private TPlayer.RoleType roleIn = TPlayer.RoleType.NONE;
    private TPlayer.RoleType roleOut = TPlayer.RoleType.NONE;
    private boolean exceptional;
    
    /**
     * Parameters give the numbers in then out, but the roles come in then out after the
     * exceptional flag. The role setters run out-first, which makes no difference since they touch
     * separate fields.
     */
    public TSubstitution(String score, String num_in, String num_out, boolean exceptional, TPlayer.RoleType roleIn, TPlayer.RoleType roleOut) {
        this.score = score;
        this.num_in = num_in;
        this.num_out = num_out;
        this.exceptional = exceptional;
        this.setRoleOut(roleOut);
        this.setRoleIn(roleIn);
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getNum_in() {
        return num_in;
    }

    public void setNum_in(String num_in) {
        this.num_in = num_in;
    }

    public String getNum_out() {
        return num_out;
    }

    public void setNum_out(String num_out) {
        this.num_out = num_out;
    }

    public boolean isExceptional() {
        return exceptional;
    }

    public void setExceptional(boolean exceptional) {
        this.exceptional = exceptional;
    }

    public TPlayer.RoleType getRoleIn() {
        return roleIn;
    }

    public void setRoleIn(TPlayer.RoleType roleIn) {
        this.roleIn = roleIn;
    }

    public TPlayer.RoleType getRoleOut() {
        return roleOut;
    }

    public void setRoleOut(TPlayer.RoleType roleOut) {
        this.roleOut = roleOut;
    }
}
