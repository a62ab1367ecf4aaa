/*
 * Shows the preference screen from R.xml.preferences and keeps the internet-mode list's summary in
 * step with its value. The activity result starts as RESULT_CANCELED and becomes RESULT_OK once
 * the list-mode or shift-mode preference changes. The change listener is registered only while the
 * activity is resumed.
 */
package org.android.tvprogpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class SetPrefs extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	// Поменять значение в Summary списка после выбора пользователем
	private void changePrefSummary(final SharedPreferences sharedPreferences,
			final String key) {
		final ListPreference pref = (ListPreference) findPreference(key);
		// A missing value defaults to "0", which shows the fixed internet summary. Any other value
		// is looked up among the list's entry values, and its position picks the label from
		// pref_array_strings; a value at index 2 shows the third string.
		final String lValue = sharedPreferences.getString(key, "0");
		final String summary =  lValue.equals("0")? 
			getString(R.string.summary_internet_preference): 
				getResources().getStringArray(R.array.pref_array_strings)[pref.findIndexOfValue(lValue)];
		pref.setSummary(summary);
	}
	

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Sets the summary once at start, because the listener only reacts to later changes.
		changePrefSummary(getPreferenceScreen().getSharedPreferences(), getString(R.string.pref_internet_mode));
		
		setResult(RESULT_CANCELED);
	}

	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(
	    final SharedPreferences sharedPreferences, final String key) {
		
	  if (getString(R.string.pref_list_mode).equals(key)
				|| getString(R.string.pref_shift_mode).equals(key)) {
	    setResult(RESULT_OK);
	  }
		
		if (getString(R.string.pref_internet_mode).equals(key)) {
		  changePrefSummary(sharedPreferences, key);
		}
	}
}
