/*
 * Tests the ten filter preferences on the settings sub-page. Each is a BleFilterPreference whose
 * dialog edits a type, a beacon UUID and major, and an Eddystone NID and BID. The helpers open a
 * filter's dialog, fill it in, press OK and read back the raw stored string, which the tests
 * compare with GraphTest.filter's encoding. The cases are: a saved filter reads back unchanged,
 * each kind of bad field is rejected without touching the stored value, the legacy uuid_T3
 * preference seeds an unsaved filter, summaries are built from good and truncated values, a
 * changed filter moves graph slots after returning through both settings screens, and filters save
 * under an Arabic locale.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The filter page and its dialogs. */
public class FilterSettingsTest extends AppTestBase {
    /**
     * A UUID typed in hyphenated form; it is stored without the hyphens.
     */
    static final String UUID = "11111111-2222-3333-4444-555555555555";
    /**
     * Summary of a filter that has never been saved: type Any, the default UUID and NID, and empty
     * major and BID.
     */
    static final String DEFAULT_SUMMARY =
            "Type: Any\nUUID: 00050001-0000-1000-8000-00805F9B0131 Major:   NID: " + NID + " BID:  ";

    static BleFilterPreference filter(Activity sub, int n) {
        // Keys run from filter_id_01 to filter_id_10; Locale.ROOT keeps the digits ASCII even
        // under the Arabic locale used below.
        return (BleFilterPreference) SettingsTest.page(sub).findPreference(String.format(Locale.ROOT, "filter_id_%02d", n));
    }

    static Dialog open(Activity sub, int n) {
        // Clicking the preference shows its dialog, and idling the looper lets the dialog be built
        // before getDialog reads it.
        filter(sub, n).performClick(SettingsTest.page(sub).getPreferenceScreen());
        idle();
        return filter(sub, n).getDialog();
    }

    static String text(Dialog d, int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    /** Fills in the dialog (null keeps a field) and presses OK. */
    static void save(Dialog d, Integer type, String uuid, String major, String nid, String bid) {
        if (type != null) ((Spinner) d.findViewById(R.id.filter_type)).setSelection(type);
        String[] values = {uuid, major, nid, bid};
        int[] ids = {R.id.beacon_uuid, R.id.beacon_major, R.id.eddystone_nid, R.id.eddystone_bid};
        // A null entry leaves that field as the dialog filled it from the stored value.
        for (int i = 0; i < 4; i++) if (values[i] != null) ((EditText) d.findViewById(ids[i])).setText(values[i]);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String stored(Activity sub, int n) {
        // The null default makes an unsaved filter read as null.
        return filter(sub, n).getSharedPreferences().getString(filter(sub, n).getKey(), null);
    }

    @Test
    public void savedFilterIsReadBackAndInvalidInputKeepsIt() {
        // recreate() rebuilds the activity, so the page is also checked after a restart.
        Activity sub = Robolectric.buildActivity(SettingsPrefSubActivity.class).setup().recreate().get();
        assertEquals(10, SettingsTest.page(sub).getPreferenceScreen().getPreferenceCount());
        assertEquals(DEFAULT_SUMMARY, filter(sub, 1).getSummary());

        // Type 1 with major 300 is stored as 012C, the BID is uppercased, and the NID is left at
        // the default shown in the dialog.
        save(open(sub, 1), 1, UUID, "300", null, "0102030405ff");
        String saved = GraphTest.filter(1, "11111111222233334444555555555555", "012C", NID, "0102030405FF");
        assertEquals(saved, stored(sub, 1));
        assertEquals("Type: Beacon\nUUID: " + UUID + " Major: 300 NID: " + NID + " BID: 0102030405FF",
                filter(sub, 1).getSummary());

        Dialog d = open(sub, 1);
        assertEquals(1, ((Spinner) d.findViewById(R.id.filter_type)).getSelectedItemPosition());
        assertEquals(UUID, text(d, R.id.beacon_uuid));
        assertEquals("300", text(d, R.id.beacon_major));
        assertEquals("0102030405FF", text(d, R.id.eddystone_bid));
        // Major 70000 is above 65535, so OK shows the toast and keeps the earlier value.
        save(d, 2, null, "70000", null, null);
        assertEquals("Invalid Input.", ShadowToast.getTextOfLatestToast());
        assertEquals(saved, stored(sub, 1));
    }

    @Test
    public void eachFieldIsCheckedAndEmptyMajorAndBidAreWrittenDisabled() {
        Activity sub = Robolectric.setupActivity(SettingsPrefSubActivity.class);
        String before = stored(sub, 2);
        // Each row has one bad field: a 33-digit UUID, a non-hex digit, major 65536 or -1, a
        // 19-digit NID, or a 5-byte BID.
        String[][] invalid = {
                {"111111112222333344445555555555555", "1", NID, ""},
                {"11111111-2222-3333-4444-55555555555g", "1", NID, ""},
                {UUID, "65536", NID, ""},
                {UUID, "-1", NID, ""},
                {UUID, "1", NID.substring(1), ""},
                {UUID, "1", NID, "0102030405"},
        };
        for (String[] in : invalid) {
            ShadowToast.reset();
            save(open(sub, 2), 0, in[0], in[1], in[2], in[3]);
            // The message lists the row's fields, so a failure shows which input got through.
            assertEquals(in[0] + " " + in[1] + " " + in[3], "Invalid Input.", ShadowToast.getTextOfLatestToast());
            assertEquals(before, stored(sub, 2));
        }
        // Empty major and BID are stored with their enabled flag off, matching GraphTest.filter's
        // null form.
        save(open(sub, 2), 2, UUID, "", NID, "");
        assertEquals(GraphTest.filter(2, "11111111222233334444555555555555", null, NID, null), stored(sub, 2));
        save(open(sub, 2), 0, UUID, "65535", NID, "");
        // Major 65535 is the largest accepted value and is stored as FFFF with flag 01, just
        // before the NID element.
        assertTrue(stored(sub, 2).contains("040301FFFF0C0401"));
    }

    @Test
    public void hiddenLegacyUuidSuppliesTheUuidOfAnUnsavedFilter() {
        // Filter 3 has no stored value, so both its summary and its dialog take their UUID from
        // the uuid_T3 preference.
        pref("uuid_T3", UUID);
        Activity sub = Robolectric.setupActivity(SettingsPrefSubActivity.class);
        assertEquals(DEFAULT_SUMMARY.replace("00050001-0000-1000-8000-00805F9B0131", UUID), filter(sub, 3).getSummary());
        assertEquals(UUID, text(open(sub, 3), R.id.beacon_uuid));

        start();
        receive("00:00:00:00:00:01", beacon("11111111222233334444555555555555", 4, 0x80, 0x64));
        // The packet lands in the third slot, filter 3's, titled with major 4, so the legacy UUID
        // is what that filter matches.
        assertEquals("||4||||||||", titles());
    }

    @Test
    public void summaryReadsEachFieldAndKeepsWhatItReadOfABrokenValue() {
        assertEquals("Type: Eddystone\nUUID: 11111111-2222-3333-4444-555555555555 Major: 261 NID: "
                + "11111111111111111111 BID: 0102030405FF", SettingsPrefSubActivity.generateBleFilterPreferenceSummary(
                GraphTest.filter(2, "11111111222233334444555555555555", "0105", "11111111111111111111", "0102030405FF"), "x"));
        // Here the summary shows the passed UUID, "legacy", in place of one read from the value.
        assertEquals("Type: Any\nUUID: legacy Major:   NID: " + NID + " BID:  ",
                SettingsPrefSubActivity.generateBleFilterPreferenceSummary(
                        SettingsPrefActivity.getIdFilter(RuntimeEnvironment.getApplication())[0], "legacy"));
        // A value cut off inside the major keeps what was read so far, and the summary stops after
        // "Major: ".
        assertEquals("Type: Any\nUUID: x Major: ", SettingsPrefSubActivity.generateBleFilterPreferenceSummary(
                "02000103010107140200", "x"));
    }

    @Test
    public void changedFilterReassignsTheGraphSlots() {
        start();
        receive("00:00:00:00:00:02", uid(NID, "0102030405FF"));
        refresh();
        receive("00:00:00:00:00:02", eddystone(TLM));
        refresh();
        // Each settings screen is built from the intent its parent started and closed back through
        // the same request, so the change reaches the app the way a return would deliver it.
        app.menuSet();
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        Activity settings = Robolectric.buildActivity(SettingsPrefActivity.class, request.intent).setup().get();
        SettingsTest.clickPref(settings, "prefScreenT");
        ShadowActivity.IntentForResult subRequest = shadowOf(settings).getNextStartedActivityForResult();
        Activity sub = Robolectric.buildActivity(SettingsPrefSubActivity.class, subRequest.intent).setup().get();
        save(open(sub, 1), 2, null, null, "11111111111111111111", null);
        SettingsTest.back(sub, settings, subRequest);
        SettingsTest.back(settings, app, request);

        receive("00:00:00:00:00:02", uid(NID, "0102030405FF"));
        receive("00:00:00:00:00:03", uid("11111111111111111111", "0102030405AA"));
        // Filter 1 now matches NID 1111..., so that device takes slot 0, and the original NID
        // moves to filter 2's slot.
        assertEquals("0x05AA|0x05FF|||||||||", titles());
        refresh();
        // Slot 0 has no points even after a refresh, so the earlier TLM reading is not carried
        // into the reassigned slot.
        assertEquals(0, series(R.id.flm_tem, 0).getItemCount());
    }

    @Test
    @Config(qualifiers = "ar")
    public void filtersAreSavedAndReadUnderALocaleWithOtherDigits() {
        Activity sub = Robolectric.setupActivity(SettingsPrefSubActivity.class);
        save(open(sub, 1), 1, UUID, null, null, null);
        start();
        receive("00:00:00:00:00:02", uid(NID, "0102030405FF"));
        receive("00:00:00:00:00:01", beacon("11111111222233334444555555555555", 4, 0x80, 0x64));
        assertEquals("4|0x05FF|||||||||", titles());
    }
}
