/*
 * Checks the Scan/Stop button and how received advertisements become log rows. The button names
 * the action it will take next, so it reads Scan while stopped and Stop while scanning, and
 * scans() reports how many scans are running. Six packets go in but only four rows come out: the
 * Cypress beacon, UID, URL and TLM frames are listed, while a non-beacon advertisement and an
 * Eddystone frame of an unlisted type are dropped.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Scan/Stop, and decoding of what the radio delivers. */
public class ScanTest extends AppTestBase {

    @Test
    public void scanButtonStopsAndStartsTheScan() {
        start();
        // The activity starts with scanning on, so the first click stops it and the button then
        // reads Scan.
        assertEquals("Scan", click(R.id.scan).getText().toString());
        assertEquals(0, scans());
        assertEquals("Stop", click(R.id.scan).getText().toString());
        assertEquals(1, scans());
    }

    @Test
    public void decodesBeaconAndEddystoneFramesAndIgnoresOthers() {
        start();
        click(R.id.log);
        receive("00:00:00:00:00:01", beacon(CY_UUID, 300, 0x80, 0x64));
        receive("00:00:00:00:00:02", uid(NID, "0102030405FF"));
        receive("00:00:00:00:00:02", eddystone(URL));
        receive("00:00:00:00:00:02", eddystone(TLM));
        receive("00:00:00:00:00:03", pad(hex("020106050941424344")));
        receive("00:00:00:00:00:03", eddystone("30EB0102030405060708"));

        ListAdapter log = ((ListView) app.findViewById(R.id.listView_log)).getAdapter();
        assertEquals(4, log.getCount());
        // beacon() was given major 300 and sensor bytes 0x80 and 0x64, which the row shows as
        // Major: 300, Sensor: 0x8064.
        assertRow(log, 0, "BLE Beacon\nMajor: 300, Sensor: 0x8064", "Temperature: 21.8\u2103, Humidity:  56%");
        assertRow(log, 1, "Eddystone-UID\n0x" + NID, "0x0102030405FF");
        assertRow(log, 2, "Eddystone-URL", "http://www.example.com/");
        assertRow(log, 3, "Eddystone-TLM", "Sensor: 0x1780, Temperature: 23.5\u2103");
    }

    static void assertRow(ListAdapter adapter, int row, String line1End, String line2) {
        android.view.View v = adapter.getView(row, null, null);
        String line1 = ((TextView) v.findViewById(R.id.str_line_1)).getText().toString();
        assertTrue(line1, line1.endsWith(line1End));
        assertEquals(line2, ((TextView) v.findViewById(R.id.str_line_2)).getText().toString());
    }
}
