/*
 * Covers launching HomePageActivity under Robolectric's Bluetooth shadow. With Bluetooth on, it
 * opens the graph screen with one scan running. With the adapter off, it asks the system to enable
 * it, finishing on refusal and scanning on consent. With no Bluetooth support, it shows an error
 * toast and finishes during create.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The launcher activity starts on the Graph screen with scanning on. */
public class StartTest extends AppTestBase {

    /**
     * The shadow of the default adapter, where the tests switch Bluetooth on or off before the
     * activity reads it.
     */
    private static ShadowBluetoothAdapter radio() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    @Test
    public void opensOnGraphWithScanRunning() {
        HomePageActivity activity = start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_view) instanceof GraphFragment);
        assertEquals("Stop", ((Button) activity.findViewById(R.id.scan)).getText().toString());
        assertEquals(1, scans());
    }

    @Test
    public void bluetoothOffAsksAndRefusalCloses() {
        // Turned off before setupActivity, so the launch check sees it off and requests
        // ACTION_REQUEST_ENABLE for a result.
        radio().setEnabled(false);
        HomePageActivity activity = Robolectric.setupActivity(HomePageActivity.class);

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // receiveResult hands the reply to the activity's onActivityResult as the system would;
        // RESULT_CANCELED stands for the user refusing.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothEnabledOnRequestScansAgain() {
        radio().setEnabled(false);
        HomePageActivity activity = Robolectric.setupActivity(HomePageActivity.class);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Enabled before the OK result arrives, so the scan the activity starts on that result
        // runs on an enabled adapter.
        radio().setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        assertFalse(activity.isFinishing());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.scan)).getText().toString());
        assertEquals(1, scans());
    }

    @Test
    public void noBluetoothShowsToastAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create() runs, and the test expects the activity to be finishing already at that
        // point, before start or resume.
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).create();

        assertEquals(controller.get().getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}
