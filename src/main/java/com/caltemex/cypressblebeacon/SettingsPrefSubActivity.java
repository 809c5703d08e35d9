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

/**
 * Sub page for the ten BLE filters. It returns RESULT_OK with "FILTER_UPDATED" only if some filter
 * changed; otherwise it returns RESULT_CANCELED with a null intent.
 */
public class SettingsPrefSubActivity extends Activity {

	private PrefFragment mPrefFragment;
	private boolean[] mFilterUpdated;
	private Context mContext;

	/**
	 * Last accepted value per key. It restores a rejected UUID and supplies legacy UUIDs to the
	 * filter summaries.
	 */
	private HashMap<String,String>mPrefBack;

	private String[] mLegacyPrefKeys;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mPrefFragment = new PrefFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content,mPrefFragment).commit();

		mFilterUpdated = new boolean[10];
		for (int i = 0; i < 10; i++) {
			mFilterUpdated[i] = false;
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		mContext = this;

		mPrefBack				= new HashMap<String,String>();
		mLegacyPrefKeys			= new String[10];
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

	private void setFilterChanged(int _filterIndex, boolean _state) {
		mFilterUpdated[_filterIndex] = _state;
	}

	/**
	 * Offsets count hex characters, two per byte. The UUID is taken from characters 20 to 51 and
	 * regrouped 8-4-4-4-12. Any exception keeps the summary built so far.
	 */
	static String generateBleFilterPreferenceSummary(String _bleFilterHex, String _legacyUuid) {
		String summary = "";
		try {
			summary = "Type: ";

			if (_bleFilterHex.substring(10, 12).equals("00")) {
				summary += "Any";
			} else {
				// Parsed as decimal, not hex. Values other than 1 and 2 show "Any".
				int typeID = Integer.parseInt(_bleFilterHex.substring(12, 14));
				switch (typeID) {
					case 0:
						summary += "Any";
						break;
					case 1:
						summary += "Beacon";
						break;
					case 2:
						summary += "Eddystone";
						break;
					default:
						summary += "Any";
						break;
				}
			}

			summary += "\nUUID: ";

			if (_bleFilterHex.substring(18, 20).equals("00")) {
				// no UUID in the filter, grab the UUID from the saved backup
				summary += _legacyUuid;
			} else {
				String uuidNoDash = _bleFilterHex.substring(20, 52);
				summary += uuidNoDash.substring(0, 8) + "-" +
						uuidNoDash.substring(8, 12) + "-" +
						uuidNoDash.substring(12, 16) + "-" +
						uuidNoDash.substring(16, 20) + "-" +
						uuidNoDash.substring(20, 32);
			}

			summary += " Major: ";
			if (_bleFilterHex.substring(56, 58).equals("00")) {
				summary += " ";
			} else {
				// Four hex digits: "0105" gives 261.
				int major = Integer.parseInt(_bleFilterHex.substring(58, 62), 16);
				summary += major;
			}

			summary += " NID: ";
			if (_bleFilterHex.substring(66, 68).equals("00")) {
				// no NID in the filter, show the default NID
				summary += "CB6F15CEC02A41F76AB1";
			} else {
				summary += _bleFilterHex.substring(68, 88);
			}

			summary += " BID: ";
			if (_bleFilterHex.substring(92, 94).equals("00")) {
				summary += " ";
			} else {
				summary += _bleFilterHex.substring(94, 106);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return summary;
	}

	String getLegacyUuid(String prefKey) {
		// The slot number follows the first 10 characters: "filter_id_03" gives index 2.
		int pos = Integer.valueOf(prefKey.substring(10)) - 1;
		String result = mPrefBack.get(mLegacyPrefKeys[pos]);
		return result;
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
		boolean someFilterUpdated = false;

		Intent i = null;

		for (int filterIndex = 0; filterIndex < 10; filterIndex++) {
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
			// Must run before showValAsSummary, which reads mLegacyPrefKeys and mPrefBack filled
			// here.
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
				pref.setSummary(
						SettingsPrefSubActivity.generateBleFilterPreferenceSummary(
								pref.getSharedPreferences().getString(key, ""),
								((SettingsPrefSubActivity) getActivity()).getLegacyUuid(key)));
				// Same key-to-slot rule as getLegacyUuid.
				int id = Integer.valueOf(pref.getKey().substring(10)) - 1;
				((SettingsPrefSubActivity) getActivity()).setFilterChanged(id, true);
			}
		}

		public void showValAsSummary() {
			final SettingsPrefSubActivity activity = (SettingsPrefSubActivity) getActivity();
			final SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
			final PreferenceScreen prefScreen = getPreferenceScreen();
			// Preference i is paired with mLegacyPrefKeys[i], so the filters must keep the order
			// of the removed legacy entries.
			for ( int i = 0; i < prefScreen.getPreferenceCount(); i++) {
				Preference pref = prefScreen.getPreference(i);
				String sharedPrefValue = sharedPrefs.getString(pref.getKey(), "");
				if ( pref instanceof EditTextPreference ) {
					pref.setSummary(sharedPrefValue);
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

			// Positions from 10 upward are treated as legacy entries, and the one at 10+k is kept
			// as legacy key k. The loop walks backwards so each removal shifts no position still
			// to be visited.
			for ( int i = prefScreen.getPreferenceCount()-1; i >= 10; i--) {
				Preference pref = prefScreen.getPreference(i);
				final String sharedPrefValue = sharedPrefs.getString(pref.getKey(), "");
				if ( pref instanceof EditTextPreference ) {
					activity.mLegacyPrefKeys[i-10] = pref.getKey();
					activity.mPrefBack.put(pref.getKey(), sharedPrefValue);
					prefScreen.removePreference(pref);
				}
			}
		}

		public void showValAsSummaryForEditText(String key) {
			final SettingsPrefSubActivity activity = (SettingsPrefSubActivity) getActivity();
			final SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
			String result = sharedPrefs.getString(key, "");
			// Accepts only dashed 8-4-4-4-12 hex, such as 00050001-0000-1000-8000-00805F9B0131.
			Pattern pattern = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
			Matcher uuidMatcher = pattern.matcher(result);
			if( !uuidMatcher.matches() ) {
				Toast toast = Toast.makeText(activity.mContext, "Invalid UUID.", Toast.LENGTH_SHORT);
				toast.show();

				result = activity.mPrefBack.get(key);
				// Restores the last accepted value. This commit notifies the listener again, so
				// the method re-runs with the restored value.
				sharedPrefs.edit().putString(key, result).commit();
			} else {
				activity.mPrefBack.put(key, result);
			}

			final EditTextPreference editPref = (EditTextPreference) findPreference(key);
			editPref.setSummary(result);
			editPref.setText(result);
		}
	}

}
