/*
 * Robolectric tests that pin down the rules the app rests on: how Utils parses team, rotation,
 * reason, button, substitution and score strings, how ESBenchMessage saves and loads, how frames
 * are cut from the socket stream, and how connecting, retrying and disconnecting behave. They also
 * cover preferences and the substitution, captain, lineup and set-button screens. Each test works
 * through a Bench fixture that drives the activity and a peer socket. Much of the checked state is
 * static in VariabiliDiProgetto, so reset runs before every test and close after it, whichever
 * Bench the test ended up holding.
 */
package it.dataproject.esbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Tests that need a live connection replace this with Bench.connected() or Bench.inSet(), and
     * close() then shuts whichever one is current.
     */
    private Bench bench = new Bench();
    private MatchTeam team;

    @Before
    public void reset() throws Exception {
        Bench.resetState();
        // Read only after the reset, so team refers to whatever matchteam holds once the reset has
        // run.
        team = VariabiliDiProgetto.matchteam;
    }

    @After
    public void close() throws Exception {
        bench.close();
    }

    /**
     * Formats each player as number/position/role/substitute/ followed by isSubsByLibero and the
     * libero number with no separator between them, so "true5" means replaced by libero 5 and
     * "false" means no libero.
     */
    private static String describe(List<TPlayer> players) {
        List<String> all = new ArrayList<>();
        for (TPlayer p : players)
            all.add(p.getNumber() + "/" + p.getPosition_on_court() + "/" + p.getRole() + "/" + p.getSubstitute() + "/"
                    + p.isSubsByLibero() + p.getSubsByLiberoNumber());
        return all.toString();
    }

    @Test
    public void utilsTeamListReadsRolesPositionsPartnersAndLiberos() {
        // Three entries joined by Bench.VT; per the expected string, the third entry, with x in
        // one field and a trailing 5, reads as position -1, LIBERO2 and replaced by libero 5.
        Utils.SettaSquadra("1;-1;0;0;0;1;10;0;0;" + Bench.VT + "3;0;-1;0;0;0;;-1;0;" + Bench.VT + "12;0;0;0;-1;x;;0;-1;5");
        assertEquals("[1/1/TEAM_CAPTAIN/10/false, 3/0/CAPTAIN_ON_COURT/ES/false, 12/-1/LIBERO2//true5]",
                describe(VariabiliDiProgetto.matchteam.PlayerList));
    }

    @Test
    public void utilsRotationsPlaceLiberoEntriesAndTakeTheOthersOffCourt() {
        Utils.SettaSquadra(Bench.TEAM);
        // Player 2 lands in position 1, the entry L3:12 puts 3 in position 2 marked as replaced by
        // libero 12, and player 1, not listed, goes to position -1.
        Utils.SettaRotazione("2;L3:12;4;5;6;7");
        assertEquals("[1/-1/TEAM_CAPTAIN/10/false, 2/1/NONE//false, 3/2/NONE//true12, 4/3/NONE//false]",
                describe(VariabiliDiProgetto.matchteam.PlayerList.subList(0, 4)));
        assertEquals("2", Utils.getP1Player());
    }

    @Test
    public void utilsReasonsButtonsAndSubstitutionStatus() {
        // The empty entry between the two semicolons and the trailing one are dropped, leaving two
        // reasons.
        Utils.SettaReason("1 In;;2 Out;");
        assertEquals("[1 In, 2 Out]", VariabiliDiProgetto.VCreason.toString());
        // Only two values are given, yet the four flags read SUB, TO, VC, Lineup as false, true,
        // false, true.
        Utils.SettaButtonEnabled("false;true");
        assertEquals("false true false true", team.isSUB_Enabled() + " " + team.isTO_Enabled() + " " + team.isVC_Enabled() + " " + team.isLineup_Enabled());
        // The non-numeric used count becomes 0, while max 7 and the recap string are taken as
        // given.
        Utils.SettaSubstitutionStatus("x;7", "7-2");
        assertEquals("0 7 7-2", team.getSubstitution_used() + " " + team.getSubstitution_max() + " " + team.getSubstitution_recap());
        // A single value sets only the used count; max keeps the 7 from the previous call.
        Utils.SettaSubstitutionStatus("3", "");
        assertEquals("3 7", team.getSubstitution_used() + " " + team.getSubstitution_max());
    }

    @Test
    public void utilsScoreFollowsTheSideOfTheHomeTeamAndOfThisBench() {
        // Each case is teamOnTheLeft, teamType and the expected "team opponent" points for the
        // same "1;5" and "0;3" input. Changing either value swaps the two scores, and changing
        // both swaps them back.
        String[][] cases = {{"1", "7", "5 3"}, {"1", "8", "3 5"}, {"2", "8", "5 3"}, {"2", "7", "3 5"}};
        for (String[] c : cases) {
            VariabiliDiProgetto.teamOnTheLeft = c[0];
            VariabiliDiProgetto.teamType = c[1];
            Utils.SettaPunteggi("1;5", "0;3");
            assertEquals(c[2], VariabiliDiProgetto.teamPunti + " " + VariabiliDiProgetto.opponentPunti);
        }
    }

    @Test
    public void messageLoadsWhatSaveWritesAndRejectsTooFewFields() {
        ESBenchMessage message = new ESBenchMessage();
        message.setSource("7");
        message.setDestination("3");
        message.setCommand("REQ_TO");
        message.setContent1("1");
        message.setContent2("");
        ESBenchMessage read = new ESBenchMessage();
        // A round trip through saveToString keeps every field, including the empty content2.
        assertTrue(read.loadFromString(message.saveToString()));
        assertEquals("7 3 REQ_TO 1 ", read.getSource() + " " + read.getDestination() + " " + read.getCommand() + " " + read.getContent1() + " " + read.getContent2());
        // Six tab-separated pieces, the last ones empty, are accepted.
        assertTrue(read.loadFromString("3\t7\tPONG\t\t\t"));
        assertEquals("PONG", read.getCommand());
        // Only three fields make loadFromString return false.
        assertFalse(read.loadFromString("3\t7\tSET_MATCHSTATUS"));
    }

    @Test
    public void framesAreCutFromTheStreamWhateverTheReadsHold() throws Exception {
        bench = Bench.connected();
        // Noise before the first <MSG> is skipped, and both frames in one write are handled; the
        // PONG is what sets lastPingReceived.
        bench.sendRaw("noise<MSG>3\t7\tSET_TEAM_NAME\tA\t\t</MSG><MSG>3\t7\tPONG\t\t\t</MSG>");
        assertEquals("A", bench.text(R.id.titolo_app));
        assertTrue(VariabiliDiProgetto.lastPingReceived > 0);
        // Writing straight to the peer stream leaves half a frame; the sleep lets the reader take
        // it in, and the title must stay "A" until the frame is complete.
        bench.peer.getOutputStream().write("<MSG>3\t7\tSET_TEAM_N".getBytes());
        bench.peer.getOutputStream().flush();
        Thread.sleep(200);
        bench.idle();
        assertEquals("A", bench.text(R.id.titolo_app));
        bench.sendRaw("AME\tB\t\t</MSG>");
        assertEquals("B", bench.text(R.id.titolo_app));
        // A stray closing tag with no opening one is ignored before the next full frame.
        bench.sendRaw("</MSG><MSG>3\t7\tSET_TEAM_NAME\tC\t\t</MSG>");
        assertEquals("C", bench.text(R.id.titolo_app));
    }

    @Test
    public void connectionRetriesThenReportsTheError() throws Exception {
        // Binding and then closing the server yields a port stored as the target that refuses
        // connections, so every attempt fails until the error toast appears.
        bench.listen();
        Bench.storeServer("127.0.0.1", bench.server.getLocalPort());
        bench.server.close();
        bench.start();
        bench.waitUntil(() -> "Connection ERROR: The server may be closed or inactive".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(VariabiliDiProgetto.isDeviceConnected);
    }

    @Test
    public void disconnectWhileRetryingStopsTheRetries() throws Exception {
        bench = Bench.connected();
        // Closing both the peer and the server makes the app lose the link and its reconnection
        // attempts fail; the sleep gives the thread time to start retrying.
        bench.peer.close();
        bench.server.close();
        Thread.sleep(500);
        // Taken before the click so the test joins the thread that was retrying, allowing four
        // seconds for it to stop.
        ConnectThread thread = bench.activity.connectT;
        bench.click(R.id.setup_disconnect);
        thread.join(4000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aScreenAskedForWhileDisconnectedConnectsAgain() throws Exception {
        bench = Bench.connected();
        // Set so that the later reconnection does not count as a first connection.
        PrefSingleton.getInstance().setPreference(PrefSingleton.pref_config_firstConnection, false);
        bench.click(R.id.setup_disconnect);
        // Asking for a screen while disconnected must start a new connection, which accept() then
        // takes on the bench's server.
        bench.activity.CaricaFrammento(VariabiliDiProgetto.FRAGMENT_INTERVAL, true);
        bench.accept();
        bench.waitUntil(() -> VariabiliDiProgetto.isDeviceConnected);
    }

    @Test
    public void bluetoothScreenSurvivesTheActivityBeingRecreated() {
        bench.start();
        bench.click(R.id.setup_choose);
        bench.click(R.id.setup_configure);
        bench.controller.recreate();
        // After choose and configure, recreating the activity must keep config_app hidden.
        assertEquals(View.GONE, bench.controller.get().findViewById(R.id.config_app).getVisibility());
    }

    @Test
    public void startWithoutBluetoothShowsTheMessageAndCloses() {
        // Set before start() so the activity sees no adapter when it launches.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        bench.start();
        assertEquals("Bluetooth is not available on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(bench.activity.isFinishing());
    }

    @Test
    public void preferencesKeepAPlayerRecord() {
        PrefSingleton preferences = PrefSingleton.getInstance();
        // Initialize is needed before any get or set; TPlayer("0") is the default returned when
        // nothing is stored.
        preferences.Initialize(RuntimeEnvironment.getApplication());
        TPlayer player = new TPlayer("7", TPlayer.RoleType.LIBERO1);
        player.setPosition_on_court(3);
        player.setSubstitute("9");
        preferences.setPreference("player", player);
        List<TPlayer> read = new ArrayList<>();
        read.add(preferences.getPreference("player", new TPlayer("0")));
        assertEquals("[7/3/LIBERO1/9/false]", describe(read));
    }

    @Test
    public void matchTeamListsCourtByPositionAndBenchByNumber() {
        // Pairs of number and position. The court list holds positions 1 to 6 in position order
        // (2, 8, 4); the bench holds position 0 in number order (9, 10); player 5 at -1 is in
        // neither.
        int[][] players = {{9, 0}, {4, 6}, {10, 0}, {2, 1}, {5, -1}, {8, 4}};
        for (int[] p : players) {
            TPlayer player = new TPlayer("" + p[0]);
            player.setPosition_on_court(p[1]);
            team.PlayerList.add(player);
        }
        assertEquals("[2/1/NONE//false, 8/4/NONE//false, 4/6/NONE//false]", describe(team.getListPlayerOnCourt()));
        assertEquals("[9/0/NONE//false, 10/0/NONE//false]", describe(team.getListPlayerOnBench()));
    }

    @Test
    public void substitutionPairsFollowPartnersCancelAndStopAtTheLimit() throws Exception {
        bench = Bench.inSet();
        // Five of six substitutions used, so one pair is left.
        bench.send("SET_SUB_STATUS", "5;6", "");
        bench.click(R.id.but_Substitution);
        bench.click(R.id.player2);
        // With player2 selected, roster_8 is not offered.
        assertFalse(bench.view(R.id.roster_8).hasOnClickListeners());
        bench.click(R.id.player2);
        assertEquals(0, ((ESPlayer) bench.view(R.id.player2)).getSelection());
        bench.click(R.id.player1);
        // Choosing player1 selects its partner roster_8 on its own.
        assertEquals(1, ((ESPlayer) bench.view(R.id.roster_8)).getSelection());
        // With the last allowed pair taken, other court and bench players lose their listeners.
        assertFalse(bench.view(R.id.player2).hasOnClickListeners() || bench.view(R.id.roster_7).hasOnClickListeners());
        // Clicking player1 again cancels the pair and makes player2 selectable; with no complete
        // pair, Send stays inactive.
        bench.click(R.id.player1);
        assertTrue(bench.view(R.id.player2).hasOnClickListeners());
        assertFalse(bench.view(R.id.but_Send).hasOnClickListeners());
    }

    @Test
    public void substitutionsClearedBeforeTheyGoOutOpenTheDetailAgain() throws Exception {
        bench = Bench.inSet();
        bench.click(R.id.but_Substitution);
        bench.click(R.id.player2);
        bench.click(R.id.roster_7);
        bench.click(R.id.but_Send);
        // CLEAR_CACHE arrives before the request goes out, which must reopen the substitution
        // screen with SUB still enabled.
        bench.send("CLEAR_CACHE", "", "");
        bench.waitUntil(() -> VariabiliDiProgetto.FRAGMENT_SUBSTITUTION.equals(VariabiliDiProgetto.currentTABACTIVE));
        assertTrue(team.isSUB_Enabled());
    }

    @Test
    public void captainLeavingWithTheRuleOnWaitsForANewCaptain() throws Exception {
        bench = Bench.inSet();
        bench.send("SET_CAPTAIN_RULE", "1", "");
        bench.click(R.id.but_Substitution);
        // With the captain rule on, taking player1 off shows the captain button and keeps Send
        // inactive until a new captain is picked.
        bench.click(R.id.player1);
        assertEquals(View.VISIBLE, bench.view(R.id.but_Captain).getVisibility());
        assertFalse(bench.view(R.id.but_Send).hasOnClickListeners());
        bench.click(R.id.but_Captain);
        ShadowDialog.getLatestDialog().findViewById(R.id.captain_player2).performClick();
        bench.idle();
        assertEquals("2", bench.text(R.id.newCaptain));
        assertTrue(bench.view(R.id.but_Send).hasOnClickListeners());
        bench.click(R.id.but_Send);
        // Element 2 of what expect returns for REQ_SUB holds the substitution entry followed by a
        // C entry naming player 2.
        assertEquals("S;10;1;" + Bench.VT + "C;2;;" + Bench.VT, bench.expect("REQ_SUB")[2]);
    }

    @Test
    public void lineupRotatesLeftAndDeleteEmptiesIt() throws Exception {
        bench = Bench.inSet();
        // Sets the match status this test needs before the lineup screen is opened.
        bench.send("SET_MATCHSTATUS", "1", "");
        bench.click(R.id.but_Lineup);
        // Fills positions 1 to 6 with players 1 to 6, in click order.
        for (int id : new int[] {R.id.roster_1, R.id.roster_2, R.id.roster_3, R.id.roster_4, R.id.roster_5, R.id.roster_6})
            bench.click(id);
        // Rotating left moves player 6 to position 1 and player 1 to position 2.
        bench.click(R.id.butRotateLeft);
        assertEquals("6 1", bench.text(R.id.player1) + " " + bench.text(R.id.player2));
        bench.click(R.id.butDeleteLineup);
        assertEquals(View.INVISIBLE, bench.view(R.id.player2).getVisibility());
        // After the delete, the next bench pick goes to position 1.
        bench.click(R.id.roster_7);
        assertEquals("7", bench.text(R.id.player1));
    }

    @Test
    public void setScreenButtonsFollowStatusCountsAndEnabledFlags() throws Exception {
        bench = Bench.inSet();
        // Two of two timeouts used gives the "ended" look, and one substitution left gives the
        // minus1 look.
        bench.send("SET_TO_STATUS", "2", "2");
        bench.send("SET_SUB_STATUS", "5;6", "");
        int dialogs = ShadowDialog.getShownDialogs().size();
        bench.click(R.id.but_Timeout);
        bench.click(R.id.but_Videocheck);
        // With these counts, neither button opens a dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(R.drawable.sub_button_disabled_ended, background(R.id.but_Timeout));
        assertEquals(R.drawable.disabled_button, background(R.id.but_Videocheck));
        assertEquals(R.drawable.sub_button_minus1, background(R.id.but_Substitution));
        bench.send("SET_TO_STATUS", "0", "2");
        bench.send("SET_TO_CHALLENGE_ACTIVE", "true", "true");
        assertEquals(R.drawable.to_button, background(R.id.but_Timeout));
        assertEquals(R.drawable.vc_button, background(R.id.but_Videocheck));
        // With this status and SUB disabled by the flags, the substitution button keeps its minus1
        // count in a disabled look, and tapping it stays on the set screen.
        bench.send("SET_MATCHSTATUS", "5", "");
        bench.send("SET_ACTIVE_BUTTONS", "false;true;true;false", "");
        assertEquals(R.drawable.disabled_button, background(R.id.but_Timeout));
        assertEquals(R.drawable.sub_button_disabled_minus1, background(R.id.but_Substitution));
        bench.click(R.id.but_Substitution);
        assertEquals(VariabiliDiProgetto.FRAGMENT_SET, VariabiliDiProgetto.currentTABACTIVE);
    }

    private int background(int id) {
        // getCreatedFromResId identifies the drawable resource the background was built from, so
        // drawables can be compared by resource id.
        return shadowOf(bench.view(id).getBackground()).getCreatedFromResId();
    }
}
