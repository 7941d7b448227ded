package it.dataproject.esbench;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric, its host on this machine, as a device would, and prints what it
 * shows: the active screen, the title bar, each toast and each dialog. Not part of the default test
 * run:
 *
 *   mvn -q test -Dtest=BenchLauncher -Desbench.server=127.0.0.1:50120 -Desbench.seconds=30
 *
 * With a server, it first stores it as the last used TCP server, as an earlier configuration would
 * have left it, so that the app's own reconnection at start connects to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BenchLauncher {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("esbench.server", "");
        int seconds = Integer.getInteger("esbench.seconds", 30);
        if (server.contains(":"))
            Bench.storeServer(server.substring(0, server.lastIndexOf(':')), Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = "", title = "";
        int toasts = 0, dialogs = 0;
        for (int step = 0; step < seconds * 10; step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!screen.equals(VariabiliDiProgetto.currentTABACTIVE)) {
                screen = VariabiliDiProgetto.currentTABACTIVE;
                System.out.println("screen: " + screen);
            }
            String shown = texts(activity.getSupportActionBar().getCustomView());
            if (!title.equals(shown)) {
                title = shown;
                System.out.println("title bar: " + title);
            }
            List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shownToasts.size(); toasts++)
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
            List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
            for (; dialogs < shownDialogs.size(); dialogs++)
                System.out.println("dialog: " + texts(shownDialogs.get(dialogs).getWindow().getDecorView()));
        }
    }

    /** The visible texts of a view tree, in order. */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
