/*
 * Checks how packets are grouped into rows. Two beacon packets with the same UUID and major share
 * one row showing the latest sensor word, while a UID frame from the same address adds a second
 * row. Tapping a row opens the information page with that row's packet, and after Back the clear
 * button empties the list. The second test checks the row keys and the cap of twenty rows.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The device list. */
public class DeviceListTest extends AppTestBase {

    ListAdapter list() {
        return ((ListView) app.findViewById(R.id.listView_device)).getAdapter();
    }

    /**
     * Builds a fresh row view for the position each time and reads one of its text lines.
     */
    String line(int row, int id) {
        return ((TextView) list().getView(row, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void oneRowPerDeviceClearEmptiesAndTapOpensInformation() {
        start();
        click(R.id.device);
        receive("00:00:00:00:00:01", beacon(CY_UUID, 1, 0x80, 0x64));
        receive("00:00:00:00:00:01", beacon(CY_UUID, 1, 0x81, 0x65));
        receive("00:00:00:00:00:01", uid(NID, "0102030405FF"));

        assertEquals(2, list().getCount());
        assertEquals("UUID: 00050001-0000-1000-8000-00805F9B0131", line(0, R.id.str_line_1));
        // Sensor 0x8165 shows that the second packet replaced the first one's 0x8064 in the same
        // row.
        assertEquals("Major: 1, Sensor: 0x8165, RSSI: -60 dBm", line(0, R.id.str_line_2));
        assertEquals("NID: " + NID, line(1, R.id.str_line_1));

        list().getView(1, null, null).performClick();
        idle();
        assertEquals("Device Information", app.getActionBar().getTitle());
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.main_view) instanceof DeviceInfoFragment);
        // The activity's current packet is the one from the tapped row, here the UID frame.
        assertEquals(Common.TYPE_EDDYSTONE_UID, app.getPacketInfo().mType);

        app.onBackPressed();
        idle();
        click(R.id.clear);
        assertEquals(0, list().getCount());
    }

    @Test
    public void keysAndTwentySlotLimit() {
        start();
        click(R.id.device);
        // BLE Beacon rows are keyed by UUID and major, whoever sends them.
        receive("00:00:00:00:00:01", beacon(CY_UUID, 7, 0x80, 0x64));
        receive("00:00:00:00:00:02", beacon(CY_UUID, 7, 0x80, 0x64));
        // Eddystone rows are keyed by address; the first frame type keeps the row, TLM is never listed.
        receive("00:00:00:00:00:03", uid(NID, "0102030405FF"));
        receive("00:00:00:00:00:03", eddystone(URL));
        receive("00:00:00:00:00:04", eddystone(TLM));
        assertEquals(2, list().getCount());
        assertEquals("NID: " + NID, line(1, R.id.str_line_1));

        // Each major is a new row; with two rows already there, only 18 more fit, so majors 100 to
        // 117 are kept and 118 to 124 are dropped.
        for (int major = 100; major < 125; major++) {
            receive("00:00:00:00:00:05", beacon(CY_UUID, major, 0x80, 0x64));
        }
        assertEquals(20, list().getCount());
        assertEquals("Major: 117, Sensor: 0x8064, RSSI: -60 dBm", line(19, R.id.str_line_2));
    }
}
