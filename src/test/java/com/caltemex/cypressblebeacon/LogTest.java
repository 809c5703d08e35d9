/*
 * Checks the log list on the main screen: each packet becomes one row in arrival order, Clear
 * empties the list, and the list holds at most 20,000 rows until it is cleared.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

/** The log list. */
public class LogTest extends AppTestBase {

    /**
     * Looked up again on each call rather than held, so it returns whatever adapter the log list
     * view has at that moment.
     */
    ListAdapter log() {
        return ((ListView) app.findViewById(R.id.listView_log)).getAdapter();
    }

    @Test
    public void listsPacketsInArrivalOrderAndClearEmpties() {
        start();
        click(R.id.log);
        receive("00:00:00:00:00:01", uid(NID, "000000000001"));
        receive("00:00:00:00:00:02", uid(NID, "000000000002"));
        receive("00:00:00:00:00:01", uid(NID, "000000000003"));
        assertEquals(3, log().getCount());
        for (int i = 0; i < 3; i++) {
            // Row i carries instance 00000000000(i+1); for example, row 0 ends in 0x000000000001.
            // The third row matches the third packet even though that packet repeats the first
            // address, which proves arrival order.
            ScanTest.assertRow(log(), i, "Eddystone-UID\n0x" + NID, "0x00000000000" + (i + 1));
        }
        click(R.id.clear);
        assertEquals(0, log().getCount());
    }

    @Test
    public void keepsAtMostTwentyThousandUntilCleared() {
        start();
        click(R.id.log);
        byte[] record = uid(NID, "000000000001");
        // The registered scan callback is fed directly, 20,001 times, one more than the 20,000
        // rows the list is expected to hold.
        android.bluetooth.BluetoothAdapter.LeScanCallback radio = org.robolectric.Shadows.shadowOf(
                android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
        android.bluetooth.BluetoothDevice device =
                android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:01");
        for (int i = 0; i < 20001; i++) {
            radio.onLeScan(device, -60, record);
        }
        idle();
        assertEquals(20000, log().getCount());
        click(R.id.clear);
        receive("00:00:00:00:00:01", record);
        assertEquals(1, log().getCount());
    }
}
