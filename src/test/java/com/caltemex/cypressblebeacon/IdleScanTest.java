package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;

/**
 * The scan pauses after 3 minutes without packets and resumes a minute later. The app
 * reads the time from java.util.Date, which Robolectric's clock does not move, so the test sets
 * the time of the last packet back instead of waiting; manageScanState is what the graph's timer
 * calls on each tick.
 */
public class IdleScanTest extends AppTestBase {

    @Test
    public void scanPausesAfterThreeIdleMinutesAndResumesAMinuteLater() throws Exception {
        start();
        Field last = HomePageActivity.class.getDeclaredField("mTimeLastAction");
        last.setAccessible(true);

        last.setLong(app, System.currentTimeMillis() - 170000);
        receive("00:00:00:00:00:01", beacon(CY_UUID, 1, 0x80, 0x64));
        app.manageScanState();
        assertEquals(1, scans());

        last.setLong(app, System.currentTimeMillis() - 181000);
        app.manageScanState();
        assertEquals(0, scans());
        assertEquals("Stop", ((android.widget.Button) app.findViewById(R.id.scan)).getText().toString());
        app.manageScanState();
        assertEquals(0, scans());

        last.setLong(app, System.currentTimeMillis() - 61000);
        app.manageScanState();
        assertEquals(1, scans());
    }
}
