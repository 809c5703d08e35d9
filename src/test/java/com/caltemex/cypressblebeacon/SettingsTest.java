/*
 * Opens the settings page through the main screen's menuSet, operates its preferences and leaves
 * with Back. It then hands the page's result code and intent to the main activity by hand. The
 * main screen is expected to act on that result. Opening settings stops the scan and coming back
 * starts it again. Turning on enablelog makes packets go to a CSV file. Reset restores the
 * defaults and flags all ten ID filters as updated.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The settings page and what its result tells the main screen. */
public class SettingsTest extends AppTestBase {

    /**
     * The preference page sits in android.R.id.content of the settings activity's platform
     * fragment manager, not the support one.
     */
    static PreferenceFragment page(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void clickPref(Activity settings, String key) {
        // performClick needs the screen that holds the preference; the idle afterwards lets any
        // dialog or handler it triggers appear before the caller looks.
        page(settings).findPreference(key).performClick(page(settings).getPreferenceScreen());
        idle();
    }

    /** Leaves the settings page with Back and hands its result to the activity that opened it. */
    static void back(Activity settings, Activity opener, ShadowActivity.IntentForResult request) {
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Robolectric does not pass a finished activity's result to its caller, so back() delivers
        // the code and intent itself, using the intent of the original request.
        shadowOf(opener).receiveResult(request.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        idle();
    }

    @Test
    public void logSwitchTurnsCsvLoggingOnWhenSettingsClose() throws Exception {
        start();
        app.menuSet();
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        // menuSet opens settings with request code 3, and the scan is already stopped while
        // settings are open.
        assertEquals(3, request.requestCode);
        assertEquals("Scan", ((Button) app.findViewById(R.id.scan)).getText().toString());

        // recreate() runs the page through a configuration change before the switch is used.
        Activity settings = Robolectric.buildActivity(SettingsPrefActivity.class, request.intent).setup().recreate().get();
        clickPref(settings, "enablelog");
        back(settings, app, request);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("Stop", ((Button) app.findViewById(R.id.scan)).getText().toString());

        receive("00:00:00:00:00:01", beacon(CY_UUID, 300, 0x80, 0x64));
        File[] files = CsvLogTest.logDir().listFiles();
        assertEquals(1, files.length);
        // One packet leaves a file of two lines once logging has been switched on.
        assertEquals(2, CsvLogTest.lines(files[0]).size());
    }

    @Test
    public void resetAsksThenRestoresEveryDefaultAndMarksEveryFilter() throws Exception {
        // Non-default values are stored before start, so Reset has something to change.
        pref("enablelog", true);
        pref("uuid_T2", "11111111-2222-3333-4444-555555555555");
        pref("filter_id_03", GraphTest.filter(2, CY_UUID, null, NID, null));
        start();
        app.menuSet();
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        Activity settings = Robolectric.buildActivity(SettingsPrefActivity.class, request.intent).setup().get();

        clickPref(settings, "reset");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.alert_message_reset), shadowOf(question).getMessage());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertFalse(prefs.getBoolean("enablelog", true));
        assertEquals("00050001-0000-1000-8000-00805F9B0131", prefs.getString("uuid_T2", null));
        // The filter built by GraphTest.filter must be replaced by getIdFilter(settings)[0].
        assertEquals(SettingsPrefActivity.getIdFilter(settings)[0], prefs.getString("filter_id_03", null));

        back(settings, app, request);
        boolean[] all = new boolean[10];
        java.util.Arrays.fill(all, true);
        // FILTER_UPDATED holds one flag per filter, and Reset sets all ten to true.
        assertArrayEquals(all, shadowOf(settings).getResultIntent().getBooleanArrayExtra("FILTER_UPDATED"));
        receive("00:00:00:00:00:01", beacon(CY_UUID, 300, 0x80, 0x64));
        // Logging was on at start, so the file already exists. With logging now off, the packet
        // adds nothing and the file keeps one line, one fewer than the two a packet leaves when
        // logging is on.
        assertEquals(1, CsvLogTest.lines(CsvLogTest.logDir().listFiles()[0]).size());
    }
}
