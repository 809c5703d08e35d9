/*
 * Drives the device information page from the device list: a packet creates a row, and tapping row
 * 0 opens the page. Later packets update the page only when they come from the chosen device. For
 * Eddystone that means the same address, so frames from another address change nothing, while a
 * TLM from the same address replaces the "TLM" placeholder. For BLE Beacon the page follows UUID
 * and major from any sender. Back returns to the list, with its buttons and title restored.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The device information page. */
public class DeviceInfoTest extends AppTestBase {

    String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    void open(int row) {
        ((ListView) app.findViewById(R.id.listView_device)).getAdapter().getView(row, null, null).performClick();
        idle();
    }

    @Test
    public void showsChosenDeviceUpdatesFromItsOwnPacketsAndBackReturnsToList() {
        start();
        click(R.id.device);
        receive("00:00:00:00:00:02", uid(NID, "0102030405FF"));
        open(0);
        assertEquals("[Eddystone]", text(R.id.cont_frame_type));
        // Tx power -21 is the frame's EB byte read as a signed value.
        assertEquals("UID NID: CB 6F 15 CE C0 2A 41 F7 6A B1\n        BID: 01 02 03 04 05 FF\n        Tx power -21",
                text(R.id.cont_frame_info1));
        assertEquals("TLM", text(R.id.cont_frame_info2));

        receive("00:00:00:00:00:09", eddystone(TLM));
        receive("00:00:00:00:00:09", uid("00000000000000000000", "000000000000"));
        // Both frames from 00:00:00:00:00:09 are ignored, so neither info line changes.
        assertEquals("TLM", text(R.id.cont_frame_info2));
        assertTrue(text(R.id.cont_frame_info1).startsWith("UID NID: CB"));

        receive("00:00:00:00:00:02", eddystone(TLM));
        // The TLM fields trace as 0x0BB8 = 3000, 0x1780 = 23.5, 0x10 = 16 PDUs and 0x64 = 100 boot
        // count.
        assertEquals("TLM Version 0\n          Voltage 3000\n          Temperature 23.5\n          "
                + "PDU count 16\n          Boot count 100", text(R.id.cont_frame_info2));

        app.onBackPressed();
        idle();
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.main_view) instanceof DeviceFragment);
        assertEquals(View.VISIBLE, app.findViewById(R.id.buttonview_dgl).getVisibility());
        assertEquals("Device/Graph/Log", app.getActionBar().getTitle());
    }

    @Test
    public void beaconPageFollowsItsUuidAndMajorFromAnySender() {
        start();
        click(R.id.device);
        receive("00:00:00:00:00:01", beacon(CY_UUID, 5, 0x80, 0x64));
        open(0);
        assertTrue(text(R.id.cont_frame_info1).contains("Sensor: 0x8064"));

        // Major 6 from the same address is a different beacon, so the sensor stays at 0x8064.
        receive("00:00:00:00:00:01", beacon(CY_UUID, 6, 0x81, 0x65));
        assertTrue(text(R.id.cont_frame_info1).contains("Sensor: 0x8064"));
        // Major 5 from another address still updates the page, showing sensor 0x8266 from humidity
        // 0x82 and temperature 0x66.
        receive("00:00:00:00:00:07", beacon(CY_UUID, 5, 0x82, 0x66));
        assertEquals("UUID: 00050001-0000-1000-8000-00805F9B0131\nMajor: 5\nSensor: 0x8266\n"
                + "Temperature: 23.2\nHumidity:  57", text(R.id.cont_frame_info1));
    }
}
