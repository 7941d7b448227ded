/*
 * Runs the app in Robolectric through MainActivity and checks each job end to end. Before each
 * test, the statics in VariabiliDiProgetto and the MatchTeam singleton are reset, and after it the
 * Bench is closed, so tests sharing one JVM start from the same state. Most tests get a Bench from
 * a factory that connects the app to a loopback socket. They then drive it with server frames
 * through send, which returns only after the app has answered the sync frame that follows. Replies
 * are taken with expect, which removes the first matching message. Clicks go through Bench and
 * idle the main looper, so each assert sees the screen the click produced.
 */
package it.dataproject.esbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test for each job of the app, through MainActivity as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Starts unstarted; tests that need a link replace it with a factory result, so the close
     * after the test acts on the bench actually used.
     */
    private Bench bench = new Bench();

    @Before
    public void reset() throws Exception {
        // The statics outlive a test within one JVM, so without this a previous test's team,
        // flags, password or reasons would leak into the next one.
        Bench.resetState();
    }

    @After
    public void close() throws Exception {
        // Stops the activity and closes the peer and server sockets; each is skipped when null, so
        // tests that never listened or connected close without error.
        bench.close();
    }

    @Test
    public void startShowsTitleAndConfigurationAndKeepsTheLastLog() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // Written before start so the app finds it as the log of an earlier run; the test then
        // expects its text copied into ES_Bench_Complete.log in the same folder.
        Files.write(new File(cache, "ES_Bench_Current.log").toPath(), "last run\n".getBytes(StandardCharsets.UTF_8));
        bench.start();
        assertEquals(VariabiliDiProgetto.FRAGMENT_CONFIG, VariabiliDiProgetto.currentTABACTIVE);
        assertEquals("ES Bench", bench.text(R.id.titolo_app));
        String history = new String(Files.readAllBytes(new File(cache, "ES_Bench_Complete.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(history.contains("last run"));
    }

    @Test
    public void tcpConnectionFromTheLanDialog() throws Exception {
        // Only listens: storeServer is not called, so the app connects only after the LAN dialog
        // is applied below.
        bench.listen();
        bench.start();
        // TCP is chosen first so that Configure opens the dialog holding the server IP and port
        // fields.
        bench.click(R.id.setup_tcp);
        bench.click(R.id.setup_configure);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.eServerIp)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.eServerPort)).setText("" + bench.server.getLocalPort());
        dialog.findViewById(R.id.but_ApplyServer).performClick();
        // Accepted after Apply, since the app connects only then; accept waits at most the 20 s
        // timeout set in listen.
        bench.accept();
        bench.waitUntil(() -> VariabiliDiProgetto.isDeviceConnected);
        // waitUntil returns as soon as the flag turns true, so one more idle lets the work queued
        // on the main looper after it run before the toast and labels are read.
        bench.idle();
        assertEquals("Connected ", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1:" + bench.server.getLocalPort(), bench.text(R.id.setup_name));
        assertEquals(View.VISIBLE, bench.view(R.id.setup_disconnect).getVisibility());
    }

    @Test
    public void reconnectsAtStartToTheLastServer() throws Exception {
        // connected stores the loopback server as the last TCP server before start, so this link
        // comes from the app's own reconnection at start.
        bench = Bench.connected();
        bench.idle();
        assertEquals("127.0.0.1:" + bench.server.getLocalPort(), bench.text(R.id.setup_name));
        // send returns only once the app has answered the sync frame queued after this one, so the
        // title can be read straight away.
        bench.send("SET_TEAM_NAME", "Blue Team", "");
        assertEquals("Blue Team", bench.text(R.id.titolo_app));
    }

    @Test
    public void bluetoothSearchListsDevicesAndATapConnects() throws Exception {
        bench.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, opening the Bluetooth screen must start ACTION_REQUEST_ENABLE; the
        // adapter is then switched on and RESULT_OK is fed back as the user's answer.
        shadowOf(adapter).setEnabled(false);
        bench.click(R.id.setup_choose);
        bench.click(R.id.setup_configure);
        assertEquals(VariabiliDiProgetto.FRAGMENT_BLUETOOTH, VariabiliDiProgetto.currentTABACTIVE);
        Intent request = shadowOf(bench.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(bench.activity).receiveResult(request, Activity.RESULT_OK, null);
        bench.idle();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Score PC");
        // Discovery is simulated with an ACTION_FOUND broadcast carrying a named device, which the
        // list must show as its first row.
        bench.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        bench.idle();
        ListView list = (ListView) bench.view(R.id.LSlist);
        // The row is built through the adapter's getView for position 0, the only device found,
        // and its button carries the device name.
        Button row = list.getAdapter().getView(0, null, list).findViewById(R.id.butLS);
        assertEquals("Score PC", row.getText().toString());
        row.performClick();
        bench.waitUntil(() -> VariabiliDiProgetto.isDeviceConnected);
        bench.idle();
        assertEquals(VariabiliDiProgetto.FRAGMENT_CONFIG, VariabiliDiProgetto.currentTABACTIVE);
        assertEquals("Score PC", bench.text(R.id.setup_name));
        // The socket is read from connectT's private field so the test can push bytes into the
        // app's input as if the remote device had sent them.
        BluetoothSocket socket = ReflectionHelpers.getField(bench.activity.connectT, "mSocketBT");
        shadowOf(socket).getInputStreamFeeder().write("<MSG>3\t7\tSET_TEAM_NAME\tRed Team\t\t</MSG>".getBytes(StandardCharsets.UTF_8));
        bench.waitUntil(() -> "Red Team".equals(bench.text(R.id.titolo_app)));
        // Closing the feeder ends the app's input stream; the wait then checks that connectT holds
        // a new socket, and the frame sent on it proves the app reads from the new link.
        shadowOf(socket).getInputStreamFeeder().close();
        bench.waitUntil(() -> ReflectionHelpers.getField(bench.activity.connectT, "mSocketBT") != socket);
        BluetoothSocket again = ReflectionHelpers.getField(bench.activity.connectT, "mSocketBT");
        shadowOf(again).getInputStreamFeeder().write("<MSG>3\t7\tSET_TEAM_NAME\tGreen Team\t\t</MSG>".getBytes(StandardCharsets.UTF_8));
        bench.waitUntil(() -> "Green Team".equals(bench.text(R.id.titolo_app)));
    }

    @Test
    public void teamSideIsLockedWhenTheOtherBenchIsConnected() throws Exception {
        bench = Bench.connected();
        // With these fields the left button loses its listener and takes disabled_button, and the
        // right one shows team_selected, so the user can't pick the left side.
        bench.send("SET_CONNECTED_TEAM", "-1", "0");
        assertFalse(bench.view(R.id.setup_left).hasOnClickListeners());
        assertEquals(R.drawable.disabled_button, shadowOf(bench.view(R.id.setup_left).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.team_selected, shadowOf(bench.view(R.id.setup_right).getBackground()).getCreatedFromResId());
        bench.send("SET_PASSWORD", "pwd", "");
        bench.click(R.id.but_Send);
        bench.typePassword("pwd");
        String[] clientType = bench.expect("SET_CLIENT_TYPE");
        // Because the left side was locked, the client type sent after the password is
        // CS_RIGHTTEAM, and the stored team preference becomes TR.
        assertEquals(VariabiliDiProgetto.CS_RIGHTTEAM, clientType[1]);
        assertEquals("TR", PrefSingleton.getInstance().getPreference(PrefSingleton.pref_config_team, ""));
    }

    @Test
    public void okAsksThePasswordThenOpensTheMatchScreen() throws Exception {
        bench = Bench.connected();
        bench.send("SET_MATCHSTATUS", "1", "");
        // With second field 2, OK shows an alert whose message starts with APK Version Number
        // instead of the password prompt; with 1, as sent next, the prompt appears.
        bench.send("SET_PASSWORD", "Secret", "2");
        bench.click(R.id.but_Send);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("APK Version Number"));
        bench.send("SET_PASSWORD", "Secret", "1");
        bench.click(R.id.but_Send);
        // A wrong password shows the toast and leaves the app on the configuration screen.
        bench.typePassword("wrong");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(VariabiliDiProgetto.FRAGMENT_CONFIG, VariabiliDiProgetto.currentTABACTIVE);
        bench.click(R.id.but_Send);
        // SECRET is accepted though the server sent Secret, so case is ignored here; the client
        // type still carries the server's text Secret, not the typed one.
        bench.typePassword("SECRET");
        String[] clientType = bench.expect("SET_CLIENT_TYPE");
        assertEquals(VariabiliDiProgetto.CS_LEFTTEAM, clientType[1]);
        assertEquals("Secret", clientType[2]);
        assertEquals(VariabiliDiProgetto.FRAGMENT_INTERVAL, VariabiliDiProgetto.currentTABACTIVE);
    }

    @Test
    public void cancelSkippedPromptDisconnectAndBackOnTheConfiguration() throws Exception {
        // confirmed already passed the password prompt once, so the later OK sends SET_CLIENT_TYPE
        // with the stored pwd and shows no prompt.
        bench = Bench.confirmed("1");
        // The listener is called directly with a null view; it opens the configuration screen from
        // the interval.
        bench.activity.Click_but_Config.onClick(null);
        bench.idle();
        // Cancel goes back to the interval without sending a client type.
        bench.click(R.id.but_Cancel);
        assertEquals(VariabiliDiProgetto.FRAGMENT_INTERVAL, VariabiliDiProgetto.currentTABACTIVE);
        bench.activity.Click_but_Config.onClick(null);
        bench.idle();
        bench.click(R.id.but_Send);
        assertEquals("pwd", bench.expect("SET_CLIENT_TYPE")[2]);
        assertEquals(VariabiliDiProgetto.FRAGMENT_INTERVAL, VariabiliDiProgetto.currentTABACTIVE);
        bench.activity.Click_but_Config.onClick(null);
        bench.idle();
        // After Disconnect the flag is false, the button is gone, and the peer's read returning -1
        // shows the app closed its end of the socket.
        bench.click(R.id.setup_disconnect);
        assertFalse(VariabiliDiProgetto.isDeviceConnected);
        assertEquals(View.GONE, bench.view(R.id.setup_disconnect).getVisibility());
        assertEquals(-1, bench.peer.getInputStream().read());
        // Back on the configuration asks whether to close the app instead of leaving at once.
        bench.activity.onBackPressed();
        assertEquals("Do you want to close the App?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void serverCommandsUpdateStateAndScreens() throws Exception {
        // Sent before connecting so that the app knows level 85 of scale 100 when it later answers
        // the speed test, whose second field then reads 0.85.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100));
        bench = Bench.connected();
        MatchTeam team = VariabiliDiProgetto.matchteam;
        // Each send waits for the app's sync reply, so all these frames are applied in order
        // before the asserts below.
        bench.send("SET_TEAM_LIST", Bench.TEAM, "");
        bench.send("SET_TEAM_NAME", "Blue Team", "");
        bench.send("SET_CAPTAIN_RULE", "1", "");
        bench.send("SET_VC_REASONS", "1 In;2 Out;", "");
        bench.send("SET_HOMEORGUEST_TEAM", "1", "");
        bench.send("SET_SUB_STATUS", "2;6", "10-1;7-2");
        bench.send("SET_TO_STATUS", "1", "3");
        bench.send("SET_VC_STATUS", "1", "2");
        bench.send("SET_TO_CHALLENGE_ACTIVE", "true", "false");
        bench.send("SET_ACTIVE_BUTTONS", "false;true;false;false", "");
        // TEAM holds nine players, separated by VT, so the list has nine entries.
        assertEquals(9, team.PlayerList.size());
        assertEquals("Blue Team", bench.text(R.id.titolo_app));
        assertTrue(VariabiliDiProgetto.gestioneCapitano);
        assertEquals("[1 In, 2 Out]", VariabiliDiProgetto.VCreason.toString());
        assertEquals("1", VariabiliDiProgetto.teamOnTheLeft);
        // Traces the frames into the team: SET_SUB_STATUS gives used 2, max 6 and recap 10-1;7-2,
        // SET_TO_STATUS gives 1 of 3, and SET_VC_STATUS gives 1 of 2.
        assertEquals("2 6 10-1;7-2 1 3 1 2", team.getSubstitution_used() + " " + team.getSubstitution_max() + " "
                + team.getSubstitution_recap() + " " + team.getTimeOut_used() + " " + team.getTimeOut_max() + " "
                + team.getChallenge_used() + " " + team.getChallenge_max());
        // SET_ACTIVE_BUTTONS false;true;false;false has only its second flag true, and time out is
        // the only button left enabled.
        assertFalse(team.isSUB_Enabled() || team.isVC_Enabled() || team.isLineup_Enabled());
        assertTrue(team.isTO_Enabled());

        // Match status 2 switches to the set screen; status 1 further down switches back to the
        // interval.
        bench.send("SET_MATCHSTATUS", "2", "");
        assertEquals(VariabiliDiProgetto.FRAGMENT_SET, VariabiliDiProgetto.currentTABACTIVE);
        bench.send("SET_CURRENT_ROTATIONS", "2;3;4;5;6;1", "");
        bench.send("SET_CURRENT_SCORE", "1;12", "0;10");
        // The rotation starting with 2 puts 2 in position one, and the second parts of the score
        // fields, 12 and 10, reach the two score titles.
        assertEquals("2 12 10", bench.text(R.id.p1_player) + " " + bench.text(R.id.teamScore_title) + " " + bench.text(R.id.opponentScore_title));
        assertEquals(View.VISIBLE, bench.view(R.id.teamScore_title).getVisibility());
        // A pending request is added by hand so that CLEAR_CACHE can be seen emptying the list.
        team.requestSubstitutionList.add(new TSubstitution("", "7", "2", false, TPlayer.RoleType.NONE, TPlayer.RoleType.NONE));
        bench.send("CLEAR_CACHE", "", "");
        assertTrue(team.requestSubstitutionList.isEmpty());
        bench.send("SET_MATCHSTATUS", "1", "");
        assertEquals(VariabiliDiProgetto.FRAGMENT_INTERVAL, VariabiliDiProgetto.currentTABACTIVE);

        // A frame holding only the command, without content fields, is answered with
        // GET_TO_STATUS; sendRaw still waits for its own sync frame after it.
        bench.sendRaw("<MSG>3\t7\tSET_TO_STATUS</MSG>");
        bench.expect("GET_TO_STATUS");
        bench.send("GET_TESTSPEEDCONNECTION", "42", "");
        String[] speed = bench.expect("SET_TESTSPEEDCONNECTION");
        // The reply echoes 42 as content1 and carries the battery fraction 85/100 = 0.85 as
        // content2.
        assertEquals("42 0.85", speed[1] + " " + speed[2]);
    }

    @Test
    public void pingsTheServerAndOffersToReconnectWhenTheLinkIsLost() throws Exception {
        bench = Bench.confirmed("1");
        // The app sends PING_TCP by itself while connected, with content1 esbench ping.
        assertEquals("esbench ping", bench.expect("PING_TCP")[1]);
        // Both the peer and the listening socket are closed, so the link drops and nothing answers
        // a new connection, and the app raises its disconnect dialog.
        bench.peer.close();
        bench.server.close();
        bench.waitUntil(() -> VariabiliDiProgetto.dialogDisconnect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device Disconnected", shadowOf(dialog).getTitle().toString());
        assertEquals("Try to reconnect", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void lineupButtonOpensTheLineupOnlyInTheIntervalWithLineupEnabled() throws Exception {
        // Lineup stays on the interval at status 0, then at status 1 without the fourth active
        // flag, then with that flag while pref_confirmation_box is 0; only with the flag and the
        // preference at 1 does it open FRAGMENT_LINEUP.
        bench = Bench.confirmed("0");
        bench.click(R.id.but_Lineup);
        assertEquals(VariabiliDiProgetto.FRAGMENT_INTERVAL, VariabiliDiProgetto.currentTABACTIVE);
        bench.send("SET_MATCHSTATUS", "1", "");
        bench.send("SET_ACTIVE_BUTTONS", "true;true;false;false", "");
        bench.click(R.id.but_Lineup);
        assertEquals(VariabiliDiProgetto.FRAGMENT_INTERVAL, VariabiliDiProgetto.currentTABACTIVE);
        bench.send("SET_ACTIVE_BUTTONS", "true;true;false;true", "");
        PrefSingleton.getInstance().setPreference(PrefSingleton.pref_confirmation_box, "0");
        // The preference is set before pause().resume(), so any read of it on resume sees the new
        // value.
        bench.controller.pause().resume();
        bench.click(R.id.but_Lineup);
        assertEquals(VariabiliDiProgetto.FRAGMENT_INTERVAL, VariabiliDiProgetto.currentTABACTIVE);
        PrefSingleton.getInstance().setPreference(PrefSingleton.pref_confirmation_box, "1");
        bench.controller.pause().resume();
        bench.click(R.id.but_Lineup);
        assertEquals(VariabiliDiProgetto.FRAGMENT_LINEUP, VariabiliDiProgetto.currentTABACTIVE);
    }

    @Test
    public void lineupIsPickedFromTheBenchAndSent() throws Exception {
        bench = Bench.confirmed("1");
        bench.click(R.id.but_Lineup);
        // The ninth TEAM entry, 12, gets no click listener here, so it can't be picked into the
        // lineup.
        assertFalse(bench.view(R.id.roster_9).hasOnClickListeners());
        // A first click puts the player in the next free position; a second click on the same
        // player empties it again.
        bench.click(R.id.roster_1);
        assertEquals("1", bench.text(R.id.player1));
        bench.click(R.id.roster_1);
        assertEquals("", bench.text(R.id.player1));
        for (int id : new int[] {R.id.roster_2, R.id.roster_3, R.id.roster_4, R.id.roster_5, R.id.roster_6})
            bench.click(id);
        // Pressed with five of six positions filled; the test then goes on editing the same
        // lineup.
        bench.click(R.id.but_Send);
        bench.click(R.id.player2);
        bench.click(R.id.roster_8);
        bench.click(R.id.roster_7);
        // Choosing position 2 and then roster 8 puts 10 in place of 3; roster 7 then fills the
        // free sixth position, giving 2,10,4,5,6,7.
        assertEquals("10 7", bench.text(R.id.player2) + " " + bench.text(R.id.player6));
        bench.click(R.id.butRotateRight);
        bench.click(R.id.but_Send);
        // Rotating right moves each player one position back and sends 10;4;5;6;7;2; from
        // 2,10,4,5,6,7, ending with a semicolon.
        assertEquals("10;4;5;6;7;2;", bench.expect("SET_LUP_ROSTER")[1]);
        assertEquals(VariabiliDiProgetto.FRAGMENT_INTERVAL, VariabiliDiProgetto.currentTABACTIVE);
        // After sending, the app is back on the interval with a confirmation dialog reading
        // LINEUP.
        assertEquals("LINEUP", Bench.dialogText(R.id.confirmation_text));
        bench.click(R.id.but_Lineup);
        // The lineup flag is cleared while the lineup screen is open, so Send then shows the toast
        // and the screen stays.
        bench.send("SET_ACTIVE_BUTTONS", "true;true;false;false", "");
        for (int id : new int[] {R.id.roster_1, R.id.roster_2, R.id.roster_3, R.id.roster_4, R.id.roster_5, R.id.roster_6})
            bench.click(id);
        bench.click(R.id.but_Send);
        assertEquals("Lineup is disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(VariabiliDiProgetto.FRAGMENT_LINEUP, VariabiliDiProgetto.currentTABACTIVE);
    }

    @Test
    public void timeOutIsConfirmedAndRequested() throws Exception {
        bench = Bench.confirmed("2");
        // After SET_TO_STATUS 1 and 2, the confirmed request carries 2, and the time-out progress
        // later shows 2.
        bench.send("SET_TO_STATUS", "1", "2");
        bench.click(R.id.but_Timeout);
        // The button opens a confirmation dialog, and REQ_TO is sent only by its Send.
        ShadowDialog.getLatestDialog().findViewById(R.id.but_Send).performClick();
        assertEquals("2", bench.expect("REQ_TO")[1]);
        bench.idle();
        assertEquals("Time Out", Bench.dialogText(R.id.confirmation_text));
        assertEquals(2, ((ESProgress) bench.view(R.id.prg_Timeout)).getProgressUpdate());
    }

    @Test
    public void videoChallengeSendsTheReasonAndExpires() throws Exception {
        bench = Bench.confirmed("2");
        bench.send("SET_VC_REASONS", "1 In;2 Out", "");
        bench.send("SET_TO_CHALLENGE_ACTIVE", "true", "true");
        bench.click(R.id.but_Videocheck);
        String[] request = bench.expect("REQ_VC");
        // Opening the challenge sends REQ_VC at once, with content1 of digits followed by ,1 and
        // no reason yet.
        assertTrue(request[1].matches("\\d+,1") && request[2].isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout reasons = (LinearLayout) dialog.findViewById(R.id.wrapReason);
        // One row per reason from SET_VC_REASONS, here 1 In and 2 Out.
        assertEquals(2, reasons.getChildCount());
        TextView counter = (TextView) dialog.findViewById(R.id.vc_counter);
        // The counter text changes as the looper time advances, and the test waits for it to read
        // 1 before it picks a reason.
        bench.waitUntil(() -> "1".equals(counter.getText().toString()));
        reasons.getChildAt(1).performClick();
        // Picking the second row sends another REQ_VC with the same content1 and the reason text 2
        // Out.
        String[] reason = bench.expect("REQ_VC");
        assertEquals(request[1] + " 2 Out", reason[1] + " " + reason[2]);
        String stopped = counter.getText().toString();
        // After a pick the counter is stopped: through 1.1 s and an idle its text doesn't change.
        Thread.sleep(1100);
        bench.idle();
        assertEquals(stopped, counter.getText().toString());
        bench.idle();
        assertEquals("Video Challenge", Bench.dialogText(R.id.confirmation_text));
        bench.click(R.id.but_Videocheck);
        Dialog second = ShadowDialog.getLatestDialog();
        // SET_CHALLENGE_EXPIRED closes the open challenge dialog and shows Time Expired.
        bench.send("SET_CHALLENGE_EXPIRED", "", "");
        assertFalse(second.isShowing());
        assertEquals("Time Expired", Bench.dialogText(R.id.confirmation_text));
    }

    @Test
    public void substitutionPairsAreBuiltAndSentDuringTheSet() throws Exception {
        bench = Bench.confirmed("2");
        bench.click(R.id.but_Substitution);
        assertEquals(VariabiliDiProgetto.FRAGMENT_SUBSTITUTION, VariabiliDiProgetto.currentTABACTIVE);
        bench.click(R.id.player2);
        bench.click(R.id.roster_7);
        // Court player 2 and bench player 7 both show selection 1, so they form a pair.
        assertEquals(1, ((ESPlayer) bench.view(R.id.player2)).getSelection());
        assertEquals(1, ((ESPlayer) bench.view(R.id.roster_7)).getSelection());
        bench.click(R.id.but_Send);
        String[] request = bench.expect("REQ_SUB");
        // The request sends 1 and S;7;2; ending with the VT separator, then the app returns to the
        // set screen.
        assertEquals("1 S;7;2;" + Bench.VT, request[1] + " " + request[2]);
        assertEquals(VariabiliDiProgetto.FRAGMENT_SET, VariabiliDiProgetto.currentTABACTIVE);
    }

    @Test
    public void pendingSubstitutionsAreSummedUpSentOrDeleted() throws Exception {
        bench = Bench.confirmed("2");
        // The first round postpones the pair and deletes it, and the second keeps it, so one pair
        // is pending when Substitution is pressed again.
        for (int round = 0; round < 2; round++) {
            bench.click(R.id.but_Substitution);
            bench.click(R.id.player2);
            bench.click(R.id.roster_7);
            bench.click(R.id.but_Postpone);
            // A postponed pair appears in the recap as 7-2, and the prepare button reads Send.
            assertEquals("7-2 Send", bench.text(R.id.riepilogo_sostituzioni) + " " + bench.text(R.id.but_Prepare));
            assertEquals(View.VISIBLE, bench.view(R.id.detailsub).getVisibility());
            if (round == 0) bench.click(R.id.but_deletesub);
        }
        bench.click(R.id.but_Substitution);
        // With a pair pending, Substitution opens a dialog whose Send sends the same request as a
        // direct substitution, after which the detail row is hidden.
        ShadowDialog.getLatestDialog().findViewById(R.id.but_Send).performClick();
        String[] request = bench.expect("REQ_SUB");
        assertEquals("1 S;7;2;" + Bench.VT, request[1] + " " + request[2]);
        bench.idle();
        assertEquals(View.INVISIBLE, bench.view(R.id.detailsub).getVisibility());
        assertEquals("Substitution", Bench.dialogText(R.id.confirmation_text));
    }

    @Test
    public void testRequestsOfTheServerAreSent() throws Exception {
        bench = Bench.confirmed("2");
        // SET_TEST_REQUEST makes the app send the named request on its own: REQ_TO with content1
        // 1, and REQ_VC with content2 TEST REQUEST.
        bench.send("SET_TEST_REQUEST", "REQ_TO", "");
        assertEquals("1", bench.expect("REQ_TO")[1]);
        bench.send("SET_TEST_REQUEST", "REQ_VC", "");
        assertEquals("TEST REQUEST", bench.expect("REQ_VC")[2]);
    }

    @Test
    public void customViewsAreDrawnFromTheirXmlAttributes() throws Exception {
        bench.start();
        LayoutInflater inflater = LayoutInflater.from(bench.activity);
        // The views are inflated without a parent, so the values checked below come only from
        // their XML attributes.
        ESBenchButton ok = inflater.inflate(R.layout.fragment_setup, null).findViewById(R.id.but_Send);
        LiteScoreButton device = inflater.inflate(R.layout.row_litescore, null).findViewById(R.id.butLS);
        View substitution = inflater.inflate(R.layout.fragment_substitution, null);
        ESProgress progress = substitution.findViewById(R.id.prg_Substitution);
        // The OK button and the progress share one fill colour, and the device row has another.
        assertEquals(0xFF2E7D32, ok.getColorfill());
        assertEquals(0xFF1565C0, device.getColorfill());
        assertEquals(0xFF2E7D32, progress.getColorfill());
        assertEquals(6, progress.getMax());
        assertEquals(1, ((ESPlayer) substitution.findViewById(R.id.newCaptain)).getSelection());
        // layout gives the button a 200 by 60 size so that draw produces a round rect in the fill
        // colour and the text OK.
        ok.layout(0, 0, 200, 60);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888));
        ok.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(0xFF2E7D32, drawn.getDrawnRoundRect(0).paint.getColor());
        assertEquals("OK", drawn.getDrawnTextEvent(0).text);
        // After setText with a SpannableString, the next draw shows the new text.
        ok.setText(new SpannableString("Send"));
        Canvas styled = new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888));
        ok.draw(styled);
        assertEquals("Send", shadowOf(styled).getDrawnTextEvent(0).text);
    }
}
