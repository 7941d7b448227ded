package it.dataproject.esbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, through MainActivity as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Bench bench = new Bench();

    @Before
    public void reset() throws Exception {
        Bench.resetState();
    }

    @After
    public void close() throws Exception {
        bench.close();
    }

    @Test
    public void tcpConnectionFromTheLanDialog() throws Exception {
        bench.listen();
        bench.start();
        bench.click(R.id.setup_tcp);
        bench.click(R.id.setup_configure);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.eServerIp)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.eServerPort)).setText("" + bench.server.getLocalPort());
        dialog.findViewById(R.id.but_ApplyServer).performClick();
        bench.accept();
        bench.waitUntil(() -> VariabiliDiProgetto.isDeviceConnected);
        bench.idle();
        assertEquals("Connected ", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1:" + bench.server.getLocalPort(), bench.text(R.id.setup_name));
        assertEquals(View.VISIBLE, bench.view(R.id.setup_disconnect).getVisibility());
    }
}
