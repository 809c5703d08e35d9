/*
 * Sub settings page for the filter preferences. On each resume, preferences after the first
 * MAX_NUM_OF_FILTER entries have their values backed up into mPrefBack and are removed from the
 * screen. Summaries are then built, and filter summaries are decoded from their hex strings, using
 * the backed-up legacy UUID as a fallback. Editing a filter flags its slot in mFilterUpdated. UUID
 * edit texts are checked against a pattern and reverted to the backup when invalid. On exit the
 * flags go back to the caller only if a slot changed.
 */
package com.caltemex.cypressblebeacon;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsPrefSubActivity extends Activity {

	private PrefFragment mPrefFragment;
	private boolean[] mFilterUpdated;
	private Context mContext;

	/**
	 * Last accepted value for each preference key, covering the visible UUID edit texts and the
	 * hidden legacy settings; it is used to revert invalid UUID input and as the fallback UUID in
	 * filter summaries.
	 */
	private HashMap<String,String>mPrefBack;

	/**
	 * Keys of the removed legacy preferences, indexed by filter slot and filled by
	 * backupAndHideLegacySettings.
	 */
	private String[] mLegacyPrefKeys;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mPrefFragment = new PrefFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content,mPrefFragment).commit();

		mFilterUpdated = new boolean[Common.MAX_NUM_OF_FILTER];
		for (int i = 0; i < Common.MAX_NUM_OF_FILTER; i++) {
			mFilterUpdated[i] = false;
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		mContext = this;

		mPrefBack				= new HashMap<String,String>();
		mLegacyPrefKeys			= new String[Common.MAX_NUM_OF_FILTER];
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		switch (_item.getItemId()) {
			case android.R.id.home:
				exitActivitySub();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(_item);
	}

	/**
	 * Only sets the flag; all flags start false in onCreate.
	 */
	private void setFilterChanged(int _filterIndex, boolean _state) {
		mFilterUpdated[_filterIndex] = _state;
	}

	/**
	 * Builds a readable summary from a filter hex string. A field counts as present only when the
	 * two characters just before its offset are not "00"; otherwise a fallback or a blank is
	 * shown.
	 */
	static String generateBleFilterPreferenceSummary(String _bleFilterHex, String _legacyUuid) {
		String summary = "";
		try {
			summary = "Type: ";

			// The type is parsed as a decimal number, unlike the major below, which is parsed as
			// hex.
			if (_bleFilterHex.substring(Common.TYPE_OFFSET - 2, Common.TYPE_OFFSET).equals("00")) {
				summary += Common.FILTER_ANY;
			} else {
				int typeID = Integer.parseInt(_bleFilterHex.substring(Common.TYPE_OFFSET, Common.TYPE_OFFSET + Common.TYPE_LEN * 2));
				switch (typeID) {
					// Unknown type numbers fall back to FILTER_ANY as well.
					case Common.FILTER_TYPE_ANY:
						summary += Common.FILTER_ANY;
						break;
					case Common.FILTER_TYPE_BLEBEACON:
						summary += Common.FILTER_BLEBEACON;
						break;
					case Common.FILTER_TYPE_EDDYSTONE:
						summary += Common.FILTER_EDDYSTONE;
						break;
					default:
						summary += Common.FILTER_ANY;
						break;
				}
			}

			summary += "\nUUID: ";

			if (_bleFilterHex.substring(Common.UUID_OFFSET - 2, Common.UUID_OFFSET).equals("00")) {
				// no UUID in the filter, grab the UUID from the saved backup
				summary += _legacyUuid;
			} else {
				String uuidNoDash = _bleFilterHex.substring(Common.UUID_OFFSET, Common.UUID_OFFSET + Common.UUID_LEN * 2);
				// Reformats the 32 hex characters into the dashed 8-4-4-4-12 layout.
				summary += uuidNoDash.substring(0, 8) + "-" +
						uuidNoDash.substring(8, 12) + "-" +
						uuidNoDash.substring(12, 16) + "-" +
						uuidNoDash.substring(16, 20) + "-" +
						uuidNoDash.substring(20, 32);
			}

			summary += " Major: ";
			if (_bleFilterHex.substring(Common.MAJOR_OFFSET - 2, Common.MAJOR_OFFSET).equals("00")) {
				summary += " ";
			} else {
				// Radix 16, so the hex digits FF would show as 255.
				int major = Integer.parseInt(_bleFilterHex.substring(Common.MAJOR_OFFSET, Common.MAJOR_OFFSET + Common.MAJOR_LEN * 2), 16);
				summary += major;
			}

			summary += " NID: ";
			if (_bleFilterHex.substring(Common.NID_OFFSET - 2, Common.NID_OFFSET).equals("00")) {
				// no NID in the filter, show the default NID
				summary += Common.CY_NID;
			} else {
				summary += _bleFilterHex.substring(Common.NID_OFFSET, Common.NID_OFFSET + Common.NID_LEN * 2);
			}

			summary += " BID: ";
			if (_bleFilterHex.substring(Common.BID_OFFSET - 2, Common.BID_OFFSET).equals("00")) {
				summary += " ";
			} else {
				summary += _bleFilterHex.substring(Common.BID_OFFSET, Common.BID_OFFSET + Common.BID_LEN * 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return summary;
	}

	String getLegacyUuid(String prefKey) {
		// Filter keys carry their slot number after a 10-character prefix: for filter_id_03,
		// substring(10) is "03", giving index 2.
		int pos = Integer.valueOf(prefKey.substring(10)) - 1;
		return mPrefBack.get(mLegacyPrefKeys[pos]);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP ) {
			// back key has been pushed
			exitActivitySub();
		}
		return super.dispatchKeyEvent(event);
	}

	private void exitActivitySub() {
		// RESULT_OK with the flags is returned only when at least one slot changed; otherwise the
		// result is RESULT_CANCELED with a null intent, which the caller does not read.
		boolean someFilterUpdated = false;

		Intent i = null;

		for (int filterIndex = 0; filterIndex < Common.MAX_NUM_OF_FILTER; filterIndex++) {
			if (mFilterUpdated[filterIndex]) {
				someFilterUpdated = true;
				i = new Intent();
				i.putExtra("FILTER_UPDATED", mFilterUpdated);
				break;
			}
		}

		setResult(((someFilterUpdated) ? RESULT_OK : RESULT_CANCELED), i);

		finish();
	}

	/**
	 * Static, so the platform can re-create it; it reaches the activity's state through
	 * getActivity().
	 */
	public static class PrefFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_subpref);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Must run before showValAsSummary, which reads the backed-up legacy values by slot.
			backupAndHideLegacySettings();
			showValAsSummary();
			// Set up a listener whenever a key changes
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			// Unregister the listener whenever a key changes
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Preference pref = findPreference(key);

			if (pref instanceof EditTextPreference) {
				showValAsSummaryForEditText(key);
			} else if (pref instanceof BleFilterPreference) {
				// Rebuilds the changed filter's summary and flags its slot. Legacy keys are no
				// longer on the screen, so findPreference returns null for them and they fall
				// through both branches.
				pref.setSummary(
						SettingsPrefSubActivity.generateBleFilterPreferenceSummary(
								pref.getSharedPreferences().getString(key, ""),
								((SettingsPrefSubActivity) getActivity()).getLegacyUuid(key)));
				int id = Integer.valueOf(pref.getKey().substring(10)) - 1;
				((SettingsPrefSubActivity) getActivity()).setFilterChanged(id, true);
			}
		}

		public void showValAsSummary() {
			final SettingsPrefSubActivity activity = (SettingsPrefSubActivity) getActivity();
			final SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
			final PreferenceScreen prefScreen = getPreferenceScreen();
			// The filter preference at screen position i is treated as slot i, because
			// mLegacyPrefKeys is read with the same index.
			for ( int i = 0; i < prefScreen.getPreferenceCount(); i++) {
				Preference pref = prefScreen.getPreference(i);
				String sharedPrefValue = sharedPrefs.getString(pref.getKey(), "");
				if ( pref instanceof EditTextPreference ) {
					pref.setSummary(sharedPrefValue);
					// Records the current value as the revert target for later invalid edits.
					activity.mPrefBack.put(pref.getKey(), sharedPrefValue);
				} else if (pref instanceof BleFilterPreference){
					pref.setSummary(SettingsPrefSubActivity.generateBleFilterPreferenceSummary(
														sharedPrefValue,activity.mPrefBack.get(activity.mLegacyPrefKeys[i])));
				}
			}
		}

		private void backupAndHideLegacySettings() {
			final SettingsPrefSubActivity activity = (SettingsPrefSubActivity) getActivity();
			final SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
			final PreferenceScreen prefScreen = getPreferenceScreen();

			// Walks backwards from the end down to MAX_NUM_OF_FILTER, so each removal leaves the
			// positions still to be visited unchanged; only preferences after the filter slots are
			// hidden. With 4 slots and 8 preferences, positions 7 to 4 fill mLegacyPrefKeys[3]
			// down to [0].
			for ( int i = prefScreen.getPreferenceCount()-1; i >= Common.MAX_NUM_OF_FILTER; i--) {
				Preference pref = prefScreen.getPreference(i);
				final String sharedPrefValue = sharedPrefs.getString(pref.getKey(), "");
				if ( pref instanceof EditTextPreference ) {
					activity.mLegacyPrefKeys[i-Common.MAX_NUM_OF_FILTER] = pref.getKey();
					activity.mPrefBack.put(pref.getKey(), sharedPrefValue);
					prefScreen.removePreference(pref);
				}
			}
		}

		public void showValAsSummaryForEditText(String key) {
			final SettingsPrefSubActivity activity = (SettingsPrefSubActivity) getActivity();
			final SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
			String result = sharedPrefs.getString(key, "");
			// Accepts only the dashed 8-4-4-4-12 hex form, so a dashless or shorter value is
			// rejected.
			Pattern pattern = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
			Matcher uuidMatcher = pattern.matcher(result);
			if( !uuidMatcher.matches() ) {
				Toast toast = Toast.makeText(activity.mContext, "Invalid UUID.", Toast.LENGTH_SHORT);
				toast.show();

				// Rejected input is replaced in storage by the last accepted value from mPrefBack.
				result = activity.mPrefBack.get(key);
				sharedPrefs.edit().putString(key, result).commit();
			} else {
				// Valid input becomes the new revert target.
				activity.mPrefBack.put(key, result);
			}

			final EditTextPreference editPref = (EditTextPreference) findPreference(key);
			// Summary and edit field both show the value that was finally kept, whether accepted
			// or reverted.
			editPref.setSummary(result);
			editPref.setText(result);
		}
	}

}
