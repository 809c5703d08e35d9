/*
 * Main settings page, which hosts a preference fragment and provides static readers for the log
 * switch, the UUID filters and the ID filters. A change made on this page, or one reported back by
 * the sub page, sets mChanged and the per-filter flags. On exit these are returned as
 * FILTER_UPDATED with RESULT_OK if anything changed. The reset action asks for confirmation, then
 * wipes all preferences and reloads the defaults from both preference XML resources.
 */
package com.caltemex.cypressblebeacon;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Locale;

public class SettingsPrefActivity extends Activity {

	private PrefFragment mPrefFragment;

    /**
     * Key under which getEnableLog reads the log switch from the default shared preferences.
     */
    static private final String K_ENABLELOG = "enablelog";

    /**
     * Set once any setting changes here or the sub page reports changes; it only ever turns true
     * and decides RESULT_OK versus RESULT_CANCELED on exit.
     */
    private boolean mChanged;
	/**
	 * One flag per filter slot, sent back as FILTER_UPDATED; a flag that is set is never cleared
	 * while the page is open.
	 */
	private boolean[] mFilterUpdated;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mPrefFragment = new PrefFragment();
		getFragmentManager().beginTransaction().replace(
				android.R.id.content, mPrefFragment).commit();
		
		mChanged = false;

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		// Allocated in onCreate, before any result can arrive, because onActivityResult indexes
		// it.
		mFilterUpdated = new boolean[Common.MAX_NUM_OF_FILTER];
		setFilterUpdated(false);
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
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_SUBPREF is the request code used by subSetting(). The sub page sends a null
		// intent when nothing changed, so data is read only on RESULT_OK.
		if ( requestCode == Common.REQUEST_SUBPREF && resultCode == RESULT_OK ) {
			// called from setting sub page
			setChanged(true);			
			
			boolean[] filterUpdatedTemp = data.getBooleanArrayExtra("FILTER_UPDATED");

			for (int i = 0; i < Common.MAX_NUM_OF_FILTER; i++) {
				// Merged as a logical OR, so a slot flagged earlier stays flagged: [true,false]
				// here plus [false,true] from the sub page gives [true,true].
				if (!mFilterUpdated[i]) mFilterUpdated[i] = filterUpdatedTemp[i];
		    }			
		}
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	// #### sub page
	private void subSetting() {
		Intent i = new Intent(this, SettingsPrefSubActivity.class);
		startActivityForResult(i, Common.REQUEST_SUBPREF);
	}
	
	// handler to detect changes in the setting
	private void setChanged(boolean _chg) {
		// Only ever raises the flag; passing false leaves it unchanged.
		if ( _chg ) mChanged = true;
	}

	private void setFilterUpdated(boolean _state) {
		for (int i = 0; i < Common.MAX_NUM_OF_FILTER; i++) {
			mFilterUpdated[i] = _state;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any back event other than the key release, such as key down, ends the page with its
		// result, and the event is still passed on to super.
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP ) {
			// back key has been pushed 
			exitActivitySub();
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void exitActivitySub() {
		Intent i = new Intent();
		i.putExtra("FILTER_UPDATED", mFilterUpdated);
		// The flags are attached in both cases; the caller decides from the result code whether to
		// read them.
		setResult( ((mChanged) ? RESULT_OK : RESULT_CANCELED), i);
		finish();
	}

	public static Boolean getEnableLog(Context context) {
		// Defaults to false when the key has never been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(K_ENABLELOG, false);
	}
    
	static public String[] getUuidFilter(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] uuidfilter = new String[Common.MAX_NUM_OF_FILTER];
		for (int i=0; i<Common.MAX_NUM_OF_FILTER; i++) {
			// Keys run from uuid_T1 to uuid_TN, one per filter slot, and each defaults to
			// Common.CY_UUID.
			uuidfilter[i] = sharedPrefs.getString("uuid_T"+(i+1), Common.CY_UUID);
		}

		return uuidfilter;
	}

	static public String[] getIdFilter(Context _context) {
		// The dashless CY_UUID is embedded in the middle of the default hex filter string below.
		String uuidNoDash = Common.CY_UUID.replace("-", "");

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
		String[] idFilter = new String[Common.MAX_NUM_OF_FILTER];
		for (int i = 0; i < Common.MAX_NUM_OF_FILTER; i++) {
			// Keys are zero-padded to two digits: slot 0 reads filter_id_01 and slot 9 reads
			// filter_id_10.
			idFilter[i] = sharedPrefs.getString(
					"filter_id_" + String.format(Locale.US, "%1$02d", (i + 1)),
					"02000103010000140200" +
							uuidNoDash +
							"04030000010C0400CB6F15CEC02A41F76AB1080500010000000000"
			);
		}
		return idFilter;
	}

    private void menuInitialize() {

    	//Clear SharedPreferences
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor prefEditor = prefs.edit();
		// commit() writes synchronously, so the defaults below are applied to an empty store.
		prefEditor.clear().commit();
    	
		// set default setting
        PreferenceManager.setDefaultValues(this, R.xml.settings_pref, true);
        // With readAgain true, the defaults of both XML resources are written again even if they
        // were applied before, which restores the main and sub page settings together.
        PreferenceManager.setDefaultValues(this, R.xml.settings_subpref, true);

        // report all settings and filters as changed when this page is exited.
		setChanged(true);
		// All filter slots are flagged so that the caller reloads every filter.
		setFilterUpdated(true);	
        
   		Toast toast = Toast.makeText(this, "Restored to default value!", Toast.LENGTH_SHORT);
   		toast.show();
    }	
	
    private void alertbox() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The reset runs only from the positive button, because setCancelable(false) stops the
		// dialog from being dismissed any other way than its two buttons.
		builder.setMessage(getResources().getString(R.string.alert_message_reset))
			.setCancelable(false)
			.setTitle(getResources().getString(R.string.app_name))
			.setPositiveButton(getResources().getString(R.string.alert_message_exit_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					menuInitialize();
				}
			})
			.setNegativeButton(getResources().getString(R.string.alert_message_exit_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alert = builder.create();
		
		alert.show();
    }
    
	/**
	 * Static, so the platform can re-create it; it calls the activity's helpers through
	 * getActivity().
	 */
	public static class PrefFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.settings_pref);
			
			// Opens the filter sub page through subSetting; its result arrives in the activity's
			// onActivityResult.
			Preference prefScreenT = findPreference("prefScreenT");
			prefScreenT.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					((SettingsPrefActivity) getActivity()).subSetting();
					return true;
				}
			});

			// Reset goes through the confirmation dialog in alertbox rather than clearing at once.
			Preference reset = findPreference("reset");
			reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					((SettingsPrefActivity) getActivity()).alertbox();
					return true;
				}
			});

		}

		@Override
		public void onResume() {
			// The listener is registered only between onResume and onPause, so changes are tracked
			// only while the page is shown.
			super.onResume();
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
			// Refreshes the display of the changed preference: edit texts get their value as
			// summary and text, and switches are re-checked from the stored value, with false when
			// it is missing. Every change, whatever its type, then marks the activity as changed.
			Preference pref = findPreference(key);
			if (pref instanceof EditTextPreference) {
				showValAsSummaryForEditText(key);
			} else if (pref instanceof SwitchPreference) {
				SwitchPreference prefc = (SwitchPreference) pref;
				prefc.setChecked(sharedPreferences.getBoolean(prefc.getKey(), false));
			}
			
			((SettingsPrefActivity) getActivity()).setChanged(true);
		}
		
	    /**
	     * Mirrors the stored string into both the summary and the edit field; a missing key shows
	     * as empty.
	     */
	    public void showValAsSummaryForEditText(String key) {
	    	
	    	SharedPreferences sharedPrefs 	= getPreferenceManager().getSharedPreferences();	    	
	        EditTextPreference editPref 	= (EditTextPreference) findPreference(key);
	        editPref.setSummary(sharedPrefs.getString(key, ""));
	        editPref.setText(sharedPrefs.getString(key, ""));
	    }
	}
}
