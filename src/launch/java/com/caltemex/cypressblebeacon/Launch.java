package com.caltemex.cypressblebeacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, under Robolectric with Bluetooth on, and prints what its
 * first screen shows. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HomePageActivity activity = Robolectric.setupActivity(HomePageActivity.class);
        System.out.println("Title:       " + activity.getActionBar().getTitle());
        System.out.println("Screen:      " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_view).getClass().getSimpleName());
        System.out.println("Scan button: " + ((Button) activity.findViewById(R.id.scan)).getText());
    }
}
