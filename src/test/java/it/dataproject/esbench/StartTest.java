package it.dataproject.esbench;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsConfigurationAndDefaultTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(VariabiliDiProgetto.FRAGMENT_CONFIG, VariabiliDiProgetto.currentTABACTIVE);
        assertEquals("ES Bench", ((TextView) activity.findViewById(R.id.titolo_app)).getText().toString());
    }
}
