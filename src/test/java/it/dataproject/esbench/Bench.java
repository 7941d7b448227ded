package it.dataproject.esbench;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the app started as MainActivity starts it, with a loopback server socket playing the
 * score-sheet program (it reads what the app writes and sends it frames).
 */
final class Bench {
    static final String VT = "\u000B";
    /** Players 1 to 6 on court, 7, 10 and libero 12 on the bench; 1 is the team captain, with fixed partner 10. */
    static final String TEAM = "1;-1;0;0;0;1;10;0;0;" + VT + "2;0;0;0;0;2;;0;0;" + VT + "3;0;0;0;0;3;;0;0;" + VT
            + "4;0;0;0;0;4;;0;0;" + VT + "5;0;0;0;0;5;;0;0;" + VT + "6;0;0;0;0;6;;0;0;" + VT
            + "7;0;0;0;0;0;;0;0;" + VT + "10;0;0;0;0;0;1;0;0;" + VT + "12;0;0;-1;0;0;;0;0;";

    ServerSocket server;
    Socket peer;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    final List<String[]> fromApp = Collections.synchronizedList(new ArrayList<>());
    private int syncs;

    /** Statics that the app keeps across tests in one JVM, back to their start values. */
    static void resetState() throws Exception {
        Field instance = MatchTeam.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        VariabiliDiProgetto.matchteam = MatchTeam.getInstance();
        VariabiliDiProgetto.isDeviceConnected = false;
        VariabiliDiProgetto.passwordInserita = false;
        VariabiliDiProgetto.PasswordES = "NO_PASSWORD_INSERTED";
        VariabiliDiProgetto.ReleaseAPKRequested = "";
        VariabiliDiProgetto.server_address = "";
        VariabiliDiProgetto.server_port = 50120;
        VariabiliDiProgetto.primaRiconnessione = true;
        VariabiliDiProgetto.homeConnected = false;
        VariabiliDiProgetto.guestConnected = false;
        VariabiliDiProgetto.dialogDisconnect = false;
        VariabiliDiProgetto.sentLineup = false;
        VariabiliDiProgetto.sendSubstitution = false;
        VariabiliDiProgetto.gestioneCapitano = false;
        VariabiliDiProgetto.AbortKillApplication = true;
        VariabiliDiProgetto.LSInfo = null;
        VariabiliDiProgetto.NextFragment = "";
        VariabiliDiProgetto.NextFragmentConnection = "";
        VariabiliDiProgetto.teamType = "";
        VariabiliDiProgetto.teamOnTheLeft = "";
        VariabiliDiProgetto.VCreason.clear();
    }

    /** The app started with the loopback server stored as the last TCP server, so that it reconnects to it. */
    static Bench connected() throws Exception {
        Bench bench = new Bench();
        bench.listen();
        storeServer("127.0.0.1", bench.server.getLocalPort());
        bench.start();
        bench.accept();
        bench.waitUntil(() -> VariabiliDiProgetto.isDeviceConnected);
        return bench;
    }

    /** Connected, through the password prompt to the interval, then given this match status. */
    static Bench confirmed(String matchStatus) throws Exception {
        Bench bench = connected();
        bench.send("SET_TEAM_LIST", TEAM, "");
        bench.send("SET_PASSWORD", "pwd", "");
        bench.click(R.id.but_Send);
        bench.typePassword("PWD");
        bench.expect("SET_CLIENT_TYPE");
        bench.send("SET_MATCHSTATUS", matchStatus, "");
        return bench;
    }

    /** Stores the last used TCP server, as an earlier configuration leaves it. */
    static void storeServer(String host, int port) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PrefSingleton.pref_connection_type, "TCP")
                .putString(PrefSingleton.pref_server_ip, host)
                .putInt(PrefSingleton.pref_server_port, port).commit();
    }

    /** Connected, on the set screen (match status 2) with the team, without the password. */
    static Bench inSet() throws Exception {
        Bench bench = connected();
        bench.send("SET_TEAM_LIST", TEAM, "");
        bench.send("SET_MATCHSTATUS", "2", "");
        return bench;
    }

    void listen() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Accepts the app's connection and collects its messages (five fields, each followed by a tab). */
    void accept() throws Exception {
        peer = server.accept();
        final InputStream in = peer.getInputStream();
        Thread reader = new Thread(() -> {
            StringBuilder text = new StringBuilder();
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    String[] parts = text.toString().split("\t", -1);
                    int whole = (parts.length - 1) / 5;
                    for (int i = 0; i < whole; i++)
                        fromApp.add(new String[] {parts[i * 5 + 2], parts[i * 5 + 3], parts[i * 5 + 4], parts[i * 5]});
                    int cut = 0;
                    for (int i = 0; i < whole * 5; i++) cut = text.indexOf("\t", cut) + 1;
                    text.delete(0, cut);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void send(String command, String content1, String content2) throws Exception {
        sendRaw("<MSG>3\t7\t" + command + "\t" + content1 + "\t" + content2 + "\t</MSG>");
    }

    /** Sends the text, then waits until the app has applied it: the app answers frames in order. */
    void sendRaw(String text) throws Exception {
        String token = "sync" + syncs++;
        OutputStream out = peer.getOutputStream();
        out.write((text + "<MSG>3\t7\tGET_TESTSPEEDCONNECTION\t" + token + "\t\t</MSG>").getBytes(StandardCharsets.UTF_8));
        out.flush();
        expect("SET_TESTSPEEDCONNECTION", token);
        idle();
    }

    String[] expect(String command) {
        return expect(command, null);
    }

    /** Takes the first message of the app with this command (and content1, if given): command, content1, content2, source. */
    String[] expect(String command, String content1) {
        final String[][] found = new String[1][];
        waitUntil(() -> {
            synchronized (fromApp) {
                for (String[] m : fromApp)
                    if (m[0].equals(command) && (content1 == null || m[1].equals(content1))) {
                        fromApp.remove(m);
                        found[0] = m;
                        return true;
                    }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper in small steps, as time passes, until the condition holds (40 s at most). */
    void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        fail("timed out");
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View view(int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Types into the password prompt and presses Apply. */
    void typePassword(String password) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (peer != null) peer.close();
        if (server != null) server.close();
    }
}
