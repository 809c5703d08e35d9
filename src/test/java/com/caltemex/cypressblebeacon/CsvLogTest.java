/*
 * Checks CSV logging end to end. With the enablelog preference off, a packet creates no log
 * folder. With it on, each packet adds one timestamped line after a header, with columns that
 * depend on the packet type and ending in the raw record as hex. The second test seeds five old
 * files, the newest of them over 100000 lines, and checks that logging starts a new file and
 * deletes the oldest so that five remain.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** CSV logging. */
public class CsvLogTest extends AppTestBase {
    /**
     * Matches the date and time columns, each followed by its comma: a four-digit year, two-digit
     * month and day, then hours, minutes and seconds.
     */
    static final String STAMP = "\\d{4}-\\d\\d-\\d\\d,\\d\\d:\\d\\d:\\d\\d,";
    static final String HEADER = "Date,Time,Type,ID0,ID1,ID2,Sensor Data,Temperature,Humidity,Raw Data";

    static File logDir() {
        return new File(Environment.getExternalStorageDirectory() + "/BleBeaconLog");
    }

    static List<String> lines(File f) throws IOException {
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void loggingOnWritesEachPacketAsACsvLineAndOffWritesNothing() throws IOException {
        start();
        receive("00:00:00:00:00:01", beacon(CY_UUID, 300, 0x80, 0x64));
        assertFalse(logDir().exists());
        // Stops the first activity's scan before logging is switched on, so the packets received
        // afterwards go to the second activity.
        click(R.id.scan);

        pref("enablelog", true);
        start();
        receive("00:00:00:00:00:01", beacon(CY_UUID, 300, 0x80, 0x64));
        receive("00:00:00:00:00:02", uid(NID, "0102030405FF"));
        File[] files = logDir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".csv"));
        List<String> lines = lines(files[0]);
        assertEquals(3, lines.size());
        assertEquals(HEADER, lines.get(0));
        // Major 300 is 012C in the raw hex, and the sensor word 0x8064 joins humidity byte 0x80
        // with temperature byte 0x64, which are shown as 21.8 degrees and 56.
        assertTrue(lines.get(1), lines.get(1).matches(STAMP + "BLE Beacon,00:00:00:00:00:01,"
                + "00050001-0000-1000-8000-00805F9B0131,300,0x8064,21.8, 56,0201061AFF4C000215" + CY_UUID + "012C8064C5"));
        // A UID line fills only the ID columns, with 0x before NID and BID; in the raw hex, 17 is
        // the service-data length, 20 frame bytes plus 3.
        assertTrue(lines.get(2), lines.get(2).matches(STAMP + "Eddystone-UID,00:00:00:00:00:02,0x" + NID
                + ",0x0102030405FF,,,,0201060303AAFE1716AAFE00EB" + NID + "0102030405FF0000"));
    }

    @Test
    public void fullFileStartsANewOneKeepingFiveAndEachTypeHasItsColumns() throws IOException {
        logDir().mkdirs();
        long now = System.currentTimeMillis();
        // Files one minute apart, old1 the oldest; only old5, the newest, exceeds the 100000-line
        // size.
        for (int i = 1; i <= 5; i++) {
            File f = new File(logDir(), "old" + i + ".csv");
            Files.write(f.toPath(), Collections.nCopies(i == 5 ? 100001 : 1, "x"));
            f.setLastModified(now - (10 - i) * 60000L);
        }
        pref("enablelog", true);
        start();
        receive("00:00:00:00:00:02", eddystone(TLM));
        receive("00:00:00:00:00:02", eddystone(URL));

        File[] files = logDir().listFiles();
        assertEquals(5, files.length);
        // Opening a sixth file removed the oldest one, so five remain and full old5 is left
        // untouched.
        assertFalse(new File(logDir(), "old1.csv").exists());
        assertEquals(100001, lines(new File(logDir(), "old5.csv")).size());
        File newest = null;
        for (File f : files) if (!f.getName().startsWith("old")) newest = f;
        List<String> lines = lines(newest);
        assertEquals(HEADER, lines.get(0));
        // A TLM line has no IDs and shows temperature word 0x1780 as 23.5 degrees: 0x17 is 23 and
        // 0x80 adds a half.
        assertTrue(lines.get(1), lines.get(1).matches(STAMP + "Eddystone-TLM,00:00:00:00:00:02,,,0x1780,23.5,,0201.*"));
        assertTrue(lines.get(2), lines.get(2).matches(STAMP + "Eddystone-URL,00:00:00:00:00:02,http://www.example.com/,,,,,0201.*"));
    }
}
